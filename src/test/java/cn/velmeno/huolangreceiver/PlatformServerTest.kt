/*
 * Tests the app's calls to the platform server against CampusServer on 127.0.0.1. It covers login
 * errors, the forced password change, the update check, and PollService with mute and volume.
 * Parts that run with no CampusServer open see the network error path. Each server is closed by
 * `use`, so the next test can bind the port again.
 */
package cn.velmeno.huolangreceiver

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.velmeno.huolangreceiver.net.ApiClient
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.poll.OrderBook
import cn.velmeno.huolangreceiver.poll.PollService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.CampusServer

/** What talks to the platform server, run against the stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
class PlatformServerTest {

    private fun login(account: String, password: String) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.etAccount).setText(account)
            findViewById<EditText>(R.id.etPassword).setText(password)
            findViewById<Button>(R.id.btnLogin).performClick()
        }

    private fun LoginActivity.error() = findViewById<TextView>(R.id.tvError).text.toString()

    @Test
    fun loginErrorsAreShown() {
        // This error is shown with no waitUntil, so the check happens before any request.
        assertEquals("请输入账号和密码", login(" a ", "secret123").error())

        // No server is open yet, so the request fails and the text starts with the network error
        // prefix.
        val offline = login("shop01", "secret123")
        waitUntil { offline.error().isNotEmpty() }
        assertTrue(offline.error(), offline.error().startsWith("网络错误："))

        CampusServer().use { server ->
            server.addAccount(CampusServer.Account("shop", "shop01", "secret123", "一号店", null, false))
            val refused = login("shop01", "wrong")
            waitUntil { refused.error().isNotEmpty() }
            assertEquals("账号或密码错误", refused.error())
            assertFalse(refused.isFinishing)
            // A refused login stores no token and leaves the screen open.
            assertNull(TokenStore(refused).token)
        }
    }

    @Test
    fun firstLoginForcesPasswordChange() {
        CampusServer().use { server ->
            server.addAccount(CampusServer.Account("sender", "rider01", "init1234", "骑手小李", null, true))
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // The server matches role, account and password together, so this account logs in only
            // as sender.
            login.findViewById<Button>(R.id.rbSender).performClick()
            login.findViewById<EditText>(R.id.etAccount).setText("rider01")
            login.findViewById<EditText>(R.id.etPassword).setText("init1234")
            login.findViewById<Button>(R.id.btnLogin).performClick()

            // The test fills only the field at index 1 of the dialog's custom view, then confirms.
            fun submit(newPassword: String) {
                waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                val fields = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
                (fields.getChildAt(1) as EditText).setText(newPassword)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // Relaunched before the change is done, the app asks for the login again.
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertFalse(Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing)
            // At 5 characters the new password is refused with a toast.
            submit("short")
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("新密码至少8位", ShadowToast.getTextOfLatestToast())
            // At 10 characters the new password is accepted; the login screen finishes only after
            // this, with a token stored.
            submit("newpass123")
            waitUntil { login.isFinishing }
            assertFalse(TokenStore(login).token.isNullOrBlank())
            assertEquals("newpass123", server.account("rider01").password)
            // The server now holds the new password and no longer forces a change.
            assertFalse(server.account("rider01").forceChangePwd)
        }
    }

    @Test
    fun checkForUpdateTellsNewerSameAndErrors() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun check(): String {
            // Counting toasts before the click makes the wait end on a new toast, even if its text
            // matches the last one.
            val shown = ShadowToast.shownToastCount()
            settings.findViewById<Button>(R.id.btnCheckUpdate).performClick()
            waitUntil { ShadowToast.shownToastCount() > shown }
            return ShadowToast.getTextOfLatestToast()
        }
        // With no server open, the check reports a network error.
        assertEquals("网络错误，请稍后再试", check())
        CampusServer("1.0.14").use { server ->
            assertEquals("发现新版本 v1.0.14，请到下载页更新", check())
            server.latestVersion = "1.0.13"
            // Equal versions count as up to date.
            assertEquals("已是最新版本", check())
            server.latestVersion = null
            // A null version makes the server answer retCode 500, which the app shows as a server
            // error.
            assertEquals("服务器错误，请稍后再试", check())
        }
    }

    @Test
    fun pollingListsMutedOrdersSilentlyAndRingsAtStoredVolume() {
        OrderBook.clear()
        val players = mutableListOf<ShadowMediaPlayer>()
        // The list is locked because players may be created on a thread other than the test thread
        // that reads it.
        ShadowMediaPlayer.setCreateListener { _, shadow -> synchronized(players) { players.add(shadow) } }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        CampusServer().use { server ->
            server.addAccount(CampusServer.Account("sender", "rider01", "secret123", "骑手小李", null, false))
            val store = TokenStore(RuntimeEnvironment.getApplication())
            // The token comes straight from ApiClient, skipping the login screen, so only the
            // service's own work is under test.
            store.token = runBlocking { ApiClient("https://campus.example").login("sender", "rider01", "secret123", "d", "1.0.13") }.token
            store.role = "sender"
            store.mute = true
            store.volume = 40
            // A delivery order, so its id later shows up in sinceShop.
            val muted = server.addOrder("delivery")
            val service = Robolectric.buildService(PollService::class.java).create().startCommand(0, 1)
            waitUntil { OrderBook.current().isNotEmpty() }
            assertEquals(muted, OrderBook.current().first().orderId)
            assertEquals(muted, store.sinceShop)
            // A muted batch reaches the book and moves the cursor but creates no player.
            assertTrue(synchronized(players) { players.isEmpty() })

            // The service reads mute again each round, so this takes effect on the next poll
            // without a restart.
            store.mute = false
            val loud = server.addOrder("errand")
            waitUntil { synchronized(players) { players.firstOrNull()?.isReallyPlaying == true } }
            // The stored volume of 40 plays at 0.4f.
            assertEquals(0.4f, players.first().leftVolume, 0.001f)
            // The newer order is listed first.
            assertEquals(listOf(loud, muted), OrderBook.current().map { it.orderId })
            assertEquals(loud, store.sinceErrand)
            // Destroying the service cancels its loop before the server closes.
            service.destroy()
        }
    }
}
