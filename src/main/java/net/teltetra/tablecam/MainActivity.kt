/*
 * A single screen that shows a CameraX preview, registers a lobby with a server over HTTP, keeps a
 * WebSocket open to it as host, and starts or stops CameraService with the chosen capture
 * settings. On launch it waits for the camera permission, then starts the preview and creates a
 * new lobby, unless the user types an existing code. The preview and the service take turns on the
 * camera: starting capture unbinds the preview before the service starts, and stopping capture
 * rebinds it after a delay. OkHttp callbacks run off the main thread, so every view update is
 * posted through mainHandler.
 */
package net.teltetra.tablecam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import net.teltetra.tablecam.databinding.ActivityMainBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    // ── State ──────────────────────────────────────────────────────────────
    private var lobbyCode: String? = null
    /**
     * True from the tap that starts capture until the tap that stops it; while true the preview is
     * unbound and CameraService holds the camera.
     */
    private var capturing  = false
    /**
     * Read each time startPreview picks a selector and sent to the service as "frontCam".
     */
    private var useFrontCamera = false
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Stays null until the first successful bind, so zoom, exposure and tap-to-focus do nothing
     * before that.
     */
    private var camera: Camera? = null

    private val client = OkHttpClient()
    private var ws: WebSocket? = null
    /**
     * Every view update runs through this handler, because the HTTP and WebSocket callbacks arrive
     * on OkHttp threads.
     */
    private val mainHandler    = Handler(Looper.getMainLooper())
    private lateinit var cameraExecutor: ExecutorService
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending retry; the isDestroyed
     * check stops a queued retry from reopening a socket after the screen is gone.
     */
    private val reconnect = Runnable { if (!isDestroyed) connectWebSocket() }

    private val serverUrl = System.getProperty("tablecam.server", "https://server.example")
    private val wsUrl     = serverUrl.replaceFirst("http", "ws")

    /**
     * Only the selected position is sent to the service as "resolution"; the label text is never
     * parsed.
     */
    private val resolutionLabels = listOf(
        "Max (Sensor)", "4K  3840×2160", "2K  2560×1440",
        "FHD 1920×1080", "HD  1280×720"
    )
    /**
     * The label is shown in the spinner and the number is sent as "quality", matched by the same
     * index.
     */
    private val qualityItems = listOf(
        "Max  (~97%)" to 97,
        "Hoch (~90%)" to 90,
        "Mittel (~75%)" to 75,
        "Klein (~60%)" to 60
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cameraExecutor = Executors.newSingleThreadExecutor()

        setupSpinners()
        setupSliders()
        setupButtons()

        if (hasCameraPermission()) {
            startPreview()
            connectLobby(null)
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA), 10)
        }
    }

    // ── UI Setup ───────────────────────────────────────────────────────────

    private fun setupSpinners() {
        binding.spinResolution.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_item, resolutionLabels).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spinQuality.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_item, qualityItems.map { it.first }).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    private fun setupSliders() {
        // Progress p means p+1 seconds, so the bar never yields a zero interval; startService uses
        // the same formula.
        binding.seekInterval.setOnSeekBarChangeListener(simpleSeek { p ->
            binding.tvInterval.text = "${p + 1}s"
        })
        // Set after the listener so the label changes at once: progress 29 shows "30s", and
        // startService sends (29+1)*1000 = 30000 ms.
        binding.seekInterval.progress = 29  // 30 s default

        // Progress divided by 100 becomes a fraction of the zoom range, for example progress 25
        // gives 0.25.
        binding.seekZoom.setOnSeekBarChangeListener(simpleSeek { p ->
            applyPreviewZoom(p / 100f)
        })

        binding.seekExposure.setOnSeekBarChangeListener(simpleSeek { p ->
            applyPreviewExposure(p)
        })
        // Set after the listener, so it is applied to a camera that is already bound; 50 picks the
        // middle of the compensation range.
        binding.seekExposure.progress = 50  // middle of the range

        binding.switchAF.setOnCheckedChangeListener { _, checked ->
            binding.tvAFHint.text = if (checked) "Tippen zum Fokussieren" else "Manueller Fokus"
        }
    }

    /**
     * Wraps a lambda as a listener that reacts only to progress changes and ignores touch start
     * and stop.
     */
    private fun simpleSeek(onChange: (Int) -> Unit) =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) = onChange(p)
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        }

    private fun setupButtons() {
        binding.btnToggle.setOnClickListener { toggleCapture() }
        binding.btnOnce.setOnClickListener   { sendServiceAction("ONCE") }

        binding.btnFlipCamera.setOnClickListener {
            useFrontCamera = !useFrontCamera
            // Rebind the preview to the new camera, or, while capture holds the camera, restart the
            // service with it
            if (capturing) {
                // The service holds the camera, so it is stopped first and restarted 500 ms later,
                // reading useFrontCamera again.
                sendServiceAction("STOP")
                // Restart service with new camera
                mainHandler.postDelayed({ startService() }, 500)
            } else startPreview()
        }

        binding.btnConnect.setOnClickListener {
            // Trimmed and upper-cased; an empty field becomes null, which makes connectLobby
            // create a new lobby instead of joining one.
            val code = binding.etLobbyCode.text.toString().trim().uppercase(Locale.ROOT)
            connectLobby(code.ifEmpty { null })
        }

        // Tap-to-focus on preview
        binding.preview.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                tapToFocus(event.x, event.y)
            }
            // Returning true consumes every touch event, so the preview view does no touch
            // handling of its own.
            true
        }
    }

    // ── Permissions ────────────────────────────────────────────────────────

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(req, perms, results)
        // Request code 10 matches the one sent from onCreate; firstOrNull treats an empty results
        // array as a denial.
        if (req == 10 && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startPreview()
            connectLobby(null)
        } else {
            setStatus("Kamera-Berechtigung verweigert")
        }
    }

    // ── CameraX Preview ────────────────────────────────────────────────────

    private fun startPreview() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding to the lifecycle and touching views
        // happen on the main thread.
        providerFuture.addListener({
            cameraProvider = providerFuture.get()

            val selector = if (useFrontCamera)
                CameraSelector.DEFAULT_FRONT_CAMERA
            else
                CameraSelector.DEFAULT_BACK_CAMERA

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.preview.surfaceProvider)

            try {
                // Unbinding first drops the earlier preview, which lets a flip bind the other lens
                // and lets the preview come back after capture.
                cameraProvider!!.unbindAll()
                camera = cameraProvider!!.bindToLifecycle(this, selector, preview)
                // A newly bound camera starts at its default zoom and exposure, so the current
                // slider values are applied again.
                applyPreviewZoom(binding.seekZoom.progress / 100f)
                applyPreviewExposure(binding.seekExposure.progress)
            } catch (e: Exception) {
                setStatus("Preview-Fehler: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun applyPreviewZoom(zoom: Float) {
        val cam = camera ?: return
        // A null zoom state returns early without setting anything.
        val zs  = cam.cameraInfo.zoomState.value ?: return
        // Linear mapping: with min 1.0, max 8.0 and zoom 0.5 the ratio is 1 + 7*0.5 = 4.5, shown
        // as "4.5×".
        val ratio = zs.minZoomRatio + (zs.maxZoomRatio - zs.minZoomRatio) * zoom
        cam.cameraControl.setZoomRatio(ratio)
        binding.tvZoom.text = "%.1f×".format(ratio)
    }

    private fun applyPreviewExposure(value: Int) {
        val cam = camera ?: return
        val range = cam.cameraInfo.exposureState.exposureCompensationRange
        // Exposure compensation not supported
        if (range.lower >= range.upper) return
        // Integer arithmetic that rounds toward zero: with range -4..4 and value 30 the index is
        // -4 + 8*30/100 = -4 + 2 = -2.
        val compVal = range.lower + (range.upper - range.lower) * value / 100
        cam.cameraControl.setExposureCompensationIndex(compVal)
        binding.tvExposure.text = if (compVal >= 0) "+$compVal" else "$compVal"
    }

    private fun tapToFocus(x: Float, y: Float) {
        val cam = camera ?: return
        val factory  = binding.preview.meteringPointFactory
        val point    = factory.createPoint(x, y)
        val action   = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
            .disableAutoCancel().build()
        cam.cameraControl.startFocusAndMetering(action)
    }

    // ── Lobby ──────────────────────────────────────────────────────────────

    private fun connectLobby(existingCode: String?) {
        setStatus("Verbinde…")
        // Closes any earlier socket and cancels a pending retry, so an old lobby cannot reconnect
        // after the user switches.
        ws?.close(1000, null)
        mainHandler.removeCallbacks(reconnect)
        if (existingCode != null) {
            lobbyCode = existingCode
            updateCodeDisplay()
            connectWebSocket()
            return
        }

        // No code was given, so a new lobby is requested by POSTing {"name":"Android"} as JSON.
        val body = JSONObject(mapOf("name" to "Android")).toString()
            .toRequestBody("application/json".toMediaType())

        client.newCall(Request.Builder().url("$serverUrl/api/lobbies").post(body).build())
            .enqueue(object : Callback {
                // Runs on an OkHttp thread; setStatus posts to the main thread.
                override fun onFailure(call: Call, e: IOException) {
                    setStatus("Server nicht erreichbar: ${e.message}")
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!it.isSuccessful) { setStatus("Fehler: ${it.code}"); return }
                        // The response body must be a JSON object with a string "code", which
                        // becomes the current lobby code.
                        lobbyCode = JSONObject(it.body!!.string()).getString("code")
                        // The WebSocket is opened from the main thread only after the code is
                        // stored, because onOpen sends it in the join message.
                        mainHandler.post { updateCodeDisplay(); connectWebSocket() }
                    }
                }
            })
    }

    private fun updateCodeDisplay() {
        // Posts by itself, so it can be called from any thread; shows "–" while no code is known.
        mainHandler.post { binding.tvCode.text = "Code: ${lobbyCode ?: "–"}" }
    }

    private fun connectWebSocket() {
        ws = client.newWebSocket(Request.Builder().url(wsUrl).build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // The first message joins the lobby with the role "host".
                    ws.send(JSONObject(mapOf("type" to "join", "code" to lobbyCode, "role" to "host")).toString())
                    setStatus("Verbunden · Lobby $lobbyCode")
                }
                override fun onMessage(ws: WebSocket, text: String) {
                    val msg = JSONObject(text)
                    if (msg.optString("type") == "participant_count") {
                        // The host itself is subtracted from the count: a count of 3 shows 2
                        // viewers, and a missing count gives 0.
                        val count = msg.optInt("count", 1) - 1
                        setStatus("Verbunden · $count Zuschauer · Code: $lobbyCode")
                    }
                }
                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    setStatus("WS-Fehler – reconnect in 5s…")
                    // Retries every 5 s for as long as failures continue, until another lobby is
                    // joined or the activity is destroyed.
                    mainHandler.postDelayed(reconnect, 5000)
                }
            })
    }

    // ── Start / Stop ────────────────────────────────────────────────────────

    private fun toggleCapture() {
        // Stopping: the service gets STOP and, because the camera is still held, the preview is
        // rebound 600 ms later.
        if (capturing) {
            capturing = false
            sendServiceAction("STOP")
            binding.btnToggle.text = "▶ Starten"
            binding.btnToggle.backgroundTintList =
                ContextCompat.getColorStateList(this, android.R.color.holo_green_light)
            // Restart preview after service releases camera
            mainHandler.postDelayed({ startPreview() }, 600)
            setStatus("Gestoppt · Lobby $lobbyCode")
        } else {
            // Capture cannot start until a lobby code exists; the method returns without changing
            // any state.
            val code = lobbyCode ?: run { setStatus("Noch nicht verbunden"); return }
            capturing = true
            binding.btnToggle.text = "⏹ Stoppen"
            binding.btnToggle.backgroundTintList =
                ContextCompat.getColorStateList(this, android.R.color.holo_red_light)
            // Unbind preview so service can use camera
            cameraProvider?.unbindAll()
            // The 300 ms delay gives the unbind time to complete before the service opens the
            // camera.
            mainHandler.postDelayed({ startService() }, 300)
            setStatus("Läuft im Hintergrund · Code $code")
        }
    }

    private fun startService() {
        // Also guards the delayed restart after a flip, in case no code is stored.
        val code = lobbyCode ?: return
        val qIdx = binding.spinQuality.selectedItemPosition
        val intent = Intent(this, CameraService::class.java).apply {
            action = "START"
            putExtra("code",        code)
            // Seconds from the slider become milliseconds: progress 9 gives 10000.
            putExtra("interval",    (binding.seekInterval.progress + 1) * 1000L)
            putExtra("resolution",  binding.spinResolution.selectedItemPosition)
            // Spinner position indexes qualityItems, so position 1 sends 90.
            putExtra("quality",     qualityItems[qIdx].second)
            putExtra("zoom",        binding.seekZoom.progress / 100f)
            putExtra("exposure",    binding.seekExposure.progress)
            putExtra("frontCam",    useFrontCamera)
        }
        // START runs as a foreground service so capture can go on in the background; STOP and ONCE
        // go through plain startService.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun sendServiceAction(action: String) {
        startService(Intent(this, CameraService::class.java).apply { this.action = action })
    }

    private fun setStatus(msg: String) {
        mainHandler.post { binding.tvStatus.text = msg }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the socket and dropping any queued retry keeps the socket from running on after
        // the screen is gone.
        ws?.close(1000, null)
        mainHandler.removeCallbacks(reconnect)
        cameraExecutor.shutdown()
    }
}
