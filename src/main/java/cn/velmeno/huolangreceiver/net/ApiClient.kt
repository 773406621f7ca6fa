/*
 * Wraps a JSON-over-HTTP backend whose only state is baseUrl. Each public suspend call switches to
 * Dispatchers.IO, builds its JSON body or query string, and passes it to request. Request returns
 * the response text on 2xx, which goes to a parser in ApiModels.kt, or throws ApiException. Tokens
 * are passed in on every call rather than stored, and login and latestVersion send none.
 */
package cn.velmeno.huolangreceiver.net

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ApiClient(private val baseUrl: String) {

    /**
     * This is a blocking call, so each caller wraps it in withContext(Dispatchers.IO).
     */
    private fun request(method: String, path: String, jsonBody: String?, token: String?): String {
        val url = URL(baseUrl + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                // These are separate 10-second limits for connecting and reading; a timeout leaves
                // as an IOException, not as an ApiException.
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = method
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (token != null) setRequestProperty("x-app-token", token)
                // A body is sent only for POST, and doOutput must be set before outputStream is
                // opened.
                if (method == "POST" && jsonBody != null) {
                    doOutput = true
                    outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request when nothing was written, as in GET.
            val code = conn.responseCode
            // errorStream can be null when the server sends no body, so the fallback is "".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // The error body is read before throwing, so callers get the server's message inside the
            // exception; finally closes the connection on every path, failures included.
            if (code !in 200..299) throw ApiException(code, body)
            return body
        } finally { conn.disconnect() }
    }

    suspend fun login(role: String, account: String, password: String, deviceId: String, appVersion: String): LoginResponse =
        withContext(Dispatchers.IO) {
            // Bodies are built by hand, so each value goes through escapeJson; backslash, double
            // quote and control characters are escaped, and backslashes come first so the quote
            // escapes are not doubled.
            val body = """{"role":"${escapeJson(role)}","account":"${escapeJson(account)}","password":"${escapeJson(password)}","deviceId":"${escapeJson(deviceId)}","appVersion":"${escapeJson(appVersion)}"}"""
            parseLogin(request("POST", "/xiaohuolangAppNotice/login", body, null))
        }

    suspend fun changePassword(token: String, oldPassword: String, newPassword: String): Int =
        withContext(Dispatchers.IO) {
            val body = """{"oldPassword":"${escapeJson(oldPassword)}","newPassword":"${escapeJson(newPassword)}"}"""
            val resp = request("POST", "/xiaohuolangAppNotice/changePassword", body, token)
            // This gives -1 when the response lacks retCode.
            JSONObject(resp).optInt("retCode", -1)
        }

    suspend fun poll(token: String, sinceShop: Long, sinceErrand: Long, sincePickup: Long): PollResponse =
        withContext(Dispatchers.IO) {
            // The three cursors are Longs, so they go into the query unencoded.
            parsePoll(request("GET", "/xiaohuolangAppNotice/poll?since_shop=$sinceShop&since_errand=$sinceErrand&since_pickup=$sincePickup", null, token))
        }

    suspend fun latestVersion(): VersionResponse =
        withContext(Dispatchers.IO) {
            parseVersion(request("GET", "/xiaohuolangAppNotice/latestVersion", null, null))
        }

    private fun escapeJson(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
}
