/*
 * Asynchronous speech contract; onDone lets the caller chain the next step.
 */
package cn.velmeno.huolangreceiver.notice

/** TTS 播报抽象。 */
interface TtsEngine {
    fun speak(text: String, onDone: () -> Unit)
}
