package cn.velmeno.huolangreceiver

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.poll.OrderBook
import cn.velmeno.huolangreceiver.poll.PollService
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.CampusServer

/**
 * The app's start as its host runs it here: LoginActivity under Robolectric against the stand-in
 * server (stubs/), logging in as a stand-in shop, running PollService when the app starts it (the
 * host's part), and an order added on the server appearing as a card on the main screen, rung
 * three rounds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun loginPollsAndShowsNewOrderAsCard() {
        OrderBook.clear()
        val rings = AtomicInteger()
        // Every MediaPlayer creation is counted, and each ring creates one, so three rounds give
        // 3.
        ShadowMediaPlayer.setCreateListener { _, _ -> rings.incrementAndGet() }
        CampusServer().use { server ->
            server.addAccount(CampusServer.Account("shop", "shop01", "secret123", "一号店", "关联 一号店", false))
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.etAccount).setText("shop01")
            login.findViewById<EditText>(R.id.etPassword).setText("secret123")
            login.findViewById<Button>(R.id.btnLogin).performClick()
            // The login screen finishes itself once signed in. The service and main screen it
            // started are built by hand below.
            waitUntil { login.isFinishing }

            val app = shadowOf(login.application)
            // Robolectric does not run started services, so the test builds the one the login
            // asked for.
            val service = Robolectric.buildService(PollService::class.java, app.nextStartedService)
                .create().startCommand(0, 1)
            val main = Robolectric.buildActivity(MainActivity::class.java, app.nextStartedActivity).setup().get()
            assertEquals("运行状态：播报中（一号店）", main.findViewById<TextView>(R.id.tvStatus).text.toString())

            val id = server.addOrder("shop", mapOf("user_name" to "小王", "amount" to 12.5, "address" to "3号楼 201"))
            // The order may only arrive on the next poll round, up to 5 s later. waitUntil allows
            // 15 s.
            waitUntil { main.findViewById<TextView>(R.id.tvLastOrder).text.startsWith("上次来单：NO.$id ") }
            val card = firstCard(main)
            assertEquals("NO.$id", card.findViewById<TextView>(R.id.tvOrderCode).text.toString())
            assertEquals("小王", card.findViewById<TextView>(R.id.tvUser).text.toString())
            assertEquals("3号楼 201", card.findViewById<TextView>(R.id.tvPlace).text.toString())
            // The shop cursor now sits at this order, so the order is not fetched again.
            assertEquals(id, TokenStore(main).sinceShop)
            waitUntil { rings.get() == 3 }
            // Destroying the service cancels the poll loop before the server closes.
            service.destroy()
        }
    }
}
