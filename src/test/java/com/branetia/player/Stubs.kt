/*
 * Launches the Python stub server in stubs/ at most once per JVM and sends plain HTTP requests to
 * it. start is idempotent: it returns early whenever something already accepts connections on
 * loopback port 443, so request can call it on every use and callers need no setup order. The
 * server's combined output goes to target/stubs/server.log, and a shutdown hook ends the process
 * when the JVM exits. A non-2xx reply does not throw: its error body is returned as text.
 */
package com.branetia.player

import com.branetia.stubs.FakeAndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

/** Starts the stand-in servers of stubs/ once per test run and talks to their operator endpoints. */
object Stubs {
    const val CONTROL = "https://api.media-portal.example"
    const val PROVIDER = "https://iptv.provider.example"

    /**
     * Volatile because the shutdown hook reads this handle on its own thread after start writes it
     * under the lock.
     */
    @Volatile private var process: Process? = null

    /** The project's root, the nearest directory up from the working one that holds stubs/. */
    val root: File by lazy { generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() } }

    /**
     * Synchronized so two callers cannot both find no listener and spawn two servers.
     */
    @Synchronized
    fun start() {
        // Runs on every call, even when the server is already up, so any test that calls start
        // also gets the fake key store.
        FakeAndroidKeyStore.install()
        // Any process on port 443 counts as the server, including one left running from an earlier
        // run.
        if (listening()) return
        process = ProcessBuilder("python3", "stubs/server.py").directory(root).redirectErrorStream(true)
            .redirectOutput(File(root, "target/stubs/server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        // Polls up to 100 times with a 100 ms sleep and a connect timeout of up to 200 ms per
        // attempt, so it gives up after about 10 to 30 seconds.
        repeat(100) { if (listening()) return; Thread.sleep(100) }
        error("stub server did not start")
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 200) }; true
    } catch (e: Exception) { false }

    /** POSTs a form to /_operator/<action> on the control stand-in and returns the reply's body. */
    fun operator(action: String, vararg form: Pair<String, Any?>): String = request("$CONTROL/_operator/$action", form.toList())

    /**
     * A null form makes request send a GET.
     */
    fun get(url: String): String = request(url, null)

    /**
     * A null form means GET. Any list, even an empty one, means a POST with a form body.
     */
    private fun request(url: String, form: List<Pair<String, Any?>>?): String {
        start()
        val conn = URL(url).openConnection() as HttpURLConnection
        if (form != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Pairs with null values are dropped entirely. Other values go through toString, so a
            // Long such as expires_at is sent as decimal text. Keys are not encoded.
            val body = form.filter { it.second != null }
                .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // Codes of 400 and above read the error stream instead, so the server's error text comes
        // back as the result. A null stream yields an empty string.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }
}
