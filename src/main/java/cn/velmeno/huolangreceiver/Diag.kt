package cn.velmeno.huolangreceiver

import android.util.Log

/** 排错帧：写入 Android 日志，标签 "Diag"。 */
object Diag {
    /**
     * Logged at info level. Callers on any thread may report.
     */
    fun report(msg: String) {
        Log.i("Diag", msg)
    }
}
