/*
 * Drives GameMainActivity under Robolectric the way a player would and asserts on views;
 * GameManager is called only to set up or inspect a case. open builds the activity, records every
 * view added later to the root layout in overlays, and then settles the main looper. openSaved
 * first writes a tailored save, then opens with load_save set. Taps find buttons by text through
 * buttons, and each tap is followed by settle so that posted and delayed UI work runs before the
 * asserts. Dialogs are read through ShadowDialog and started activities through the activity's
 * shadow.
 */
package com.belreria.generationisle

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.RaftProgress
import com.belreria.generationisle.data.StatusEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The game screen as a player uses it: each test opens GameMainActivity (a new game, or a saved
 * game set up for the case), taps the action buttons by their text and reads the story text, the
 * HUD, the scene and what the screen lays over it (toasts, gain particles, popups).
 */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    /**
     * A getter rather than a stored value, so each access sees the application as it is at that
     * moment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GameApplication
    /**
     * Also a getter, so it picks up whatever instance exists after resetSingletons.
     */
    private val gm get() = GameManager.getInstance()
    /**
     * Reassigned by every open and by recreate, so the helpers always read the latest screen.
     */
    private lateinit var screen: GameMainActivity
    private lateinit var screenController: ActivityController<GameMainActivity>

    /** Every view the screen adds over the scene, in order: toasts, floating gain texts, particles, popups. */
    private val overlays = mutableListOf<View>()

    @After
    fun tearDown() = resetSingletons()

    /**
     * Runs the main looper's posted work through ms of virtual time; 3 seconds is the default wait
     * after taps and opens.
     */
    private fun settle(ms: Long = 3000) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Defaults to a fresh game (load_save false), and the privacy policy is accepted before the
     * activity is built. The hierarchy listener is attached only after setup, so views added while
     * the activity is created are not recorded, but anything added during the following settle is.
     * overlays is never cleared, so it keeps entries across several opens in one test.
     */
    private fun open(intent: Intent = Intent(app, GameMainActivity::class.java).putExtra("load_save", false)): GameMainActivity {
        PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()
        screenController = Robolectric.buildActivity(GameMainActivity::class.java, intent).setup()
        screen = screenController.get()
        screen.findViewById<ViewGroup>(R.id.main).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { overlays += child }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        settle()
        return screen
    }

    /** Opens a saved game whose state is a new game changed by [setup]. */
    private fun openSaved(setup: (GameState) -> GameState): GameMainActivity {
        // Starts a game in GameManager only to get a base state. The edited state is written
        // through SaveGameManager, and the screen must read it back from that save.
        gm.initializeSaveManager(app)
        gm.startNewGame()
        SaveGameManager.getInstance(app).saveGame(setup(gm.getCurrentState()))
        return open(Intent(app, GameMainActivity::class.java).putExtra("load_save", true))
    }

    /** The state with the player at [id], that place open and explored, and [facilities] built there. */
    private fun at(state: GameState, id: String, vararg facilities: String) = state.copy(
        player = state.player.copy(currentLocation = id),
        locations = state.locations + (id to state.locations.getValue(id)
            .copy(isUnlocked = true, isExplored = true, builtFacilities = facilities.toList())))

    /**
     * Changes the state behind the screen and gives it 500 ms, so the asserts that follow check
     * the screen follows updates it did not start itself.
     */
    private fun edit(change: (GameState) -> GameState) {
        gm.updateGameState(change)
        settle(500)
    }

    private fun player() = gm.getCurrentPlayer()
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun story() = text(R.id.tv_story_text)
    /**
     * Every text view added over the scene, whether toast, floating gain text or tip, in the order
     * they were added.
     */
    private fun toasts() = overlays.filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Popups are told apart from other image overlays by an elevation of exactly 48. Each is
     * reported by the drawable resource it was created from.
     */
    private fun popups() = overlays.filter { it is ImageView && it.elevation == 48f }
        .map { shadowOf((it as ImageView).drawable).createdFromResId }
    private fun drawable(id: Int) = shadowOf(screen.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Walks nested layouts depth-first in child order, so labels lists the buttons as they are
     * laid out. Leaves that are not buttons are skipped.
     */
    private fun buttons(group: ViewGroup = screen.findViewById(R.id.ll_action_buttons)): List<Button> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap {
            when (it) {
                is Button -> listOf(it)
                is ViewGroup -> buttons(it)
                else -> emptyList()
            }
        }

    private fun labels() = buttons().map { it.text.toString() }

    /**
     * The label must match exactly, and the error lists the labels on screen. A smaller ms keeps
     * loops of many taps short.
     */
    private fun tap(label: String, ms: Long = 3000) {
        val button = buttons().firstOrNull { it.text.toString() == label }
            ?: throw AssertionError("no button $label in ${labels()}")
        button.tap()
        settle(ms)
    }

    /**
     * The cast fails if the latest dialog is not a platform AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun tapAlert(which: Int) {
        alert().getButton(which).tap()
        settle()
    }

    @Test
    fun theGameScreenOpensFromTheLauncher() {
        // The launch intent comes from the manifest, so this checks that StartGameActivity is the
        // entry point and that its new-game button starts GameMainActivity. open then uses that
        // same intent.
        PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val menu = Robolectric.buildActivity(StartGameActivity::class.java, launcher).setup().get()
        menu.findViewById<Button>(R.id.btn_new_game).tap()
        val next = shadowOf(menu).nextStartedActivity
        assertEquals(GameMainActivity::class.java.name, next.component!!.className)

        open(next)
        assertEquals("愚公", text(R.id.tv_character_name))
        assertEquals("天数:1", text(R.id.tv_day_count))
        assertTrue(labels().contains("搜寻漂流物"))
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.btn_action_1).visibility)
    }

    @Test
    fun hudShowsThePlayerAndFollowsEveryChange() {
        open()
        assertEquals("愚公", text(R.id.tv_character_name))
        // A new game shows generation 1 and 100 in all four bars.
        assertEquals("1代", text(R.id.tv_generation))
        assertEquals(listOf("100", "100", "100", "100"),
            listOf(R.id.tv_health, R.id.tv_hunger, R.id.tv_thirst, R.id.tv_stamina).map { text(it) })
        assertEquals("健康", text(R.id.tv_character_status))
        assertEquals("天数:1", text(R.id.tv_day_count))
        assertEquals(gm.getCurrentState().getWeatherIcon(), text(R.id.tv_weather))

        // Stamina 25 is drawn in the hud_hunger colour and health 15 in the negative colour. At
        // night the moon replaces the weather icon.
        edit { it.copy(player = it.player.copy(stamina = 25, health = 15, dayCount = 3), isNightTime = true) }
        assertEquals("25", text(R.id.tv_stamina))
        assertEquals(app.getColor(R.color.hud_hunger), screen.findViewById<TextView>(R.id.tv_stamina).currentTextColor)
        assertEquals(app.getColor(R.color.hud_status_negative), screen.findViewById<TextView>(R.id.tv_health).currentTextColor)
        assertEquals("天数:3", text(R.id.tv_day_count))
        assertEquals("🌙", text(R.id.tv_weather))

        // A drought status replaces the weather icon with the drought icon and appears in the
        // status text.
        edit { s -> s.copy(player = s.player.copy(statusEffects = listOf(StatusEffect(PlayerStatus.DROUGHT_AFFECTED, 2)))) }
        assertEquals(gm.getCurrentState().getDroughtIcon(), text(R.id.tv_weather))
        assertTrue(text(R.id.tv_character_status).contains("干旱"))

        // Tapping the status explains it; tapping the screen hides the explanation.
        screen.findViewById<TextView>(R.id.tv_character_status).tap()
        // The tip is the newest text overlay. Tapping the root detaches it rather than only hiding
        // it.
        val tip = overlays.filterIsInstance<TextView>().last()
        assertTrue(tip.text.startsWith("干旱："))
        assertTrue(tip.parent != null)
        screen.findViewById<View>(R.id.main).tap()
        assertNull(tip.parent)
    }

    @Test
    fun storyShowsTheIntroOrTheContinuedPlaceAndTheLastEventOnce() {
        open()
        // A fresh game shows the intro. A saved game with an empty event message shows a continue
        // text naming the place. A saved game with a message shows only that message, after which
        // GameManager holds an empty message, so it appears once.
        assertTrue(story().startsWith("你流落到了荒岛"))

        openSaved { at(it, "jungle").copy(lastEventMessage = "") }
        assertTrue(story().startsWith("游戏继续"))
        assertTrue(story().contains("丛林"))

        openSaved { it.copy(lastEventMessage = "夜里下了一场雨。") }
        assertEquals("夜里下了一场雨。", story())
        assertEquals("", gm.getLastEventMessage())
    }

    @Test
    fun locationActionsRunAndReportTheirResult() {
        open()
        // The beach offers exactly these four actions in this order. Finding stones costs 5
        // stamina (100 to 95) and gives 2 stone, reported both as a toast and as a floating gain
        // text.
        assertEquals(listOf("搜寻漂流物", "寻找石头", "往北走", "野外休息"), labels())

        tap("寻找石头")
        assertEquals(2, player().getItemCount("stone"))
        assertEquals("95", text(R.id.tv_stamina))
        assertTrue(story().contains("石头"))
        assertTrue(toasts().contains("获得了: 石头x2"))
        assertTrue(toasts().contains("+石头x2"))

        // At 3 stamina, below the 5 the action costs, the action is refused with a toast and the
        // stone count stays at 2.
        edit { it.copy(player = it.player.copy(stamina = 3)) }
        tap("寻找石头")
        assertEquals("体力不足，无法执行此行动", toasts().last())
        assertEquals(2, player().getItemCount("stone"))
    }

    @Test
    fun eachPlaceOffersAndRunsItsOwnActions() {
        // place, its own buttons, the one tapped, the item it gains
        val places = listOf(
            listOf("jungle", listOf("砍伐树木", "采集浆果", "设置陷阱"), "采集浆果", "berry"),
            listOf("bamboo", listOf("砍伐竹子", "寻找竹笋"), "砍伐竹子", "bamboo"),
            listOf("swamp", listOf("挖掘黏土", "采集草药"), "挖掘黏土", "clay"),
            listOf("river", listOf("饮用河水", "直接取水", "捕鱼"), "直接取水", "dirty_water"),
            listOf("cave", listOf("采掘矿石", "前往山顶"), "采掘矿石", "stone"))
        // Each entry is a list of Any, hence the casts. openSaved reopens the screen at each
        // place, and the tapped action must add its item and spend some stamina.
        for ((place, own, tapped, item) in places) {
            openSaved { at(it, place as String) }
            @Suppress("UNCHECKED_CAST")
            assertTrue("$place: ${labels()}", labels().containsAll(own as List<String>))
            assertTrue(labels().contains("野外休息"))
            tap(tapped as String)
            assertTrue("$place: ${story()}", player().getItemCount(item as String) > 0)
            assertTrue(player().stamina < 100)
        }

        // Fishing without a spear says what is missing.
        openSaved { at(it, "river") }
        // The game starts without a spear, so fishing is refused with a toast naming the bamboo
        // spear.
        tap("捕鱼")
        assertTrue(toasts().last(), toasts().last().contains("竹矛"))

        // The jungle trap: refused without a rope, then set, then checked the next day.
        openSaved { at(it, "jungle") }
        // Rope is added straight through GameManager and the next tap sees it. Advancing dayCount
        // by one makes the set trap checkable; the check gives one raw meat and one hide and
        // offers to set the trap again.
        tap("设置陷阱")
        assertEquals("需要绳索才能设置陷阱", toasts().last())
        gm.addItemToBackpack("rope", 1)
        tap("设置陷阱")
        assertTrue(labels().contains("检查陷阱"))
        edit { it.copy(player = it.player.copy(dayCount = it.player.dayCount + 1)) }
        tap("检查陷阱")
        assertEquals(1, player().getItemCount("raw_meat"))
        assertEquals(1, player().getItemCount("hide"))
        assertTrue(labels().contains("设置陷阱"))

        // The peak: climbing needs a rope; up there, iron is mined.
        openSaved { at(it, "cave") }
        // The cave's climb follows the same rope rule. With rope the player reaches the peak,
        // which has its own day background and iron mining.
        tap("前往山顶")
        assertEquals("需要绳索才能攀爬到山顶", toasts().last())
        gm.addItemToBackpack("rope", 1)
        tap("前往山顶")
        assertEquals("peak", player().currentLocation)
        assertEquals(R.drawable.bg_mountain_day, drawable(R.id.iv_scene_background))
        assertTrue(labels().contains("开采铁矿"))
    }

    @Test
    fun theTwoFixedButtonsSearchDriftwoodAndGoToTheJungle() {
        open()
        // These are the layout's two fixed buttons, not the generated list. The first searches for
        // driftwood (10 stamina) with no not-found toast, the second moves to the jungle, and both
        // stay shown afterwards.
        val search = screen.findViewById<Button>(R.id.btn_action_1)
        val go = screen.findViewById<Button>(R.id.btn_action_2)
        assertTrue(search.isShown && go.isShown)

        search.tap()
        settle()
        assertEquals(90, player().stamina)
        assertFalse(toasts().any { it.contains("未找到") })

        go.tap()
        settle()
        assertEquals("jungle", player().currentLocation)
        assertTrue(search.isShown && go.isShown)
    }

    @Test
    fun movingChangesTheSceneAndTellsOfThePlace() {
        open()
        assertEquals(R.drawable.bg_beach_day, drawable(R.id.iv_scene_background))
        // Going north from the beach reaches the jungle, with its background, its arrival text and
        // move buttons in both directions.
        tap("往北走")
        assertEquals("jungle", player().currentLocation)
        assertEquals(R.drawable.bg_jungle_day, drawable(R.id.iv_scene_background))
        assertTrue(story().startsWith("你推开茂密的枝叶"))
        assertTrue(labels().containsAll(listOf("砍伐树木", "往南走", "往北走")))

        // This tap gets a longer settle. The cave with nothing built shows cave_empty and a toast
        // hinting at building a shelter.
        tap("往北走", 5000)
        assertEquals("cave", player().currentLocation)
        assertEquals(R.drawable.cave_empty, drawable(R.id.iv_scene_background))
        assertTrue(toasts().contains("你觉得这里适合建立庇护所，点击下方建造按钮即可建造。"))

        // Night switches the jungle to its night background.
        edit { it.copy(isNightTime = true) }
        tap("前往丛林")
        assertEquals(R.drawable.bg_jungle_night, drawable(R.id.iv_scene_background))

        // Recreated by the system (a theme or language change), the screen shows the game it restores.
        screen = screenController.recreate().get()
        settle()
        assertEquals(R.drawable.bg_jungle_night, drawable(R.id.iv_scene_background))
        assertTrue(labels().contains("砍伐树木"))

        // A saved cave with a campfire opens on cave_campfire instead of cave_empty.
        openSaved { at(it, "cave", "campfire") }
        assertEquals(R.drawable.cave_campfire, drawable(R.id.iv_scene_background))
    }

    @Test
    fun restingOutdoorsWarnsOnceAskedThenSleepsIntoANewDay() {
        open()
        // Low stamina at night makes the outdoor rest show a warning dialog, whose checkbox is
        // ticked before confirming. The night costs 10 hunger and 10 thirst (100 to 90), brings
        // day 2 in daylight, and stores the tick as dontShowOutdoorRestWarning.
        edit { it.copy(player = it.player.copy(stamina = 20), isNightTime = true) }
        tap("野外休息")
        val check = findCheckBox()
        check.isChecked = true
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, player().dayCount)
        assertEquals(90, player().hunger)
        assertEquals(90, player().thirst)
        assertTrue("${player().stamina}", player().stamina >= 90)
        assertFalse(gm.getCurrentState().isNightTime)
        assertEquals(R.drawable.bg_beach_day, drawable(R.id.iv_scene_background))
        assertEquals("天数:2", text(R.id.tv_day_count))
        assertTrue(gm.getCurrentState().dontShowOutdoorRestWarning)

        // Asked not to warn again: the next rest sleeps at once.
        val warning = ShadowDialog.getLatestDialog()
        tap("野外休息")
        // The same dialog instance means no new warning was shown.
        assertTrue(ShadowDialog.getLatestDialog() === warning)
        assertEquals(3, player().dayCount)
    }

    private fun findCheckBox(): CheckBox {
        fun find(v: View): CheckBox? = when (v) {
            is CheckBox -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Searches the dialog window depth-first, so the checkbox is found wherever its layout
        // puts it.
        return find(alert().window!!.decorView)!!
    }

    @Test
    fun restingInAShelterSleepsWithoutAWarning() {
        // A campfire at the cave replaces the outdoor rest with the shelter rest, which opens no
        // dialog.
        openSaved { s -> at(s, "cave", "campfire").let { it.copy(player = it.player.copy(stamina = 10), isNightTime = true) } }
        assertFalse(labels().contains("野外休息"))
        // The screen goes black while the night passes. It is seen as it is laid out: Robolectric moves
        // its clock a frame per frame drawn, so a day-break event's popup animation may carry any
        // settle past the one-second sleep.
        val fade = screen.findViewById<View>(R.id.iv_scene_overlay)
        var darkened = false
        fade.viewTreeObserver.addOnGlobalLayoutListener {
            // The flag latches on any layout where the overlay shows plain black, because by the
            // end of the tap it is GONE again.
            darkened = darkened || fade.visibility == View.VISIBLE && (fade.background as ColorDrawable).color == Color.BLACK
        }
        tap("庇护所休息")
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(darkened)
        assertEquals(View.GONE, fade.visibility)
        assertFalse(gm.getCurrentState().isNightTime)
        assertEquals(2, player().dayCount)
        assertEquals(90, player().hunger)
        assertTrue("${player().stamina}", player().stamina >= 90)
        assertEquals("天数:2", text(R.id.tv_day_count))
    }

    @Test
    fun eventsAndStatusesPopUpOnceEach() {
        openSaved { at(it, "cave") }
        // Mining risks a rockfall (5%): it injures (a status) and is an event; mine until it falls.
        var tries = 0
        // Health, stamina and backpack are reset before every try, so mining never fails for lack
        // of them. 50 ms settles keep up to 400 tries short.
        while (!player().hasStatus(PlayerStatus.INJURED) && tries++ < 400) {
            edit { it.copy(player = it.player.copy(stamina = 100, health = 100, backpack = emptyList())) }
            tap("采掘矿石", 50)
        }
        assertTrue(player().hasStatus(PlayerStatus.INJURED))
        // A long settle lets both popups show, with the status popup before the event popup.
        settle(6000)
        assertEquals(listOf(R.drawable.status_injured, R.drawable.event_rockfall), popups())
    }

    @Test
    fun caveBuildingsShowOnTheirLayers() {
        // The shelter shows as the thatched house on layer 3 and the advanced workbench on layer
        // 2. Layer 1 stays hidden and no storage box button is offered.
        openSaved { at(it, "cave", "campfire", "simple_shelter", "workbench", "advanced_workbench") }
        assertEquals(R.drawable.building_thatched_house, drawable(R.id.iv_building_layer3))
        assertEquals(R.drawable.building_advanced_workbench, drawable(R.id.iv_building_layer2))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_building_layer1).visibility)
        assertFalse(labels().contains("储物箱"))

        // Built later, the storage box joins the workbench and the rack and furnace share a layer.
        edit { s -> at(s, "cave", "campfire", "simple_shelter", "advanced_workbench", "storage_box", "drying_rack", "furnace") }
        // After a mining tap redraws the cave, all three layers are visible and the storage box
        // button appears.
        tap("采掘矿石")
        for (layer in listOf(R.id.iv_building_layer1, R.id.iv_building_layer2, R.id.iv_building_layer3)) {
            assertEquals(View.VISIBLE, screen.findViewById<View>(layer).visibility)
        }
        assertTrue(labels().contains("储物箱"))

        // Leaving the cave hides layer 3.
        tap("往南走")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.iv_building_layer3).visibility)
    }

    @Test
    fun deathWithoutAnHeirEndsTheLine() {
        open()
        edit { it.copy(player = it.player.copy(health = 0)) }
        // Any action taken at 0 health brings up the end dialog. Its ad button revives with 30
        // health and a story text.
        tap("寻找石头")
        assertEquals("血脉断绝，愚公的故事就此结束。游戏结束。", shadowOf(alert()).message.toString())
        assertEquals("观看广告复活", alert().getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("退出游戏", alert().getButton(DialogInterface.BUTTON_NEUTRAL).text)
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(30, player().health)
        assertTrue(story().startsWith("命运的转机"))

        edit { it.copy(player = it.player.copy(health = 0)) }
        tap("寻找石头")
        // On a second death the ad button is no longer shown, so the revival works once. The
        // negative button goes to StartGameActivity and finishes the screen.
        assertFalse(alert().getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        tapAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(StartGameActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deathWithAnHeirStartsTheNextGenerationWhereItWasBorn() {
        // CHILD_BORN makes the death inheritable. The campfire is at the cave and the player dies
        // in the jungle at night, while the heir starts at the cave in daylight.
        val heir = listOf(StatusEffect(PlayerStatus.CHILD_BORN, -1))
        openSaved { s ->
            val withCampfire = at(s, "cave", "campfire")
            at(withCampfire, "jungle").copy(player = s.player.copy(currentLocation = "jungle", statusEffects = heir), isNightTime = true)
        }
        assertEquals("🌙", text(R.id.tv_weather))
        gm.addItemToBackpack("stone", 4)
        edit { it.copy(player = it.player.copy(health = 0)) }
        tap("采集浆果")
        assertEquals("传承", shadowOf(alert()).title.toString())
        tapAlert(DialogInterface.BUTTON_NEGATIVE) // 开始下一代
        assertEquals(2, player().generation)
        assertEquals("2代", text(R.id.tv_generation))
        assertEquals("cave", player().currentLocation)
        assertTrue(story().startsWith("新的一代开始了"))
        assertFalse(gm.getCurrentState().isNightTime) // the parent died at night; the heir wakes by day
        // Back in the jungle, the heir is offered a search of the generation 1 relics.
        tap("前往丛林")
        assertTrue(labels().contains("搜索第1代遗物"))
        assertEquals(gm.getCurrentState().getWeatherIcon(), text(R.id.tv_weather))
        assertEquals(R.drawable.bg_jungle_day, drawable(R.id.iv_scene_background))

        // The heir dies too; watching the ad keeps every relic.
        gm.addItemToBackpack("stone", 4)
        // The status is given again so there is a third generation. With 4 stones and the ad
        // chosen, the generation 2 relic keeps all 4.
        edit { it.copy(player = it.player.copy(health = 0, statusEffects = heir)) }
        tap("采集浆果")
        tapAlert(DialogInterface.BUTTON_POSITIVE) // 观看广告保留全部遗物
        assertEquals(3, player().generation)
        val relics = gm.getHeritagesAtLocation("jungle").first { it.generation == 2 }.items
        assertEquals(4, relics.first { it.item.id == "stone" }.quantity)
    }

    /** The one ending the screen has started, closing the screen, as the system then does. */
    private fun theEnding(): Intent {
        // Exactly one activity was started, the ending. The controller is then destroyed, as the
        // system does to a finishing screen.
        val ending = shadowOf(screen).nextStartedActivity
        assertEquals(GameEndingActivity::class.java.name, ending.component!!.className)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(screen.isFinishing)
        screenController.pause().stop().destroy()
        return ending
    }

    /** The ending screen from [ending], left with 返回主菜单 for the menu. */
    private fun backToTheMenu(ending: Intent): StartGameActivity {
        // Settles 8 seconds before tapping the back button, then builds the menu from the intent
        // that button started.
        val end = Robolectric.buildActivity(GameEndingActivity::class.java, ending).setup().get()
        settle(8000)
        end.findViewById<View>(R.id.btn_back_to_menu).tap()
        settle()
        return Robolectric.buildActivity(StartGameActivity::class.java, shadowOf(end).nextStartedActivity).setup().get()
    }

    @Test
    fun leavingTheIslandOpensTheEndingOnceAndTheMenuThenContinuesOrStartsAfresh() {
        // Every raft part at these amounts lets the raft be built. The leave-island button in the
        // resulting dialog opens the ending with generation 3 as an extra.
        val done = RaftProgress(hardwood = 100, strongRope = 50, waterproofCloth = 10, metalParts = 20, sturdyKeel = 1)
        openSaved { it.copy(raftProgress = done, isRaftBuildingUnlocked = true, player = it.player.copy(generation = 3)) }
        tap("建造木船")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_leave_island).tap()
        settle()
        val ending = theEnding()
        assertEquals(3, ending.getIntExtra("generation", 0))

        // Continuing the finished game opens its ending once.
        var menu = backToTheMenu(ending)
        // Continuing the saved, finished game reopens the ending rather than the game.
        menu.findViewById<View>(R.id.btn_continue_game).tap()
        settle()
        open(shadowOf(menu).nextStartedActivity)
        menu = backToTheMenu(theEnding())

        // A new game stays on its first day.
        menu.findViewById<View>(R.id.btn_new_game).tap()
        settle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // The new-game confirmation is an appcompat AlertDialog, unlike the platform dialogs that
        // alert reads. After confirming, the opened screen stays open on day 1 and starts no other
        // activity.
        settle()
        open(shadowOf(menu).nextStartedActivity)
        assertFalse(screen.isFinishing)
        assertEquals("天数:1", text(R.id.tv_day_count))
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
