/*
 * Stores one snapshot of a 15-tile sliding puzzle, with move count, solved flag, optional image
 * path and number setting, and round-trips it through JSON; fromJson reads the keys toJson writes.
 */
package online.obvavio.vkhsliderpuzzle.engine

import org.json.JSONArray
import org.json.JSONObject

data class GameState(
    val tiles: List<Tile>,
    val movesCount: Int = 0,
    val isSolved: Boolean = false,
    val imagePath: String? = null,
    val showNumbers: Boolean = false
) {
    companion object {
        fun createInitial(): GameState {
            // Tile n starts at index n-1, which is also its target, so tile 1 sits at 0 and the
            // layout begins solved.
            val tiles = (1..15).map { Tile(it, it - 1, it - 1) }
            // The empty tile, id 0, fills the last cell.
            val emptyTile = Tile(0, 15, 15)
            return GameState(tiles + emptyTile)
        }

        fun fromJson(json: String): GameState {
            val obj = JSONObject(json)
            val tilesArray = obj.getJSONArray("tiles")
            val tiles = (0 until tilesArray.length()).map { i ->
                val t = tilesArray.getJSONObject(i)
                // previousIndex is not serialized, so it resets to currentIndex on load.
                Tile(t.getInt("id"), t.getInt("currentIndex"), t.getInt("targetIndex"))
            }
            return GameState(
                tiles = tiles,
                movesCount = obj.getInt("movesCount"),
                isSolved = obj.getBoolean("isSolved"),
                imagePath = if (obj.has("imagePath") && !obj.isNull("imagePath")) obj.getString("imagePath") else null,
                showNumbers = obj.optBoolean("showNumbers", false)
            )
        }
    }

    fun toJson(): String {
        val obj = JSONObject()
        val arr = JSONArray()
        tiles.forEach { tile ->
            val t = JSONObject()
            t.put("id", tile.id)
            t.put("currentIndex", tile.currentIndex)
            t.put("targetIndex", tile.targetIndex)
            arr.put(t)
        }
        obj.put("tiles", arr)
        obj.put("movesCount", movesCount)
        obj.put("isSolved", isSolved)
        if (imagePath != null) obj.put("imagePath", imagePath)
        obj.put("showNumbers", showNumbers)
        return obj.toString()
    }
}
