/*
 * Runs the app as a test, with native graphics on a 360×1000 dp screen. It launches MainActivity
 * against the local lobby server, waits for a lobby code and a connected status, and prints both.
 * It then draws the decor view into a bitmap saved as a PNG.
 */
package net.teltetra.tablecam

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** The app's start, run by `mvn -q test -Dtest=StartApp`: the host starts MainActivity and shows its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
class StartApp : Host() {

    @Test
    fun start() {
        val activity = launch()
        runUntil { activity.text(R.id.tvCode) != "Code: –" && activity.text(R.id.tvStatus).startsWith("Verbunden") }
        println(activity.text(R.id.tvCode))
        println(activity.text(R.id.tvStatus))
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        // The target folder must already exist, or FileOutputStream throws.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
