/*
 * Sets up the app process. Before onCreate it gives each process its own WebView data directory.
 * In onCreate it builds the privacy policy manager and starts the ad SDK only if the policy is
 * already accepted. initializeAdSdk is public and guarded by isAdSdkInitialized, which is set true
 * only in the SDK's success callback, so later calls return early after a success and retry after
 * a failure or exception.
 */
package com.belreria.generationisle

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.multidex.MultiDexApplication
import com.kc.openset.config.OSETSDK
import com.kc.openset.listener.OSETInitListener

class GameApplication : MultiDexApplication() {
    
    /**
     * App key and placement ids for the ad SDK; only AD_APP_KEY is read in this class.
     */
    companion object {
        // OSET广告SDK配置
        const val AD_APP_KEY = "YOUR_OSET_APP_KEY"
        const val AD_POS_ID_SPLASH = "YOUR_SPLASH_POS_ID"
        const val AD_POS_ID_BANNER = "YOUR_BANNER_POS_ID"
        const val AD_POS_ID_INTERSTITIAL = "YOUR_INTERSTITIAL_POS_ID"
        const val AD_POS_ID_REWARD_VIDEO = "YOUR_REWARD_VIDEO_POS_ID"
        const val AD_POS_ID_NATIVE = "YOUR_NATIVE_POS_ID"
        const val AD_POS_ID_FULL_VIDEO = "YOUR_FULL_VIDEO_POS_ID"
    }
    
    private var isAdSdkInitialized = false
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var privacyPolicyManager: PrivacyPolicyManager
        private set
    
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // 9.0以上为每个进程设置独立的WebView数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Application.getProcessName exists only from API 28, hence the version check. The
            // suffix must be set before any WebView is created in the process, and the call throws
            // if it comes too late, which the catch absorbs.
            val processName = getProcessName()
            Log.e("GameApplication","进程名：$processName")
            try {
                WebView.setDataDirectorySuffix(processName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // 初始化隐私政策管理器
        privacyPolicyManager = PrivacyPolicyManager.getInstance(this)
        
        // 只有在用户同意隐私政策后才初始化广告SDK
        if (privacyPolicyManager.isPrivacyPolicyAccepted()) {
            initializeAdSdk()
        }
    }
    
    /**
     * 初始化广告SDK
     */
    fun initializeAdSdk() {
        if (isAdSdkInitialized) {
            Log.d("GameApplication", "广告SDK已经初始化过了")
            return
        }
        
        try {
            // 设置用户ID
            OSETSDK.getInstance().setUserId("game_user_${System.currentTimeMillis()}")
            
            // 初始化SDK
            OSETSDK.getInstance().init(this, AD_APP_KEY, object : OSETInitListener {
                override fun onSuccess() {
                    Log.d("GameApplication", "广告SDK初始化成功")
                    isAdSdkInitialized = true
                }
                
                override fun onError(errorMessage: String) {
                    Log.e("GameApplication", "广告SDK初始化失败: $errorMessage")
                    isAdSdkInitialized = false
                }
            })
            
        } catch (e: Exception) {
            Log.e("GameApplication", "广告SDK初始化异常", e)
            isAdSdkInitialized = false
        }
    }
    
    /**
     * 检查广告SDK是否已初始化
     */
    fun isAdSdkInitialized(): Boolean = isAdSdkInitialized
}
