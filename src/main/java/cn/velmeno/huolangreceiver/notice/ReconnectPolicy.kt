package cn.velmeno.huolangreceiver.notice

import kotlin.ranges.coerceAtMost

/**
 * 失败重试的指数退避（纯 Kotlin，JVM 可测）。
 * - 15s → 30s → 60s → …，封顶 MAX_DELAY_MS（5 分钟）
 * - 通过 [reset] 归零
 */
class ReconnectPolicy {
    private var failCount = 0

    /** 失败后调用，返回下一次重试前的等待毫秒，并内部累加失败次数。 */
    fun nextDelayMs(): Long {
        failCount++
        return (15_000L shl (failCount - 1).coerceAtMost(8)).coerceAtMost(MAX_DELAY_MS)
    }

    fun reset() {
        failCount = 0
    }

    val currentFailCount: Int
        get() = failCount

    companion object {
        const val MAX_DELAY_MS = 5 * 60_000L
    }
}
