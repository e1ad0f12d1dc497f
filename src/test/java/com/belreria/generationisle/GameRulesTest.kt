/*
 * Checks the game rules by calling GameManager directly, with no screen: gathering, crafting,
 * building, moving, eating, resting, death and inheritance, raft submissions and saving. Each test
 * starts from the fresh game that newGame creates. It then shapes the state through the private
 * helpers, which go through updateGameState or addItemToBackpack, and asserts on getCurrentState
 * and getCurrentPlayer. The expected numbers are counted from a new game that starts on the beach.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.ActionResultType
import com.belreria.generationisle.data.EquipmentSlot
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.Player
import com.belreria.generationisle.data.PlayerStatus
import com.belreria.generationisle.data.StatusEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Game rules through GameManager as the screens call it. GameManager is a singleton, so every
 * test starts a new game first.
 */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * This is the same instance in every test; newGame restarts its game instead of building a new
     * manager.
     */
    private val gm = GameManager.getInstance()

    @Before
    fun newGame() {
        // The save manager is given the Robolectric application before startNewGame, which every
        // test expects to succeed.
        gm.initializeSaveManager(RuntimeEnvironment.getApplication())
        assertTrue(gm.startNewGame())
    }

    /**
     * resetSingletons runs after each test, pairing with the fresh start in newGame.
     */
    @After
    fun tearDown() = resetSingletons()

    private fun player() = gm.getCurrentPlayer()
    private fun count(itemId: String) = player().getItemCount(itemId)
    /**
     * Replaces only the player inside the current state, leaving locations and flags as they were.
     */
    private fun editPlayer(change: (Player) -> Player) =
        gm.updateGameState { it.copy(player = change(it.player)) }
    /**
     * Overwrites, rather than appends to, the facility list of one location; getValue throws if
     * the id is not a known location.
     */
    private fun build(locationId: String, vararg facilities: String) = gm.updateGameState { state ->
        val location = state.locations.getValue(locationId)
        state.copy(locations = state.locations + (locationId to location.copy(builtFacilities = facilities.toList())))
    }
    /**
     * Each grant must succeed, so a refused add fails the test at setup rather than in a later,
     * less clear assert.
     */
    private fun give(vararg items: Pair<String, Int>) = items.forEach { (id, n) -> assertTrue(gm.addItemToBackpack(id, n)) }

    @Test
    fun gatheringAtTheBeachSpendsStaminaAndFillsTheBackpack() {
        // From the start, driftwood costs 10 stamina (100 to 90) and yields one wood. Stones then
        // cost 5 more (to 85) and come as a single reward entry of two.
        val driftwood = gm.performLocationAction("search_driftwood")
        assertEquals(ActionResultType.SUCCESS, driftwood.type)
        assertEquals(90, player().stamina)
        assertEquals(1, count("wood"))
        assertEquals("wood", driftwood.rewards.first().item.id)

        val stones = gm.performLocationAction("find_stones")
        assertEquals(85, player().stamina)
        assertEquals(2, count("stone"))
        assertEquals(listOf("stone" to 2), stones.rewards.map { it.item.id to it.quantity })
    }

    @Test
    fun craftingUsesMaterialsAndStaminaAndIsRefusedWithoutThem() {
        // Three vine make one rope for 10 stamina. The second attempt has no vine left, and the
        // refusal must neither charge stamina nor touch the backpack.
        give("vine" to 3)
        val rope = gm.craftItem("rope")
        assertTrue(rope.message, rope.success)
        assertEquals(1, count("rope"))
        assertEquals(0, count("vine"))
        assertEquals(90, player().stamina)

        val refused = gm.craftItem("rope")
        assertFalse(refused.success)
        assertEquals(1, count("rope"))
        assertEquals(90, player().stamina)
    }

    @Test
    fun buildingAFacilityPutsItAtTheLocation() {
        // The campfire is refused on an empty backpack. With 6 wood and 3 stone it takes 5 wood,
        // all 3 stone and 30 stamina (100 to 70). A second campfire at the same place is refused.
        assertFalse(gm.buildFacility("campfire").success)
        give("wood" to 6, "stone" to 3)
        val campfire = gm.buildFacility("campfire")
        assertTrue(campfire.message, campfire.success)
        assertTrue(gm.getCurrentState().currentLocation!!.hasFacility("campfire"))
        assertEquals(1, count("wood"))
        assertEquals(0, count("stone"))
        assertEquals(70, player().stamina)
        assertFalse(gm.buildFacility("campfire").success)
    }

    @Test
    fun theAdvancedWorkbenchUnlocksTheRaft() {
        // Campfire and workbench are placed straight onto the beach. Building the advanced
        // workbench there, with 10 hardwood and 5 iron ingots in hand, is what turns
        // isRaftBuildingUnlocked on.
        build("beach", "campfire", "workbench")
        give("hardwood" to 10, "iron_ingot" to 5)
        assertFalse(gm.getCurrentState().isRaftBuildingUnlocked)
        assertTrue(gm.buildFacility("advanced_workbench").success)
        assertTrue(gm.getCurrentState().isRaftBuildingUnlocked)
    }

    @Test
    fun movingGoesOnlyToConnectedUnlockedPlaces() {
        // The river is refused from the beach and the player stays put. The jungle costs 10
        // stamina and unlocks the cave. From the cave the peak is still locked, so the player
        // stays at the cave.
        assertEquals(ActionResultType.FAILURE, gm.moveToLocation("river").type)
        assertEquals("beach", player().currentLocation)

        val move = gm.moveToLocation("jungle")
        assertEquals(ActionResultType.SUCCESS, move.type)
        assertEquals("jungle", player().currentLocation)
        assertEquals(90, player().stamina)
        assertTrue(gm.getCurrentState().locations.getValue("cave").isUnlocked)

        assertEquals(ActionResultType.SUCCESS, gm.moveToLocation("cave").type)
        val locked = gm.moveToLocation("peak")
        assertEquals(ActionResultType.FAILURE, locked.type)
        assertEquals("cave", player().currentLocation)
    }

    @Test
    fun eatingRestoresHunger() {
        // From hunger 50, one cooked meat brings it to 90 and is used up.
        editPlayer { it.copy(hunger = 50) }
        give("cooked_meat" to 1)
        assertTrue(gm.useItem("cooked_meat"))
        assertEquals(90, player().hunger)
        assertEquals(0, count("cooked_meat"))
    }

    @Test
    fun restingStartsANewDayInDaylightWithTheDailyFlagsReset() {
        // Night and both daily ad flags are forced on with low stamina, so the rest must clear
        // each of them, reach day 2 and restore stamina to at least 90.
        editPlayer { it.copy(stamina = 20) }
        gm.updateGameState {
            it.copy(isNightTime = true, hasUsedDailyBlessingAd = true, hasUsedResourceBonusAd = true)
        }
        val rest = gm.performLocationAction("rest_outdoors")
        assertEquals(ActionResultType.SUCCESS, rest.type)
        val state = gm.getCurrentState()
        assertEquals(2, state.player.dayCount)
        assertTrue(state.player.stamina >= 90)
        assertFalse(state.isNightTime)
        assertFalse(state.hasUsedDailyBlessingAd)
        assertFalse(state.hasUsedResourceBonusAd)
    }

    @Test
    fun deathWithAnHeirStartsTheNextGenerationAtTheBirthPlace() {
        // The campfire is on the beach, the death happens in the jungle with 4 wood in hand, and
        // CHILD_BORN makes it inheritable. The heir is generation 2 on the beach with
        // INHERITED_WISDOM, and the jungle relic holds 2 items in total. The second
        // checkPlayerDeath returns null because the heir is alive.
        build("beach", "campfire")
        gm.moveToLocation("jungle")
        give("wood" to 4)
        editPlayer {
            it.copy(health = 0, statusEffects = listOf(
                StatusEffect(PlayerStatus.CHILD_BORN), StatusEffect(PlayerStatus.ANCESTRAL_REVELATION)))
        }
        val death = gm.checkPlayerDeath()!!
        assertFalse(death.isGameOver)
        assertTrue(death.canInherit)
        assertNotNull(death.heritage)

        assertEquals(ActionResultType.SUCCESS, gm.startNextGeneration().type)
        val heir = player()
        assertEquals(2, heir.generation)
        assertEquals("beach", heir.currentLocation)
        assertFalse(heir.isDead)
        assertTrue(heir.hasStatus(PlayerStatus.INHERITED_WISDOM))
        val left = gm.getHeritagesAtLocation("jungle").single()
        assertEquals(1, left.generation)
        assertEquals(2, left.items.sumOf { it.quantity })
        assertNull(gm.checkPlayerDeath())
    }

    @Test
    fun deathWithoutAnHeirEndsTheGame() {
        // Without CHILD_BORN the death is final: the state is marked game over and
        // startNextGeneration is refused.
        editPlayer { it.copy(health = 0) }
        val death = gm.checkPlayerDeath()!!
        assertTrue(death.isGameOver)
        assertFalse(death.canInherit)
        assertTrue(gm.getCurrentState().isGameOver)
        assertEquals(ActionResultType.FAILURE, gm.startNextGeneration().type)
    }

    @Test
    fun raftResourcesAreSubmittedFromTheBackpack() {
        // Submitting 3 of 5 hardwood moves them from the backpack into raftProgress. Asking for 3
        // again with only 2 left is refused and changes nothing.
        give("hardwood" to 5)
        assertTrue(gm.submitRaftResource("hardwood", 3).success)
        assertEquals(3, gm.getCurrentState().raftProgress.hardwood)
        assertEquals(2, count("hardwood"))
        assertFalse(gm.submitRaftResource("hardwood", 3).success)
        assertEquals(3, gm.getCurrentState().raftProgress.hardwood)
    }

    @Test
    fun aSavedGameLoadsBackAsItWas() {
        // Builds state that a reload must keep: a facility, a tool equipped in the TOOL slot, day
        // 2 and the jungle position. A blank GameState then wipes it before loading.
        build("beach", "campfire")
        give("stone_axe" to 1, "cooked_meat" to 2)
        assertTrue(gm.equipItem("stone_axe"))
        gm.moveToLocation("jungle")
        gm.performLocationAction("rest_outdoors")
        gm.triggerManualSave()
        val saved = gm.getCurrentState()
        assertTrue(gm.hasSaveGame())

        gm.updateGameState { GameState() }
        assertTrue(gm.loadGame())
        val loaded = gm.getCurrentState()
        assertEquals(saved.player.backpack, loaded.player.backpack)
        assertEquals(saved.player.equippedItems, loaded.player.equippedItems)
        assertEquals(EquipmentSlot.TOOL, loaded.player.equippedItems.keys.single())
        assertEquals("jungle", loaded.player.currentLocation)
        assertEquals(2, loaded.player.dayCount)
        assertTrue(loaded.locations.getValue("beach").hasFacility("campfire"))
        // Actions come back without their availability check and still offer what the map says.
        val river = loaded.locations.getValue("river").getAvailableActions(loaded.player)
        assertTrue(river.any { it.id == "drink_river_water" })
        // Moving back to the beach after loading shows that the map's connections come back too.
        assertEquals(ActionResultType.SUCCESS, gm.moveToLocation("beach").type)
    }
}
