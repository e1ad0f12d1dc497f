/*
 * Robolectric tests for crafting, building, the map and the raft, driven by taps on the game
 * screen and its dialogs and checked against GameManager's state. startGame opens the screen and
 * watches its root view. Each TextView added to the root has its text recorded in added, and shown
 * hands these texts back once and clears them. continueGame sets up state through GameManager,
 * saves it and opens the screen from that save. The helper tap refuses hidden or disabled views,
 * and row scrolls a RecyclerView until the wanted row is bound. Dialogs that have no control on
 * the screen are reached through the activity's private fields by reflection.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.RaftProgress
import com.belreria.generationisle.data.StatusEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.concurrent.TimeUnit

/**
 * Crafting, building and the raft as a player taps them on the game screen, plus the dialogs the
 * screen builds but offers no control for. Toasts of the game screen are views added to its root.
 */
@RunWith(RobolectricTestRunner::class)
class CraftingAndRaftTest {
    /**
     * The cast fails if the test application is not a GameApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GameApplication
    private val gm get() = GameManager.getInstance()

    @After
    fun tearDown() = resetSingletons()

    /**
     * With the default 0, only tasks that are already due are run.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun startGame(loadSave: Boolean = false): GameMainActivity {
        PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()
        val game = Robolectric.buildActivity(
            GameMainActivity::class.java,
            Intent(app, GameMainActivity::class.java).putExtra("load_save", loadSave)
        ).setup().get()
        // The listener is installed before the first idle, so views that queued start-up work adds
        // to the root are recorded too.
        game.findViewById<ViewGroup>(R.id.main).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { (child as? TextView)?.let { added += it.text.toString() } }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        idle()
        return game
    }

    /** Saves a game set up by [setup] and opens it with 继续游戏, so the screen draws it from the start. */
    private fun continueGame(setup: () -> Unit): GameMainActivity {
        // The save manager is set up before the new game, so that triggerManualSave has somewhere
        // to write the state that load_save then reads.
        gm.initializeSaveManager(app)
        gm.startNewGame()
        setup()
        gm.triggerManualSave()
        return startGame(loadSave = true)
    }

    private fun edit(change: (GameState) -> GameState) { gm.updateGameState(change); idle() }
    private fun editPlayer(change: (Player) -> Player) = edit { it.copy(player = change(it.player)) }
    /**
     * Each add must succeed; a full backpack fails the test here instead of later.
     */
    private fun give(vararg items: Pair<String, Int>) = items.forEach { (id, n) -> assertTrue(gm.addItemToBackpack(id, n)) }
    private fun count(itemId: String) = gm.getCurrentPlayer().getItemCount(itemId)
    /**
     * This replaces the location's facility list rather than adding to it.
     */
    private fun build(locationId: String, vararg facilities: String) = edit { state ->
        val location = state.locations.getValue(locationId)
        state.copy(locations = state.locations + (locationId to location.copy(builtFacilities = facilities.toList())))
    }
    private fun facilities(locationId: String) = gm.getCurrentState().locations.getValue(locationId).builtFacilities

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    /** A tap as a finger gives it: only on a shown, enabled view. */
    private fun tap(view: View) {
        // Asserting first keeps tests from tapping views that a player could not reach.
        assertTrue("not shown", view.isShown)
        assertTrue("disabled", view.isEnabled)
        view.tap()
        idle(50)
    }

    private fun actions(game: GameMainActivity) = views(game.findViewById(R.id.ll_action_buttons)).filterIsInstance<Button>()
    private fun actionNames(game: GameMainActivity) = actions(game).map { it.text.toString() }
    /**
     * single fails if no button or more than one button has the name.
     */
    private fun tapAction(game: GameMainActivity, name: String) = tap(actions(game).single { it.text == name })

    /** Texts the screen put on its root since the last call: its toasts and floating effects. */
    private val added = mutableListOf<String>()
    /**
     * A copy is returned before clearing, so each call sees only the texts added since the
     * previous call.
     */
    private fun shown() = added.toList().also { added.clear() }

    /**
     * The one-second idle lets the stamina display catch up before its text is read.
     */
    private fun stamina(game: GameMainActivity): String { idle(1000); return text(game.window.decorView, R.id.tv_stamina) }

    /** The row of [list] whose text includes [name], scrolled into view. */
    private fun row(list: RecyclerView, name: String): View {
        // A RecyclerView binds only rows near the viewport, so each position is scrolled to in
        // turn. A position that is still unbound gives null and is skipped.
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            idle(50)
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: continue
            if (name in texts(row)) return row
        }
        // The message lists the texts of the rows that are attached now.
        throw AssertionError("no row $name in ${(0 until list.childCount).map { texts(list.getChildAt(it)) }}")
    }

    private fun openCrafting(game: GameMainActivity): Dialog {
        tap(game.findViewById(R.id.ll_crafting))
        return ShadowDialog.getLatestDialog()
    }
    private fun grid(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.rv_crafting_grid)
    /**
     * Only attached children are read, so a long grid would list just its visible part.
     */
    private fun slotNames(dialog: Dialog) = grid(dialog).let { g -> (0 until g.childCount).map { text(g.getChildAt(it), R.id.tv_item_name) } }
    private fun marked(slot: View) = slot.findViewById<View>(R.id.v_craftable_indicator).visibility == View.VISIBLE
    /**
     * Tapping a slot selects it in the detail panel, and the panel's craft button is returned for
     * the caller to check or tap.
     */
    private fun pick(dialog: Dialog, name: String): Button {
        tap(row(grid(dialog), name))
        return dialog.findViewById(R.id.btn_craft_item)
    }
    /** Material rows of the detail panel as "name count", and the count colours. */
    private fun materials(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.rv_materials).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.map {
            // Each pair is "name have/need" together with that count's text colour.
            text(it, R.id.tv_material_name) + " " + text(it, R.id.tv_material_count) to
                it.findViewById<TextView>(R.id.tv_material_count).currentTextColor
        }
    }

    /**
     * Reads a private field of the activity by name, for dialogs the screen builds but shows no
     * control for.
     */
    private fun <T> field(game: GameMainActivity, name: String): T =
        @Suppress("UNCHECKED_CAST") (GameMainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(game) as T)

    /**
     * Uses the ImageView's drawable if there is one, and the background otherwise; the shadow
     * gives the resource id it was made from.
     */
    private fun iconOf(view: View): Int = shadowOf((view as? ImageView)?.drawable ?: view.background).createdFromResId

    @Test
    fun craftingGridShowsWhatThePlayerMaySeeAndEachItemsState() {
        val game = startGame()
        // A campfire at the beach adds its recipes and buildings to the basic ones.
        build("beach", "campfire")
        give("vine" to 3)
        val dialog = openCrafting(game)

        // Basic recipes, then the campfire's, then the buildings the campfire opens.
        assertEquals(listOf("绳索", "石斧", "石镐", "竹矛", "烤肉", "烤鱼", "干净的淡水", "草药汤", "茅草屋", "储物箱", "工作台"),
            slotNames(dialog))
        // Three vines cover the rope, so its slot is marked; the axe lacks every material.
        assertTrue(marked(row(grid(dialog), "绳索")))
        assertFalse(marked(row(grid(dialog), "石斧")))

        val axe = pick(dialog, "石斧")
        assertEquals("石斧", text(dialog, R.id.tv_detail_name))
        assertEquals("消耗体力: 20", text(dialog, R.id.tv_detail_stamina_cost))
        val red = app.getColor(android.R.color.holo_red_light)
        // Every missing material shows red, with what the player has over what is needed.
        assertEquals(listOf("木头 0/2" to red, "石头 0/1" to red, "绳索 0/1" to red), materials(dialog))
        assertEquals("材料不足", axe.text)
        assertFalse(axe.isEnabled)

        val rope = pick(dialog, "绳索")
        assertEquals(listOf("藤蔓 3/3" to app.getColor(android.R.color.holo_green_light)), materials(dialog))
        assertEquals("制造", rope.text)
        assertTrue(rope.isEnabled)

        // With materials present, stamina 5 is too low, so the button names stamina as the reason.
        editPlayer { it.copy(stamina = 5) }
        pick(dialog, "绳索")
        assertEquals("体力不足", rope.text)
        assertFalse(rope.isEnabled)

        // Capacity equal to the backpack's size leaves no free slot, and the button names that.
        editPlayer { it.copy(stamina = 100, backpackCapacity = it.backpack.size) }
        pick(dialog, "绳索")
        assertEquals("背包不足", rope.text)
        assertFalse(rope.isEnabled)
    }

    @Test
    fun craftingAnItemUsesMaterialsAndStaminaAndPutsItInTheBackpack() {
        val game = startGame()
        give("vine" to 3)
        val dialog = openCrafting(game)
        // Crafting rope uses all 3 vines and takes stamina off the bar.
        tap(pick(dialog, "绳索"))

        assertEquals(1, count("rope"))
        assertEquals(0, count("vine"))
        assertEquals("90", stamina(game))
        assertTrue("成功制造了绳索" in shown())
        // The panel follows: nothing left to make a second one.
        assertEquals("材料不足", text(dialog, R.id.btn_craft_item))
        assertEquals("藤蔓 0/3", materials(dialog).single().first)
    }

    @Test
    fun buildingAtTheCaveChangesItsActionsAndScene() {
        val game = startGame()
        // Moving to the cave without a campfire: the storage box is not offered yet.
        edit { it.copy(player = it.player.copy(currentLocation = "cave")) }
        give("wood" to 15, "stone" to 3, "rope" to 2)
        val dialog = openCrafting(game)
        assertFalse("储物箱" in slotNames(dialog))

        // The campfire changes the cave: the shelter rest replaces the outdoor rest, and the
        // background becomes cave_campfire.
        tap(pick(dialog, "营火"))
        assertEquals(listOf("campfire"), facilities("cave"))
        assertTrue("成功建造了营火" in shown())
        assertTrue("庇护所休息" in actionNames(game))
        assertFalse("野外休息" in actionNames(game))
        idle(1000)
        assertEquals(R.drawable.cave_campfire, iconOf(game.findViewById(R.id.iv_scene_background)))

        tap(pick(dialog, "储物箱"))
        assertEquals(listOf("campfire", "storage_box"), facilities("cave"))
        assertTrue("储物箱" in actionNames(game))
        // The storage box is drawn on the second building layer.
        val layer = game.findViewById<ImageView>(R.id.iv_building_layer2)
        assertEquals(View.VISIBLE, layer.visibility)
        assertEquals(R.drawable.building_storage_box, iconOf(layer))
        assertEquals("40", stamina(game))
    }

    @Test
    fun theResearchedBlueprintLetsTheNextGenerationMakeTheKeel() {
        val game = startGame()
        build("beach", "campfire", "workbench", "advanced_workbench")
        give("torn_blueprint" to 1)
        tap(game.findViewById(R.id.ll_inventory))
        val inventory = ShadowDialog.getLatestDialog()
        // The blueprint is the only item, so it is the first cell of the grid.
        tap(inventory.findViewById<RecyclerView>(R.id.rv_inventory_grid).getChildAt(0))
        tap(inventory.findViewById(R.id.btn_use_item))
        assertTrue(gm.getCurrentPlayer().hasStatus(PlayerStatus.ANCESTRAL_REVELATION))
        assertEquals(0, count("torn_blueprint"))
        assertTrue(text(game.window.decorView, R.id.tv_character_status).contains("先祖的启示"))
        inventory.dismiss()

        // The ancestor sees the keel but cannot make it.
        give("hardwood" to 20, "strong_rope" to 10, "metal_parts" to 10)
        editPlayer { it.copy(stamina = 100) }
        var crafting = openCrafting(game)
        // The ancestor holds every material but still cannot make the keel.
        assertFalse(pick(crafting, "稳固的龙骨").isEnabled)
        crafting.dismiss()

        editPlayer { it.copy(health = 0, statusEffects = it.statusEffects + StatusEffect(PlayerStatus.CHILD_BORN)) }
        // Health 0 makes checkPlayerDeath return a result, and it is passed straight to the
        // screen's death handling. The negative button of the following alert starts generation 2.
        game.handlePlayerDeath(gm.checkPlayerDeath()!!)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).tap()
        assertEquals(2, gm.getCurrentPlayer().generation)
        assertTrue(gm.getCurrentPlayer().hasStatus(PlayerStatus.INHERITED_WISDOM))

        // The heir starts with 3 slots, which the keel's three materials fill; one expansion gives room.
        editPlayer { it.copy(backpackCapacity = 8) }
        give("hardwood" to 20, "strong_rope" to 10, "metal_parts" to 10)
        crafting = openCrafting(game)
        // The heir with INHERITED_WISDOM can make the keel.
        tap(pick(crafting, "稳固的龙骨"))
        assertEquals(1, count("sturdy_keel"))
    }

    @Test
    fun theAdvancedWorkbenchUnlocksTheRaftAtTheBeach() {
        val game = startGame()
        // Without the advanced workbench, the raft action is absent.
        build("beach", "campfire", "workbench")
        give("hardwood" to 10, "iron_ingot" to 5)
        assertFalse("建造木船" in actionNames(game))

        // Building the advanced workbench sets isRaftBuildingUnlocked, and the beach then offers
        // the raft.
        tap(pick(openCrafting(game), "高级工作台"))
        assertTrue(gm.getCurrentState().isRaftBuildingUnlocked)
        tapAction(game, "建造木船")
        val raft = ShadowDialog.getLatestDialog()
        assertTrue(raft.isShowing)
        assertEquals("0%", text(raft, R.id.tv_progress_percentage))
    }

    private fun openRaft(game: GameMainActivity): Dialog {
        tapAction(game, "建造木船")
        return ShadowDialog.getLatestDialog()
    }
    private fun raftRow(raft: Dialog, name: String) = row(raft.findViewById(R.id.rv_resources), name)

    @Test
    fun theRaftDialogShowsProgressAndTakesMaterialsByTapAndByHolding() {
        val game = continueGame {
            // The raft state is saved and reloaded, so the dialog draws it from the start.
            gm.updateGameState { it.copy(isRaftBuildingUnlocked = true, raftProgress = RaftProgress(hardwood = 40, strongRope = 10)) }
            give("hardwood" to 30, "waterproof_cloth" to 2)
        }
        val raft = openRaft(game)
        // With targets of 100, 50, 10, 20 and 1, the 50 units submitted out of 181 make 27.6%,
        // shown as 27.
        assertEquals(27, raft.findViewById<ProgressBar>(R.id.progress_bar_total).progress)
        assertEquals("27%", text(raft, R.id.tv_progress_percentage))
        assertTrue(text(raft, R.id.tv_progress_info).startsWith("🪵 硬木: 40/100"))
        val icons = mapOf("硬木" to R.drawable.hardwood, "结实的绳索" to R.drawable.strong_rope,
            "防水的油布" to R.drawable.waterproof_tarp, "金属零件" to R.drawable.metal_parts, "稳固的龙骨" to R.drawable.sturdy_keel)
        for ((name, icon) in icons) assertEquals(name, icon, iconOf(raftRow(raft, name).findViewById(R.id.iv_resource_icon)))
        val rope = raftRow(raft, "结实的绳索")
        assertEquals(listOf("已提交: 10", "拥有: 0"), listOf(text(rope, R.id.tv_submitted_amount), text(rope, R.id.tv_owned_amount)))
        // With none of that material owned, its submit button is disabled.
        assertFalse(rope.findViewById<View>(R.id.btn_submit).isEnabled)

        // One tap submits one piece: 40 becomes 41 submitted and 30 becomes 29 owned.
        tap(raftRow(raft, "硬木").findViewById(R.id.btn_submit))
        assertEquals(41, gm.getCurrentState().raftProgress.hardwood)
        assertEquals(29, count("hardwood"))
        assertEquals(listOf("已提交: 41", "拥有: 29"), raftRow(raft, "硬木").let {
            listOf(text(it, R.id.tv_submitted_amount), text(it, R.id.tv_owned_amount)) })

        // Holding submits more and more; letting go stops it, with nothing more through the tap.
        touch(raftRow(raft, "硬木").findViewById(R.id.btn_submit), MotionEvent.ACTION_DOWN)
        idle(1000)
        val held = gm.getCurrentState().raftProgress.hardwood
        // Holding for a second must pass at least two more pieces beyond the tap.
        assertTrue("held: $held", held > 43)
        touch(raftRow(raft, "硬木").findViewById(R.id.btn_submit), MotionEvent.ACTION_UP)
        idle(2000)
        assertEquals(held, gm.getCurrentState().raftProgress.hardwood)
        // 40 submitted plus 30 owned made 70, so no piece is lost or made twice.
        assertEquals(70, gm.getCurrentState().raftProgress.hardwood + count("hardwood"))

        // Holding past the stock stops at the last piece, with no shortage toasts.
        touch(raftRow(raft, "防水的油布").findViewById(R.id.btn_submit), MotionEvent.ACTION_DOWN)
        idle(3000)
        // Only 2 cloths are owned; holding for three seconds submits both and then stops.
        assertEquals(2, gm.getCurrentState().raftProgress.waterproofCloth)
        assertEquals(0, count("waterproof_cloth"))
        assertFalse(ShadowToast.showedToast("背包中防水的油布数量不足"))
        touch(raftRow(raft, "防水的油布").findViewById(R.id.btn_submit), MotionEvent.ACTION_UP)
        idle()
        assertEquals("已提交: 2", text(raftRow(raft, "防水的油布"), R.id.tv_submitted_amount))
    }

    @Test
    fun theLastMaterialShowsTheWayOffTheIslandToTheEnding() {
        val game = continueGame {
            gm.updateGameState { it.copy(isRaftBuildingUnlocked = true,
                raftProgress = RaftProgress(hardwood = 100, strongRope = 50, waterproofCloth = 10, metalParts = 20)) }
            gm.updateGameState { it.copy(player = it.player.copy(generation = 3)) }
            give("sturdy_keel" to 1)
        }
        val raft = openRaft(game)
        val leave = raft.findViewById<Button>(R.id.btn_leave_island)
        // The leave button stays hidden until progress is complete.
        assertEquals(View.GONE, leave.visibility)

        tap(raftRow(raft, "稳固的龙骨").findViewById(R.id.btn_submit))
        assertEquals("100%", text(raft, R.id.tv_progress_percentage))
        tap(leave)
        assertTrue(gm.getCurrentState().isGameCompleted)
        val ending = shadowOf(game).nextStartedActivity
        assertEquals(GameEndingActivity::class.java.name, ending.component!!.className)
        // The ending activity receives the player's generation as an extra.
        assertEquals(3, ending.getIntExtra("generation", 0))
        assertTrue(game.isFinishing)
    }

    @Test
    fun theCategorizedAndThePlainCraftingDialogsListAndCraft() {
        val game = startGame()
        build("beach", "campfire", "workbench")
        give("wood" to 3, "vine" to 3)
        // The dialogs in this test have no control on the screen, so they are taken from the
        // activity's fields.
        field<CategorizedCraftingDialog>(game, "categorizedCraftingDialog").show()
        idle()
        var dialog = ShadowDialog.getLatestDialog()
        val categories = dialog.findViewById<RecyclerView>(R.id.rv_crafting_categories)
        assertEquals("🔨 工作台", text(categories.getChildAt(0), R.id.tv_category_name))
        val hardwood = row(categories, "硬木")
        // Three wood and three vine give the hardwood row 3/3.
        assertEquals("3/3", text(hardwood, R.id.tv_material_count))
        tap(hardwood.findViewById(R.id.btn_craft_item))
        assertEquals(1, count("hardwood"))
        assertTrue("成功制造了硬木" in shown())
        dialog.dismiss()

        CraftingDialog(game).show()
        idle()
        dialog = ShadowDialog.getLatestDialog()
        // The plain dialog lists the built facilities joined by ", ".
        assertEquals("campfire, workbench", text(dialog, R.id.tv_current_facility))
        val rope = row(dialog.findViewById(R.id.rv_crafting_items), "绳索")
        assertEquals("🪢", text(rope, R.id.tv_craft_item_icon))
        tap(rope.findViewById(R.id.btn_craft_item))
        assertEquals(1, count("rope"))
        assertTrue("成功制造了绳索" in shown())
    }

    @Test
    fun theIntegratedDialogCraftsWithItsEffectAndBuilds() {
        val game = startGame()
        build("beach", "campfire")
        give("vine" to 3, "wood" to 8, "stone" to 4)
        field<IntegratedCraftingDialog>(game, "integratedCraftingDialog").show()
        idle()
        val content = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_content)

        tap(row(content, "绳索").findViewById(R.id.btn_craft_item))
        assertEquals(1, count("rope"))
        // The integrated dialog adds both the crafting toast and its own "制作成功!" effect to the
        // screen.
        assertTrue(shown().containsAll(listOf("成功制造了绳索", "制作成功!")))

        val workbench = row(content, "工作台")
        assertEquals(R.drawable.workbench, iconOf(workbench.findViewById(R.id.tv_craft_item_icon)))
        tap(workbench.findViewById(R.id.btn_craft_item))
        assertEquals(listOf("campfire", "workbench"), facilities("beach"))
        assertTrue("成功建造了工作台" in shown())
    }

    @Test
    fun theBuildingDialogBuildsAFacility() {
        val game = startGame()
        give("wood" to 5, "stone" to 3)
        field<BuildingDialog>(game, "buildingDialog").show()
        idle()
        val campfire = row(ShadowDialog.getLatestDialog().findViewById(R.id.rv_buildings), "营火")
        val build = campfire.findViewById<Button>(R.id.btn_build)
        assertEquals("建造", build.text)
        tap(build)
        assertEquals(listOf("campfire"), facilities("beach"))
        // This dialog reports through a system toast, so ShadowToast is read here instead of
        // shown().
        assertEquals("成功建造了营火", ShadowToast.getTextOfLatestToast())
        assertTrue("庇护所休息" in actionNames(game))
    }

    @Test
    fun theMapMovesThePlayerToAPlaceItLists() {
        val game = startGame()
        field<MapDialog>(game, "mapDialog").show()
        idle()
        val map = ShadowDialog.getLatestDialog()
        assertEquals("当前: 海滩", text(map, R.id.tv_current_location))
        // The river is not on the map at the start, so its button is hidden.
        assertEquals(View.GONE, map.findViewById<View>(R.id.btn_location_river).visibility)
        tap(map.findViewById(R.id.btn_location_jungle))
        assertEquals("jungle", gm.getCurrentPlayer().currentLocation)
        assertFalse(map.isShowing)
        // After the move the map closes and the actions are those of the jungle.
        assertTrue("设置陷阱" in actionNames(game))
    }

    @Test
    fun craftingIsRefusedWithTheReasonAndChangesNothing() {
        gm.initializeSaveManager(app)
        gm.startNewGame()
        give("wood" to 3, "vine" to 3)
        // Without a workbench the refusal names the facility by its id.
        assertEquals("需要workbench才能制造硬木", gm.craftItem("hardwood").message)
        // All missing materials are listed in one message, each with the count needed and the
        // count owned.
        assertEquals("材料不足：石头 (需要1，拥有0), 绳索 (需要1，拥有0)", gm.craftItem("stone_axe").message)
        gm.updateGameState { it.copy(player = it.player.copy(stamina = 9)) }
        // Stamina 9 is one short of the rope's cost, which takes the bar from 100 to 90 in an
        // earlier test.
        assertTrue(gm.craftItem("rope").message.startsWith("体力不足"))
        gm.updateGameState { it.copy(player = it.player.copy(stamina = 100, backpackCapacity = 2)) }
        // Wood and vine already fill both slots of a capacity-2 backpack, so no slot is free for
        // the rope.
        assertEquals("背包空间不足，无法制造绳索", gm.craftItem("rope").message)
        assertFalse(gm.canCraftItem("rope"))
        // None of these refusals used materials or stamina.
        assertEquals(listOf(3, 3, 100), listOf(count("wood"), count("vine"), gm.getCurrentPlayer().stamina))
    }

    @Test
    fun theRaftIsCompleteOnlyWhenEveryMaterialReachesItsTarget() {
        val full = RaftProgress(hardwood = 100, strongRope = 50, waterproofCloth = 10, metalParts = 20, sturdyKeel = 1)
        assertTrue(full.isComplete)
        // Surplus in one material does not make up for another that is missing.
        assertFalse(full.copy(sturdyKeel = 0, hardwood = 500).isComplete)
        assertFalse(full.copy(waterproofCloth = 9).isComplete)
        // Going over a target still counts as reaching it.
        assertTrue(full.copy(metalParts = 25).isComplete)
    }
}
