package cn.velmeno.huolangreceiver.net

/** 轮询返回 */
data class PollResponse(
    val retCode: Int,
    val retMsg: String,
    val orders: List<NoticeOrder>
)
