/*
 * Stand-in for the app server's Digital Asset Links endpoints that DALResolver calls: the relay
 * (POST /api/v1/autofill/resolve-dal-batch, bearer token) and the CDN (GET /dal/{domain}). Real
 * HTTP on loopback (the JDK's HTTP server). It holds each site's published assetlinks.json
 * statements and answers with the Android apps a site lets use its sign-in credentials
 * (relation delegate_permission/common.get_login_creds): package name and certificate
 * fingerprints.
 */
package appserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class DalServer(
    /** Domain → that site's assetlinks.json statements. */
    sites: Map<String, JSONArray>,
    /** The session token the relay accepts. */
    private val token: String,
    port: Int = 0,
    private val log: ((String) -> Unit)? = null,
) : AutoCloseable {
    private val sites = sites.mapKeys { it.key.lowercase() }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base URL, e.g. for triggerDALSync's apiBaseUrl and dalCdnUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): DalServer {
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, body) = when {
            exchange.requestMethod == "POST" && path == "/api/v1/autofill/resolve-dal-batch" -> relay(exchange)
            exchange.requestMethod == "GET" && path.startsWith("/dal/") ->
                sites[path.removePrefix("/dal/").lowercase()]?.let { 200 to JSONObject().put("apps", apps(it)) }
                    ?: (404 to JSONObject().put("error", "unknown domain"))
            else -> 404 to JSONObject().put("error", "not found")
        }
        log?.invoke("DAL stand-in: ${exchange.requestMethod} $path -> $code $body")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun relay(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to JSONObject().put("error", "unauthorized")
        }
        val domains = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONArray("domains")
        } catch (_: Exception) {
            return 400 to JSONObject().put("error", "body must be {\"domains\": [...]}")
        }
        val results = JSONArray()
        for (i in 0 until domains.length()) {
            val domain = domains.optString(i).lowercase()
            results.put(JSONObject().put("domain", domain).put("apps", apps(sites[domain] ?: JSONArray())))
        }
        return 200 to JSONObject().put("results", results)
    }

    /** The android_app targets of the statements that delegate sign-in credentials. */
    private fun apps(statements: JSONArray): JSONArray {
        val apps = JSONArray()
        for (i in 0 until statements.length()) {
            val statement = statements.optJSONObject(i) ?: continue
            val relations = statement.optJSONArray("relation") ?: continue
            if ((0 until relations.length()).none { relations.optString(it) == LOGIN_CREDS }) continue
            val target = statement.optJSONObject("target") ?: continue
            if (target.optString("namespace") != "android_app") continue
            apps.put(JSONObject().put("pkg", target.optString("package_name"))
                .put("fps", target.optJSONArray("sha256_cert_fingerprints") ?: JSONArray()))
        }
        return apps
    }

    companion object {
        private const val LOGIN_CREDS = "delegate_permission/common.get_login_creds"

        /**
         * For the start command: the environment variable DAL_STANDIN names a JSON file
         * `{"port": 8787, "token": "...", "sites": {"example.com": [statements]}}`; the server
         * then runs on 127.0.0.1 at that port (0 or absent: any free port).
         */
        fun fromEnvironment(): DalServer? {
            val file = System.getenv("DAL_STANDIN")?.let(::File) ?: return null
            val config = JSONObject(file.readText())
            val sites = config.getJSONObject("sites").let { obj ->
                obj.keys().asSequence().associateWith { obj.getJSONArray(it) }
            }
            return DalServer(sites, config.getString("token"), config.optInt("port"), ::println).start()
        }
    }
}
