/*
 * Runs, under Robolectric, the two Android parts that NoticeController uses: TokenStore's per-kind
 * cursors and AndroidRingPlayer's choice of sound and its volume.
 */
package cn.velmeno.huolangreceiver

import android.os.Looper
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.notice.AndroidRingPlayer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Android parts that NoticeController runs through: the cursors and the ring. */
@RunWith(RobolectricTestRunner::class)
class NoticePartsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cursorsAdvanceByKindAndNeverMoveBack() {
        val store = TokenStore(app)
        store.advance("errand", 5)
        store.advance("pickup", 3)
        store.advance("delivery", 9)
        store.advance("shop", 4)
        // A smaller id does not move a cursor back, so errand stays 5.
        store.advance("errand", 2)
        assertEquals(5L, store.sinceErrand)
        assertEquals(3L, store.sincePickup)
        // Delivery and shop share sinceShop: 9 from delivery stays, and the later 4 from shop does
        // not lower it.
        assertEquals(9L, store.sinceShop)
    }

    @Test
    fun ringPlaysFilesDirOverrideElseRawAndCallsDoneOnce() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // Each sound lasts 100 ms, so it completes within the one-second idle and onDone fires.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val player = AndroidRingPlayer(app) { 0.5f }
        var done = 0
        val override = File(app.filesDir, "ling.mp3")

        player.playRing { done++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, done)
        // With no file at the override path, the ring plays from another source.
        assertNotEquals(DataSource.toDataSource(override.absolutePath), players[0].dataSource)
        assertEquals(0.5f, players[0].leftVolume, 0.001f)

        // A file at filesDir/ling.mp3, whatever its content, is played from the next ring on.
        override.writeBytes(byteArrayOf(0))
        player.playRing { done++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, done)
        assertEquals(DataSource.toDataSource(override.absolutePath), players[1].dataSource)
    }
}
