/*
 * Runs the order polling as a foreground service. onCreate builds one TokenStore, a speech engine
 * and a NoticeController, and the controller hands each fresh batch to OrderBook.add.
 * onStartCommand goes foreground, stops at once without a token, and otherwise starts pollLoop at
 * most once. Each round sends the three stored cursors. A round with retCode 0 goes to the
 * controller and waits POLL_INTERVAL_MS; any other code or exception waits the next
 * ReconnectPolicy delay. The loop ends when the token is gone or when onDestroy cancels the scope.
 */
package cn.velmeno.huolangreceiver.poll

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import cn.velmeno.huolangreceiver.Diag
import cn.velmeno.huolangreceiver.R
import cn.velmeno.huolangreceiver.net.ApiClient
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.notice.AndroidRingPlayer
import cn.velmeno.huolangreceiver.notice.AndroidTtsEngine
import cn.velmeno.huolangreceiver.notice.NoticeController
import cn.velmeno.huolangreceiver.notice.ReconnectPolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前台轮询服务：有 token 时循环拉取新单，交给 [NoticeController] 去重、推进游标、入簿并出声；
 * 失败按 [ReconnectPolicy] 退避，成功即复位。
 */
class PollService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)
    private var loop: Job? = null
    private val policy = ReconnectPolicy()
    private lateinit var store: TokenStore
    private lateinit var tts: AndroidTtsEngine
    private lateinit var controller: NoticeController

    override fun onCreate() {
        super.onCreate()
        store = TokenStore(this)
        // The lambda reads the stored volume at each sound, so a change in settings applies to the
        // next sound without a restart; a stored 40 plays at 0.4f.
        tts = AndroidTtsEngine(this) { store.volume / 100f }
        controller = NoticeController(tts, AndroidRingPlayer(this) { store.volume / 100f }, store, OrderBook::add)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the token check because a service started with startForegroundService
        // must call startForeground, even if it stops right away.
        startForeground(NOTIFICATION_ID, notification())
        if (store.token.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start while the loop runs starts no second loop.
        if (loop?.isActive != true) loop = scope.launch { pollLoop() }
        return START_STICKY
    }

    private suspend fun pollLoop() {
        val api = ApiClient("https://campus.example")
        while (true) {
            // The token is read again each round, so clearing it at logout ends the loop at the
            // next round.
            val token = store.token ?: return
            val wait = try {
                val resp = api.poll(token, store.sinceShop, store.sinceErrand, store.sincePickup)
                if (resp.retCode == 0) {
                    controller.consume(resp.orders, store.role.orEmpty(), store.mute)
                    // A success resets the backoff, so the next failure waits the shortest delay
                    // again, 15 s.
                    policy.reset()
                    POLL_INTERVAL_MS
                } else {
                    Diag.report("poll.retCode=${resp.retCode}")
                    policy.nextDelayMs()
                }
            } catch (e: CancellationException) {
                // Cancellation from onDestroy is rethrown; caught by the next clause, it would be
                // counted as a failure and the loop would back off instead of ending.
                throw e
            } catch (e: Exception) {
                Diag.report("poll.EX=${e.javaClass.simpleName}:${e.message}")
                // Backoff runs 15 s, 30 s, 60 s and so on, capped at 300 s.
                policy.nextDelayMs()
            }
            // delay is also where a cancelled loop stops between rounds.
            delay(wait)
        }
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not add a second one, so this is repeated at
        // each start. Low importance keeps this ongoing notification silent.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "来单提醒", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("来单提醒运行中")
            .setContentText("正在接收新订单并播报")
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // The loop is cancelled before the speech engine is shut down.
        scope.cancel()
        tts.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** 成功一轮后到下一轮的间隔。 */
        const val POLL_INTERVAL_MS = 5_000L
        private const val CHANNEL_ID = "poll"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PollService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PollService::class.java))
        }
    }
}
