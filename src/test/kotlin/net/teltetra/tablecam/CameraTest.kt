/*
 * Robolectric tests of capture against the emulated camera and the local lobby server. They cover
 * preview zoom, exposure and tap-to-focus, the START, ONCE and STOP cycle of CameraService with
 * its uploads and timing, ONCE without a START, and restarting capture after a camera flip. The
 * activity only queues service intents, so each test reads them with nextService and delivers them
 * to a service built by Robolectric. Time advances with idle on the main looper's clock, and
 * runUntil waits for work done on OkHttp and camera threads.
 */
package net.teltetra.tablecam

import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.EmulatedCamera
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CameraTest : Host() {

    private fun MainActivity.seek(id: Int) = findViewById<SeekBar>(id)!!

    private fun connected(activity: MainActivity): String {
        // Waits until the code label leaves its placeholder. single() then fails unless exactly
        // one lobby exists on the server.
        runUntil { activity.text(R.id.tvCode) != "Code: –" }
        return lobby.lobbies.keys.single()
    }

    /**
     * Gives the next intent the app started, in start order, or null when none is left.
     */
    private fun nextService() = shadowOf(app).nextStartedService

    @Test
    fun previewZoomExposureAndFocus() {
        val activity = launch()
        // With the emulated zoom range 1..8, progress 50 gives 1 + 7 × 0.5 = 4.5. Exposure
        // progress 0 gives the lowest index, -12, and 75 gives -12 + 24 × 75 / 100 = +6.
        activity.seek(R.id.seekZoom).progress = 50
        activity.seek(R.id.seekExposure).progress = 0
        runUntil { activity.text(R.id.tvZoom) == "4.5×" && activity.text(R.id.tvExposure) == "-12" }
        activity.seek(R.id.seekExposure).progress = 75
        assertEquals("+6", activity.text(R.id.tvExposure))
        activity.findViewById<View>(R.id.preview)!!
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 100f, 0))
        // The tap's ACTION_UP must lead to a capture request, seen by the emulated camera, that
        // carries an autofocus start trigger.
        runUntil { EmulatedCamera.requests.any {
            it.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START } }
    }

    @Test
    fun capturesAndSendsPictures() {
        val activity = launch()
        val code = connected(activity)
        // Entry 3 is 1920×1080, which the uploaded picture's size confirms below.
        activity.findViewById<Spinner>(R.id.spinResolution)!!.setSelection(3)
        activity.click(R.id.btnToggle)
        assertEquals("⏹ Stoppen", activity.text(R.id.btnToggle))
        idle(300)
        val start = nextService()
        // The defaults passed to the getters differ from the expected values, so a missing extra
        // fails the check. Expected are interval 30 000, resolution 3, quality 97, zoom 0,
        // exposure 50 and the back camera.
        assertEquals(listOf("START", code, 30_000L, 3, 97, 0f, 50, false), listOf(start.action,
            start.getStringExtra("code"), start.getLongExtra("interval", 0), start.getIntExtra("resolution", 0),
            start.getIntExtra("quality", 0), start.getFloatExtra("zoom", 1f), start.getIntExtra("exposure", 0),
            start.getBooleanExtra("frontCam", true)))
        // Taken just before the service starts, so the tick schedule is measured from this moment.
        val started = SystemClock.uptimeMillis()
        val service = Robolectric.buildService(CameraService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        val images = lobby.lobbies.getValue(code).images
        runUntil { images.size == 1 }
        val picture = ImageIO.read(images[0].inputStream())
        assertEquals(listOf(1920, 1080), listOf(picture.width, picture.height))
        // Idles to 100 ms before the 30 s mark; only the immediate first picture may exist, and
        // the next 100 ms reaches the second tick.
        idle(started + 29_900 - SystemClock.uptimeMillis())
        assertEquals(1, images.size)
        idle(100)
        runUntil { images.size == 2 }
        activity.click(R.id.btnOnce)
        service.withIntent(nextService()).startCommand(0, 2)
        runUntil { images.size == 3 }
        activity.click(R.id.btnToggle)
        val stop = nextService()
        assertEquals("STOP", stop.action)
        service.withIntent(stop).startCommand(0, 3)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Ten more 30 s periods, with real sleeps for the network threads, would show any tick or
        // upload left after STOP; the count must stay at 3.
        repeat(10) { idle(30_000); Thread.sleep(20) }
        assertEquals(3, images.size)
        assertEquals("Gestoppt · Lobby $code", activity.text(R.id.tvStatus))
    }

    @Test
    fun onceWithoutStartStopsTheService() {
        // Built without an intent, so no START ever set lobbyCode and the ONCE branch calls
        // stopSelf.
        val service = Robolectric.buildService(CameraService::class.java).create()
        service.withIntent(android.content.Intent("ONCE")).startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun flipRebindsAndRestartsCapture() {
        val controller = controller()
        val activity = controller.get()
        val code = connected(activity)
        activity.click(R.id.btnToggle)
        idle(300)
        assertEquals(false, nextService().getBooleanExtra("frontCam", true))
        // Flipping while capturing sends a STOP and, about 500 ms later, a START with frontCam
        // true.
        activity.click(R.id.btnFlipCamera)
        assertEquals("STOP", nextService().action)
        idle(500)
        val start = nextService()
        assertEquals(true, start.getBooleanExtra("frontCam", false))
        val service = Robolectric.buildService(CameraService::class.java, start).create().startCommand(0, 1)
        val front = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_FRONT_CAMERA)
        // An open front camera shows that the service's START bound to it.
        runUntil { front.cameraState.value?.type == CameraState.Type.OPEN }
        // The preview stays unbound while capturing: the activity's return takes no camera.
        controller.pause().stop().start().resume()
        // After the activity's return, a ONCE must still yield a picture from the service's
        // binding: the second one, since the START took the first.
        activity.click(R.id.btnOnce)
        service.withIntent(nextService()).startCommand(0, 2)
        runUntil { lobby.lobbies.getValue(code).images.size == 2 }
    }
}
