package com.belreria.generationisle

import android.content.Context
import com.belreria.generationisle.data.GameState
import com.belreria.generationisle.data.LocationDatabase
import com.google.gson.Gson
import java.io.File

/**
 * 存档管理器：把整个 GameState 以 JSON 形式保存在应用私有目录（filesDir）中的单个文件里。
 * 写入先落到临时文件再改名，所以中途失败不会留下写了一半的存档。
 * LocationAction.isAvailable 标记为 @Transient，不会写入存档；读档时各地点的行动从
 * LocationDatabase 取回，行动的条件因此仍然有效。
 */
class SaveGameManager private constructor(private val context: Context) {

    // Resolved on each use: filesDir is (re)created by the context when asked for.
    private val saveFile: File
        get() = File(context.filesDir, SAVE_FILE_NAME)
    private val gson = Gson()

    companion object {
        private const val SAVE_FILE_NAME = "savegame.json"

        @Volatile
        private var INSTANCE: SaveGameManager? = null

        // Only the application context is kept, so no activity is held.
        fun getInstance(context: Context): SaveGameManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SaveGameManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * 保存游戏（覆盖旧存档）
     */
    @Synchronized
    fun saveGame(state: GameState) {
        val json = gson.toJson(state.createSnapshot())
        val target = saveFile
        val tempFile = File(target.parentFile, "$SAVE_FILE_NAME.tmp")
        tempFile.writeText(json, Charsets.UTF_8)
        if (!tempFile.renameTo(target)) {
            // renameTo may refuse to replace an existing file on some file systems.
            target.delete()
            tempFile.renameTo(target)
        }
    }

    /**
     * 检查是否有存档
     */
    fun hasSaveGame(): Boolean = saveFile.exists()

    /**
     * 读取存档；没有存档或存档无法解析时返回 null
     */
    @Synchronized
    fun loadGame(): GameState? {
        val file = saveFile
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(Charsets.UTF_8), GameState::class.java)?.let { state ->
                state.copy(locations = state.locations.mapValues { (id, location) ->
                    location.copy(actions = LocationDatabase.getLocationById(id)?.actions ?: location.actions)
                })
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 删除存档
     */
    @Synchronized
    fun deleteSaveGame() {
        saveFile.delete()
    }
}
