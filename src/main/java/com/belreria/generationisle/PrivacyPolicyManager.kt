/*
 * Stores privacy consent in a private SharedPreferences file through one shared instance.
 * getInstance uses double-checked locking on a volatile field and builds the instance from the
 * application context. Only the preferences object is kept, not the context. Accepting writes the
 * consent flag, clears the first-launch flag and records the time, in two separate apply() edits.
 * Reads return false, true and 0 for keys that were never written.
 */
package com.belreria.generationisle

import android.content.Context
import android.content.SharedPreferences

class PrivacyPolicyManager private constructor(context: Context) {
    
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    
    companion object {
        private const val PREFS_NAME = "privacy_policy_prefs"
        private const val KEY_PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        
        @Volatile
        private var INSTANCE: PrivacyPolicyManager? = null
        
        fun getInstance(context: Context): PrivacyPolicyManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                INSTANCE ?: PrivacyPolicyManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * 检查用户是否已同意隐私政策
     */
    fun isPrivacyPolicyAccepted(): Boolean {
        // apply() updates the in-memory map before the disk write, so this read returns true right
        // after acceptPrivacyPolicy.
        return sharedPreferences.getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false)
    }
    
    /**
     * 标记用户已同意隐私政策
     */
    fun setPrivacyPolicyAccepted() {
        sharedPreferences.edit()
            .putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, true)
            .putBoolean(KEY_FIRST_LAUNCH, false)
            .apply()
    }
    
    /**
     * 检查是否是首次启动
     */
    fun isFirstLaunch(): Boolean {
        // Defaults to true until setPrivacyPolicyAccepted writes false.
        return sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, true)
    }
    
    /**
     * 重置隐私政策状态
     */
    fun resetPrivacyPolicyStatus() {
        // Undoes both flags; the stored timestamp is left as it is.
        sharedPreferences.edit()
            .putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false)
            .putBoolean(KEY_FIRST_LAUNCH, true)
            .apply()
    }
    
    /**
     * 获取隐私政策同意时间戳
     */
    fun getAcceptanceTimestamp(): Long {
        // Returns 0 if no acceptance has been recorded.
        return sharedPreferences.getLong("acceptance_timestamp", 0)
    }
    
    /**
     * 设置隐私政策同意时间戳
     */
    private fun setAcceptanceTimestamp() {
        sharedPreferences.edit()
            .putLong("acceptance_timestamp", System.currentTimeMillis())
            .apply()
    }
    
    /**
     * 完整的同意流程
     */
    fun acceptPrivacyPolicy() {
        // Flags are written first, then the time in a separate edit, so the two parts are not
        // committed as one unit.
        setPrivacyPolicyAccepted()
        setAcceptanceTimestamp()
    }
}
