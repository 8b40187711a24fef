/*
 * Robolectric tests of the activity's lobby connection against the local LobbyServer. They cover
 * creating and joining a lobby on start, the camera permission request, and joining by typed code
 * or creating a lobby when the field is empty. They also cover the viewer count pushed over the
 * WebSocket, the error text and 5 s reconnect, and the controls that work without a lobby. Checks
 * read the server's lobbies map and the activity's texts, with time driven by idle and runUntil.
 */
package net.teltetra.tablecam

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LobbyServer
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class LobbyTest : Host() {

    private fun MainActivity.type(code: String) = findViewById<EditText>(R.id.etLobbyCode)!!.setText(code)

    @Test
    fun startCreatesLobbyAndJoinsAsHost() {
        shadowOf(app).grantPermissions(CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val statuses = mutableListOf<String>()
        // The listener is added after create but before start and resume, so every status text the
        // connection sets is recorded in order.
        controller.get().findViewById<TextView>(R.id.tvStatus)!!.doAfterTextChanged { statuses += it.toString() }
        val activity = controller.start().resume().visible().get()
        runUntil { statuses.size == 3 }
        val code = lobby.lobbies.keys.single()
        // Connecting, then connected to the new lobby, then the status rebuilt from the server's
        // participant count.
        assertEquals(listOf("Verbinde…", "Verbunden · Lobby $code", "Verbunden · 0 Zuschauer · Code: $code"), statuses)
        assertEquals("Code: $code", activity.text(R.id.tvCode))
    }

    @Test
    fun asksForCameraPermission() {
        val activity = launch(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(10, request.requestCode)
        assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
        // The permission result is delivered directly, as the dialog would deliver it.
        activity.onRequestPermissionsResult(10, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle(10)
        assertEquals("Kamera-Berechtigung verweigert", activity.text(R.id.tvStatus))
        // No lobby is created while the permission is denied.
        assertTrue(lobby.lobbies.isEmpty())
        shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(10, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        runUntil { lobby.lobbies.values.singleOrNull()?.sockets?.size == 1 }
    }

    @Test
    fun joinsLobbyByCodeOrCreatesOne() {
        val activity = launch()
        runUntil { lobby.lobbies.size == 1 }
        val first = lobby.lobbies.keys.single()
        // Surrounding spaces and lower case are expected to end up as the code AB12. The server
        // creates that lobby on the join itself, so two lobbies exist afterwards.
        activity.type(" ab12 ")
        activity.click(R.id.btnConnect)
        runUntil { activity.text(R.id.tvStatus) == "Verbunden · 0 Zuschauer · Code: AB12" }
        assertEquals("Code: AB12", activity.text(R.id.tvCode))
        activity.type("")
        activity.click(R.id.btnConnect)
        // An empty field creates a new lobby, making three: the first, AB12 and the new one, which
        // the set difference picks out.
        runUntil { lobby.lobbies.size == 3 }
        val created = (lobby.lobbies.keys - first - "AB12").single()
        runUntil { activity.text(R.id.tvStatus) == "Verbunden · 0 Zuschauer · Code: $created" }
    }

    @Test
    fun showsViewerCount() {
        val activity = launch()
        runUntil { lobby.lobbies.values.singleOrNull()?.sockets?.size == 1 }
        val code = lobby.lobbies.keys.single()
        // A plain socket on the server root, joining as a viewer, stands for a second participant.
        val viewer = OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("tablecam.server")).build(),
            object : WebSocketListener() {})
        viewer.send("""{"type":"join","code":"$code","role":"viewer"}""")
        runUntil { activity.text(R.id.tvStatus) == "Verbunden · 1 Zuschauer · Code: $code" }
        // Closing makes the server remove the socket and send the lower count to the remaining
        // host.
        viewer.close(1000, null)
        runUntil { activity.text(R.id.tvStatus) == "Verbunden · 0 Zuschauer · Code: $code" }
    }

    @Test
    fun reportsErrorsAndReconnects() {
        // The server is stopped before the activity starts, so the first lobby request fails.
        lobby.stop()
        val controller = controller()
        val activity = controller.get()
        runUntil { activity.text(R.id.tvStatus).startsWith("Server nicht erreichbar: ") }
        // The port is kept so that a restarted server listens at the address the app already uses.
        val port = URI(System.getProperty("tablecam.server")).port
        fun failThenRestart() {
            runUntil { activity.text(R.id.tvStatus) == "WS-Fehler – reconnect in 5s…" }
            // lobby is replaced so that later assertions see the new server's lobbies.
            lobby = LobbyServer().also { it.start(port) }
        }
        activity.type("AB12")
        activity.click(R.id.btnConnect)
        failThenRestart()
        // At 4.9 s no reconnect has happened; the next 100 ms reaches the 5 s mark and the
        // reconnect joins AB12.
        idle(4900)
        assertTrue(lobby.lobbies.isEmpty())
        idle(100)
        runUntil { lobby.lobbies["AB12"]?.sockets?.size == 1 }
        // Joining another lobby or ending the activity drops a pending reconnect.
        lobby.stop()
        failThenRestart()
        activity.type("CD34")
        activity.click(R.id.btnConnect)
        idle(5000)
        // The real sleep gives the server's threads time to register any late second join before
        // the count is checked.
        Thread.sleep(500)
        assertEquals(1, lobby.lobbies.getValue("CD34").sockets.size)
        lobby.stop()
        failThenRestart()
        controller.destroy()
        // After destroy, even past the 5 s mark, no reconnect reaches the fresh server.
        idle(5000)
        Thread.sleep(500)
        assertTrue(lobby.lobbies.isEmpty())
    }

    @Test
    fun controlsWithoutLobby() {
        val activity = launch(granted = false)
        assertEquals("30s", activity.text(R.id.tvInterval))
        // Interval progress 4 is expected to show 5s; the initial label is 30s.
        activity.findViewById<SeekBar>(R.id.seekInterval)!!.progress = 4
        assertEquals("5s", activity.text(R.id.tvInterval))
        val autofocus = activity.findViewById<Switch>(R.id.switchAF)!!
        autofocus.isChecked = false
        assertEquals("Manueller Fokus", activity.text(R.id.tvAFHint))
        autofocus.isChecked = true
        assertEquals("Tippen zum Fokussieren", activity.text(R.id.tvAFHint))
        // Without a connection, the toggle only sets the status text and starts no service.
        activity.click(R.id.btnToggle)
        idle(1000)
        assertEquals("Noch nicht verbunden", activity.text(R.id.tvStatus))
        assertNull(shadowOf(app).nextStartedService)
    }
}
