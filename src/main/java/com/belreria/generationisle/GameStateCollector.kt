/*
 * Forwards each emitted GameState to GameMainActivity on the UI thread. It refreshes the HUD and
 * the supply-drop display, and it calls the completion handler on every emission whose state is
 * marked completed.
 */
package com.belreria.generationisle

import com.belreria.generationisle.data.GameState

import kotlinx.coroutines.flow.FlowCollector

private class GameStateCollector(
    private val activity: GameMainActivity
) : FlowCollector<GameState> {
    override suspend fun emit(value: GameState) {
        try {
            activity.runOnUiThread {
                activity.updateHUDFromGameState(value)
                activity.updateSupplyDropDisplay()
                
                if (value.isGameCompleted) {
                    activity.handleGameCompleted()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
