/*
 * Main screen of the order receiver. It opens only when a token is stored; otherwise it hands off
 * to login. It binds the mute switch to the stored setting and links the settings, logout and
 * keep-alive guide buttons. It fills the order list from OrderBook and starts PollService. While
 * resumed, it listens to OrderBook, and each change re-reads the book and redraws the list and
 * status lines. Logout stops polling before it clears the session and the cached orders.
 */
package cn.velmeno.huolangreceiver

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.velmeno.huolangreceiver.net.NoticeOrder
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.poll.OrderBook
import cn.velmeno.huolangreceiver.poll.PollService

class MainActivity : AppCompatActivity() {

    private lateinit var store: TokenStore
    private lateinit var adapter: OrderAdapter

    /**
     * Switches to the UI thread because refresh touches views. It is held in one field so onPause
     * removes the same reference that onResume added.
     */
    private val orderListener: (List<NoticeOrder>) -> Unit = {
        runOnUiThread { refresh() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TokenStore(this)
        // Returns before setContentView, so adapter is never set. Calling finish() inside onCreate
        // skips onResume, so refresh never runs on the uninitialised adapter.
        if (store.token.isNullOrBlank()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        Diag.report("main.onCreate")

        // 静音播报开关
        val swMute = findViewById<SwitchCompat>(R.id.swMute)
        swMute.isChecked = store.mute
        swMute.setOnCheckedChangeListener { _, checked -> store.mute = checked }

        // 设置
        findViewById<AppCompatButton>(R.id.btnSettings)
            .setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        // 记录当前存储模式（加密库或回退）
        Diag.report("store.mode=" + if (store.usesEncryptedStore) "enc" else "fallback")

        // Stops polling first, then clears the session and the cached orders, then returns to
        // login.
        findViewById<AppCompatButton>(R.id.btnLogout).setOnClickListener {
            PollService.stop(this)
            store.clearSession()
            OrderBook.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        findViewById<AppCompatButton>(R.id.btnKeepAliveGuide).setOnClickListener {
            startActivity(Intent(this, KeepAliveGuideActivity::class.java))
        }

        val rv = findViewById<RecyclerView>(R.id.rvOrders)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = OrderAdapter(OrderBook.current())
        rv.adapter = adapter

        // 银杏枝摇曳动画
        findViewById<ImageView>(R.id.ivGinkgoBranch).startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.ginkgo_sway)
        )
        Diag.report("main.views-ok")

        PollService.start(this)   // 启动轮询服务
        refresh()
        Diag.report("main.onCreate-done")
    }

    override fun onResume() {
        super.onResume()
        OrderBook.addListener(orderListener)
        refresh()
    }

    override fun onPause() {
        OrderBook.removeListener(orderListener)
        super.onPause()
    }

    /**
     * Always reads a fresh snapshot from OrderBook instead of using the list passed to the
     * listener. The last-order line takes the first entry of that snapshot and falls back to a
     * dash when the snapshot is empty.
     */
    private fun refresh() {
        val orders = OrderBook.current()
        adapter.update(orders)
        findViewById<TextView>(R.id.tvStatus).text =
            "运行状态：播报中（${store.displayName ?: ""}）"
        findViewById<TextView>(R.id.tvLastOrder).text =
            if (orders.isEmpty()) "上次来单：—"
            else "上次来单：NO.${orders.first().orderId} ${orders.first().createTime ?: ""}"
    }
}
