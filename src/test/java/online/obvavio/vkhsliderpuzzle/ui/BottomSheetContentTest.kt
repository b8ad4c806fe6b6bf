/*
 * Drives the picture features through the launched app under Robolectric's native graphics, so
 * bitmaps are really encoded and decoded. A test opens the sheet, answers the shadowed system
 * picker with a file Uri, then checks what the app stores. That covers the image_path and
 * show_numbers keys and the cropped copy under filesDir/images. It also checks what the tiles
 * show: with a picture they carry the content description "Плитка N", and numbers are found by
 * their text. The last test calls GameViewModel directly to check the sliced tile bitmaps.
 */
package online.obvavio.vkhsliderpuzzle.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import online.obvavio.vkhsliderpuzzle.MainActivity
import online.obvavio.vkhsliderpuzzle.R
import online.obvavio.vkhsliderpuzzle.engine.GameEngine
import online.obvavio.vkhsliderpuzzle.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BottomSheetContentTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Matches both the main screen's button and the sheet's, which share this string; a sibling
     * matcher picks one.
     */
    private val chooseImage get() = hasText(context.getString(R.string.btnChooseImage))
    private val startGame get() = hasText(context.getString(R.string.btnStartGame))
    private val tile1 = hasContentDescription("Плитка 1")

    private lateinit var picture: Uri

    /** 120x80, so its centred square is x 20..99; each 20px cell of that square has its own colour. */
    @Before
    fun writePicture() {
        val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
        // Row is y / 20, and column is x minus the 20px margin, clamped to 0..79, over 20, so
        // pixels beside the square repeat the edge colours; x 45, y 30 falls in cell (1, 1).
        for (x in 0 until 120) for (y in 0 until 80) bitmap.setPixel(x, y, cellColour(y / 20, (x - 20).coerceIn(0, 79) / 20))
        val file = File(context.cacheDir, "picture.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        picture = Uri.fromFile(file)
        // Native graphics must decode once on the main thread before the app's background
        // threads do, or their first decodes abort the JVM.
        BitmapFactory.decodeFile(file.path)
    }

    /**
     * Channels step by 80, so any two cells differ by at least 80 in red or green.
     */
    private fun cellColour(row: Int, col: Int) = Color.rgb(row * 80, col * 80, 128)

    /**
     * Allows under 24 per channel for blending from scaling, well below the 80 between
     * neighbouring cells.
     */
    private fun assertColour(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).forEach { assertTrue(abs(it(expected) - it(actual)) < 24) }

    /** Taps the open sheet's picture button and answers the system picker with this Uri. */
    private fun choose(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        rule.onNode(chooseImage and !hasAnySibling(startGame)).performClick()
        // Lets the click start the picker before the shadow is asked for it.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
            // Returns RESULT_OK with the Uri as data, which reaches the launcher callback in
            // BottomSheetContent.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun launchWithPicture(): ActivityScenario<MainActivity> {
        val scenario = launchGame()
        rule.awaitShuffledBoard()
        // The main screen's button opens the sheet; choose then taps the sheet's own button.
        rule.onNode(chooseImage and hasAnySibling(startGame)).performClick()
        choose(scenario, picture)
        rule.waitUntil(5_000) { rule.exists(tile1) && rule.exists(hasContentDescription("Изображение")) }
        // The path is saved apart from the screen update, so it is awaited separately.
        rule.waitUntil(5_000) { prefs().contains("image_path") }
        return scenario
    }

    @Test
    fun aChosenPictureIsCroppedStoredSavedPreviewedAndSlicedOntoTheTiles() {
        launchWithPicture()
        val path = prefs().getString("image_path", null)!!
        assertEquals(File(context.filesDir, "images"), File(path).parentFile)
        val stored = BitmapFactory.decodeFile(path)
        // The 120x80 picture is cropped to its centred 80x80 square.
        assertEquals(80 to 80, stored.width to stored.height)
        // Each tile loads its own slice, so all of them are awaited.
        rule.waitUntil(5_000) { (1..15).all { rule.exists(hasContentDescription("Плитка $it")) } }
        // With a picture loaded, numbers stay hidden by default.
        assertFalse(rule.exists(hasText("1")))
    }

    @Test
    fun aFileThatIsNoImageLeavesThePreviousPicture() {
        val scenario = launchWithPicture()
        val path = prefs().getString("image_path", null)
        val text = File(context.cacheDir, "notes.txt").apply { writeText("no picture") }
        choose(scenario, Uri.fromFile(text))
        // Nothing on screen signals a failed load, so the pause gives the background work time to
        // finish before the unchanged path is checked.
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(path, prefs().getString("image_path", null))
        rule.onNode(tile1).assertExists()
        rule.onNodeWithContentDescription("Изображение").assertExists()
    }

    @Test
    fun removingThePictureBringsTheNumbersBack() {
        launchWithPicture()
        rule.onNodeWithText("Убрать картинку").performClick()
        rule.waitUntil(5_000) { !prefs().contains("image_path") }
        rule.waitUntil(5_000) { rule.exists(hasText("1")) }
        assertFalse(rule.exists(tile1))
    }

    @Test
    fun theNumbersSwitchShowsBadgesIsSavedAndComesBackOnTheNextStart() {
        val scenario = launchWithPicture()
        assertFalse(rule.exists(tile1 and hasText("1")))
        // The numbers switch is the only toggleable node on screen.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { rule.exists(tile1 and hasText("1")) }
        rule.waitUntil(5_000) { prefs().getBoolean("show_numbers", false) }
        // Closing and relaunching shows the flag is read back from prefs.
        scenario.close()

        launchGame()
        rule.waitUntil(5_000) { rule.exists(tile1 and hasText("1")) }
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun withAPictureTheSolvingMoveShowsTheWholePicture() {
        val image = File(picture.path!!).copyTo(File(context.filesDir, "images/puzzle.png"))
        // A fresh engine holds the ordered board, so move(14) slides tile 15 right and leaves a
        // game one tap from solved.
        val oneMoveFromHome = GameEngine().apply { move(14) }.getState()
        // commit writes synchronously, so the launch reads this state and picture.
        prefs().edit().putString("game_state", oneMoveFromHome.toJson()).putString("image_path", image.path).commit()
        launchGame()
        rule.waitUntil(5_000) { rule.exists(hasContentDescription("Плитка 15")) }

        rule.onNodeWithContentDescription("Плитка 15").performClick()
        rule.waitUntil(5_000) { !rule.exists(tile1) }
        // Once solved, the tiles give way to a node with an empty content description.
        rule.onNode(hasContentDescription("")).assertExists()
    }

    @Test
    fun tileBitmapsAreSlicesOfThePictureFromTheCacheAndNullWithoutOne() {
        val viewModel = GameViewModel()
        viewModel.initialize(context)
        viewModel.loadImage(context, picture)
        // loadImage finishes asynchronously; idling the main looper runs the work it posts back,
        // until the path is set.
        while (viewModel.gameState.value.imagePath == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        // Tile 6 belongs at cell 5, row 1 and column 1, so its 10px slice takes cellColour(1, 1);
        // tile 15, at cell 14, takes cellColour(3, 2).
        val tile = runBlocking { viewModel.getTileBitmap(context, 6, 10) }
        assertNotNull(tile)
        assertEquals(10 to 10, tile!!.width to tile.height)
        assertColour(cellColour(1, 1), tile.getPixel(5, 5))
        // A second request returns the same object, so slices are cached.
        assertSame(tile, runBlocking { viewModel.getTileBitmap(context, 6, 10) })
        assertColour(cellColour(3, 2), runBlocking { viewModel.getTileBitmap(context, 15, 10) }!!.getPixel(5, 5))

        viewModel.removeImage()
        assertNull(runBlocking { viewModel.getTileBitmap(context, 6, 10) })
    }
}
