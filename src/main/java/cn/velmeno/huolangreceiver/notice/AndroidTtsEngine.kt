/*
 * Speaks notice text through the Android TextToSpeech engine, which is created on construction.
 * The engine is marked ready only when init succeeds and Simplified Chinese is not reported as
 * missing or unsupported. speak reads each text with QUEUE_FLUSH at the supplied volume and calls
 * onDone on completion, error or exception. When the engine is not ready or has been shut down,
 * speak calls onDone immediately.
 */
package cn.velmeno.huolangreceiver.notice

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import cn.velmeno.huolangreceiver.Diag
import java.util.Locale

/**
 * 真实 TTS：android.speech.tts.TextToSpeech。
 * 排错：播放、完成、出错、异常各阶段打 [Diag] 帧。
 */
class AndroidTtsEngine(
    context: Context,
    private val volume: () -> Float = { 1f },
) : TtsEngine {

    // Written by the init callback and read by speak on the caller's thread. It stays false until
    // that callback runs, so texts requested before then are skipped straight to onDone.
    @Volatile private var ready = false
    private var tts: TextToSpeech? = null

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            val langResult = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
            // 0 = success; -1 = MISSING_DATA(无中文语音包); -2 = NOT_SUPPORTED
      ready = status == TextToSpeech.SUCCESS &&
          langResult != TextToSpeech.LANG_MISSING_DATA &&
          langResult != TextToSpeech.LANG_NOT_SUPPORTED
        }
    }

    override fun speak(text: String, onDone: () -> Unit) {
        // A local copy keeps a concurrent shutdown, which nulls tts, from affecting this call.
        val engine = tts
        if (!ready || engine == null) {
            onDone()
            return
        }
        Diag.report("tts.play")
        val utteranceId = "notice-${System.currentTimeMillis()}"
        // The listener is replaced on every call and ignores the utterance id. Only the latest
        // call's onDone is wired, and QUEUE_FLUSH drops any utterance still pending.
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) {
                Diag.report("tts.done")
                onDone()
            }
            @Deprecated("deprecated in API 21")
            override fun onError(id: String?) {
                Diag.report("tts.err")
                onDone()
            }
        })
        try {
            val params = Bundle().apply {
                // The volume is clamped to 0..1 and passed per utterance instead of being set on
                // the engine.
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume().coerceIn(0f, 1f))
            }
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
        } catch (e: Exception) {
            // If speak throws, onDone is still called.
            Diag.report("tts.EX=${e.javaClass.simpleName}:${e.message}")
            onDone()
        }
    }

    /** 释放引擎。 */
    fun shutdown() {
        tts?.shutdown()
        // Once this is null, later speak calls return through onDone without speaking.
        tts = null
    }
}
