/*
 * STAND-IN for GartaBex's back-end server, which can't be had here. One HTTPS server on
 * 127.0.0.1:8443 (the JDK's com.sun.net.httpserver) answers every path the app calls and keeps its
 * state in memory: trials keyed by hardware id or device id, block categories that only move up,
 * supervisors, feedback, alerts and WireGuard peer addresses. The companion chat reply is a plain
 * stand-in that takes up the user's message; no chat model is rebuilt. Billing is not rebuilt
 * either: nothing here marks a device paid, so every device answers unpaid unless a test writes
 * paidUntil. The app's host names reach it through stubs/hosts and the trust store that
 * tools/prepare-android.sh makes; the key store's path comes from -Dstub.keyStore.
 */
package com.gartabex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object BackendStub {

    private val DAY_MS = TimeUnit.DAYS.toMillis(1)
    private val COVERAGE = mapOf(
        "betting" to setOf("betting"),
        "porn" to setOf("porn"),
        "both" to setOf("betting", "porn")
    )
    private val FEEDBACK_TYPES = setOf("wrongly_blocked", "missed_content", "bug_or_suggestion")
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    /** The trial's length, a setting of the stand-in: -Dstub.trialDays, 7 days by default. */
    @Volatile
    var trialMillis = System.getProperty("stub.trialDays", "7").toLong() * DAY_MS

    private val trialStarts = ConcurrentHashMap<String, Long>()
    private val trialKeys = ConcurrentHashMap<String, String>()
    /** Subscription end per device id; only tests write it, since billing is not rebuilt. */
    val paidUntil = ConcurrentHashMap<String, Long>()
    val categories = ConcurrentHashMap<String, String>()
    val supervisors = ConcurrentHashMap<String, String>()
    val feedback = ConcurrentHashMap<String, MutableList<String>>()
    val alerts = ConcurrentHashMap<String, MutableList<String>>()
    val peerAddresses = ConcurrentHashMap<String, String>()
    /** "path device_id" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val nextPeerHost = AtomicInteger(2)
    private val serverKeys = KeyPair()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keyStore", "target/stub-server.p12")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 8443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
    }

    /** Takes the server off the network, as when the phone cannot reach it; start() brings it back. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val form = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().decodeToString())
        val deviceId = form["device_id"].orEmpty()
        requests.add("$path $deviceId")
        val (code, body) = if (deviceId.isEmpty()) refuse("device_id is required") else when (path) {
            "start_trial.php" -> startTrial(deviceId, form["hw_id"])
            "check_status.php" -> 200 to checkStatus(deviceId)
            "update_blocklist.php" -> updateBlocklist(deviceId, form["category"].orEmpty())
            "companion_chat.php" -> companionChat(form["message"].orEmpty())
            "user_feedback.php" -> userFeedback(deviceId, form["feedback_type"].orEmpty(), form["message"].orEmpty())
            "register_supervisor.php" -> registerSupervisor(deviceId, form["supervisor_contact"].orEmpty())
            "alert.php" -> alert(deviceId, form["reason"].orEmpty())
            "assign_peer.php" -> assignPeer(deviceId, form["public_key"].orEmpty())
            else -> 404 to JSONObject().put("message", "Not found")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun ok() = JSONObject().put("status", "ok")

    private fun refuse(message: String) = 400 to JSONObject().put("message", message)

    /** A reinstall sends a new device_id with the same hw_id, and keeps the trial's first start. */
    private fun startTrial(deviceId: String, hardwareId: String?): Pair<Int, JSONObject> {
        val key = hardwareId?.takeIf { it.isNotBlank() } ?: deviceId
        trialStarts.putIfAbsent(key, System.currentTimeMillis())
        trialKeys[deviceId] = key
        return 200 to ok()
    }

    private fun checkStatus(deviceId: String): JSONObject {
        val now = System.currentTimeMillis()
        paidUntil[deviceId]?.let { until ->
            return if (now < until) {
                JSONObject().put("status", "subscribed").put("expires", Instant.ofEpochMilli(until).toString())
            } else {
                JSONObject().put("status", "subscription_expired")
            }
        }
        val start = trialKeys[deviceId]?.let { trialStarts[it] } ?: return JSONObject().put("status", "error")
        val left = start + trialMillis - now
        return if (left > 0) {
            JSONObject().put("status", "trial_active").put("days_left", (left + DAY_MS - 1) / DAY_MS)
        } else {
            JSONObject().put("status", "trial_expired")
        }
    }

    private fun updateBlocklist(deviceId: String, category: String): Pair<Int, JSONObject> {
        val wanted = COVERAGE[category] ?: return refuse("Unknown category: $category")
        val current = categories[deviceId]?.let { COVERAGE.getValue(it) }.orEmpty()
        if (!wanted.containsAll(current)) return refuse("Protection can only be increased, not reduced.")
        categories[deviceId] = category
        return 200 to ok()
    }

    private fun companionChat(message: String): Pair<Int, JSONObject> {
        if (message.isBlank()) return 400 to JSONObject().put("status", "error")
        return 200 to ok().put("reply", "You said \"${message.trim()}\". I'm listening. What feels hardest about it right now?")
    }

    private fun userFeedback(deviceId: String, type: String, message: String): Pair<Int, JSONObject> {
        if (type !in FEEDBACK_TYPES) return refuse("Unknown feedback type")
        if (message.isBlank()) return refuse("Feedback needs a message")
        feedback.getOrPut(deviceId) { CopyOnWriteArrayList() }.add("$type: $message")
        return 200 to ok()
    }

    private fun registerSupervisor(deviceId: String, contact: String): Pair<Int, JSONObject> {
        if (!EMAIL.matches(contact)) return refuse("Invalid email address")
        supervisors[deviceId] = contact
        return 200 to ok()
    }

    private fun alert(deviceId: String, reason: String): Pair<Int, JSONObject> {
        if (reason.isBlank()) return refuse("reason is required")
        alerts.getOrPut(deviceId) { CopyOnWriteArrayList() }.add(reason)
        return 200 to ok()
    }

    private fun assignPeer(deviceId: String, publicKey: String): Pair<Int, JSONObject> {
        val keyBytes = try { Base64.getDecoder().decode(publicKey) } catch (e: IllegalArgumentException) { null }
        if (keyBytes?.size != 32) return refuse("public_key must be 32 bytes of base64")
        val address = peerAddresses.computeIfAbsent(deviceId) { "10.8.0.${nextPeerHost.getAndIncrement()}" }
        return 200 to ok()
            .put("address", address)
            .put("server_public_key", serverKeys.publicKey.toBase64())
            .put("endpoint", "api.filter-service.example:51820")
    }
}
