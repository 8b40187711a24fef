package net.teltetra.tablecam

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.EmulatedCamera
import stubs.LobbyServer
import java.time.Duration

/** Does the host's part for tests and StartApp: the lobby stand-in, the emulated camera, the start. */
abstract class Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var lobby = LobbyServer()

    @Before
    fun startHost() {
        // Must be set before an activity or service reads it; start returns the server's address.
        System.setProperty("tablecam.server", lobby.start())
        // Clears the recorded requests and frames and registers the two emulated cameras for this
        // test.
        EmulatedCamera.install(app)
    }

    @After
    fun stopHost() {
        // ProcessCameraProvider is process-wide and outlives each test's application, so it is
        // shut down here. Its futures complete on the main looper, hence runUntil.
        val provider = ProcessCameraProvider.getInstance(app)
        runUntil { provider.isDone }
        val shutdown = provider.get().shutdownAsync()
        runUntil { shutdown.isDone }
        lobby.stop()
    }

    /** Starts MainActivity; with the camera permission granted as the user would in the dialog. */
    fun launch(granted: Boolean = true) = controller(granted).get()

    fun controller(granted: Boolean = true): ActivityController<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper on Robolectric's clock, in small steps, until the condition holds. */
    fun runUntil(condition: () -> Boolean) {
        // 500 steps of 10 ms give 5 s of looper clock. The real sleeps give OkHttp and server
        // threads time, since they don't follow Robolectric's clock.
        repeat(500) {
            if (condition()) return
            idle(10)
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}
