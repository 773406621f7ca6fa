/*
 * Tests NoticeController with fakes that record each sound, cursor advance and book addition. The
 * fakes call onDone at once, so all rounds of a batch finish inside consume. The clock is a
 * settable field, so cooldown edges can be tested without waiting.
 */
package cn.velmeno.huolangreceiver

import cn.velmeno.huolangreceiver.net.NoticeOrder
import cn.velmeno.huolangreceiver.notice.CursorStore
import cn.velmeno.huolangreceiver.notice.NoticeController
import cn.velmeno.huolangreceiver.notice.ReconnectPolicy
import cn.velmeno.huolangreceiver.notice.RingPlayer
import cn.velmeno.huolangreceiver.notice.TtsEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticeControllerTest {

    private val sounds = mutableListOf<String>()
    private val cursors = mutableListOf<Pair<String, Long>>()
    private val book = mutableListOf<NoticeOrder>()
    private var now = 1_000_000L
    private val controller = NoticeController(
        object : TtsEngine {
            override fun speak(text: String, onDone: () -> Unit) { sounds.add(text); onDone() }
        },
        object : RingPlayer {
            override fun playRing(onDone: () -> Unit) { sounds.add("ring"); onDone() }
        },
        object : CursorStore {
            override fun advance(kind: String, id: Long) { cursors.add(kind to id) }
        },
        { book.addAll(it) },
    ).apply { clock = { now } }

    private fun order(id: Long, kind: String = "shop") =
        NoticeOrder(id, "C$id", kind, "8", "东门", null, userName = "小王")

    @Test
    fun newOrdersAdvanceCursorsReachBookAndSoundThreeRoundsOnce() {
        val fresh = controller.consume(listOf(order(1), order(2, "errand")), "shop", false)
        // Cursors advance per kind, in the order the batch gives them.
        assertEquals(listOf("shop" to 1L, "errand" to 2L), cursors)
        assertEquals(fresh, book)
        val text = "您有新的外卖订单，学生小王，请及时接单，共2单"
        // Three rounds of a ring followed by the text. The text names the first order's user and
        // counts the batch ("共2单").
        assertEquals(List(3) { listOf("ring", text) }.flatten(), sounds)

        now += NoticeController.COOLDOWN_MS
        // Once the cooldown has passed, ids already seen still yield no fresh orders, so they
        // cause no cursor move, no book entry and no sound.
        assertTrue(controller.consume(listOf(order(1), order(2, "errand")), "shop", false).isEmpty())
        assertEquals(2, cursors.size)
        assertEquals(2, book.size)
        assertEquals(6, sounds.size)
    }

    @Test
    fun mutedBatchAndBatchWithinCooldownAreStoredSilently() {
        controller.consume(listOf(order(1)), "shop", true)
        assertEquals(1, book.size)
        assertTrue(sounds.isEmpty())

        controller.consume(listOf(order(2)), "shop", false)
        // A sounded batch makes 6 sounds: 3 rings and 3 texts.
        assertEquals(6, sounds.size)
        now += NoticeController.COOLDOWN_MS - 1
        controller.consume(listOf(order(3)), "shop", false)
        assertEquals(3, book.size)
        // One millisecond short of the cooldown, order 3 is still stored but makes no sound.
        assertEquals(6, sounds.size)
        now += 1
        controller.consume(listOf(order(4)), "shop", false)
        // At exactly COOLDOWN_MS after the last sounded batch, the next batch sounds again: 6 + 6
        // = 12.
        assertEquals(12, sounds.size)
    }

    @Test
    fun spokenTextFollowsRole() {
        controller.consume(listOf(order(1, "pickup")), "admin", false)
        assertEquals("平台新品牌代取订单，东门，金额8元", sounds[1])
        now += NoticeController.COOLDOWN_MS
        controller.consume(listOf(order(2, "delivery")), "sender", false)
        // Index 7 is the second batch's first text, because the first batch filled indexes 0 to 5
        // and index 6 is its ring.
        assertEquals("您有新的配送订单，小王，送至东门，配送费8元", sounds[7])
    }

    @Test
    fun reconnectDelayDoublesCapsAtFiveMinutesAndResets() {
        val policy = ReconnectPolicy()
        // The delay doubles from 15 s and stops at 300 s: 240 s doubled would be 480 s.
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 120_000L, 240_000L, 300_000L, 300_000L),
            List(7) { policy.nextDelayMs() })
        policy.reset()
        assertEquals(15_000L, policy.nextDelayMs())
    }
}
