package com.belreria.generationisle

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameApplicationTest {
    @Test
    fun adSdkStartsOnlyAfterThePolicyIsAccepted() {
        val app = RuntimeEnvironment.getApplication() as GameApplication
        assertFalse(app.privacyPolicyManager.isPrivacyPolicyAccepted())
        assertFalse(app.isAdSdkInitialized())

        app.privacyPolicyManager.setPrivacyPolicyAccepted()
        app.initializeAdSdk()
        assertTrue(app.isAdSdkInitialized())
    }
}
