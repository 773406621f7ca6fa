/*
 * Runs each screen from its start under Robolectric. A session is written to TokenStore through
 * signedIn where a screen needs one. OrderBook is a process-wide object, so it is emptied before
 * each test to keep orders from leaking between them.
 */
package cn.velmeno.huolangreceiver

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import cn.velmeno.huolangreceiver.net.NoticeOrder
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.poll.OrderBook
import cn.velmeno.huolangreceiver.poll.PollService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each screen from its start, with a stored session where it needs one. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Writes the values that the main and settings screens are later checked against.
     */
    private fun signedIn() = TokenStore(RuntimeEnvironment.getApplication()).apply {
        token = "t1"; role = "shop"; displayName = "一号店"; account = "shop01"; bindLabel = "关联 一号店"
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Before
    fun emptyBook() = OrderBook.clear()

    @Test
    fun loginShowsFormWithoutSession() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<RadioButton>(R.id.rbShop).isChecked)
        assertTrue(login.findViewById<Button>(R.id.btnLogin).isShown)
    }

    @Test
    fun storedTokenResumesAndMissingTokenGoesToLogin() {
        // Finishing in onCreate, the screen is never resumed.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        // Without a token, MainActivity sends the user to login and finishes.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        signedIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        // With a stored token, LoginActivity finishes in onCreate. It starts PollService and
        // MainActivity.
        assertTrue(login.isFinishing)
        assertEquals(PollService::class.java.name, shadowOf(login).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainShowsBookOrderAsCardAndOpensGuide() {
        signedIn()
        // The order is put into the book before the screen starts, so the list shows it when first
        // laid out.
        OrderBook.add(listOf(NoticeOrder(7, "C7", "errand", "5", "东门", "2026-01-02T03:04:05.000Z", shopName = "水果店")))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = firstCard(main)
        // Kind "errand" is shown by its label, not by the raw code.
        assertEquals("跑腿代购", text(card, R.id.tvKind))
        assertEquals("NO.7", text(card, R.id.tvOrderCode))
        assertEquals("商户 水果店", text(card, R.id.tvShop))
        // This order has no goods, so that row is hidden rather than left empty.
        assertEquals(View.GONE, card.findViewById<View>(R.id.tvGoods).visibility)

        main.findViewById<View>(R.id.btnKeepAliveGuide).performClick()
        // The guide is built from the intent that the main screen started, so the test checks that
        // this button opens it.
        val guide = Robolectric.buildActivity(KeepAliveGuideActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        guide.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun muteIsSavedAndLogoutClearsSessionAndBook() {
        val store = signedIn()
        // An order in the book, so that logout can be seen to empty it.
        OrderBook.add(listOf(NoticeOrder(3, "C3", "shop", null, null, null)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<SwitchCompat>(R.id.swMute).performClick()
        // The switch saves mute to the store at once.
        assertTrue(store.mute)

        main.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(store.token)
        assertTrue(OrderBook.current().isEmpty())
        // Logout clears the token and the book, stops PollService, opens login and finishes the
        // main screen.
        assertEquals(PollService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsShowsProfileAndSavesVolume() {
        val store = signedIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = settings.window.decorView
        assertEquals("一号店", text(root, R.id.tvSetDisplayName))
        assertEquals("账号 shop01", text(root, R.id.tvSetAccount))
        assertEquals("角色 店铺接单", text(root, R.id.tvSetRole))
        assertEquals("关联 一号店", text(root, R.id.tvSetBind))
        assertEquals("当前版本 v1.0.13", text(root, R.id.tvVersion))
        // No volume was stored, so the default 100 is shown.
        assertEquals("100%", text(root, R.id.tvVolumeValue))

        val bar = settings.findViewById<SeekBar>(R.id.sbVolume)
        // The listener is called directly with fromUser true, as a drag would, and the value is
        // saved and shown at once.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 40, true)
        assertEquals(40, store.volume)
        assertEquals("40%", text(root, R.id.tvVolumeValue))
    }
}
