package alvizo.pewang.company

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Test helper: runs stubs/server.py, the stand-ins for the store backend, Confirm App and the SMS
 * gateway, at the address the app's settings (res/values/config.xml) point at.
 */
object Stubs {
    private val base: String
        get() = ApplicationProvider.getApplicationContext<Context>().getString(R.string.supabase_url).trimEnd('/')

    // Kept in the JVM's properties so every Robolectric sandbox sees the same process.
    private var process: Process?
        get() = System.getProperties()["alvizo.stubs.process"] as Process?
        set(value) {
            if (value == null) System.getProperties().remove("alvizo.stubs.process")
            else System.getProperties()["alvizo.stubs.process"] = value
        }

    /** Starts the stand-ins unless they already answer, and waits until they do. */
    @Synchronized
    fun start() {
        if (answers()) return
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/server.py").isFile }
        val log = File(root, "target/stubs.log").apply { parentFile.mkdirs() }
        val started = ProcessBuilder("python3", "stubs/server.py", URL(base).port.toString()).directory(root)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("stubs/server.py did not answer; see target/stubs.log")
    }

    /** Stops the stand-ins this JVM started, so the app is offline. */
    @Synchronized
    fun stop() {
        process?.run { destroy(); waitFor(5, TimeUnit.SECONDS) }
        process = null
        check(!answers()) { "Another program serves the stand-ins' port; stop it." }
    }

    /** Puts every stand-in back to its seed data. */
    fun reset() {
        call("POST", "/__reset")
    }

    /** JSON text of a GET, e.g. "/__state" (all tables, payments, sent SMS) or "/sms/v1/sent". */
    fun get(path: String): String = call("GET", path)

    private fun answers(): Boolean = runCatching { get("/sms/v1/sent") }.isSuccess

    private fun call(method: String, path: String): String {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 2000
        if (method == "POST") {
            conn.doOutput = true
            conn.outputStream.close()
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
