package net.teltetra.tablecam

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyTest : Host() {

    @Test
    fun startCreatesLobbyAndJoinsAsHost() {
        val activity = launch()
        runUntil { lobby.lobbies.values.any { it.sockets.isNotEmpty() } }
        val code = lobby.lobbies.keys.single()
        runUntil { activity.text(R.id.tvStatus) == "Verbunden · 0 Zuschauer · Code: $code" }
        assertEquals("Code: $code", activity.text(R.id.tvCode))
    }
}
