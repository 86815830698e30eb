/*
 * Opens the parent main screen at once when a non-blank token is already stored in the
 * "elnotra_parent" preferences; otherwise it shows the login form. A tap first checks the
 * agreement box, an 11-digit phone number and a password of at least 6 characters. It then calls
 * loginWithPassword on a background thread and posts the result back through uiHandler. On success
 * it stores the token, phone and remember choice, then opens the main screen and closes this one.
 * On failure it shows a toast, with known error codes mapped to fixed messages.
 */
package com.elnotra.parent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    /**
     * Built on first use, which is inside the worker thread on the first login tap, so a launch
     * that forwards straight to the main screen never creates the client.
     */
    private val api by lazy { ParentApiClient(UiKit.apiBaseUrl(this)) }
    /**
     * Tied to the main looper, so the worker thread's result touches views only on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("elnotra_parent", Context.MODE_PRIVATE)
        val saved = prefs.getString("jwt", null)
        // On this path setContentView is never called, so the early return must come before any
        // findViewById.
        if (!saved.isNullOrBlank()) {
            startActivity(Intent(this, ParentMainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_login)

        val etPhone = findViewById<EditText>(R.id.etLoginPhone)
        val etPassword = findViewById<EditText>(R.id.etLoginPassword)
        val cbRemember = findViewById<CheckBox>(R.id.cbRememberAccount)
        val cbAgree = findViewById<CheckBox>(R.id.cbAgreePrivacy)
        val btnLogin = findViewById<Button>(R.id.btnDoLogin)
        // Defaults to true, so on first launch the box is checked and the phone field is filled
        // with the empty default.
        val remember = prefs.getBoolean("remember_account", true)
        cbRemember.isChecked = remember
        if (remember) {
            etPhone.setText(prefs.getString("saved_phone", ""))
        }

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val password = etPassword.text.toString()
            if (!cbAgree.isChecked) {
                Toast.makeText(this, "请先勾选同意儿童信息保护与隐私政策", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Checks the trimmed text, so surrounding spaces are allowed; "1380013800" has 10
            // characters and is rejected.
            if (phone.length != 11 || !phone.all { it.isDigit() }) {
                etPhone.error = "请输入 11 位手机号"
                return@setOnClickListener
            }
            if (password.length < 6) {
                etPassword.error = "密码至少 6 位"
                return@setOnClickListener
            }
            // Disabling the button stops a second tap from starting a parallel login while the
            // request runs.
            btnLogin.isEnabled = false
            btnLogin.text = "登录中..."
            thread {
                // The call returns a pair: a null or blank token means failure, and err carries
                // the reason code.
                val (jwt, err) = api.loginWithPassword(phone, password)
                uiHandler.post {
                    btnLogin.isEnabled = true
                    btnLogin.text = "登录 / 注册"
                    if (!jwt.isNullOrBlank()) {
                        val editor = prefs.edit()
                            .putString("jwt", jwt)
                            .putString("phone", phone)
                            .putBoolean("remember_account", cbRemember.isChecked)
                        // Remember keeps the phone only; the password is never stored, and one saved
                        // earlier is cleared. Unchecking remember also clears the saved phone.
                        if (cbRemember.isChecked) {
                            editor.putString("saved_phone", phone)
                            editor.remove("saved_password")
                        } else {
                            editor.remove("saved_phone")
                            editor.remove("saved_password")
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the next screen sees the token.
                        editor.apply()
                        startActivity(Intent(this, ParentMainActivity::class.java))
                        finish()
                    } else {
                        // Any other code, including a null err, falls through to the generic
                        // message with err appended.
                        val msg = when (err) {
                            "INVALID_PASSWORD" -> "密码错误，请重试"
                            "INVALID_PHONE" -> "手机号格式不正确"
                            else -> "登录失败：$err"
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
