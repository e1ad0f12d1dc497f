package com.belreria.generationisle

import android.app.Activity
import com.belreria.generationisle.data.ActionResultType
import java.lang.ref.WeakReference

/**
 * 广告管理器 - 单例模式
 *
 * No ad is shown: the ad service is not part of this build. Each watch… call applies its reward at
 * once, as if the rewarded video had been watched to the end, through GameManager and the game's
 * own rules (once-per-day flags, pending supply drop, expansion limits), and then tells the screen.
 */
class AdManager private constructor() {

    companion object {
        @Volatile
        private var INSTANCE: AdManager? = null

        fun getInstance(): AdManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AdManager().also { INSTANCE = it }
            }
        }
    }

    private var gameManager: GameManager = GameManager.getInstance()

    // Held weakly: this instance outlives the activities that register themselves here.
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Binds the manager to the game and the screen. Every GameMainActivity.onCreate calls it again.
     */
    fun initialize(activity: Activity, gameManager: GameManager) {
        this.gameManager = gameManager
        setCurrentActivity(activity)
    }

    fun setCurrentActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    private fun screen(): GameMainActivity? = currentActivity?.get() as? GameMainActivity

    fun canWatchDailyBlessingAd(): Boolean = !gameManager.getCurrentState().hasUsedDailyBlessingAd

    fun canWatchResourceBonusAd(): Boolean = !gameManager.getCurrentState().hasUsedResourceBonusAd

    fun canWatchSupplyDropAd(): Boolean = gameManager.hasSupplyDrop()

    /**
     * 每日祝福：恢复体力，每天一次
     */
    fun watchDailyBlessingAd() {
        if (!canWatchDailyBlessingAd()) {
            screen()?.showToastDelayed("今天已经获得过祝福了", 100L)
            return
        }
        gameManager.recoverStaminaFromAd()
        gameManager.updateGameState { state -> state.copy(hasUsedDailyBlessingAd = true) }
        screen()?.showToastDelayed("获得每日祝福，体力得到恢复", 100L)
    }

    /**
     * 资源丰收祝福：当天采集收获翻倍，每天一次
     */
    fun watchResourceBonusAd() {
        if (!canWatchResourceBonusAd()) {
            screen()?.showToastDelayed("今天已经获得过资源丰收祝福了", 100L)
            return
        }
        gameManager.updateGameState { state -> state.copy(hasUsedResourceBonusAd = true) }
        screen()?.showToastDelayed("获得资源丰收祝福，今天采集的资源翻倍", 100L)
    }

    /**
     * 天降宝箱：领取奖励。The screen's own routine claims the drop and shows the message and the
     * "获得了: …" toast.
     */
    fun watchSupplyDropAd() {
        screen()?.claimSupplyDrop() ?: gameManager.claimSupplyDrop()
    }

    /**
     * 复活
     */
    fun watchReviveAd() {
        val result = gameManager.useReviveAd()
        screen()?.showEventMessage(result.message)
    }

    /**
     * 保留全部遗物，然后开始下一代
     */
    fun watchHeritagePreservationAd() {
        gameManager.watchAdForFullHeritage()
        screen()?.startNextGeneration()
    }

    /**
     * 背包扩容（每次5格，上限由GameManager决定）
     */
    fun watchBackpackExpansionAd() {
        val result = gameManager.expandBackpack()
        if (result.type == ActionResultType.SUCCESS) {
            screen()?.onAdRewardReceived("背包扩容")
        } else {
            screen()?.showToastDelayed(result.message, 100L)
        }
    }

    /**
     * 储物箱扩容（每次10格）
     */
    fun watchStorageBoxExpansionAd() {
        gameManager.updateGameState { state -> state.copy(storageBoxCapacity = state.storageBoxCapacity + 10) }
        screen()?.onAdRewardReceived("储物箱扩容")
    }
}
