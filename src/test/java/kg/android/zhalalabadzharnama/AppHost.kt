package kg.android.zhalalabadzharnama

import adsserver.AdsServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import kg.android.zhalalabadzharnama.api.ApiClient
import kg.android.zhalalabadzharnama.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host here, not a test (surefire's default pattern leaves it out): starts the ads server's
 * stand-in, runs MainActivity under Robolectric until its first requests are answered and saves a
 * screenshot to target/screenshot.png. Run as the README says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun run() {
        val server = AdsServer()
        ApiClient.baseUrl = server.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(60) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
