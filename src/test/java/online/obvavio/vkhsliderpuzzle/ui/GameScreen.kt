/*
 * Helpers shared by the UI tests. They start the app from its launch intent, read the same
 * preferences file the app writes, and rebuild the numbered board from the positions of the text
 * nodes "1" to "15".
 */
package online.obvavio.vkhsliderpuzzle.ui

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.math.roundToInt
import online.obvavio.vkhsliderpuzzle.MainActivity
import online.obvavio.vkhsliderpuzzle.R

/** The app as its user meets it: started from the launcher, read off the screen. */
val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Must name the app's own preferences file; tests read and seed game_state, image_path and
 * show_numbers there.
 */
fun prefs() = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)

fun launchGame(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

fun movesText(count: Int): String = context.getString(R.string.txtMoves, count)

/**
 * Fetching all matches lets absence give false instead of failing an assertion.
 */
fun ComposeTestRule.exists(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitMoves(count: Int) = waitUntil(5_000) { exists(hasText(movesText(count))) }

/** The numbered board cell by cell, row by row, with 0 where the blank is. */
fun ComposeTestRule.board(): List<Int> {
    // Fails unless each number is exactly one node, so it works only while numbers are shown.
    val bounds = (1..15).associateWith { onNodeWithText("$it").fetchSemanticsNode().boundsInRoot }
    // Every row and column keeps at least three tiles, so the smallest left and top belong to the
    // first column and row.
    val left = bounds.values.minOf { it.left }
    val top = bounds.values.minOf { it.top }
    val size = bounds.getValue(1).width
    val cells = MutableList(16) { 0 }
    // A tile one width right and two heights down lands in 2 * 4 + 1 = 9; the cell no tile reaches
    // stays 0.
    bounds.forEach { (id, b) ->
        cells[((b.top - top) / size).roundToInt() * 4 + ((b.left - left) / size).roundToInt()] = id
    }
    return cells
}

/** Waits for the saved or shuffled game that replaces the engine's first, ordered board. */
fun ComposeTestRule.awaitShuffledBoard(): List<Int> {
    waitUntil(5_000) { exists(hasText("15")) && board() != (1..15).toList() + 0 }
    return board()
}

fun ComposeTestRule.tap(id: Int) {
    onNodeWithText("$id").performClick()
    waitForIdle()
}
