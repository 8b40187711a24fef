/*
 * Runs photo capture as a foreground service. START records the lobby code and interval, shows a
 * notification and builds an ImageCapture from the resolution, quality and camera extras. Once the
 * camera provider is ready, it binds that capture, applies zoom and exposure and posts tick. tick
 * takes a picture and reschedules itself on the main looper, and each capture's JPEG bytes are
 * copied out and POSTed to the lobby's image endpoint. ONCE adds one picture; STOP removes tick,
 * unbinds this capture use case and ends the service. takePicture does nothing until the bind has
 * set imageCapture.
 */
package net.teltetra.tablecam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Takes a photo at once and then every interval and posts it to the lobby. Started by MainActivity
 * with START (code and capture settings), ONCE (one more photo now) and STOP.
 */
class CameraService : LifecycleService() {

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read once when the service object is created, so the tablecam.server property must be set
     * before that; otherwise the default address is used.
     */
    private val serverUrl = System.getProperty("tablecam.server", "https://server.example")

    private var lobbyCode: String? = null
    private var interval = 30_000L
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null

    // Sizes in the order of MainActivity's resolutionLabels; null is the largest the sensor offers.
    private val resolutions = listOf(null, Size(3840, 2160), Size(2560, 1440),
        Size(1920, 1080), Size(1280, 720))

    /**
     * Takes the picture first and then schedules itself again, so the first photo is taken when
     * the bind finishes and later ones every interval ms after. interval is read on each run, and
     * the delay counts from the run, not from the end of the upload.
     */
    private val tick = object : Runnable {
        override fun run() {
            takePicture()
            mainHandler.postDelayed(this, interval)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            "START" -> start(intent)
            // Without a START there is no lobby to send to.
            "ONCE"  -> if (lobbyCode != null) takePicture() else stopSelf()
            "STOP"  -> stop()
        }
        // A null intent matches no branch; START_NOT_STICKY keeps the system from recreating the
        // service with one after it is killed.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        lobbyCode = intent.getStringExtra("code")
        // A START without an interval extra keeps the current value, which is 30 000 ms on a fresh
        // service.
        interval  = intent.getLongExtra("interval", interval)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("capture", "TableCam", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "capture")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("TableCam")
            .setContentText("Sendet an Lobby $lobbyCode")
            .build())

        // The index follows the resolutions list: 0 gives null and the highest-resolution
        // strategy, and 3 gives 1920×1080. An index outside 0..4 throws.
        val size = resolutions[intent.getIntExtra("resolution", 0)]
        val resolutionSelector = if (size == null)
            ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY).build()
        else
            ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy(size,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)).build()
        val capture = ImageCapture.Builder()
            .setJpegQuality(intent.getIntExtra("quality", 90))
            .setResolutionSelector(resolutionSelector)
            .build()
        val selector = if (intent.getBooleanExtra("frontCam", false))
            CameraSelector.DEFAULT_FRONT_CAMERA
        else
            CameraSelector.DEFAULT_BACK_CAMERA

        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindToLifecycle is called on the main thread,
        // as CameraX requires.
        providerFuture.addListener({
            val provider = providerFuture.get()
            // Bound to this LifecycleService, so CameraX also releases the use case when the
            // service is destroyed.
            val camera = provider.bindToLifecycle(this, selector, capture)
            cameraProvider = provider
            imageCapture = capture
            // Same mappings as MainActivity's applyPreviewZoom and applyPreviewExposure.
            camera.cameraInfo.zoomState.value?.let { zs ->
                camera.cameraControl.setZoomRatio(zs.minZoomRatio +
                    (zs.maxZoomRatio - zs.minZoomRatio) * intent.getFloatExtra("zoom", 0f))
            }
            // exposure is a percentage of the index range, multiplied before the integer division.
            // With range -12..12: 50 gives -12 + 24 × 50 / 100 = 0, and 75 gives +6. An empty
            // range means no compensation is supported, so the step is skipped.
            val range = camera.cameraInfo.exposureState.exposureCompensationRange
            if (range.lower < range.upper) {
                camera.cameraControl.setExposureCompensationIndex(range.lower +
                    (range.upper - range.lower) * intent.getIntExtra("exposure", 50) / 100)
            }
            mainHandler.post(tick)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePicture() {
        // Returns silently before the bind has finished and after STOP.
        val capture = imageCapture ?: return
        capture.takePicture(ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // For a JPEG capture the whole file is in plane 0. The bytes are copied out
                    // before close, because the buffer must not be used after the image is closed.
                    val buffer = image.planes[0].buffer
                    val jpeg = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    image.close()
                    upload(jpeg)
                }
            })
    }

    private fun upload(jpeg: ByteArray) {
        // lobbyCode is read when the upload runs, so it uses the code from the latest START.
        val request = Request.Builder().url("$serverUrl/api/lobbies/$lobbyCode/image")
            .post(jpeg.toRequestBody("image/jpeg".toMediaType())).build()
        client.newCall(request).enqueue(object : Callback {
            // A failed upload is dropped without retry. Each response is closed so OkHttp can free
            // or reuse its connection.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    private fun stop() {
        // tick is removed first and imageCapture cleared after, so no further picture is started
        // once STOP has run.
        mainHandler.removeCallbacks(tick)
        // Only this service's use case: the activity may have rebound its preview meanwhile.
        imageCapture?.let { cameraProvider?.unbind(it) }
        imageCapture = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
