/*
 * Robolectric tests that open the game screen, tap its ad buttons, location actions, alert buttons
 * and settings controls, and then check GameManager's state, the screen's views and the latest
 * dialog. Rewards that end in a toast or the typewriter story are checked only after the main
 * looper has been run forward. Each test starts from a fresh screen built by open, and its edits
 * go through GameManager followed by a looper pass so that the screen redraws. The privacy policy
 * is accepted before every test, and resetSingletons runs after each one.
 */
package com.belreria.generationisle

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Ad rewards (each applied as when its video was watched to the end) and the settings dialog,
 * driven through the game screen's controls.
 */
@RunWith(RobolectricTestRunner::class)
class AdAndSettingsTest {
    /**
     * Both are getters, so after resetSingletons they return whatever instance exists at that
     * moment instead of one kept from earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val gm get() = GameManager.getInstance()

    /**
     * Runs before every test, so each screen opens with the policy already accepted.
     */
    @Before
    fun accept() = PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()

    @After
    fun tearDown() = resetSingletons()

    /**
     * setup runs the activity through its start-up calls. The extra "load_save" chooses between a
     * new game and the saved one, and the idle afterwards runs the work that start-up posted.
     */
    private fun open(loadSave: Boolean = false): GameMainActivity =
        Robolectric.buildActivity(GameMainActivity::class.java,
            Intent(app, GameMainActivity::class.java).putExtra("load_save", loadSave)).setup().get()
            .also { ShadowLooper.idleMainLooper() }

    /**
     * Moves the looper's clock forward by ms and runs what falls due, such as the toasts that
     * showToastDelayed posts 100 ms ahead.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun player() = gm.getCurrentPlayer()

    /**
     * The idle lets the screen redraw from the changed state before the test reads any view.
     */
    private fun edit(change: (GameState) -> GameState) {
        gm.updateGameState(change)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first: the root, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Taps the location action button that reads [text]. */
    private fun tapAction(game: GameMainActivity, text: String) {
        // first throws if no button has that text. The 200 ms wait covers the 100 ms delayed
        // toasts.
        views(game.findViewById(R.id.ll_action_buttons)).filterIsInstance<Button>().first { it.text == text }.tap()
        idle(200)
    }

    /** Texts of the game screen's own toasts now on screen. */
    private fun toasts(game: GameMainActivity) =
        views(game.findViewById(R.id.main)).filterIsInstance<TextView>().map { it.text.toString() }

    /** The story text once its typewriter has finished. */
    private fun story(game: GameMainActivity): String {
        // Ten seconds is long enough for the typewriter to finish before the text is read.
        idle(10_000)
        return game.findViewById<TextView>(R.id.tv_story_text).text.toString()
    }

    /**
     * Fails with a cast error if the latest dialog is not an AlertDialog.
     */
    private fun tapAlert(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).tap()
    }

    @Test
    fun dailyBlessingRestoresStaminaOncePerDay() {
        val game = open()
        val blessing = game.findViewById<View>(R.id.btn_daily_blessing_ad)
        edit { it.copy(player = it.player.copy(stamina = 50), dontShowOutdoorRestWarning = true) }
        assertTrue(blessing.isEnabled)

        blessing.tap()
        idle(200)
        assertEquals(70, player().stamina)
        assertTrue(gm.getCurrentState().hasUsedDailyBlessingAd)
        assertTrue(toasts(game).contains("获得每日祝福，体力得到恢复"))
        assertFalse(blessing.isEnabled)
        // The button stays in the layout after use but is disabled and drawn at alpha 0.3.
        assertEquals(0.3f, blessing.alpha, 0.01f)

        // A rest starts the next day, and the blessing is offered again.
        tapAction(game, "野外休息")
        // The rest's delayed steps need up to three seconds before the day count reads 2.
        idle(3_000)
        assertEquals(2, player().dayCount)
        assertTrue(blessing.isEnabled)
        assertEquals(1f, blessing.alpha, 0.01f)
        val rested = player().stamina
        // No idle is needed here: the stamina change happens within the tap, and only the toast is
        // delayed.
        blessing.tap()
        assertEquals(rested + 20, player().stamina)
        assertFalse(blessing.isEnabled)
    }

    @Test
    fun resourceBonusDoublesTodaysGathering() {
        val game = open()
        val bonus = game.findViewById<View>(R.id.btn_resource_bonus_ad)
        // The flag alone does the work: the ad stores hasUsedResourceBonusAd and nothing else.
        bonus.tap()
        idle(200)
        assertTrue(gm.getCurrentState().hasUsedResourceBonusAd)
        assertTrue(toasts(game).contains("获得资源丰收祝福，今天采集的资源翻倍"))
        assertFalse(bonus.isEnabled)
        assertEquals(0.3f, bonus.alpha, 0.01f)

        // One search with the bonus on yields 4 stones, and the story mentions the bonus.
        tapAction(game, "寻找石头")
        assertEquals(4, player().getItemCount("stone"))
        assertTrue(story(game).contains("资源丰收效果"))
    }

    @Test
    fun supplyDropButtonClaimsThePendingDrop() {
        val game = open()
        val drop = game.findViewById<View>(R.id.btn_supply_drop_ad)
        // The button is hidden until a drop is pending, and edit's idle lets the screen show it.
        assertEquals(View.GONE, drop.visibility)
        edit { it.copy(hasSupplyDrop = true, supplyDropRewards = listOf("cooked_meat" to 2, "bandage" to 1)) }
        assertEquals(View.VISIBLE, drop.visibility)

        drop.tap()
        idle(200)
        assertEquals(2, player().getItemCount("cooked_meat"))
        assertEquals(1, player().getItemCount("bandage"))
        assertFalse(gm.hasSupplyDrop())
        // The toast lists the rewards in their listed order, using display names with the counts.
        assertTrue(toasts(game).contains("获得了: 烤肉x2, 绷带x1"))
        assertEquals(View.GONE, drop.visibility)
        assertTrue(story(game).startsWith("观看广告成功！获得了"))
    }

    @Test
    fun reviveFromTheDeathDialogsOncePerGeneration() {
        val game = open()
        // Final death: the game-over dialog offers the revive.
        edit { it.copy(player = it.player.copy(health = 0)) }
        tapAction(game, "寻找石头")
        // The positive button is the revive: health goes back to 30 and one clean water is added.
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(30, player().health)
        assertFalse(player().isDead)
        assertEquals(1, player().getItemCount("clean_water"))
        assertTrue(story(game).startsWith("命运的转机"))
        // Play goes on.
        tapAction(game, "寻找石头")
        // The player acts normally after the revive, and no dialog is left open.
        assertTrue(player().getItemCount("stone") >= 2)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Heir path in a new game: the inheritance dialog's neutral button revives.
        val second = open()
        // CHILD_BORN makes this death offer the inheritance dialog, whose neutral button is the
        // revive.
        edit { it.copy(player = it.player.copy(health = 0, statusEffects = listOf(StatusEffect(PlayerStatus.CHILD_BORN)))) }
        tapAction(second, "寻找石头")
        tapAlert(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(player().isDead)
        // A revive keeps the same character, so the generation stays at 1.
        assertEquals(1, player().generation)
        assertTrue(story(second).startsWith("命运的转机"))

        // A second death in the same generation offers no revive.
        edit { it.copy(player = it.player.copy(health = 0)) }
        tapAction(second, "寻找石头")
        // The revive has been used in this generation, so the neutral button is now the plain
        // exit.
        assertEquals("退出游戏", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).text)
    }

    @Test
    fun keepingAllHeritageLeavesEveryItemToTheHeir() {
        val game = open()
        assertTrue(gm.addItemToBackpack("wood", 9))
        assertTrue(gm.addItemToBackpack("vine", 5))
        edit { it.copy(player = it.player.copy(health = 0, statusEffects = listOf(StatusEffect(PlayerStatus.CHILD_BORN)))) }
        tapAction(game, "寻找石头")
        // The item totals are taken after the death, so whatever the death handling removed from
        // the backpack is not counted.
        val left = player().backpack.groupBy { it.item.id }.mapValues { (_, s) -> s.sumOf { it.quantity } }

        // The positive button here keeps every item, and it also starts generation 2.
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, player().generation)
        assertTrue(story(game).startsWith("新的一代开始了"))
        // Exactly one heritage lies at the beach, holding the same item totals that the dead
        // player had.
        val heritage = gm.getHeritagesAtLocation("beach").single()
        assertEquals(left, heritage.items.groupBy { it.item.id }.mapValues { (_, s) -> s.sumOf { it.quantity } })

        tapAction(game, "搜索第1代遗物")
        // Taking all from the heritage dialog returns each item's full count to the heir.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_take_all).tap()
        left.forEach { (id, n) -> assertEquals(id, n, player().getItemCount(id)) }
    }

    @Test
    fun backpackExpansionAddsFiveSlotsUpToFifty() {
        val game = open()
        // Capacity 40 starts two steps below the limit of 50.
        edit { it.copy(player = it.player.copy(backpackCapacity = 40)) }
        game.findViewById<View>(R.id.ll_inventory).tap()
        val inventory = ShadowDialog.getLatestDialog()
        // The tap goes to the row that contains the expand button, not to the button itself.
        val row = inventory.findViewById<View>(R.id.btn_expand_inventory).parent as View
        val capacity = inventory.findViewById<TextView>(R.id.tv_inventory_capacity)

        row.tap()
        idle(200)
        assertEquals(45, player().backpackCapacity)
        // The dialog redraws in place: both the label and the grid's slot count follow the new
        // capacity.
        assertEquals("0/45", capacity.text.toString())
        assertEquals(45, inventory.findViewById<RecyclerView>(R.id.rv_inventory_grid).adapter!!.itemCount)
        assertTrue(toasts(game).contains("背包扩容成功！容量增加5格"))

        // Two taps from 45: the first reaches 50, and the second is refused with the max-capacity
        // toast.
        row.tap()
        row.tap()
        idle(200)
        assertEquals(50, player().backpackCapacity)
        assertEquals("0/50", capacity.text.toString())
        assertTrue(toasts(game).contains("背包已达到最大容量"))
    }

    @Test
    fun storageBoxExpansionAddsTenSlots() {
        open()
        // The cave is set up with a storage box, saved, and then reopened from the save, so the
        // screen shows the cave from the start.
        gm.updateGameState { state ->
            val cave = state.locations.getValue("cave")
            state.copy(
                player = state.player.copy(currentLocation = "cave"),
                locations = state.locations + ("cave" to cave.copy(isUnlocked = true, isExplored = true, builtFacilities = listOf("storage_box"))),
                hasStorageBox = true
            )
        }
        SaveGameManager.getInstance(app).saveGame(gm.getCurrentState())
        val game = open(loadSave = true)
        // The starting capacity is read rather than assumed, and each expansion must add exactly
        // 10.
        val before = gm.getCurrentState().storageBoxCapacity

        tapAction(game, "储物箱")
        val storage = ShadowDialog.getLatestDialog()
        storage.findViewById<View>(R.id.btn_expand_storage).parent.let { it as View }.tap()
        idle(200)
        assertEquals(before + 10, gm.getCurrentState().storageBoxCapacity)
        assertEquals("0/${before + 10}", storage.findViewById<TextView>(R.id.tv_storage_capacity).text.toString())
        assertTrue(toasts(game).contains("储物箱扩容成功！容量增加10格"))
    }

    @Test
    fun settingsShowAndKeepTheVolumesAndLeadBackToTheMenu() {
        val game = open()
        game.findViewById<View>(R.id.ll_settings).tap()
        var settings = ShadowDialog.getLatestDialog()
        // Fresh values show as 60% music and 100% sound.
        assertEquals("60%", settings.findViewById<TextView>(R.id.tv_music_volume).text.toString())
        assertEquals("100%", settings.findViewById<TextView>(R.id.tv_sound_volume).text.toString())

        // Setting progress from code fires the listener just as a drag does, so the label and
        // AudioManager change at once.
        settings.findViewById<SeekBar>(R.id.seekbar_music_volume).progress = 25
        settings.findViewById<SeekBar>(R.id.seekbar_sound_volume).progress = 40
        assertEquals("25%", settings.findViewById<TextView>(R.id.tv_music_volume).text.toString())
        assertEquals(0.25f, AudioManager.getInstance(app).musicVolume, 0.001f)
        assertEquals(0.4f, AudioManager.getInstance(app).soundVolume, 0.001f)
        settings.findViewById<Button>(R.id.btn_close_settings).tap()
        assertFalse(settings.isShowing)

        // After a restart the dialog shows the kept volumes.
        resetSingletons()
        PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()
        val again = open()
        again.findViewById<View>(R.id.ll_settings).tap()
        settings = ShadowDialog.getLatestDialog()
        assertEquals("25%", settings.findViewById<TextView>(R.id.tv_music_volume).text.toString())
        assertEquals(40, settings.findViewById<SeekBar>(R.id.seekbar_sound_volume).progress)

        // The move happens after the dialog opened, so the save written by the home button must
        // hold jungle.
        gm.moveToLocation("jungle")
        settings.findViewById<Button>(R.id.btn_back_to_home).tap()
        assertFalse(settings.isShowing)
        assertEquals("jungle", SaveGameManager.getInstance(app).loadGame()!!.player.currentLocation)
        // Leaving starts StartGameActivity, and the game screen is finishing.
        val next = shadowOf(again).nextStartedActivity
        assertNotNull(next)
        assertEquals(StartGameActivity::class.java.name, next.component!!.className)
        assertTrue(again.isFinishing)
    }
}
