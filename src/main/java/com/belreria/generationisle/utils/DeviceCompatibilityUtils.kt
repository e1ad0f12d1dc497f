/*
 * Checks whether the current Android device has enough RAM and storage, and whether it declares
 * OpenGL ES 2.0, then packages the outcome as a CompatibilityResult. checkDeviceCompatibility
 * drives the flow. It reads memory through getMemoryInfo, storage through getAvailableStorageMB
 * and the graphics feature through checkOpenGLSupport. It then logs everything and builds a text
 * summary. Problems below hard limits become issues that fail the check, while softer shortfalls
 * only become warnings. applyCompatibilitySettings takes the MemoryInfo from getMemoryInfo and
 * only writes a tier message to the log.
 */
package com.belreria.generationisle.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Utility class for checking device compatibility with app requirements
 */
object DeviceCompatibilityUtils {

    private const val TAG = "DeviceCompatibility"

    /**
     * Check if device meets minimum requirements for the application
     */
    fun checkDeviceCompatibility(context: Context): CompatibilityResult {
        // Only entries in issues make the result incompatible; warnings are reported but never
        // block.
        val issues = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // Check available memory
        val memoryInfo = getMemoryInfo(context)
        // totalMemoryMB is whole megabytes, so a device reporting 768MB falls in the second branch
        // and gets a warning, not an issue.
        if (memoryInfo.totalMemoryMB < 512) {
            issues.add("设备内存严重不足，需要至少512MB RAM")
        } else if (memoryInfo.totalMemoryMB < 1024) {
            warnings.add("设备内存较低，建议关闭其他应用")
        }

        // Check available storage
        val availableStorage = getAvailableStorageMB(context)
        // If the storage query throws, getAvailableStorageMB returns 0, so a failed read is
        // reported as an issue.
        if (availableStorage < 50) {
            issues.add("存储空间严重不足，需要至少50MB可用空间")
        } else if (availableStorage < 200) {
            warnings.add("存储空间较低，建议清理空间")
        }

        // Check OpenGL ES support
        if (!checkOpenGLSupport(context)) {
            warnings.add("设备可能不支持某些图形特效")
        }

        // Log device information
        logDeviceInfo(context, memoryInfo)

        // isCompatible is true exactly when no hard limit was broken.
        return CompatibilityResult(
            isCompatible = issues.isEmpty(),
            issues = issues,
            warnings = warnings,
            deviceInfo = getDeviceInfo(context, memoryInfo)
        )
    }

    /**
     * Get memory information
     */
    fun getMemoryInfo(context: Context): MemoryInfo {
        // totalMem and availMem describe the whole device, while the heap figures below come from
        // this app's own Runtime.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)

        val runtime = Runtime.getRuntime()
        
        // Integer division truncates, so 1610612736 bytes becomes 1536MB and anything under one
        // megabyte becomes 0.
        return MemoryInfo(
            totalMemoryMB = memInfo.totalMem / (1024 * 1024),
            availableMemoryMB = memInfo.availMem / (1024 * 1024),
            maxHeapMB = runtime.maxMemory() / (1024 * 1024),
            usedHeapMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024),
            isLowMemory = memInfo.lowMemory
        )
    }

    /**
     * Check available storage space
     */
    private fun getAvailableStorageMB(context: Context): Long {
        return try {
            val filesDir = context.filesDir
            // usableSpace measures the volume holding the app's private files directory, not the
            // whole device.
            val availableBytes = filesDir.usableSpace
            availableBytes / (1024 * 1024)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get storage info", e)
            0
        }
    }

    /**
     * Check OpenGL ES support
     */
    private fun checkOpenGLSupport(context: Context): Boolean {
        return try {
            context.packageManager.hasSystemFeature("android.hardware.opengles.es_version_2_0")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check OpenGL support", e)
            true // Assume supported if can't check
        }
    }

    /**
     * Log detailed device information
     */
    private fun logDeviceInfo(context: Context, memoryInfo: MemoryInfo) {
        Log.i(TAG, "=== Device Information ===")
        Log.i(TAG, "Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        Log.i(TAG, "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        Log.i(TAG, "RAM: ${memoryInfo.totalMemoryMB}MB total, ${memoryInfo.availableMemoryMB}MB available")
        Log.i(TAG, "Heap: ${memoryInfo.maxHeapMB}MB max, ${memoryInfo.usedHeapMB}MB used")
        Log.i(TAG, "Low Memory: ${memoryInfo.isLowMemory}")
        // Storage is queried again here rather than reused, so the logged value can differ from
        // the one checked earlier.
        Log.i(TAG, "Storage: ${getAvailableStorageMB(context)}MB available")
        Log.i(TAG, "========================")
    }

    /**
     * Get formatted device information
     */
    private fun getDeviceInfo(context: Context, memoryInfo: MemoryInfo): String {
        return buildString {
            appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("系统: Android ${Build.VERSION.RELEASE}")
            appendLine("内存: ${memoryInfo.totalMemoryMB}MB")
            appendLine("堆内存: ${memoryInfo.maxHeapMB}MB")
            appendLine("存储: ${getAvailableStorageMB(context)}MB可用")
        }
    }

    /**
     * Log the device tier derived from total memory
     */
    fun applyCompatibilitySettings(context: Context, memoryInfo: MemoryInfo) {
        // Branches are tested top down, so 3000MB skips the first and lands in the mid-range tier;
        // only a log line results.
        when {
            memoryInfo.totalMemoryMB >= 4096 ->
                Log.d(TAG, "High-end device detected, enabling all features")
            memoryInfo.totalMemoryMB >= 2048 ->
                Log.d(TAG, "Mid-range device detected, applying moderate optimizations")
            else ->
                Log.d(TAG, "Low-end device detected, applying heavy optimizations")
        }
    }

    /**
     * Memory information data class
     */
    data class MemoryInfo(
        val totalMemoryMB: Long,
        val availableMemoryMB: Long,
        val maxHeapMB: Long,
        val usedHeapMB: Long,
        val isLowMemory: Boolean
    )

    /**
     * Compatibility check result
     */
    data class CompatibilityResult(
        val isCompatible: Boolean,
        val issues: List<String>,
        val warnings: List<String>,
        val deviceInfo: String
    )
}
