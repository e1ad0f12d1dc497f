/*
 * Holds one app-wide MediaPlayer for background music and a SoundPool for the click effect, with
 * volumes and on/off switches saved in SharedPreferences and read back when the instance is built.
 * getInstance creates that single instance on the application context. Screens call addReference
 * when they start using audio and removeReference or release when done; when the count reaches
 * zero, music stops and the pool is freed, and the next addReference rebuilds the pool.
 * currentMusicResourceId lets a repeated request for the same track resume it rather than restart
 * it. Exceptions from media calls are caught and dropped, so a failure leaves silence instead of a
 * crash.
 */
package com.belreria.generationisle

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.SoundPool

/**
 * Singleton class to manage game audio
 */
class AudioManager private constructor(private val context: Context) {

    /**
     * Null while no track is loaded; a track change releases it and creates a new player rather
     * than reusing it.
     */
    private var backgroundMusicPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    /**
     * Read once at construction to seed the four settings below.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Audio settings
    /**
     * Music volume (0.0 to 1.0)
     */
    var musicVolume: Float = prefs.getFloat(KEY_MUSIC_VOLUME, 0.6f)
        set(volume) {
            // Clamped, so 1.5 becomes 1.0 and -0.2 becomes 0; the current player gets the new
            // level immediately, and apply() saves it asynchronously.
            field = volume.coerceIn(0f, 1f)
            backgroundMusicPlayer?.setVolume(field, field)
            prefs.edit().putFloat(KEY_MUSIC_VOLUME, field).apply()
        }

    /**
     * Sound volume (0.0 to 1.0)
     */
    var soundVolume: Float = prefs.getFloat(KEY_SOUND_VOLUME, 1.0f)
        set(volume) {
            field = volume.coerceIn(0f, 1f)
            // Saved only; playClickSound reads soundVolume on every click, so the new level takes
            // effect at the next click.
            prefs.edit().putFloat(KEY_SOUND_VOLUME, field).apply()
        }

    /**
     * Enable or disable music
     */
    var isMusicEnabled: Boolean = prefs.getBoolean(KEY_MUSIC_ENABLED, true)
        set(enabled) {
            field = enabled
            prefs.edit().putBoolean(KEY_MUSIC_ENABLED, enabled).apply()

            // Disabling pauses rather than stops, so the player and currentMusicResourceId survive
            // and enabling resumes the same track at the same position.
            if (!enabled) {
                pauseBackgroundMusic()
            } else {
                resumeBackgroundMusic()
            }
        }

    /**
     * Enable or disable sound effects
     */
    var isSoundEnabled: Boolean = prefs.getBoolean(KEY_SOUND_ENABLED, true)
        set(enabled) {
            field = enabled
            prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
        }

    // Sound resources
    private var clickSoundId: Int = -1
    private var isSoundLoaded: Boolean = false
    /**
     * -1 means no track; it is set only after MediaPlayer.create returned a player.
     */
    private var currentMusicResourceId: Int = -1
    /**
     * The number of addReference calls minus removeReference calls since the last release.
     */
    private var referenceCount: Int = 0

    init {
        initializeSoundPool()
    }

    /**
     * Initialize the SoundPool
     */
    private fun initializeSoundPool() {
        try {
            // Up to five effects can sound at once; the click sound loads in the background after
            // this returns.
            soundPool = SoundPool.Builder()
                .setMaxStreams(5)
                .build()
            
            // Load click sound asynchronously
            clickSoundId = soundPool?.load(context, R.raw.click_sound, 1) ?: -1
        } catch (e: Exception) {
        }
    }
    
    /**
     * Play background music
     */
    fun playBackgroundMusic(resourceId: Int, loop: Boolean = true) {
        // While music is disabled, the request is dropped entirely, and the requested id is not
        // remembered for later.
        if (!isMusicEnabled) return

        try {
            val currentlyPlaying = backgroundMusicPlayer?.isPlaying == true
            // For the same track the player is resumed if paused and never restarted from the
            // beginning.
            if (currentMusicResourceId == resourceId) {
                if (!currentlyPlaying) {
                    resumeBackgroundMusic()
                }
                return
            }

            stopBackgroundMusic()
            // MediaPlayer.create returns null on failure; currentMusicResourceId then stays at the
            // -1 left by stopBackgroundMusic.
            backgroundMusicPlayer = MediaPlayer.create(context, resourceId)?.apply {
                isLooping = loop
                setVolume(musicVolume, musicVolume)
                start()
            }
            if (backgroundMusicPlayer != null) {
                currentMusicResourceId = resourceId
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Ensure the requested background music is playing.
     */
    fun ensureBackgroundMusicPlaying(resourceId: Int, loop: Boolean = true) {
        if (!isMusicEnabled) return
        val isPlaying = backgroundMusicPlayer?.isPlaying == true
        // A different track, or the same track paused, goes through playBackgroundMusic, which
        // either swaps the player or resumes it.
        if (currentMusicResourceId != resourceId || !isPlaying) {
            playBackgroundMusic(resourceId, loop)
        }
    }
    
    /**
     * Stop background music
     */
    fun stopBackgroundMusic() {
        try {
            backgroundMusicPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
            backgroundMusicPlayer = null
            // Resetting the id makes a later request for the same resource create a fresh player
            // instead of resuming a released one.
            currentMusicResourceId = -1
        } catch (e: Exception) {
        }
    }

    /**
     * Pause background music without losing track of current resource
     */
    fun pauseBackgroundMusic() {
        try {
            backgroundMusicPlayer?.takeIf { it.isPlaying }?.pause()
        } catch (e: Exception) {
        }
    }

    /**
     * Resume music if paused and music is enabled
     */
    fun resumeBackgroundMusic() {
        if (!isMusicEnabled) return
        try {
            backgroundMusicPlayer?.let { player ->
                if (!player.isPlaying) {
                    player.start()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Check if music is currently playing
     */
    fun isBackgroundMusicPlaying(): Boolean {
        return try {
            backgroundMusicPlayer?.isPlaying == true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Play click sound
     */
    fun playClickSound() {
        // -1 means the pool could not be built, so there is nothing to play.
        if (!isSoundEnabled || clickSoundId == -1) return

        try {
            // Arguments are left and right volume, priority 1, loop 0 (play once) and normal rate
            // 1.0.
            soundPool?.play(clickSoundId, soundVolume, soundVolume, 1, 0, 1.0f)
        } catch (e: Exception) {
        }
    }

    fun addReference() {
        // A screen that opens after the last one let go (the menu after the ending) needs the pool again.
        if (soundPool == null) initializeSoundPool()
        referenceCount += 1
    }

    fun removeReference() {
        // The count may go below zero; any value of 0 or less releases. Afterwards soundPool stays
        // null until the next addReference creates it again.
        referenceCount -= 1
        if (referenceCount <= 0) {
            releaseInternal()
        }
    }

    private fun releaseInternal() {
        try {
            // Music is stopped before the pool goes; the count is reset to 0 so a negative count
            // does not carry over to the next addReference.
            stopBackgroundMusic()
            soundPool?.release()
            soundPool = null
            referenceCount = 0
        } catch (e: Exception) {
        }
    }

    fun release() {
        // Same as removeReference: each addReference should be matched by one call to either.
        removeReference()
    }

    companion object {
        private const val TAG = "AudioManager"
        private const val PREFS_NAME = "audio_settings"
        private const val KEY_MUSIC_VOLUME = "music_volume"
        private const val KEY_SOUND_VOLUME = "sound_volume"
        private const val KEY_MUSIC_ENABLED = "music_enabled"
        private const val KEY_SOUND_ENABLED = "sound_enabled"

        /**
         * Volatile plus the synchronized second check ensure that concurrent first calls build
         * only one instance.
         */
        @Volatile
        private var instance: AudioManager? = null

        fun getInstance(context: Context): AudioManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to an
                // Activity.
                instance ?: AudioManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
