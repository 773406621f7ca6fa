/*
 * Turns batches of polled orders into alerts. consume drops orders with non-positive ids and
 * kind:id pairs already seen, advances the cursor, and hands the fresh list to onNewOrders. Then,
 * unless muted or inside the 120 s cooldown, it runs three ring-then-speech rounds. All state
 * lives in seen and lastNoticeMs, and consume is synchronized to guard them.
 */
package cn.velmeno.huolangreceiver.notice

import cn.velmeno.huolangreceiver.net.NoticeOrder

/**
 * 提醒编排：去重 → 推进游标 → 出声。
 * - 去重：同一订单只提醒一次（按 kind+id）
 * - 播报/铃声频率：2 分钟全局冷却
 * - 播报 3 轮，每轮先响铃、铃声结束后单独调用一次 TtsEngine.speak：铃声与播报不重叠
 */
class NoticeController(
    private val tts: TtsEngine,
    private val player: RingPlayer,
    private val cursor: CursorStore,
    private val onNewOrders: (List<NoticeOrder>) -> Unit,
) {
    /**
     * Holds "kind:orderId" keys and is never cleared here, so an order alerts at most once per
     * controller instance.
     */
    private val seen = HashSet<String>()
    private var lastNoticeMs = 0L
    /** 可注入的时钟。 */
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * 处理一批新订单：
     * - `mute=true`：**只入库，不铃声不播**（仍返回该批供 UI 入库）；冷却**不置位**，
     *   使【从静音切回】后立刻可播。
     * - 普通模式：2 分钟全局冷却，窗口内**只入库不响**，只有**窗口外新订单**才响。
     * 返回本次去重后真正“新”的订单（便于上层入库/刷 UI）。
     */
    @Synchronized
    fun consume(orders: List<NoticeOrder>, role: String, mute: Boolean): List<NoticeOrder> {
        // add returns false for a key already present, so duplicates inside the same batch are
        // dropped too. The orderId > 0 test runs first, so invalid ids are never recorded.
        val fresh = orders.filter { it.orderId > 0 && seen.add("${it.kind}:${it.orderId}") }
        if (fresh.isEmpty()) return emptyList()
        // The cursor advances before the sound decision, so muted or cooled-down batches still
        // move it.
        for (o in fresh) cursor.advance(o.kind, o.orderId)
        onNewOrders(fresh)
        val now = clock()
        if (mute) return fresh                                 // 静音：入库已做、不响、不消费冷却
        // For example, with the last alert at 1,000,000 ms, a batch at 1,090,000 is silent because
        // 90,000 < 120,000. A batch at 1,130,000 rings and restarts the window.
        if (now - lastNoticeMs < COOLDOWN_MS) return fresh     // 冷却中：只入库，不响
        lastNoticeMs = now                                     // 仅窗口外新订单：置位冷却并响
        // Only the first order's details are spoken; the batch size adds a count.
        playSequence(3, buildText(fresh.first(), role, fresh.size)) // 铃声 + 播报共 3 轮
        return fresh
    }

    /** 生成朗读文案（按角色区分；多单时后面叠加“共 N 单”）。 */
    internal fun buildText(o: NoticeOrder, role: String, count: Int): String {
        // Any role other than shop or admin gets the delivery wording.
        val text = when (role) {
            "shop" -> "您有新的外卖订单${o.userName?.let { "，学生$it" } ?: ""}，请及时接单"
            "admin" -> {
                val what = when (o.kind) {
                    "shop" -> "外卖订单"
                    "errand" -> "跑腿代购订单"
                    "pickup" -> "品牌代取订单"
                    "delivery" -> "配送派单"
                    else -> "订单"
                }
                "平台新$what${o.place?.let { "，$it" } ?: ""}${o.amount?.let { "，金额${it}元" } ?: ""}"
            }
            else -> { // 其他角色：配送
                "您有新的配送订单${o.userName?.let { "，$it" } ?: ""}${o.place?.let { "，送至$it" } ?: ""}${o.amount?.let { "，配送费${it}元" } ?: ""}"
            }
        }
        // For example, a count of 3 appends "，共3单".
        return if (count > 1) "$text，共${count}单" else text
    }

    /**
     * 顺序播放 [times] 轮“铃 → TTS”：先响铃，铃声结束后调用一次 speak 把播报念完，
     * 念完再进下一轮。铃声与播报**不会重叠**。
     */
    private fun playSequence(times: Int, text: String) {
        fun once(remain: Int) {
            if (remain <= 0) return
            // Each round starts the next only from speak's callback. This relies on both players
            // calling onDone even when they skip, or the chain stops early.
            player.playRing { tts.speak(text) { once(remain - 1) } }
        }
        once(times)
    }

    companion object {
        /** 全局冷却：距上次提醒不足此值则只入库不响。 */
        const val COOLDOWN_MS = 120_000L
    }
}
