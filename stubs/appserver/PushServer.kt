/*
 * Stand-in for the app's server, the push endpoints only: the SSE stream the foreground service
 * reads (`GET /api/v1/events`, text/event-stream) and the pending-calls endpoint PushReconciler
 * asks (`GET /api/v1/calls/pending`). It listens on loopback only; the app is pointed at it by the
 * URLs it already takes (startForegroundSSE's url and apiBaseUrl). Every request must carry the
 * Authorization header it was given (else 401); pending calls also the device id and, with
 * `endpoint=mobile`, the calling-device secret (else 403). The stream sends the `data:` frames it
 * is given, holding them until a stream is open, and a comment line when idle; pending calls
 * answer from the call it holds for the device. The start launches it from PUSH_STANDIN.
 */
package appserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PushServer(
    private val authHeader: String,
    private val deviceId: String,
    private val callingSecret: String? = null,
    port: Int = 0,
    /** How long an idle stream waits before a keep-alive comment line. */
    private val keepAliveMs: Long = 15_000,
    private val log: ((String) -> Unit)? = null,
) {
    private class Stream(val out: OutputStream) {
        val frames = LinkedBlockingQueue<String>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val streams = CopyOnWriteArrayList<Stream>()
    private val held = ArrayList<String>()
    @Volatile private var pendingCall: String? = null
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "push-server").apply { isDaemon = true } }

    /** Number of stream and pending-call requests answered 200 so far. */
    @Volatile var streamsOpened = 0
        private set
    @Volatile var pendingAnswered = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val streamUrl: String get() = "$baseUrl/api/v1/events"

    init {
        server.executor = executor
        server.createContext("/api/v1/events") { ex -> ex.use { openStream(it) } }
        server.createContext("/api/v1/calls/pending") { ex -> ex.use { answerPending(it) } }
        server.start()
    }

    /** Sends one event whose data is [data] to every open stream, or holds it for the next one. */
    fun send(data: String) {
        log?.invoke("push stand-in: frame data: $data")
        val frame = data.lines().joinToString("") { "data: $it\n" } + "\n"
        synchronized(held) {
            if (streams.isEmpty()) held.add(frame) else streams.forEach { it.frames.put(frame) }
        }
    }

    /** Holds [payloadJson] as the device's pending incoming call; null clears it. */
    fun holdPendingCall(payloadJson: String?) {
        pendingCall = payloadJson
    }

    /** Ends every open stream, as a dropped connection would. */
    fun dropStreams() {
        streams.forEach { it.frames.put(END) }
    }

    fun close() {
        dropStreams()
        server.stop(0)
        executor.shutdownNow()
    }

    private fun authorized(ex: HttpExchange): Boolean {
        if (ex.requestHeaders.getFirst("Authorization") == authHeader) return true
        log?.invoke("push stand-in: ${ex.requestURI} -> 401")
        ex.sendResponseHeaders(401, -1)
        return false
    }

    private fun openStream(ex: HttpExchange) {
        if (!authorized(ex)) return
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val stream = Stream(ex.responseBody)
        synchronized(held) {
            held.forEach { stream.frames.put(it) }
            held.clear()
            streams.add(stream)
        }
        streamsOpened++
        log?.invoke("push stand-in: ${ex.requestURI} -> 200 text/event-stream")
        try {
            stream.out.write(": open\n\n".toByteArray())
            stream.out.flush()
            while (true) {
                // An idle stream gets a comment line now and then, as a keep-alive.
                val frame = stream.frames.poll(keepAliveMs, TimeUnit.MILLISECONDS) ?: ":\n\n"
                if (frame === END) break
                stream.out.write(frame.toByteArray())
                stream.out.flush()
            }
        } catch (_: IOException) {
            // The client went away.
        } catch (_: InterruptedException) {
        } finally {
            streams.remove(stream)
        }
    }

    private fun answerPending(ex: HttpExchange) {
        if (!authorized(ex)) return
        val mobile = ex.requestURI.query?.split('&')?.contains("endpoint=mobile") == true
        val secretOk = !mobile || (callingSecret != null &&
            ex.requestHeaders.getFirst("X-Calling-Device-Secret") == callingSecret)
        if (ex.requestHeaders.getFirst("X-Device-ID") != deviceId || !secretOk) {
            ex.sendResponseHeaders(403, -1)
            return
        }
        val call = pendingCall
        val text = if (call == null) """{"pending":null}""" else """{"pending":{"payload":$call}}"""
        log?.invoke("push stand-in: ${ex.requestURI} -> 200 $text")
        val body = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
        pendingAnswered++
    }

    companion object {
        private const val END = "\u0000end"

        /**
         * For the start command: the environment variable PUSH_STANDIN names a JSON file
         * `{"port": 8788, "authHeader": "Bearer ...", "deviceId": "...", "callingSecret": "...",
         * "frames": [wake frames, each the JSON the stream's data line carries], "pendingCall": {...}}`;
         * the server then runs on 127.0.0.1 at that port (0 or absent: any free port), the frames held
         * for the first stream.
         */
        fun fromEnvironment(): PushServer? {
            val file = System.getenv("PUSH_STANDIN")?.let(::File) ?: return null
            val config = JSONObject(file.readText())
            val server = PushServer(
                config.getString("authHeader"), config.getString("deviceId"),
                if (config.isNull("callingSecret")) null else config.getString("callingSecret"),
                config.optInt("port"), log = ::println,
            )
            val frames = config.optJSONArray("frames") ?: JSONArray()
            for (i in 0 until frames.length()) server.send(frames.get(i).toString())
            config.optJSONObject("pendingCall")?.let { server.holdPendingCall(it.toString()) }
            return server
        }
    }
}
