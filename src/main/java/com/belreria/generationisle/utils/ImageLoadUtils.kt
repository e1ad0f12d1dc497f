package com.belreria.generationisle.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView

/**
 * Utility class for safely loading images with memory management
 */
object ImageLoadUtils {

    private const val TAG = "ImageLoadUtils"

    /**
     * Load image with memory safety checks and fallback handling
     */
    fun loadImageSafely(
        context: Context,
        resourceId: Int,
        imageView: ImageView
    ) {
        try {
            imageView.setImageResource(resourceId)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "OutOfMemoryError for resource $resourceId, trying optimized loading", e)
            // The fallback catches its own OutOfMemoryError and then retries at 8x.
            loadImageWithOptimization(context, resourceId, imageView)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image resource $resourceId", e)
        }
    }

    /**
     * Load image through the safe loading path
     */
    fun loadImageFast(
        context: Context,
        resourceId: Int,
        imageView: ImageView
    ) {
        // This delegates with no difference in behaviour from loadImageSafely.
        loadImageSafely(context, resourceId, imageView)
    }

    /**
     * Load image with optimization to reduce memory footprint
     */
    private fun loadImageWithOptimization(
        context: Context,
        resourceId: Int,
        imageView: ImageView
    ) {
        try {
            // Use BitmapFactory with options to reduce memory usage
            val options = BitmapFactory.Options().apply {
                // A sample size of 2 halves each dimension, keeping a quarter of the pixels.
                // RGB_565 uses 2 bytes per pixel instead of 4. A 2000x2000 image drops from 16 MB
                // to 1000x1000 at 2 MB.
                inSampleSize = 2 // Reduce size by half
                inPreferredConfig = Bitmap.Config.RGB_565 // Use less memory (no alpha)
            }
            
            // A null result means the resource could not be decoded, and this routes to the 8x
            // path.
            val bitmap = BitmapFactory.decodeResource(context.resources, resourceId, options)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                Log.d(TAG, "Loaded optimized image: ${bitmap.width}x${bitmap.height}")
            } else {
                // If still fails, try even more aggressive sampling
                loadImageWithHigherSampling(context, resourceId, imageView)
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "Out of memory in optimized loading", e)
            loadImageWithHigherSampling(context, resourceId, imageView)
        } catch (e: Exception) {
            Log.e(TAG, "Error in optimized loading", e)
            loadImageWithHigherSampling(context, resourceId, imageView)
        }
    }

    /**
     * Emergency fallback with very high sampling rate
     */
    private fun loadImageWithHigherSampling(
        context: Context,
        resourceId: Int,
        imageView: ImageView
    ) {
        try {
            val options = BitmapFactory.Options().apply {
                // A sample size of 8 keeps 1/64 of the pixels. A 2000x2000 image becomes 250x250,
                // about 125 KB at RGB_565.
                inSampleSize = 8 // Very aggressive size reduction
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            
            val bitmap = BitmapFactory.decodeResource(context.resources, resourceId, options)
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
                Log.d(TAG, "Loaded image with emergency high sampling rate: ${bitmap.width}x${bitmap.height}")
            } else {
                Log.e(TAG, "Failed to load image even with emergency sampling")
                // Don't set any image, let it stay blank to avoid further memory issues
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "Out of memory in emergency image loading", e)
            // Don't set any image, better to have blank than crash
        } catch (e: Exception) {
            Log.e(TAG, "Complete failure in emergency image loading", e)
            // Don't set any image, better to have blank than crash
        }
    }

    /**
     * Decode the image once and recycle it right away
     */
    fun preloadImage(context: Context, resourceId: Int) {
        try {
            val options = BitmapFactory.Options().apply {
                inSampleSize = 2
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            // The bitmap is recycled at once and nothing is cached here.
            BitmapFactory.decodeResource(context.resources, resourceId, options)?.recycle()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to preload image $resourceId", e)
        }
    }

    /**
     * Get approximate available memory in bytes
     */
    fun getAvailableMemory(): Long {
        val runtime = Runtime.getRuntime()
        // This returns bytes: max heap minus heap in use. With max 256 MB, total 100 MB and free
        // 40 MB, it gives 196 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }

    /**
     * Log current memory usage
     */
    fun logMemoryUsage(tag: String = TAG) {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory() / 1024 / 1024
        val totalMemory = runtime.totalMemory() / 1024 / 1024
        val freeMemory = runtime.freeMemory() / 1024 / 1024
        // Each figure is truncated to whole MB before subtracting, so the result can be off by 1
        // MB.
        val usedMemory = totalMemory - freeMemory
        
        Log.d(tag, "Memory usage - Max: ${maxMemory}MB, Used: ${usedMemory}MB, Free: ${freeMemory}MB")
    }
}
