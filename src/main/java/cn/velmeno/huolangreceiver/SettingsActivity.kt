/*
 * Shows the signed-in user's stored profile, saves a broadcast volume to TokenStore, and asks the
 * backend whether a newer app version exists. onCreate reads TokenStore once to fill the labels
 * and then wires the listeners. The volume listener writes straight to the store and logs each
 * step through Diag. The update button runs its network call on the IO dispatcher inside an
 * activity-owned Main scope, and isNewer decides the result message.
 */
package cn.velmeno.huolangreceiver

import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import cn.velmeno.huolangreceiver.net.ApiClient
import cn.velmeno.huolangreceiver.net.TokenStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    private lateinit var store: TokenStore
    /**
     * Cancelled in onDestroy, so a pending update check stops instead of showing a toast for a
     * destroyed activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Must be assigned before any read below, since reading a lateinit property earlier
        // throws.
        store = TokenStore(this)

        findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tvSetDisplayName).text = store.displayName ?: "—"
        findViewById<TextView>(R.id.tvSetAccount).text = "账号 ${store.account ?: "—"}"
        findViewById<TextView>(R.id.tvSetRole).text = "角色 ${roleLabel(store.role)}"
        findViewById<TextView>(R.id.tvSetBind).text = store.bindLabel ?: "关联 —"
        findViewById<TextView>(R.id.tvVersion).text = "当前版本 v${BuildConfig.VERSION_NAME}"

        // 接单播报音量：用户拖动进度条即写入 TokenStore，并刷新百分比显示。
        val sb = findViewById<SeekBar>(R.id.sbVolume)
        // The listener is attached only on the next line, so this assignment triggers no callback.
        sb.progress = store.volume
        sb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                // Setting progress in code, as above, also fires this callback with fromUser
                // false; returning here keeps that from rewriting the store or sending a report.
                if (!fromUser) return
                try {
                    store.volume = p
                    // Shows the value read back from the store rather than p, so the label matches
                    // what was actually saved.
                    findViewById<TextView>(R.id.tvVolumeValue).text = "${store.volume}%"
                    Diag.report("seek.write-ok")
                } catch (e: Exception) {
                    Diag.report("seek.EX=${e.javaClass.simpleName}:${e.message}")
                }
            }
            override fun onStartTrackingTouch(s: SeekBar?) { Diag.report("seek.touch") }
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        // Filled here once because the initial progress was set before the listener existed.
        findViewById<TextView>(R.id.tvVolumeValue).text = "${store.volume}%"

        // 检查更新：请求后端版本接口，与当前版本号比较。
        findViewById<AppCompatButton>(R.id.btnCheckUpdate).setOnClickListener {
            scope.launch {
                val resp = withContext(Dispatchers.IO) {
                    // Any failure, network or parsing, becomes null, which the branch below
                    // reports as a network error.
                    try { ApiClient("https://campus.example").latestVersion() } catch (_: Throwable) { null }
                }
                val msg = when (resp) {
                    null -> "网络错误，请稍后再试"
                    else -> when (resp.retCode) {
                        0 -> {
                            // A missing version becomes "", which parses to [0], so it is never
                            // newer and reports up to date.
                            val latest = resp.version.orEmpty()
                            if (isNewer(latest, BuildConfig.VERSION_NAME))
                                "发现新版本 v${resp.version}，请到下载页更新"
                            else "已是最新版本"
                        }
                        else -> "服务器错误，请稍后再试"
                    }
                }
                Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /**
     * Null or unrecognised roles show a dash.
     */
    private fun roleLabel(role: String?) = when (role) {
        "sender" -> "骑手配送"
        "shop" -> "店铺接单"
        "admin" -> "平台管理员"
        else -> "—"
    }

    /** 版本号语义比较：按 "." 分割逐段数字比较。latest > current 返回 true。 */
    fun isNewer(latest: String, current: String): Boolean {
        // Non-numeric segments count as 0, so "1.2-beta" becomes [1, 0].
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val a = parts(latest); val b = parts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            // The shorter list is padded with zeros, so "1.2" equals "1.2.0" (false), while "1.10"
            // against "1.9" compares 10 > 9 (true).
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
