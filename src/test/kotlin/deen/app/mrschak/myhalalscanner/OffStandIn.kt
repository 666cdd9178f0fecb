/*
 * Runs a local HTTPS server that answers for the Open Food Facts hosts, as a separate java process
 * launched from OffServer.java with a product file and a keystore taken from system properties.
 * start returns at once when something already listens on loopback port 443; otherwise it launches
 * the server and polls that port until it answers. stop kills every child process whose command
 * line mentions OffServer. post writes products the way another client would, and waitUntil pumps
 * the main looper so that results posted by the app's background threads get delivered.
 */
package deen.app.mrschak.myhalalscanner

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

/**
 * Starts the Open Food Facts stand-in (stubs/offserver) as its own process, once per test JVM; the JVM's
 * hosts file and trust store (set by the build) point the app's Open Food Facts hosts at it.
 */
object OffStandIn {
    private var process: Process? = null

    fun start() {
        // Any listener on loopback 443 counts. A server left running by an earlier test class in
        // the same JVM is therefore reused, which keeps start cheap enough to call before every
        // test.
        if (listening()) return
        val dir = System.getProperty("offserver.dir")
        val stubs = System.getProperty("root.dir") + "/stubs/offserver"
        process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "$stubs/OffServer.java",
                "$stubs/products.json", "$dir/offserver.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(File("$dir/server.log")).start()
        // The hook destroys the process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val end = System.currentTimeMillis() + 60_000
        while (!listening()) {
            // Fails at once if the process died, and otherwise after 60 seconds, naming the log
            // that holds the server's output.
            check(process!!.isAlive && System.currentTimeMillis() < end) { "the stand-in did not start: $dir/server.log" }
            Thread.sleep(200)
        }
    }

    /** Stops the stand-in this JVM started: the app's requests then fail after its connection check. */
    fun stop() {
        // Processes are matched by command line, not through the process field. onExit().join()
        // waits for each one to end, so a later start finds the port closed.
        ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("OffServer") }
                .forEach { it.destroy(); it.onExit().join() }
        process = null
    }

    /** Writes fields straight to the stand-in, as another Open Food Facts user would; values are given unencoded. */
    fun post(fields: String) {
        // Only the value after the first = is encoded. For example, product_name=Seed Crisps goes
        // out as product_name=Seed+Crisps.
        val body = fields.split("&").joinToString("&") {
            it.substringBefore("=") + "=" + URLEncoder.encode(it.substringAfter("="), "UTF-8")
        }
        val c = URL("https://world.openfoodfacts.org/cgi/product_jqm2.pl").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(body.toByteArray()) }
        // A status other than 1 in the JSON reply fails the calling test.
        assertEquals(1, JSONObject(c.inputStream.bufferedReader().readText()).getInt("status"))
    }

    private fun listening() = try {
        Socket(InetAddress.getLoopbackAddress(), 443).close(); true
    } catch (e: IOException) {
        false
    }
}

/** Runs the main looper until [condition] holds, while the app's background tasks work. */
fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // idle runs every task already due on the main looper without moving the paused clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep gives background threads time to post their results before the next
        // idle.
        Thread.sleep(50)
    }
}
