/*
 * Exercises the main screen through the launched app: the first start, tapping tiles, reshuffling,
 * keeping the game across a restart, recovering from a broken save, solving, and opening the
 * settings sheet. Boards are read with board() from the shared helpers, with 0 for the blank, and
 * tiles are tapped by their number.
 */
package online.obvavio.vkhsliderpuzzle.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import online.obvavio.vkhsliderpuzzle.R
import online.obvavio.vkhsliderpuzzle.engine.GameEngine
import online.obvavio.vkhsliderpuzzle.engine.GameState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainContentTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val startGame get() = context.getString(R.string.btnStartGame)
    /**
     * Picks the main screen's button, the one beside the start-game button, since the sheet's
     * picker button has the same text.
     */
    private val settingsButton get() =
        rule.onNode(hasText(context.getString(R.string.btnChooseImage)) and hasAnySibling(hasText(startGame)))

    /** The tile beside the blank in its row. */
    private fun besideBlank(board: List<Int>): Int {
        val blank = board.indexOf(0)
        // The left neighbour, or the right one when the blank is in column 0; a blank at cell 4
        // gives the tile at cell 5.
        return board[if (blank % 4 > 0) blank - 1 else blank + 1]
    }

    /** A tile in neither the blank's row nor its column. */
    private fun offBlanksLines(board: List<Int>): Int {
        val blank = board.indexOf(0)
        // Adding one to both row and column, wrapping at 4, always changes both; a blank at cell
        // 15 gives cell 0.
        return board[(blank / 4 + 1) % 4 * 4 + (blank % 4 + 1) % 4]
    }

    @Test
    fun firstStartShowsTitleNoMovesAShuffledBoardAndAHiddenSheet() {
        launchGame().onActivity { activity ->
            assertEquals(R.style.Theme_SliderPuzzle, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        }
        rule.onNodeWithText(context.getString(R.string.txtGameTitle)).assertIsDisplayed()
        rule.onNodeWithText(movesText(0)).assertIsDisplayed()
        assertEquals((0..15).toSet(), rule.awaitShuffledBoard().toSet())
        rule.onNodeWithText(startGame).assertIsDisplayed()
        settingsButton.assertIsDisplayed()
        rule.onNodeWithText("Показывать номера").assertIsNotDisplayed()
    }

    @Test
    fun aTileBesideTheBlankMovesAndOneOffItsLinesDoesNot() {
        launchGame()
        val start = rule.awaitShuffledBoard()
        val tile = besideBlank(start)
        rule.tap(tile)
        rule.awaitMoves(1)
        val moved = rule.board()
        // Only the tapped tile and the blank swap places.
        assertEquals(start.map { if (it == tile) 0 else if (it == 0) tile else it }, moved)

        rule.tap(offBlanksLines(moved))
        // tap waits for idle, so an unchanged board and count mean the tap was refused.
        assertEquals(moved, rule.board())
        rule.onNodeWithText(movesText(1)).assertIsDisplayed()
    }

    @Test
    fun startGameReshufflesAndResetsTheMoves() {
        launchGame()
        rule.tap(besideBlank(rule.awaitShuffledBoard()))
        rule.awaitMoves(1)
        val played = rule.board()

        rule.onNodeWithText(startGame).performClick()
        rule.awaitMoves(0)
        assertNotEquals(played, rule.board())
    }

    @Test
    fun theGameSurvivesARestart() {
        val first = launchGame()
        val start = rule.awaitShuffledBoard()
        rule.tap(besideBlank(start))
        rule.tap(besideBlank(rule.board()))
        rule.awaitMoves(2)
        val played = rule.board()
        // Reads movesCount back from the saved JSON, or null while nothing is saved.
        val savedMoves = { prefs().getString("game_state", null)?.let { GameState.fromJson(it).movesCount } }
        rule.waitUntil(5_000) { savedMoves() == 2 }
        // What every move saved is dropped: stopping the app must save the game again.
        prefs().edit().clear().commit()
        // Moving the activity to CREATED sends ON_STOP, which MainContent's observer turns into
        // onAppBackground.
        first.moveToState(Lifecycle.State.CREATED)
        rule.waitUntil(5_000) { savedMoves() == 2 }
        first.close()

        launchGame()
        rule.awaitMoves(2)
        rule.waitUntil(5_000) { rule.board() == played }
        rule.onNodeWithText(movesText(2)).assertIsDisplayed()
    }

    @Test
    fun anUnreadableSaveStartsAFreshShuffledGame() {
        // Not valid JSON, so reading the save fails and the app must fall back to a shuffled game.
        prefs().edit().putString("game_state", "{not a game").commit()
        launchGame()
        assertEquals((0..15).toSet(), rule.awaitShuffledBoard().toSet())
        rule.onNodeWithText(movesText(0)).assertIsDisplayed()
    }

    @Test
    fun theMoveHomeSolvesAndLaterTapsChangeNothing() {
        val oneMoveFromHome = GameEngine().apply { move(14) }.getState()
        // Saved without a picture, so tiles keep their numbers for tapping and for board().
        prefs().edit().putString("game_state", oneMoveFromHome.toJson()).commit()
        launchGame()
        rule.awaitMoves(1)

        rule.tap(15)
        rule.awaitMoves(2)
        assertEquals((1..15).toList() + 0, rule.board())
        // Tile 12 sits right above the blank, so it would slide on an unsolved board; after
        // solving, nothing changes.
        rule.tap(12)
        rule.onNodeWithText(movesText(2)).assertIsDisplayed()
        assertEquals((1..15).toList() + 0, rule.board())
    }

    @Test
    fun theSettingsButtonOpensTheSheet() {
        launchGame()
        rule.awaitShuffledBoard()
        settingsButton.performClick()
        rule.waitForIdle()
        // The switch label is displayed only once the sheet is expanded.
        rule.onNodeWithText("Показывать номера").assertIsDisplayed()
    }
}
