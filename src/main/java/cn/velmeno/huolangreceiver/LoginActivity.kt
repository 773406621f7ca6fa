/*
 * Signs a user in under one of three roles and hands off to the main screen with the poll service
 * started. onCreate builds the token store and API client, then skips the form entirely when a
 * token is already stored. doLogin reads the role and credentials, calls the login API off the
 * main thread and writes the returned profile into the store. It then either enters the main
 * screen or opens a password-change dialog that stores the token only after the change succeeds.
 * All coroutines run in one main-thread scope that onDestroy cancels.
 */
package cn.velmeno.huolangreceiver

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cn.velmeno.huolangreceiver.net.ApiClient
import cn.velmeno.huolangreceiver.net.TokenStore
import cn.velmeno.huolangreceiver.poll.PollService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    /**
     * The Main dispatcher lets results update views directly, while network calls switch to IO
     * explicitly with withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    lateinit var api: ApiClient
    lateinit var store: TokenStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TokenStore(this)
        api = ApiClient("https://campus.example")

        Diag.report("login.onCreate hasToken=${!store.token.isNullOrBlank()}")
        // With a stored token the layout is never inflated, because enterMain finishes this
        // activity right away.
        if (!store.token.isNullOrBlank()) { enterMain(); return }

        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnLogin).setOnClickListener { doLogin() }

        val ivBranch = findViewById<ImageView>(R.id.ivGinkgoBranch)
        ivBranch.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ginkgo_sway))
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun doLogin() {
        // The radio buttons are checked in order, and when neither admin nor sender is checked the
        // role falls back to "shop".
        val role = when {
            findViewById<RadioButton>(R.id.rbAdmin).isChecked -> "admin"
            findViewById<RadioButton>(R.id.rbSender).isChecked -> "sender"
            else -> "shop"
        }
        val account = findViewById<EditText>(R.id.etAccount).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        // The account is trimmed before the length check, so " a " counts as length 1 and is
        // rejected, while the password is kept as typed.
        if (account.length < 2 || password.isEmpty()) { showError("请输入账号和密码"); return }

        // ANDROID_ID can come back null, in which case "unknown" is sent as the device id.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        scope.launch {
            val resp = withContext(Dispatchers.IO) {
                // Any exception from login is shown on the main thread and turned into null, which
                // ends the coroutine at the elvis return.
                runCatching { api.login(role, account, password, deviceId, BuildConfig.VERSION_NAME) }
                    .getOrElse { withContext(Dispatchers.Main) { showError("网络错误：${it.message}") }; null }
            } ?: return@launch
            // Either a nonzero retCode or a missing token counts as failure.
            if (resp.retCode != 0 || resp.token == null) { showError(resp.retMsg); return@launch }
            Diag.report("login.success role=$role")
            if (!resp.forceChangePwd) store.token = resp.token
            store.role = role
            store.displayName = resp.displayName
            store.bindLabel = resp.bindLabel
            store.account = account
            // The profile is saved before the password check, but the token is held back until a
            // forced change succeeds, so a relaunch with the change left undone asks for a login.
            store.resetCursorForNewAccount()
            if (resp.forceChangePwd) { showChangePasswordDialog(password, resp.token); return@launch }
            enterMain()
        }
    }

    private fun showChangePasswordDialog(initialPassword: String, token: String) {
        val container = LinearLayout(this); container.orientation = LinearLayout.VERTICAL
        container.setPadding(48, 16, 48, 0)
        // The old-password field is prefilled with the password just used to log in.
        val etOld = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(initialPassword); hint = "初始密码" }
        val etNew = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; hint = "新密码（至少8位）" }
        container.addView(etOld); container.addView(etNew)
        AlertDialog.Builder(this).setTitle("首次登录请设置新密码").setView(container)
            .setPositiveButton("确定") { _, _ ->
                val newPwd = etNew.text.toString()
                // A new password under 8 characters opens a fresh dialog that carries over the
                // old-password text, since the positive button has already closed this one.
                if (newPwd.length < 8) { Toast.makeText(this, "新密码至少8位", Toast.LENGTH_SHORT).show(); showChangePasswordDialog(etOld.text.toString(), token); return@setPositiveButton }
                scope.launch {
                    val code = withContext(Dispatchers.IO) {
                        // Any thrown exception maps to -1, so only a returned 0 counts as success.
                        runCatching { api.changePassword(token, etOld.text.toString(), newPwd) }
                            .getOrDefault(-1)
                    }
                    if (code == 0) { store.token = token; enterMain() }
                    else Toast.makeText(this@LoginActivity, "修改失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }.setCancelable(false).show()
    }

    /**
     * tvError is looked up with a safe call, and the toast is shown whether or not that view
     * exists.
     */
    fun showError(msg: String) { findViewById<TextView>(R.id.tvError)?.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /**
     * finish drops this screen from the back stack, so back from the main screen does not return
     * to the login form.
     */
    fun enterMain() { Diag.report("enterMain"); PollService.start(this)
        startActivity(Intent(this, MainActivity::class.java)); finish() }
}
