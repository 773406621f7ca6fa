package cn.velmeno.huolangreceiver.net

/** 单条播报订单 */
data class NoticeOrder(
    val orderId: Long,
    val orderCode: String,
    /** 订单类型 */
    val kind: String,
    val amount: String?,
    val place: String?,
    val createTime: String?,
    val userName: String? = null,
    val userPhone: String? = null,
    val address: String? = null,
    val senderName: String? = null,
    val senderPhone: String? = null,
    val shopName: String? = null,
    val goods: List<GoodsItem> = emptyList()
)
