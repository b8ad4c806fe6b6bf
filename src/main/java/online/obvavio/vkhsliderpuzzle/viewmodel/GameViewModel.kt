/*
 * Keeps a sliding-tile puzzle's state for the UI by changing one GameEngine and then republishing
 * engine.getState() into a StateFlow after each action. Most actions also persist the result to
 * SharedPreferences. initialize must run first: it stores the application context that later saves
 * depend on and starts restoring the saved game. A chosen picture is cropped to a square, written
 * as a JPEG under filesDir, and cut on demand into a 4×4 grid of tiles, each cached in memory and
 * as a PNG. Replacing or removing the picture clears both caches.
 */
package online.obvavio.vkhsliderpuzzle.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import online.obvavio.vkhsliderpuzzle.engine.GameEngine
import online.obvavio.vkhsliderpuzzle.engine.GameState

class GameViewModel : ViewModel() {

    private val engine = GameEngine()
    /**
     * Starts from the engine's fresh state; loadSavedGame replaces it once the restore finishes.
     */
    private val _gameState = MutableStateFlow(engine.getState())
    val gameState = _gameState.asStateFlow()

    /**
     * Null until the first successful move, and reset to null by newGame so the new board reports
     * no move.
     */
    private val _lastMoveResult = MutableStateFlow<GameEngine.MoveResult?>(null)
    val lastMoveResult = _lastMoveResult.asStateFlow()

    /**
     * Mirrored into the engine, and every place that sets it also sets engine.setShowNumbers so
     * the two match.
     */
    var showNumbers by mutableStateOf(false)
        private set
    private val _isImageLoaded = MutableStateFlow(false)
    val isImageLoaded: StateFlow<Boolean> = _isImageLoaded.asStateFlow()

    /**
     * Stays null until initialize runs, so tile files resolve against it only after that.
     */
    private var tileCacheDir: File? = null
    /**
     * Concurrent because cropAndCacheTile writes entries from IO threads while getTileBitmap reads
     * them on the caller's thread.
     */
    private val tileBitmapCache = ConcurrentHashMap<Int, Bitmap>()
    private val _fullImageBitmap = MutableStateFlow<Bitmap?>(null)
    val fullImageBitmap: StateFlow<Bitmap?> = _fullImageBitmap.asStateFlow()

    private var appContext: Context? = null  // Сохраняем контекст

    /**
     * Set only after the restore coroutine ends; until then toggleShowNumbers changes state
     * without saving it.
     */
    private var isInitialized = false

    /**
     * Returns before the restore completes, because loadSavedGame runs in a launched coroutine.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext

        // Создаем папку для кэша тайлов
        tileCacheDir = File(context.cacheDir, "tile_cache").apply {
            if (!exists()) mkdirs()
        }

        // Загружаем сохраненную игру
        viewModelScope.launch {
            loadSavedGame(context)
            isInitialized = true
        }
    }

    /**
     * Reset comes before shuffle, so the shuffle starts from the engine's reset layout; the result
     * is saved only if initialize has stored a context.
     */
    fun newGame() {
        engine.reset()
        engine.shuffle()
        _gameState.value = engine.getState()
        _lastMoveResult.value = null
        appContext?.let { saveGame(it) }
    }

    fun onTileClick(tileIndex: Int) {
        // A solved board ignores taps, so nothing is published or saved.
        if (engine.getState().isSolved) return

        // A null result means the engine made no move, and then no state is published or saved.
        engine.move(tileIndex)?.let { move ->
            _lastMoveResult.value = move
            _gameState.value = engine.getState()
            appContext?.let { saveGame(it) }
        }
    }

    fun toggleShowNumbers(show: Boolean) {
        showNumbers = show
        engine.setShowNumbers(show)
        _gameState.value = engine.getState()
        if (isInitialized) {
            appContext?.let { saveGame(it) }
        }
    }

    /**
     * Tiles are keyed only by id, so the old cache is cleared first; otherwise tiles of the
     * previous picture would be served for the new one. If storing the picture throws, the outer
     * catch leaves the engine's path unchanged, but the cache is already gone.
     */
    fun loadImage(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                // Очищаем старый кэш
                clearTileCache()

                // Сохраняем изображение во внутреннее хранилище
                val imagePath = withContext(Dispatchers.IO) {
                    saveImageToInternalStorage(context, uri)
                }

                // Загружаем полное изображение для превью
                try {
                    // The preview decodes the original uri, not the squared copy, and a failure
                    // here still marks the image as loaded.
                    val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                    _fullImageBitmap.value = bitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                _isImageLoaded.value = true

                // The previous picture's file is no longer used once the new one replaces it.
                engine.getState().imagePath?.let { File(it).delete() }
                engine.setImagePath(imagePath)
                _gameState.value = engine.getState()
                saveGame(context)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun removeImage() {
        // Deletes the stored JPEG and both tile caches so no tile of the removed picture can be
        // returned later.
        engine.getState().imagePath?.let { File(it).delete() }
        engine.setImagePath(null)
        _fullImageBitmap.value = null
        _isImageLoaded.value = false

        // Очищаем кэш тайлов
        clearTileCache()

        _gameState.value = engine.getState()
        appContext?.let { saveGame(it) }
    }

    /**
     * Every call reads the engine's state at the moment the IO block runs, not when saveGame was
     * called. When there is no image, image_path is removed, so a later restore takes the no-image
     * branch.
     */
    fun saveGame(context: Context) {
        // NonCancellable lets the save launched from onCleared run after viewModelScope is
        // cancelled.
        viewModelScope.launch(NonCancellable) {
            withContext(Dispatchers.IO) {
                try {
                    val currentState = engine.getState()
                    val sharedPref = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
                    sharedPref.edit().apply {
                        putString("game_state", currentState.toJson())
                        currentState.imagePath?.let {
                            putString("image_path", it)
                        } ?: remove("image_path")
                        putBoolean("show_numbers", currentState.showNumbers)
                        putBoolean("is_solved", currentState.isSolved)
                        putLong("last_save_time", System.currentTimeMillis())
                        // apply() queues the write to disk asynchronously instead of blocking this
                        // IO thread.
                        apply()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onAppBackground() {
        appContext?.let { saveGame(it) }
    }

    suspend fun getTileBitmap(context: Context, tileId: Int, tileSize: Int): Bitmap? {
        // Lookup order is memory, then disk, then a fresh crop. Entries are keyed by tileId alone,
        // so a hit of another size, cut before the tile size changed, is cropped again.
        tileBitmapCache[tileId]?.takeIf { it.width == tileSize }?.let { return it }

        val cacheFile = getTileCacheFile(tileId)
        // A decoded file of the wrong width, or one that fails to decode, falls through to
        // cropAndCacheTile, which overwrites that file.
        if (cacheFile.exists()) {
            return withContext(Dispatchers.IO) {
                BitmapFactory.decodeFile(cacheFile.absolutePath)?.takeIf { it.width == tileSize }
                    ?.also { tileBitmapCache[tileId] = it }
                    ?: cropAndCacheTile(context, tileId, tileSize)
            }
        }

        return cropAndCacheTile(context, tileId, tileSize)
    }

    private suspend fun loadSavedGame(context: Context) {
        // The engine is changed on the main thread, like every tap changes it; only the picture is
        // decoded on IO.
        withContext(Dispatchers.Main.immediate) {
            var stateJson = ""
            try {
                val sharedPref = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)
                // A missing key yields the "" default, which selects a freshly shuffled game
                // below.
                stateJson = sharedPref.getString("game_state", "")!!
                val imagePath = sharedPref.getString("image_path", null)
                val savedShowNumbers = sharedPref.getBoolean("show_numbers", false)

                if (stateJson == "") {
                    engine.reset()
                    engine.shuffle()
                    _gameState.value = engine.getState()
                } else {
                    // A JSON parse failure jumps to the catch block, which also starts a fresh
                    // shuffled game.
                    val savedState = GameState.fromJson(stateJson)
                    engine.restoreState(savedState)

                    // Восстанавливаем путь к изображению
                    if (imagePath != null && File(imagePath).exists()) {
                        engine.setImagePath(imagePath)
                        _isImageLoaded.value = true
                        withContext(Dispatchers.IO) {
                            _fullImageBitmap.value = BitmapFactory.decodeFile(imagePath)
                        }
                    } else {
                        engine.setImagePath(null)
                        _isImageLoaded.value = false
                    }

                    showNumbers = savedShowNumbers
                    engine.setShowNumbers(savedShowNumbers)
                    _gameState.value = engine.getState()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Создаем новую игру при ошибке
                engine.reset()
                engine.shuffle()
                _gameState.value = engine.getState()
            } finally {
                // These logs run on every path, including the fallback after an exception.
                Log.d("Main", "Завершена восстановление состояния")
                Log.d("Main", "isImageLoaded ${isImageLoaded.value}")
                Log.d("Main", "showNumbers $showNumbers")
                Log.d("Main", "stateJson $stateJson")

            }
        }
    }

    /**
     * The picture is decoded fully, squared, and re-encoded as JPEG at quality 90. An undecodable
     * stream throws here, and loadImage catches it. The timestamped name differs from the previous
     * file's name, so the old path that loadImage deletes afterwards is never the new file.
     */
    private suspend fun saveImageToInternalStorage(context: Context, uri: Uri): String {
        return withContext(Dispatchers.IO) {
            val inputStream = context.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            if (bitmap == null) {
                throw Exception("Не удалось загрузить изображение")
            }

            // Обрезаем в квадрат
            val squareBitmap = cropToSquare(bitmap)

            val imagesDir = File(context.filesDir, "images")
            if (!imagesDir.exists()) {
                imagesDir.mkdirs()
            }

            val timestamp = System.currentTimeMillis()
            val imageFile = File(imagesDir, "puzzle_image_$timestamp.jpg")

            FileOutputStream(imageFile).use { out ->
                squareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            // cropToSquare returns its input unchanged for square images, so the bitmap is
            // recycled only once in that case.
            if (bitmap != squareBitmap) {
                bitmap.recycle()
            }
            squareBitmap.recycle()

            imageFile.absolutePath
        }
    }

    /**
     * A 1200×800 image gives size 800, x = 200, y = 0, which keeps the centred 800×800 region.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        if (width == height) return bitmap

        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2

        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }

    /**
     * The whole stored image is decoded and scaled to a square of 4×tileSize, then one cell is cut
     * from it. Ids are 1-based and row-major: tileId 7 with tileSize 100 gives a 400×400 image,
     * row 6/4 = 1, col 6%4 = 2, and a crop at (200, 100). An id outside 1..16 makes createBitmap
     * throw, and the catch turns that into null.
     */
    private suspend fun cropAndCacheTile(context: Context, tileId: Int, tileSize: Int): Bitmap? {
        // With no image, null is returned and nothing is cached.
        val imagePath = engine.getState().imagePath ?: return null

        return withContext(Dispatchers.IO) {
            try {
                val sourceBitmap = BitmapFactory.decodeFile(imagePath) ?: return@withContext null
                val scaledBitmap = Bitmap.createScaledBitmap(
                    sourceBitmap,
                    tileSize * 4,
                    tileSize * 4,
                    true
                )

                val row = (tileId - 1) / 4
                val col = (tileId - 1) % 4

                val tileBitmap = Bitmap.createBitmap(
                    scaledBitmap,
                    col * tileSize,
                    row * tileSize,
                    tileSize,
                    tileSize
                )

                val cacheFile = getTileCacheFile(tileId)
                FileOutputStream(cacheFile).use { out ->
                    tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }

                // The memory entry and the PNG file are both written, so the next lookup for this
                // id and size returns without recropping.
                tileBitmapCache[tileId] = tileBitmap
                tileBitmap
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun getTileCacheFile(tileId: Int): File {
        return File(tileCacheDir, "tile_$tileId.png")
    }

    /**
     * Clears memory first, then deletes every file in the cache folder; before initialize the
     * folder is null and only memory is cleared.
     */
    private fun clearTileCache() {
        tileBitmapCache.clear()
        tileCacheDir?.listFiles()?.forEach { file ->
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The save is only launched here, and clearTileCache runs without waiting for it, so the
        // next session crops its tiles again.
        appContext?.let { saveGame(it) }
        clearTileCache()
    }
}
