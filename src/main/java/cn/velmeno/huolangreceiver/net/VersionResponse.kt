package cn.velmeno.huolangreceiver.net

/** 版本检测返回 */
data class VersionResponse(
    val retCode: Int,
    val version: String?,
    val apkUrl: String?,
    val force: Boolean
)
