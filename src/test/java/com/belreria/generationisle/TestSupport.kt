package com.belreria.generationisle

/**
 * The app's managers are process-wide singletons; Robolectric gives each test a fresh
 * application, so each test class drops them after each test (@After) and the next application
 * starts with none that hold the previous one's storage, or its screens' state collectors.
 */
fun resetSingletons() {
    for (type in listOf(PrivacyPolicyManager::class.java, SaveGameManager::class.java, AdManager::class.java, GameManager::class.java)) {
        type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    AudioManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
