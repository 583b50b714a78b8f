package alvizo.pewang.company

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import alvizo.pewang.company.ui.Routes
import alvizo.pewang.company.ui.awaitRoute

/**
 * The start command, not a test (Surefire's default run skips the name): runs the app the way its
 * host runs it, under Robolectric. MainActivity is launched with the stand-ins of stubs/ running
 * (-Dstubs=off leaves them stopped), the bootstrap runs against them, and the screen reached is
 * written to target/start-app.txt with a screenshot in target/start-<route>.png. When the app stops
 * on Setup, the stand-ins are started and Retry is tapped, and the next screen is reported too.
 *
 *     mvn -q test -Dtest=StartApp [-Dstubs=off]; cat target/start-app.txt
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File("target/start-app.txt").apply { parentFile?.mkdirs(); writeText("") }

    @Test
    fun start() {
        if (System.getProperty("stubs") != "off") Stubs.start()
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            val first = compose.awaitRoute(app) { it != Routes.Splash }
            report(app, first)
            if (first == Routes.Setup) {
                Stubs.start()
                compose.onNodeWithText("Retry").performClick()
                report(app, compose.awaitRoute(app) { it != Routes.Setup && it != Routes.Splash })
            }
        }
    }

    private fun report(app: ActivityScenario<MainActivity>, route: String?) {
        // Screens that load show "Loading ..." first; give them a moment to fill in.
        runCatching { compose.waitUntil(15_000) { compose.onAllNodes(hasText("Loading", substring = true)).fetchSemanticsNodes().isEmpty() } }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val png = File("target/start-$route.png")
        app.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val line = "The app reached: $route — ${texts.joinToString(" | ")}\nScreenshot: ${png.absolutePath}\n"
        print(line)
        out.appendText(line)
    }
}
