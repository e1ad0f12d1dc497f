/*
 * Gates the main screen on privacy policy acceptance. Without acceptance, the activity opens
 * PrivacyPolicyActivity and finishes; otherwise it shows the edge-to-edge main layout. The check
 * runs in onCreate and again in onResume, both times through the manager obtained first in
 * onCreate.
 */
package com.belreria.generationisle

import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : AppCompatActivity() {

    private lateinit var privacyPolicyManager: PrivacyPolicyManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        privacyPolicyManager = PrivacyPolicyManager.getInstance(this)
        
        // 检查隐私政策是否已同意
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            // 未同意隐私政策，跳转到隐私协议页面
            navigateToPrivacyPolicy()
            // Returning here skips setContentView, so no main layout is built for a user who has
            // not accepted.
            return
        }
        
        // 已同意隐私政策，初始化主界面
        initializeMainActivity()
    }
    
    /**
     * 初始化主Activity
     */
    private fun initializeMainActivity() {
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root view by the system bar insets, so content stays clear of the bars that
            // edge-to-edge drawing would otherwise cover; returning the insets passes them on to
            // child views.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
    
    /**
     * 跳转到隐私政策页面
     */
    private fun navigateToPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        startActivity(intent)
        finish() // 结束当前Activity
    }
    
    override fun onResume() {
        super.onResume()
        
        // 再次检查隐私政策状态
        if (!privacyPolicyManager.isPrivacyPolicyAccepted()) {
            // Repeats the check each time the activity comes back to the foreground, not only when
            // it is created.
            navigateToPrivacyPolicy()
        }
    }
}
