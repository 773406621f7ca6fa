/*
 * Stores the login session, three per-kind polling cursors and user settings in one
 * SharedPreferences instance, chosen once at construction. It is encrypted with an AES256-GCM
 * master key, or a plain private file if building the encrypted one throws. Every property reads
 * and writes straight through to that instance, and each write is applied asynchronously. As a
 * CursorStore, advance moves one cursor forward by order kind, resetCursorForNewAccount zeroes all
 * three cursors, and clearSession removes only the login fields.
 */
package cn.velmeno.huolangreceiver.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cn.velmeno.huolangreceiver.notice.CursorStore

/**
 * 会话存储：优先 EncryptedSharedPreferences（AES256 加密），创建失败时
 * 降级到普通 SharedPreferences。[usesEncryptedStore] 表示实际使用的存储。
 */
class TokenStore(context: Context) : CursorStore {

    /**
     * Declared above prefs because property initializers run in order; declared after it, its
     * false default would overwrite the value set inside prefs' initializer.
     */
    var usesEncryptedStore: Boolean = false
        private set

    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val enc = EncryptedSharedPreferences.create(
            context,
            "app_notice_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        usesEncryptedStore = true
        enc
    } catch (e: Exception) {
        // EncryptedSharedPreferences 创建失败，降级到普通 SP
        Log.e("TokenStore", "EncryptedSharedPreferences 创建失败，降级普通SP", e)
        usesEncryptedStore = false
        context.getSharedPreferences("app_notice_session_fallback", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var role: String?
        get() = prefs.getString("role", null)
        set(v) = prefs.edit().putString("role", v).apply()

    var displayName: String?
        get() = prefs.getString("displayName", null)
        set(v) = prefs.edit().putString("displayName", v).apply()

    // 分渠道游标：各渠道独立，resetCursorForNewAccount 时一并清零
    var sinceShop: Long
        get() = prefs.getLong("sinceShop", 0L)
        set(v) = prefs.edit().putLong("sinceShop", v).apply()

    var sinceErrand: Long
        get() = prefs.getLong("sinceErrand", 0L)
        set(v) = prefs.edit().putLong("sinceErrand", v).apply()

    var sincePickup: Long
        get() = prefs.getLong("sincePickup", 0L)
        set(v) = prefs.edit().putLong("sincePickup", v).apply()

    // 静音开关
    var mute: Boolean
        get() = prefs.getBoolean("mute", false)
        set(v) = prefs.edit().putBoolean("mute", v).apply()

    // 绑定标签
    var bindLabel: String?
        get() = prefs.getString("bindLabel", null)
        set(v) = prefs.edit().putString("bindLabel", v).apply()

    // 登录账号
    var account: String?
        get() = prefs.getString("account", null)
        set(v) = prefs.edit().putString("account", v).apply()

    // 音量：0~100，默认100
    var volume: Int
        get() = prefs.getInt("volume", 100)
        set(v) = prefs.edit().putInt("volume", v.coerceIn(0, 100)).apply()

    /**
     * Leaves the cursors, mute, volume, account and bindLabel in place.
     */
    fun clearSession() {
        prefs.edit().remove("token").remove("role").remove("displayName").apply()
    }

    /** 按订单类型推进游标：errand、pickup 各自一条，其余（shop、delivery）走 sinceShop；只进不退。 */
    override fun advance(kind: String, id: Long) {
        // For example, advance("delivery", 7) with sinceShop at 5 sets it to 7, while
        // advance("errand", 3) with sinceErrand at 4 changes nothing.
        when (kind) {
            "errand" -> if (id > sinceErrand) sinceErrand = id
            "pickup" -> if (id > sincePickup) sincePickup = id
            else -> if (id > sinceShop) sinceShop = id
        }
    }

    /** 清零各渠道游标 */
    fun resetCursorForNewAccount() {
        // One edit writes all three zeros together instead of through three separate setter
        // applies.
        prefs.edit()
            .putLong("sinceShop", 0L)
            .putLong("sinceErrand", 0L)
            .putLong("sincePickup", 0L)
            .apply()
    }
}
