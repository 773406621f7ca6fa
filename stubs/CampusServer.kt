/*
 * Stand-in for the campus delivery platform's app-notice server behind https://campus.example,
 * which can't be had here. It does the real work of the four calls that ApiClient makes (login,
 * changePassword, poll, latestVersion) for the accounts and orders that its caller gives it, and
 * serves HTTPS on 127.0.0.1:443 with the self-signed campus.example certificate that
 * build/android.sh makes. The app keeps its URL: the test JVM reaches this server through
 * stubs/hosts and the trust store (pom.xml's surefire argLine).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** [latestVersion] is what latestVersion answers; null answers a server error. */
class CampusServer(var latestVersion: String? = "1.0.13") : AutoCloseable {

    class Account(
        val role: String, val account: String, var password: String,
        val displayName: String, val bindLabel: String?, var forceChangePwd: Boolean,
    )

    private val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, Account>()
    private val orders = mutableListOf<JSONObject>()
    private var lastOrderId = 0L
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        File(KEYSTORE).inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/xiaohuolangAppNotice/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    @Synchronized
    fun addAccount(account: Account) { accounts.add(account) }

    @Synchronized
    fun account(name: String): Account = accounts.first { it.account == name }

    /** Adds an order of [kind] with the given fields; the server numbers and stamps it. */
    @Synchronized
    fun addOrder(kind: String, fields: Map<String, Any?> = emptyMap()): Long {
        val order = JSONObject(fields)
        order.put("order_id", ++lastOrderId).put("order_code", "C$lastOrderId").put("kind", kind)
        order.put("create_time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date()))
        orders.add(order)
        return lastOrderId
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.bufferedReader().use { it.readText() }
        val session = ex.requestHeaders.getFirst("x-app-token")?.let { sessions[it] }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val answer = when (ex.requestURI.path.substringAfterLast("/")) {
            "login" -> login(JSONObject(body))
            "changePassword" -> if (session == null) fail(401, "未登录") else changePassword(session, JSONObject(body))
            "poll" -> if (session == null) null else poll(query)
            "latestVersion" -> latestVersion?.let { ok().put("version", it) } ?: fail(500, "版本服务不可用")
            else -> fail(404, "无此接口")
        }
        val bytes = (answer ?: fail(401, "未登录")).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 401 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun login(req: JSONObject): JSONObject {
        val acc = accounts.firstOrNull {
            it.role == req.optString("role") && it.account == req.optString("account") && it.password == req.optString("password")
        } ?: return fail(1001, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        sessions[token] = acc
        return ok().put("token", token).put("role", acc.role).put("displayName", acc.displayName)
            .put("bindLabel", acc.bindLabel).put("forceChangePwd", if (acc.forceChangePwd) 1 else 0)
    }

    private fun changePassword(acc: Account, req: JSONObject): JSONObject {
        if (req.optString("oldPassword") != acc.password) return fail(1002, "原密码错误")
        acc.password = req.optString("newPassword")
        acc.forceChangePwd = false
        return ok()
    }

    private fun poll(query: Map<String, String>): JSONObject {
        fun since(kind: String) = when (kind) {
            "errand" -> query["since_errand"]
            "pickup" -> query["since_pickup"]
            else -> query["since_shop"]
        }?.toLongOrNull() ?: 0L
        return ok().put("orders", JSONArray(orders.filter { it.getLong("order_id") > since(it.getString("kind")) }))
    }

    private fun ok() = JSONObject().put("retCode", 0).put("retMsg", "ok")

    private fun fail(code: Int, msg: String) = JSONObject().put("retCode", code).put("retMsg", msg)

    override fun close() = server.stop(0)

    companion object {
        const val KEYSTORE = "target/stub/server.p12"
        private val PASSWORD = "changeit".toCharArray()
    }
}
