/*
 * Drives the game screen under Robolectric with real taps and checks the inventory grid, the
 * storage box, the heritage search and the list inventory against both the views and the
 * GameManager state. Each test starts a fresh GameMainActivity with no save loaded. It then sets
 * up items, places or relics by rewriting the shared GameManager state, taps buttons found by id
 * or by text, and idles the main looper so posted UI work lands before it asserts. Dialogs are
 * reached as ShadowDialog's latest dialog, so each helper assumes the dialog opened last is the
 * one under test. Singletons are reset after every test.
 */
package com.belreria.generationisle

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.Heritage
import com.belreria.generationisle.data.ItemDatabase
import com.belreria.generationisle.data.ItemStack
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The inventory, storage box and heritage dialogs, opened from the game screen and tapped as a
 * player does. New games start in newbie protection, so moving between places rolls no event.
 */
@RunWith(RobolectricTestRunner::class)
class ItemDialogsTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric built for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each use instead of held, so no test keeps an instance across the resetSingletons
     * call in tearDown.
     */
    private val gm get() = GameManager.getInstance()
    private lateinit var game: GameMainActivity

    /**
     * Runs before every test and sets the lateinit game field that all helpers below read.
     */
    @Before
    fun openGame() {
        // Accepted before the activity is built, so its setup already sees the policy as accepted.
        PrivacyPolicyManager.getInstance(app).acceptPrivacyPolicy()
        // setup() takes the activity through create, start, resume and visible. The false
        // load_save extra is what makes this a new game.
        game = Robolectric.buildActivity(
            GameMainActivity::class.java,
            Intent(app, GameMainActivity::class.java).putExtra("load_save", false)
        ).setup().get()
        // Flushes work posted during startup so the first screen and its action buttons exist
        // before a test taps anything.
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() = resetSingletons()

    /**
     * With ms > 0 the clock moves forward that far and every task due by then runs. The default 0
     * runs only tasks that are already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun player() = gm.getCurrentPlayer()
    private fun count(id: String) = player().getItemCount(id)
    /**
     * Swaps a changed copy of the player into the game state, then idles so screens that observe
     * the state redraw before assertions.
     */
    private fun editPlayer(change: (Player) -> Player) {
        gm.updateGameState { it.copy(player = change(it.player)) }
        idle()
    }
    /**
     * Each add is asserted, so a backpack that is already full fails during setup and not later in
     * a confusing assertion.
     */
    private fun give(vararg items: Pair<String, Int>) = items.forEach { (id, n) -> assertTrue(gm.addItemToBackpack(id, n)) }

    /** Texts of the custom toasts on screen (TextViews added straight to the root layout). */
    private fun toasts(): List<String> = game.findViewById<ViewGroup>(R.id.main).let { main ->
        (0 until main.childCount).map { main.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
    }
    /**
     * Toasts are added as children of the root layout, so the last TextView child is the newest.
     * This throws if no toast is on screen.
     */
    private fun lastToast() = toasts().last()

    /**
     * Depth-first walk that lists each parent before its children. Non-group views are leaves.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Matches the button text exactly and fails with the missing action's text, so a changed label
     * shows up directly in the test output.
     */
    private fun tapAction(text: String) {
        val button = views(game.findViewById(R.id.ll_action_buttons)).filterIsInstance<Button>()
            .firstOrNull { it.text == text } ?: throw AssertionError("no action \"$text\"")
        button.tap()
    }
    private fun actionTexts() = views(game.findViewById(R.id.ll_action_buttons)).filterIsInstance<Button>().map { it.text.toString() }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Dialog.tap(id: Int) { findViewById<View>(id).tap() }
    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out. Scrolling to the
     * row and idling first makes the holder exist before the !!.
     */
    private fun Dialog.row(list: Int, position: Int): View {
        val rv = findViewById<RecyclerView>(list)
        rv.scrollToPosition(position)
        idle()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun openInventory(): Dialog {
        game.findViewById<View>(R.id.ll_inventory).tap()
        return dialog()
    }

    /**
     * Casts the latest dialog to the framework AlertDialog. which is one of the
     * DialogInterface.BUTTON_* constants.
     */
    private fun tapAlert(which: Int) {
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(which).tap()
    }

    // ---- inventory (NewInventoryDialog) ----

    @Test
    fun inventoryGridShowsTheBackpackAndASlotsDetails() {
        // Three stacks take three of the 15 slots whatever their quantities (3 + 1 + 5 units),
        // which is why the capacity reads 3/15.
        give("cooked_meat" to 3, "stone_axe" to 1, "wood" to 5)
        val inv = openInventory()
        assertEquals("3/15", inv.text(R.id.tv_inventory_capacity))
        val grid = inv.findViewById<RecyclerView>(R.id.rv_inventory_grid)
        // The grid always has 15 cells: filled stacks first, then empty ones, so position 3 is the
        // first empty slot.
        assertEquals(15, grid.adapter!!.itemCount)
        assertEquals("3", inv.row(R.id.rv_inventory_grid, 0).text(R.id.tv_item_quantity))
        // A stack of one, the axe here, hides its quantity label.
        assertFalse(inv.row(R.id.rv_inventory_grid, 1).shows(R.id.tv_item_quantity))
        assertTrue(inv.row(R.id.rv_inventory_grid, 3).shows(R.id.tv_empty_slot))
        assertFalse(inv.shows(R.id.ll_item_details))

        inv.row(R.id.rv_inventory_grid, 0).tap()
        assertTrue(inv.shows(R.id.ll_item_details))
        assertEquals("烤肉(3天)", inv.text(R.id.tv_detail_name))
        assertEquals("食物", inv.text(R.id.tv_detail_category))
        assertEquals("剩余: 3天", inv.text(R.id.tv_detail_description))
        assertTrue(inv.shows(R.id.btn_use_item))

        inv.row(R.id.rv_inventory_grid, 1).tap()
        assertEquals("石斧", inv.text(R.id.tv_detail_name))
        assertEquals("工具", inv.text(R.id.tv_detail_category))
        assertEquals("耐久度: 50/50", inv.text(R.id.tv_detail_description))
        // A tool has no use button, only the equip button.
        assertFalse(inv.shows(R.id.btn_use_item))
        assertEquals("装备", inv.text(R.id.btn_equip_item))

        inv.row(R.id.rv_inventory_grid, 2).tap()
        assertEquals("基础建造材料", inv.text(R.id.tv_detail_description))

        inv.tap(R.id.btn_close_inventory)
        assertFalse(inv.isShowing)
    }

    @Test
    fun usingFoodAndMedicineAppliesTheirEffectsAndAFailedUseSaysSo() {
        give("cooked_meat" to 2, "bandage" to 1, "torn_blueprint" to 2)
        // Hunger 50, health 60 and INJURED are set up front so every effect below shows up as a
        // plain number or a status change.
        editPlayer { it.copy(hunger = 50, health = 60, statusEffects = listOf(StatusEffect(PlayerStatus.INJURED))) }
        val inv = openInventory()

        inv.row(R.id.rv_inventory_grid, 0).tap()
        inv.tap(R.id.btn_use_item)
        assertEquals("使用了烤肉", lastToast())
        // Meat raises hunger from 50 to 90, the same +40 that the list inventory's toast states
        // later.
        assertEquals(90, player().hunger)
        assertEquals(1, count("cooked_meat"))
        assertEquals("烤肉(3天)", inv.text(R.id.tv_detail_name))
        // The selection stays on slot 0. With one piece left, that slot hides its quantity.
        assertFalse(inv.row(R.id.rv_inventory_grid, 0).shows(R.id.tv_item_quantity))

        // Once the bandage is used up, its stack leaves the grid and the blueprint moves up from
        // slot 2 to slot 1, so the same position is tapped again.
        inv.row(R.id.rv_inventory_grid, 1).tap()
        inv.tap(R.id.btn_use_item)
        assertEquals(80, player().health)
        assertFalse(player().hasStatus(PlayerStatus.INJURED))
        assertEquals(0, count("bandage"))

        // The blueprint grants a status; a second read while it lasts is refused.
        inv.row(R.id.rv_inventory_grid, 1).tap()
        assertEquals("残破的图纸", inv.text(R.id.tv_detail_name))
        inv.tap(R.id.btn_use_item)
        assertTrue(player().hasStatus(PlayerStatus.ANCESTRAL_REVELATION))
        inv.tap(R.id.btn_use_item)
        assertEquals("无法使用残破的图纸", lastToast())
        // The refused second use consumes nothing: two blueprints minus the single successful read
        // leaves one.
        assertEquals(1, count("torn_blueprint"))

        // The main screen's stat views are only read after a second of looper time, giving the
        // state change time to reach them.
        idle(1000)
        assertEquals("90", game.findViewById<TextView>(R.id.tv_hunger).text.toString())
        assertEquals("80", game.findViewById<TextView>(R.id.tv_health).text.toString())
        assertTrue(game.findViewById<TextView>(R.id.tv_character_status).text.contains("先祖的启示"))
    }

    @Test
    fun anEquippedAxeFellsMoreWoodUntilItIsUnequipped() {
        give("stone_axe" to 1)
        var inv = openInventory()
        inv.row(R.id.rv_inventory_grid, 0).tap()
        inv.tap(R.id.btn_equip_item)
        assertEquals("装备了石斧", lastToast())
        assertTrue(inv.row(R.id.rv_inventory_grid, 0).shows(R.id.tv_equipped_status))
        assertEquals("卸下", inv.text(R.id.btn_equip_item))
        assertEquals("stone_axe", player().getEquippedItem(EquipmentSlot.TOOL)!!.item.id)
        inv.tap(R.id.btn_close_inventory)

        // The chop action is only offered after moving north. With the axe equipped one chop gives
        // 3 wood; after unequipping, the next chop adds 1 (3 to 4).
        tapAction("往北走")
        tapAction("砍伐树木")
        assertEquals(3, count("wood"))

        // The dialog is opened fresh here, so the equipped state read below comes from the player
        // and not from the earlier dialog.
        inv = openInventory()
        inv.row(R.id.rv_inventory_grid, 0).tap()
        assertEquals("卸下", inv.text(R.id.btn_equip_item))
        inv.tap(R.id.btn_equip_item)
        assertEquals("卸下了石斧", lastToast())
        assertNull(player().getEquippedItem(EquipmentSlot.TOOL))
        assertFalse(inv.row(R.id.rv_inventory_grid, 0).shows(R.id.tv_equipped_status))
        inv.tap(R.id.btn_close_inventory)

        tapAction("砍伐树木")
        assertEquals(4, count("wood"))
    }

    @Test
    fun droppingAsksFirstAndCancelKeepsTheItem() {
        give("wood" to 2)
        val inv = openInventory()
        inv.row(R.id.rv_inventory_grid, 0).tap()
        inv.tap(R.id.btn_drop_item)
        // The negative button of the confirmation leaves the stack at 2. Only the positive button
        // below drops anything, and it drops one unit.
        tapAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, count("wood"))

        inv.tap(R.id.btn_drop_item)
        tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, count("wood"))
        assertEquals("丢弃了 木头 x1", lastToast())
        // After a drop the details panel closes. The remaining single piece hides its quantity
        // label.
        assertFalse(inv.shows(R.id.ll_item_details))
        assertFalse(inv.row(R.id.rv_inventory_grid, 0).shows(R.id.tv_item_quantity))
    }

    // ---- storage box ----

    private fun goToCaveWithStorageBox() {
        // Unlocks and explores the cave, replacing its facility list with just the storage box,
        // then walks north and into it, so the box action is on screen.
        gm.updateGameState { state ->
            val cave = state.locations.getValue("cave")
            state.copy(locations = state.locations + ("cave" to cave.copy(
                isUnlocked = true, isExplored = true, builtFacilities = listOf("storage_box"))))
        }
        tapAction("往北走")
        tapAction("前往山洞")
    }

    @Test
    fun storageBoxMovesOneItemPerTapBothWays() {
        give("wood" to 3)
        goToCaveWithStorageBox()
        tapAction("储物箱")
        val box = dialog()
        // Box empty at 0/20, and one wood stack fills 1 of the backpack's 15 slots.
        assertEquals("0/20", box.text(R.id.tv_storage_capacity))
        assertEquals("1/15", box.text(R.id.tv_backpack_capacity))
        assertTrue(box.shows(R.id.tv_empty_storage))
        assertFalse(box.shows(R.id.tv_empty_backpack))
        val wood = box.row(R.id.rv_backpack_items, 0)
        assertEquals("木头", wood.text(R.id.tv_storage_item_name))
        assertEquals("x3", wood.text(R.id.tv_storage_item_count))
        assertEquals("存储", wood.text(R.id.btn_storage_action))

        // One tap moves one unit: backpack wood 3 to 2, and a new x1 stack that takes one box
        // slot.
        wood.findViewById<View>(R.id.btn_storage_action).tap()
        assertEquals("存储了 木头 x1 到储物箱", lastToast())
        assertEquals(2, count("wood"))
        assertEquals("1/20", box.text(R.id.tv_storage_capacity))
        assertEquals("x1", box.row(R.id.rv_storage_items, 0).text(R.id.tv_storage_item_count))

        val stored = box.row(R.id.rv_storage_items, 0)
        assertEquals("拿取", stored.text(R.id.btn_storage_action))
        stored.findViewById<View>(R.id.btn_storage_action).tap()
        assertEquals("从储物箱拿取了 木头 x1", lastToast())
        assertEquals(3, count("wood"))
        // Taking the last unit removes the stack from the box list entirely instead of leaving a
        // stack with a count of zero.
        assertTrue(gm.getCurrentState().storageBox.isEmpty())
        assertTrue(box.shows(R.id.tv_empty_storage))

        box.tap(R.id.btn_close_storage)
        assertFalse(box.isShowing)
    }

    /** Runs the main looper task by task for [ms]: idle() would not return while a hold keeps moving. */
    private fun runFor(ms: Long) {
        // Each runOneTask moves the clock to that task's time. A repeating task is therefore
        // stepped through one run at a time until the end time is reached.
        val end = SystemClock.uptimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (SystemClock.uptimeMillis() < end) {
            val next = looper.nextScheduledTaskTime.toMillis()
            // A next time of 0 means nothing is queued. If the next task falls after the end, the
            // rest of the span is idled and the loop stops.
            if (next == 0L || next > end) return looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
            looper.runOneTask()
        }
    }

    /**
     * Reads the box count from game state, so the hold checks below do not depend on which rows
     * are visible.
     */
    private fun boxCount(id: String) = gm.getCurrentState().getStorageItemCount(id)

    @Test
    fun holdingKeepsMovingUntilReleasedOrUsedUp() {
        give("wood" to 30)
        goToCaveWithStorageBox()
        tapAction("储物箱")
        val box = dialog()
        val store = box.row(R.id.rv_backpack_items, 0).findViewById<View>(R.id.btn_storage_action)
        touch(store, MotionEvent.ACTION_DOWN)
        runFor(1000)
        touch(store, MotionEvent.ACTION_UP)
        runFor(100)
        val stored = boxCount("wood")
        // The range allows for the hold's timing rather than fixing a rate per second.
        assertTrue("stored $stored", stored in 4..15)
        runFor(3000)
        // Three more seconds after release change nothing, which shows the release stopped the
        // repeating move.
        assertEquals(stored, boxCount("wood"))
        // No wood is lost or doubled: backpack and box together still hold the original 30.
        assertEquals(30 - stored, count("wood"))

        // Taking back until the wood is gone stops by itself, with no refusal on the way; letting go
        // then takes nothing from the stones that move up into the wood's place.
        gm.updateGameState { it.copy(storageBox = it.storageBox + ItemStack(ItemDatabase.STONE, 5)) }
        val take = box.row(R.id.rv_storage_items, 0).findViewById<View>(R.id.btn_storage_action)
        touch(take, MotionEvent.ACTION_DOWN)
        // Within two seconds of holding, every stored unit must come back and the repeat must end
        // on its own.
        runFor(2000)
        assertEquals(0, boxCount("wood"))
        assertEquals(30, count("wood"))
        assertTrue(lastToast(), lastToast().startsWith("从储物箱拿取了 木头"))
        touch(take, MotionEvent.ACTION_UP, box.window!!.decorView)
        // The release comes after the wood stack has vanished. The stones that now sit in row 0
        // must keep all 5.
        runFor(3000)
        assertEquals(30, count("wood"))
        assertEquals(5, boxCount("stone"))
    }

    @Test
    fun storageRefusesWhenTheTargetIsFull() {
        // One wood stack plus fourteen one-axe stacks is fifteen, filling the backpack. The box
        // capacity of 1, already taken by the stones, fills the box.
        give("wood" to 1, "stone_axe" to 14)
        gm.updateGameState { it.copy(storageBox = listOf(ItemStack(ItemDatabase.STONE, 4)), storageBoxCapacity = 1) }
        goToCaveWithStorageBox()
        tapAction("储物箱")
        val box = dialog()
        assertEquals("1/1", box.text(R.id.tv_storage_capacity))
        // Storing the wood needs one free box slot and finds none, so the wood stays in the
        // backpack.
        box.row(R.id.rv_backpack_items, 0).findViewById<View>(R.id.btn_storage_action).tap()
        assertEquals("储物箱空间不足，需要1个格子，但只有0个格子", lastToast())
        assertEquals(1, count("wood"))

        // Fifteen stacks fill the backpack: the box keeps its stones.
        box.row(R.id.rv_storage_items, 0).findViewById<View>(R.id.btn_storage_action).tap()
        assertEquals("背包空间不足，需要1个格子，但只有0个格子", lastToast())
        assertEquals(4, gm.getCurrentState().getStorageItemCount("stone"))
    }

    // ---- heritage search ----

    private fun relic(vararg items: ItemStack) = gm.updateGameState {
        it.copy(heritages = listOf(Heritage(1, "愚公", "jungle", items.toList(), 12, "饥饿")))
    }
    /**
     * Null once no heritage remains at jungle, which is how the tests see a relic that is gone.
     */
    private fun relicItems() = gm.getHeritagesAtLocation("jungle").singleOrNull()?.items
    /**
     * Advances five seconds of looper time before reading, so story text posted after an action is
     * on screen.
     */
    private fun story(): String { idle(5000); return game.findViewById<TextView>(R.id.tv_story_text).text.toString() }

    @Test
    fun heritageSearchTakesTheSelectedThenTheRestAndTheRelicGoes() {
        relic(ItemStack(ItemDatabase.WOOD, 5), ItemStack(ItemDatabase.ROPE, 2), ItemStack(ItemDatabase.STONE_AXE, 1))
        tapAction("往北走")
        tapAction("搜索第1代遗物")
        var search = dialog() as HeritageSearchDialog
        assertTrue(search.isShowing)
        assertEquals("第1代愚公的遗物\n死亡时间：第12天\n死亡原因：饥饿", search.text(R.id.tv_heritage_info))
        assertEquals("已选择：0 / 3", search.text(R.id.tv_selected_info))
        assertEquals(3, search.findViewById<RecyclerView>(R.id.rv_heritage_items).adapter!!.itemCount)
        assertEquals("5", search.row(R.id.rv_heritage_items, 0).text(R.id.tv_item_quantity))
        // Take-selected stays disabled while nothing is selected (0 / 3).
        assertFalse(search.findViewById<View>(R.id.btn_take_selected).isEnabled)

        search.row(R.id.rv_heritage_items, 0).tap()
        // Rows 0 and 2 are the wood and the axe, so only the rope (x2) should stay in the relic.
        search.row(R.id.rv_heritage_items, 2).tap()
        assertEquals("已选择：2 / 3", search.text(R.id.tv_selected_info))
        search.tap(R.id.btn_take_selected)
        assertFalse(search.isShowing)
        assertEquals(5, count("wood"))
        assertEquals(1, count("stone_axe"))
        assertEquals(listOf("rope" to 2), relicItems()!!.map { it.item.id to it.quantity })
        assertTrue(story().contains("拿取了：木头 x5, 石斧 x1"))

        // Cancel leaves the relic as it is.
        tapAction("搜索第1代遗物")
        // Cancel closes the dialog and takes nothing. The relic still holds its single rope stack.
        dialog().tap(R.id.btn_cancel)
        assertFalse(dialog().isShowing)
        assertEquals(1, relicItems()!!.size)

        tapAction("搜索第1代遗物")
        search = dialog() as HeritageSearchDialog
        // Taking all empties the relic, which then disappears from jungle along with its search
        // action.
        search.tap(R.id.btn_take_all)
        assertEquals(2, count("rope"))
        assertNull(relicItems())
        assertFalse(actionTexts().contains("搜索第1代遗物"))
    }

    @Test
    fun aFullBackpackRefusesTakingAllButASelectionThatFitsIsTaken() {
        // Thirteen axe stacks leave 2 free slots. Take-all needs 3 for wood, rope and stone, so it
        // is refused with that message in the story, and nothing moves.
        give("stone_axe" to 13)
        relic(ItemStack(ItemDatabase.WOOD, 5), ItemStack(ItemDatabase.ROPE, 2), ItemStack(ItemDatabase.STONE, 3))
        tapAction("往北走")
        tapAction("搜索第1代遗物")
        dialog().tap(R.id.btn_take_all)
        assertEquals("背包空间不足，需要3个格子，但只有2个格子", story())
        assertEquals(3, relicItems()!!.size)
        assertEquals(0, count("wood"))

        tapAction("搜索第1代遗物")
        val search = dialog()
        search.row(R.id.rv_heritage_items, 0).tap()
        search.row(R.id.rv_heritage_items, 1).tap()
        // Two selected stacks fit the two free slots exactly, leaving the stone in the relic and
        // no free slots.
        search.tap(R.id.btn_take_selected)
        assertEquals(5, count("wood"))
        assertEquals(2, count("rope"))
        assertEquals(listOf("stone" to 3), relicItems()!!.map { it.item.id to it.quantity })
        assertEquals(0, player().availableBackpackSlots)
    }

    // ---- the list inventory (InventoryDialog, not opened by the screen) ----

    @Test
    fun listInventoryUsesDiscardsAndShowsEquippedItems() {
        give("cooked_meat" to 2, "stone_axe" to 1, "wood" to 3)
        editPlayer { it.copy(hunger = 50) }
        var changed = 0
        // Built directly on the activity. The counter records how many times its change callback
        // fires.
        val inv = InventoryDialog(game).apply { onInventoryChanged = { changed++ } }
        inv.show(); idle()
        val d = dialog()
        assertEquals("3/15", d.text(R.id.tv_inventory_capacity))
        assertEquals("没有装备任何物品", d.text(R.id.tv_no_equipment))
        val meat = d.row(R.id.rv_inventory_items, 0)
        assertEquals("烤肉(3天)", meat.text(R.id.tv_item_name))
        assertEquals("x2", meat.text(R.id.tv_item_count))
        assertEquals("使用", meat.text(R.id.btn_item_action))

        meat.findViewById<View>(R.id.btn_item_action).tap()
        assertEquals(90, player().hunger)
        // Using an item fires the change callback exactly once.
        assertEquals(1, changed)
        assertEquals("使用了 烤肉(3天)，恢复40饱腹", lastToast())
        assertEquals("x1", d.row(R.id.rv_inventory_items, 0).text(R.id.tv_item_count))

        val axe = d.row(R.id.rv_inventory_items, 1)
        assertEquals("装备", axe.text(R.id.btn_item_action))
        axe.findViewById<View>(R.id.btn_item_action).tap()
        assertEquals("stone_axe", player().getEquippedItem(EquipmentSlot.TOOL)!!.item.id)
        // The equipped item shows as the first child of the equipped section. Its own action
        // button unequips it, and the empty-equipment text returns.
        val equipped = d.findViewById<ViewGroup>(R.id.ll_equipped_items).getChildAt(0)
        assertEquals("石斧", equipped.text(R.id.tv_item_name))
        assertEquals("装备中", equipped.text(R.id.tv_item_status))
        equipped.findViewById<View>(R.id.btn_item_action).tap()
        assertNull(player().getEquippedItem(EquipmentSlot.TOOL))
        assertEquals("没有装备任何物品", d.text(R.id.tv_no_equipment))

        // Discarding from the list drops one unit, leaving 2 of 3 wood.
        d.row(R.id.rv_inventory_items, 2).findViewById<View>(R.id.btn_item_discard).tap()
        assertEquals(2, count("wood"))
        assertEquals("丢弃了 木头", lastToast())

        d.tap(R.id.btn_close_inventory)
        assertFalse(d.isShowing)
    }
}
