/*
 * Plays one ring on the alarm audio stream for each call and reports start, finish, error and
 * exception to Diag. A shared playing flag makes any call that arrives while a ring is still
 * sounding return its onDone at once. Every exit path resets the flag and releases the MediaPlayer
 * before it calls onDone.
 */
package cn.velmeno.huolangreceiver.notice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import cn.velmeno.huolangreceiver.Diag
import cn.velmeno.huolangreceiver.R
import java.io.File

/**
 * 真实铃声播放：raw/ling.mp3。
 * 以闹钟用途（USAGE_ALARM）播放。
 */
class AndroidRingPlayer(
    private val context: Context,
    private val volume: () -> Float = { 1f },
) : RingPlayer {

    // Set before setup and cleared on completion, error or exception. It is volatile so that a
    // clear made inside a listener callback is seen by the next playRing call.
    @Volatile private var playing = false

    override fun playRing(onDone: () -> Unit) {
        // A busy player skips this ring but still calls onDone, so a chained ring-then-speech
        // sequence keeps moving.
        if (playing) {
            onDone(); return
        }
        playing = true
        Diag.report("ring.play")
        val mp = MediaPlayer()
        try {
            // 优先用内部存储中的同名文件，无则回落到 res/raw 默认
            val override = File(context.filesDir, "ling.mp3")
            if (override.exists()) {
                mp.setDataSource(override.absolutePath)
            } else {
                // The asset descriptor is closed by use right after setDataSource. The offset and
                // length pick out the ling resource inside the packed file.
                context.resources.openRawResourceFd(R.raw.ling).use {
                    mp.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            }
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // Both listeners release the player and clear the flag before calling onDone, so that
            // callback can start the next ring. Returning true from the error listener marks the
            // error as handled, so the completion listener is not also called.
            mp.setOnCompletionListener {
                playing = false; mp.release(); Diag.report("ring.done"); onDone()
            }
            mp.setOnErrorListener { _, _, _ ->
                playing = false; mp.release(); Diag.report("ring.err"); onDone(); true
            }
            mp.prepare()
            // Clamps the supplied volume, so 1.5 plays at 1.0 and -0.2 plays silent.
            val v = volume().coerceIn(0f, 1f)
            mp.setVolume(v, v)
            mp.start()
        } catch (e: Exception) {
            // A setup failure, such as a failed setDataSource or prepare, still ends in onDone.
            playing = false
            mp.release()
            Diag.report("ring.EX=${e.javaClass.simpleName}:${e.message}")
            onDone()
        }
    }
}
