package iq.ailati.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): the app in Robolectric against the stubs/ server (-Dailati.server, else one started here).
 * Prints what the screen shows and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun start() {
        launch()
        Thread.sleep(3000); ui.waitForIdle()
        println("Ailati on ${Stub.url} shows:"); texts().forEach { println("  $it") }
        scenario!!.onActivity { a ->
            val v = a.window.decorView
            val png = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: target/start.png")
    }
}
