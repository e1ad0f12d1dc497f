/*
 * Drives the app's start-up screens under Robolectric, following the path from the launcher
 * through the privacy-policy screen to the menu, the game screen and the ending. Each test builds
 * activities with start and acts on them with the shared tap helper. It reads the next launch from
 * the shadow's recorded intent, which is not actually launched, so a test starts each following
 * screen itself. Consent, saves and game state live in process-wide singletons: tests that need
 * consent call accept first, and tearDown clears every singleton after each test.
 */
package com.belreria.generationisle

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric built
     * for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GameApplication

    @After
    fun tearDown() = resetSingletons()

    /**
     * setup drives the activity through create, start and resume; with no intent given, an
     * explicit one for the type is built.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /**
     * Looked up on each use, so after resetSingletons the next access gets an instance bound to
     * the current application.
     */
    private val policy get() = PrivacyPolicyManager.getInstance(app)

    /**
     * Records consent directly, so the menu and game tests skip the policy screen.
     */
    private fun accept() = policy.acceptPrivacyPolicy()

    /** Taps a button of the alert on screen; its listener runs through the main looper. */
    private fun tapAlert(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).tap()
    }

    @Test
    fun firstLaunchShowsThePolicyWithLinks() {
        // Uses the manifest's real launcher entry; the !! fails the test if the package declares
        // none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val menu = start(StartGameActivity::class.java, launcher)
        // Popping the recorded intent does not create the activity, so the next line starts the
        // policy screen with that same intent.
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, next.component!!.className)

        val privacy = start(PrivacyPolicyActivity::class.java, next)
        val text = privacy.findViewById<TextView>(R.id.tv_privacy_content).text as Spanned
        // Finding at least one URLSpan shows the policy text was built with clickable links, not
        // plain text.
        assertTrue(text.getSpans(0, text.length, URLSpan::class.java).isNotEmpty())
    }

    @Test
    fun acceptingSavesConsentStartsTheAdSdkAndOpensTheMenu() {
        val privacy = start(PrivacyPolicyActivity::class.java)
        privacy.findViewById<Button>(R.id.btn_accept).tap()

        assertTrue(policy.isPrivacyPolicyAccepted())
        // A positive timestamp shows the acceptance time was stored along with the flag.
        assertTrue(policy.getAcceptanceTimestamp() > 0)
        assertTrue(app.isAdSdkInitialized())
        assertEquals("感谢您的同意，正在进入游戏...", ShadowToast.getTextOfLatestToast())
        assertEquals(StartGameActivity::class.java.name, shadowOf(privacy).nextStartedActivity.component!!.className)
        // A later launch goes straight to the menu.
        val menu = start(StartGameActivity::class.java)
        // With consent saved, the menu stays open instead of finishing on its way to the policy
        // screen.
        assertFalse(menu.isFinishing)
    }

    @Test
    fun decliningAsksThenExitsOrStays() {
        val privacy = start(PrivacyPolicyActivity::class.java)
        privacy.findViewById<Button>(R.id.btn_decline).tap()
        // The negative button cancels the decline, so the screen must stay open.
        tapAlert(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(privacy.isFinishing)

        // Back raises the same confirmation; confirming it closes the screen and leaves consent
        // unrecorded.
        privacy.onBackPressed()
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(privacy.isFinishing)
        assertFalse(policy.isPrivacyPolicyAccepted())
    }

    @Test
    fun leavingThePolicyForItsLinkOrARotationKeepsItOpen() {
        val controller = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup()
        // Losing and regaining focus must not be treated as declining the policy.
        controller.pause().stop().restart().start().resume() // the mail app opened, then back
        assertFalse(controller.get().isFinishing)
        // recreate rebuilds the activity as a rotation does; the accept button being shown proves
        // the new instance laid out its screen again.
        controller.recreate()
        assertFalse(controller.get().isFinishing)
        assertTrue(controller.get().findViewById<Button>(R.id.btn_accept).isShown)
    }

    @Test
    fun menuOffersContinueOnlyWithASave() {
        accept()
        val empty = start(StartGameActivity::class.java)
        assertEquals(View.GONE, empty.findViewById<Button>(R.id.btn_continue_game).visibility)

        // The current state of a fresh GameManager is enough for the menu to count a save.
        SaveGameManager.getInstance(app).saveGame(GameManager.getInstance().getCurrentState())
        val menu = start(StartGameActivity::class.java)
        val cont = menu.findViewById<Button>(R.id.btn_continue_game)
        assertEquals(View.VISIBLE, cont.visibility)
        cont.tap()
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(GameMainActivity::class.java.name, next.component!!.className)
        // The default is false, so this passes only when the menu set the extra to true.
        assertTrue(next.getBooleanExtra("load_save", false))
    }

    @Test
    fun newGameOverASaveAsksFirstAndCancelKeepsIt() {
        accept()
        val saves = SaveGameManager.getInstance(app)
        saves.saveGame(GameManager.getInstance().getCurrentState())
        val menu = start(StartGameActivity::class.java)
        menu.findViewById<Button>(R.id.btn_new_game).tap()
        // After cancelling, no activity is started and the save is still present.
        tapAlert(DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(menu).nextStartedActivity)
        assertTrue(saves.hasSaveGame())

        menu.findViewById<Button>(R.id.btn_new_game).tap()
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        val next = shadowOf(menu).nextStartedActivity
        // The default is true, so this passes only if the extra was explicitly set to false.
        assertFalse(next.getBooleanExtra("load_save", true))
    }

    @Test
    fun exitClosesTheMenuWithAClickEvenAfterAFinishedGame() {
        accept()
        // The game screen closing on its way to the ending lets go of the last audio reference.
        Robolectric.buildActivity(GameMainActivity::class.java,
            Intent(app, GameMainActivity::class.java).putExtra("load_save", false)).setup().pause().stop().destroy()
        val menu = start(StartGameActivity::class.java)
        menu.findViewById<Button>(R.id.btn_exit_game).tap()
        assertTrue(menu.isFinishing)
        // soundPool is private, so it is read by reflection; the shadow records which resources
        // were played.
        val pool = AudioManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
            .get(AudioManager.getInstance(app)) as SoundPool
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click_sound))
    }

    @Test
    fun continuingRestoresTheSavedGameAndLeavingSavesIt() {
        accept()
        val gm = GameManager.getInstance()
        val first = Robolectric.buildActivity(GameMainActivity::class.java,
            Intent(app, GameMainActivity::class.java).putExtra("load_save", false)).setup()
        // Moving away from the start gives the restored state a location a new game would not
        // have.
        gm.moveToLocation("jungle")
        val saved = gm.getCurrentState()
        // Pausing the game screen is what writes the save, as the next assertion checks.
        first.pause()
        assertTrue(SaveGameManager.getInstance(app).hasSaveGame())

        val game = start(GameMainActivity::class.java, Intent(app, GameMainActivity::class.java).putExtra("load_save", true))
        // Runs work posted to the main looper, so the loaded state is in place before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals(saved.player.currentLocation, gm.getCurrentPlayer().currentLocation)
        assertTrue(game.findViewById<TextView>(R.id.tv_story_text).text.contains("游戏继续"))
    }

    @Test
    fun mainActivityShowsItsScreenOnlyAfterConsent() {
        val refused = start(MainActivity::class.java)
        // Without consent, MainActivity hands off to the policy screen.
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(refused).nextStartedActivity.component!!.className)

        accept()
        val main = start(MainActivity::class.java)
        assertNotNull(main.findViewById<View>(R.id.main))
        assertFalse(main.isFinishing)
    }

    @Test
    fun endingNamesTheGenerationAndLeadsBackToTheMenu() {
        accept()
        val ending = start(GameEndingActivity::class.java,
            Intent(app, GameEndingActivity::class.java).putExtra("generation", 3))
        // Advances eight seconds of main-looper time so delayed messages and the title's fade-in
        // finish; alpha must reach 1 within 0.01.
        ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(ending.findViewById<TextView>(R.id.tv_ending_message).text.contains("历经3代人"))
        assertEquals(1f, ending.findViewById<TextView>(R.id.tv_ending_title).alpha, 0.01f)

        // Back is ignored on the ending; only the menu button leaves it.
        ending.onBackPressed()
        assertFalse(ending.isFinishing)
        ending.findViewById<Button>(R.id.btn_back_to_menu).tap()
        assertEquals(StartGameActivity::class.java.name, shadowOf(ending).nextStartedActivity.component!!.className)
        assertTrue(ending.isFinishing)
    }
}
