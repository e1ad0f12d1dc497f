package com.belreria.generationisle

import android.widget.ImageView

/**
 * Sets the scene background image for the current location and time of day.
 */
object SceneBackgroundUpdater {
    private const val TAG = "SceneBackgroundUpdater"
    
    /**
     * Sets the background image of the given view for the current location and time of day
     */
    fun updateBackground(gameManager: GameManager, backgroundImageView: ImageView) {
        try {
            val location = gameManager.getCurrentState().currentLocation
            
            // Without a current location the image is left unchanged.
            if (location != null) {
                // Get the current time of day
                val isNightTime = gameManager.getCurrentState().isNightTime
                
                // Get the appropriate background image resource ID
                val backgroundResourceId = getBackgroundResourceId(gameManager, location.id, isNightTime)
                
                // Read the existing drawable, ignoring any failure
                try {
                    backgroundImageView.drawable
                } catch (e: Exception) {
                    // Ignore errors
                }
                
                // Set the background image
                backgroundImageView.setImageResource(backgroundResourceId)
                // CENTER_CROP fills the view and keeps the aspect ratio, cropping the edges that
                // overflow.
                backgroundImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } catch (e: Exception) {
            // If something goes wrong, don't crash the app
        }
    }
    
    /**
     * Get the background resource ID
     */
    private fun getBackgroundResourceId(gameManager: GameManager, locationId: String, isNightTime: Boolean): Int {
        // Ids must match exactly. "mountain" and "peak" share images. The cave ignores the time of
        // day. Unknown ids get the daytime beach even at night.
        return when (locationId) {
            "beach" -> {
                if (isNightTime) {
                    R.drawable.bg_beach_night
                } else {
                    R.drawable.bg_beach_day
                }
            }
            "jungle" -> {
                if (isNightTime) {
                    R.drawable.bg_jungle_night
                } else {
                    R.drawable.bg_jungle_day
                }
            }
            "mountain", "peak" -> {
                if (isNightTime) {
                    R.drawable.bg_mountain_night
                } else {
                    R.drawable.bg_mountain_day
                }
            }
            "bamboo" -> {
                if (isNightTime) {
                    R.drawable.bg_bamboo_night
                } else {
                    R.drawable.bg_bamboo_day
                }
            }
            "river" -> {
                if (isNightTime) {
                    R.drawable.bg_river_night
                } else {
                    R.drawable.bg_river_day
                }
            }
            "swamp" -> {
                if (isNightTime) {
                    R.drawable.bg_swamp_night
                } else {
                    R.drawable.bg_swamp_day
                }
            }
            "cave" -> {
                // For cave location, check if campfire exists
                getCaveBackgroundResourceId(gameManager)
            }
            // Default to beach as fallback
            else -> R.drawable.bg_beach_day
        }
    }
    
    /**
     * Get the cave background resource ID based on the presence of a campfire
     */
    private fun getCaveBackgroundResourceId(gameManager: GameManager): Int {
        // Check if the campfire exists in the cave
        val location = gameManager.getCurrentState().currentLocation
        // The `== true` comparison counts a null location as having no campfire.
        val hasCampfire = location?.hasFacility("campfire") == true
        
        return if (hasCampfire) {
            R.drawable.cave_campfire
        } else {
            R.drawable.cave_empty
        }
    }
}
