/*
 * Serves as the launch gate for the privacy policy. If consent is already stored, it forwards to
 * StartGameActivity and finishes at once. Otherwise it shows the policy as HTML with tappable
 * links and waits for a choice. Accepting stores consent, starts the ad SDK and forwards.
 * Declining, whether by button or Back, asks for confirmation and then closes every activity in
 * the task.
 */
package com.belreria.generationisle

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {
    
    /**
     * The singleton from getInstance; consent is checked on it in both onCreate and onPause.
     */
    private lateinit var privacyPolicyManager: PrivacyPolicyManager
    private lateinit var btnAccept: Button
    private lateinit var btnDecline: Button
    private lateinit var tvPrivacyContent: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        
        // The manager is needed before the early return because onPause reads it even when the
        // screen forwards at once.
        privacyPolicyManager = PrivacyPolicyManager.getInstance(this)
        
        // 如果用户已经同意过，直接跳转到主页面
        if (privacyPolicyManager.isPrivacyPolicyAccepted()) {
            navigateToStartGameActivity()
            // Returning here skips view setup, so the lateinit views stay unset on this path.
            return
        }
        
        initViews()
        setupListeners()
        setupPrivacyContent()
    }
    
    private fun initViews() {
        btnAccept = findViewById(R.id.btn_accept)
        btnDecline = findViewById(R.id.btn_decline)
        tvPrivacyContent = findViewById(R.id.tv_privacy_content)
    }
    
    private fun setupListeners() {
        btnAccept.setOnClickListener {
            acceptPrivacyPolicy()
        }
        
        btnDecline.setOnClickListener {
            showDeclineDialog()
        }
    }
    
    private fun setupPrivacyContent() {
        // 设置隐私政策内容的HTML格式
        val privacyContent = getString(R.string.privacy_policy_content)
        // FROM_HTML_MODE_LEGACY turns the string resource's markup into styled spans.
        // LinkMovementMethod on the next line makes its links respond to taps.
        tvPrivacyContent.text = Html.fromHtml(privacyContent, Html.FROM_HTML_MODE_LEGACY)
        tvPrivacyContent.movementMethod = LinkMovementMethod.getInstance()
    }
    
    /**
     * The flag is saved first because navigating finishes this activity, and onPause closes the app
     * unless the flag already reads true.
     */
    private fun acceptPrivacyPolicy() {
        // 保存用户同意状态
        privacyPolicyManager.acceptPrivacyPolicy()
        
        // 初始化广告SDK
        (application as GameApplication).initializeAdSdk()
        
        // 显示感谢消息
        Toast.makeText(this, "感谢您的同意，正在进入游戏...", Toast.LENGTH_SHORT).show()
        
        // 跳转到主游戏页面
        navigateToStartGameActivity()
    }
    
    /**
     * The dialog cannot be dismissed by touching outside it or by Back, so the user must choose to
     * quit or stay.
     */
    private fun showDeclineDialog() {
        AlertDialog.Builder(this)
            .setTitle("确认退出")
            .setMessage(getString(R.string.privacy_decline_warning))
            .setPositiveButton(getString(R.string.privacy_decline_confirm)) { _, _ ->
                // 退出应用
                finishAffinity()
            }
            .setNegativeButton(getString(R.string.privacy_decline_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
    
    private fun navigateToStartGameActivity() {
        val intent = Intent(this, StartGameActivity::class.java)
        startActivity(intent)
        // Finishing removes the gate from the back stack, so Back from the game does not return
        // here.
        finish()
    }
    
    /**
     * Back is overridden so it never leaves the screen silently; it opens the same quit dialog as
     * the decline button.
     */
    override fun onBackPressed() {
        // 显示确认对话框
        showDeclineDialog()
    }
    
    /**
     * Closing the screen without accepting closes every activity in the task. A pause alone (the
     * policy's mail link opens another app, or a rotation recreates the screen) keeps it.
     */
    override fun onPause() {
        super.onPause()
        // 在暂停时仍然要求用户做出决定
        if (!privacyPolicyManager.isPrivacyPolicyAccepted() && isFinishing) {
            finishAffinity()
        }
    }
}
