package cn.velmeno.huolangreceiver.net

// 接口返回的商品明细
data class GoodsItem(
    val name: String,
    val spec: String?,
    val price: String?,
    val count: String?,
    val amount: String?
)
