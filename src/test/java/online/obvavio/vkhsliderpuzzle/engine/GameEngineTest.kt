/*
 * Checks GameEngine on a 4x4 board: shuffling to a solvable layout, sliding whole runs of tiles
 * toward the blank, refusing other taps, detecting the solved layout, and round-tripping GameState
 * through JSON. Each test builds its board by restoring a handmade state with engineWith, then
 * reads the result back as ids in cell order.
 */
package online.obvavio.vkhsliderpuzzle.engine

import online.obvavio.vkhsliderpuzzle.engine.GameEngine.TileMove
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameEngineTest {

    /**
     * The home layout: ids 1 to 15 in order, with the blank, id 0, in the last cell.
     */
    private val solvedIds = (1..15).toList() + 0

    /** An engine whose board holds these ids, one per cell, 0 for the blank. */
    private fun engineWith(ids: List<Int>) = GameEngine().apply {
        // Each tile gets its cell as the second argument and, as the third, its cell in solvedIds:
        // id minus one for numbered tiles and 15 for the blank, so id 6 gets 5.
        restoreState(GameState(ids.mapIndexed { i, id -> Tile(id, i, if (id == 0) 15 else id - 1) }))
    }

    private fun GameEngine.ids() = getState().tiles.map { it.id }

    @Test
    fun newGameShufflesToASolvableLayoutKeepingPictureAndNumbers() {
        val engine = engineWith(solvedIds)
        engine.setImagePath("/pic.jpg")
        engine.setShowNumbers(true)
        engine.move(14)
        // The move makes movesCount 1, so the zero checked below shows reset clears it, while the
        // picture path and numbers flag set above must survive.
        engine.reset()
        engine.shuffle()

        val state = engine.getState()
        assertEquals((0..15).toSet(), state.tiles.map { it.id }.toSet())
        assertEquals((0..15).toList(), state.tiles.map { it.currentIndex })
        assertEquals(0, state.movesCount)
        assertFalse(state.isSolved)
        assertNotEquals(solvedIds, engine.ids())
        assertEquals("/pic.jpg", state.imagePath)
        assertTrue(state.showNumbers)
        // On a 4x4 board a layout can be reached by slides only when its inversions plus the
        // blank's row, counted from the bottom, are odd.
        val ids = engine.ids()
        val tiles = ids.filter { it != 0 }
        val inversions = tiles.indices.sumOf { i -> (i + 1 until tiles.size).count { tiles[it] < tiles[i] } }
        // ids.indexOf(0) / 4 is the blank's row from the top, so 4 minus it is the row from the
        // bottom; the solved board has no inversions and its blank row counts as 1, giving 1.
        assertEquals(1, (inversions + 4 - ids.indexOf(0) / 4) % 2)
    }

    @Test
    fun movesSlideEveryTileBetweenTowardsTheBlankInRowsAndColumns() {
        val engine = engineWith(listOf(1, 2, 3, 4, 5, 0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15))

        // Row, tiles to the left; then row, tiles to the right.
        assertEquals(listOf(TileMove(6, 6, 5), TileMove(7, 7, 6)), engine.move(7)?.movedTiles)
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 0), engine.ids().take(8))
        // Each TileMove gives id, old cell and new cell, nearest the blank first: with the blank
        // at 7, tapping cell 4 moves id 7 from 6 to 7, then ids 6 and 5, and the blank lands on
        // cell 4.
        assertEquals(listOf(TileMove(7, 6, 7), TileMove(6, 5, 6), TileMove(5, 4, 5)), engine.move(4)?.movedTiles)
        assertEquals(listOf(1, 2, 3, 4, 0, 5, 6, 7), engine.ids().take(8))
        // Column, tiles up; then column, tiles down.
        assertEquals(listOf(TileMove(8, 8, 4), TileMove(12, 12, 8)), engine.move(12)?.movedTiles)
        assertEquals(listOf(1, 8, 12, 0), engine.ids().filterIndexed { i, _ -> i % 4 == 0 })
        assertEquals(listOf(TileMove(12, 8, 12), TileMove(8, 4, 8), TileMove(1, 0, 4)), engine.move(0)?.movedTiles)
        assertEquals(listOf(0, 1, 8, 12), engine.ids().filterIndexed { i, _ -> i % 4 == 0 })

        val state = engine.getState()
        // Four taps count as four moves although ten tiles slid.
        assertEquals(4, state.movesCount)
        assertEquals((0..15).toList(), state.tiles.map { it.currentIndex })
        assertFalse(state.isSolved)
    }

    @Test
    fun tapsOffTheBlanksLinesOnTheBlankOrOffTheBoardChangeNothing() {
        val engine = engineWith(listOf(0) + (1..15).toList())
        val before = engine.getState()
        for (index in listOf(5, 0, -1, 16)) {
            assertFalse(engine.canMove(index))
            assertNull(engine.move(index))
        }
        assertEquals(before, engine.getState())
    }

    @Test
    fun theMoveThatBringsEveryTileHomeSolves() {
        val engine = engineWith(solvedIds)
        engine.move(13)
        assertFalse(engine.getState().isSolved)
        // move(13) slid ids 14 and 15 right and left the blank at cell 13; tapping cell 15 slides
        // them back.
        engine.move(15)
        assertTrue(engine.getState().isSolved)
        assertEquals(solvedIds, engine.ids())
    }

    @Test
    fun jsonKeepsTheWholeStateAndRejectsOneWithoutTiles() {
        val engine = engineWith(listOf(0) + (1..15).toList())
        engine.setImagePath("/files/images/puzzle.jpg")
        engine.setShowNumbers(true)
        // copy sets values this layout would not produce, so equality shows fromJson keeps stored
        // fields rather than recomputing them.
        val state = engine.getState().copy(movesCount = 7, isSolved = true)
        assertEquals(state, GameState.fromJson(state.toJson()))

        val plain = GameState.createInitial()
        assertEquals(plain, GameState.fromJson(plain.toJson()))

        try {
            GameState.fromJson("""{"movesCount":3,"isSolved":false}""")
            // Thrown inside the try, but an AssertionError is not a JSONException, so it escapes
            // the catch and fails the test.
            throw AssertionError("a state without tiles was read")
        } catch (expected: JSONException) {
        }
    }
}
