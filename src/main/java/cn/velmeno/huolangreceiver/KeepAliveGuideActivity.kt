/*
 * Shows the keep-alive settings guide, reports its creation through Diag, and closes itself when
 * the back button is pressed; it keeps no state.
 */
package cn.velmeno.huolangreceiver

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

/** 保活设置指引：通知、电池优化、自启动。 */
class KeepAliveGuideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keep_alive_guide)
        Diag.report("guide.onCreate")
        findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener { finish() }
    }
}
