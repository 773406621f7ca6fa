package cn.velmeno.huolangreceiver.net

/** 登录返回 */
data class LoginResponse(
    val retCode: Int,
    val retMsg: String,
    val token: String?,
    val role: String?,
    val displayName: String?,
    val forceChangePwd: Boolean,
    /** 服务端绑定标签，可为 null */
    val bindLabel: String? = null
)
