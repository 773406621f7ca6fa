/*
 * Asynchronous ring contract; onDone marks the end so speech can follow.
 */
package cn.velmeno.huolangreceiver.notice

/** 播放一段铃声，播完回调。 */
interface RingPlayer {
    fun playRing(onDone: () -> Unit)
}
