/*
 * Draws the sliding-puzzle board in Compose: a fixed four-column grid of tiles or, once the puzzle
 * is solved and its picture has loaded, the whole picture in place of the grid. GameBoard works
 * out one cell size from the screen width and passes it to every TileCell, so the full picture and
 * each tile's slice are scaled to the same 4×4 cell grid. When gameState.imagePath is set, each
 * non-empty tile decodes the file off the main thread, cuts out its own slice and styles it
 * through TileEffectProcessor. Until then, or with no picture, a tile shows its number. Clicks
 * report the tile's currentIndex through onTileClick.
 */
package online.obvavio.vkhsliderpuzzle.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.obvavio.vkhsliderpuzzle.engine.GameEngine
import online.obvavio.vkhsliderpuzzle.engine.GameState
import online.obvavio.vkhsliderpuzzle.engine.Tile

@Composable
fun GameBoard(
    gameState: GameState,
    lastMoveResult: GameEngine.MoveResult?,
    onTileClick: (Int) -> Unit,
    scope: CoroutineScope
) {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Keyed by the path, so a removed or replaced picture is dropped with it.
    var fullBitmap by remember(gameState.imagePath) { mutableStateOf<Bitmap?>(null) }

    // Each cell is a quarter of the screen width less 12dp. For example, a 360dp-wide screen gives
    // 90 - 12 = 78dp.
    val cellSize = (configuration.screenWidthDp.dp / 4) - 12.dp
    // The cell size is converted to whole pixels, truncated by toInt. At density 2.0, 78dp becomes
    // 156px, and this value sets every bitmap size below.
    val cellSizePx = with(density) { cellSize.toPx() }.toInt()

    // The effect restarts only when the picture path changes, and decoding runs on the IO
    // dispatcher. The picture is scaled to a square of four cells per side, for example 624×624 px
    // at 156px cells, whatever its own aspect ratio.
    LaunchedEffect(gameState.imagePath) {
        if (gameState.imagePath != null) {
            withContext(Dispatchers.IO) {
                val bitmap = BitmapFactory.decodeFile(gameState.imagePath)
                if (bitmap != null) {
                    // If the file cannot be decoded, fullBitmap stays null.
                    fullBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        cellSizePx * 4,
                        cellSizePx * 4,
                        true
                    )
                }
            }
        }
    }

    // Полноэкранный режим (когда собрано)
    if (gameState.isSolved && fullBitmap != null) {
        // This is shown only when the puzzle is solved and the bitmap is ready. A solved board
        // with no picture, or one still loading, keeps showing the grid.
        Image(
            bitmap = fullBitmap!!.asImageBitmap(),
            contentDescription = ""
        )
    }
    else {
        // Игровое поле
        val tiles = gameState.tiles

        // The grid places tiles in list order, four per row, inside a square with zero spacing.
        // The index of a tile in gameState.tiles is therefore its position on the board.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            reverseLayout = false
        ) {
            // Tiles are keyed by id, so each TileCell's remembered slice stays with its tile when
            // the tile moves to another slot.
            items(
                tiles,
                key = { tile -> tile.id }
            ) { tile ->
                TileCell(
                    tile = tile,
                    gameState = gameState,
                    tileSizeDp = cellSize,
                    tileSizePx = cellSizePx,

                    onTileClick = onTileClick
                )
            }
        }
    }

}


/**
 * TileCell draws one cell: an empty Spacer for id 0, or a clickable tile showing its picture slice
 * or its number.
 */
@Composable
fun TileCell(
    tile: Tile,
    gameState: GameState,
    tileSizeDp: Dp,
    tileSizePx: Int,
    onTileClick: (Int) -> Unit
) {
    // Keyed by the path, so a removed picture gives the number back.
    var tilePreviewBitmap by remember(gameState.imagePath) { mutableStateOf<Bitmap?>(null) }

    // The effect reruns when the picture, the tile or the pixel size changes. Id 0 is the empty
    // slot and never loads a slice.
    LaunchedEffect(gameState.imagePath, tile.id, tileSizePx) {
        if (gameState.imagePath != null && tile.id != 0) {
            withContext(Dispatchers.IO) {
                // Each tile decodes and scales the whole file on its own, so the file is read once
                // per non-empty tile.
                val bitmap = BitmapFactory.decodeFile(gameState.imagePath)
                if (bitmap != null) {
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        tileSizePx * 4,
                        tileSizePx * 4,
                        true
                    )

                    // The row and column come from the tile's id, not its current position. So
                    // each tile always shows the part of the picture from its solved place. For
                    // example, id 7 gives row 1 and column 2, and id 15 gives row 3 and column 2.
                    val row = (tile.id - 1) / 4
                    val col = (tile.id - 1) % 4

                    // The slice is cut at the cell offset in the scaled picture. With 156px cells,
                    // id 7 starts at x = 312 and y = 156 and is 156×156 px.
                    val tileBitmap = Bitmap.createBitmap(
                        scaledBitmap,
                        col * tileSizePx,
                        row * tileSizePx,
                        tileSizePx,
                        tileSizePx
                    )

                    // Применяем эффект
                    val styledBitmap = TileEffectProcessor.createStyledTile(
                        tileBitmap,
                        TileEffectProcessor.TileEffect(
                            cornerRadius = 4f,
                            highlightIntensity = 0.3f,
                            shadowIntensity = 0.25f,
                            bevelWidth = 6f
                        )
                    )

                    // Setting this state from the IO context recomposes the cell, which then swaps
                    // the number for the picture.
                    tilePreviewBitmap = styledBitmap
                }
            }

        }
    }

    // The target alpha is 0 for the empty slot and 1 for every other tile, faded over 300 ms.
    val animatedAlpha by animateFloatAsState(
        targetValue = if (tile.id == 0) 0f else 1f,
        animationSpec = tween(300)
    )
    // The empty slot still takes a full cell, so the tiles after it keep their grid positions.
    if (tile.id == 0) {
        Spacer(modifier = Modifier.size(tileSizeDp))
    } else {
        // The background is transparent behind a picture and filled with primaryContainer behind a
        // bare number.
        Box(
            modifier = Modifier
                .size(tileSizeDp)
                .alpha(animatedAlpha)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    width = 0.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(4.dp)
                )
                .background(
                    if (tilePreviewBitmap != null) Color.Transparent
                    else MaterialTheme.colorScheme.primaryContainer
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    Log.d("Clicked", tile.toString())
                    // The callback receives the tile's board position, not its id. Clicks are
                    // ignored once the puzzle is solved.
                    if (!gameState.isSolved) onTileClick(tile.currentIndex)
                },
            contentAlignment = Alignment.Center
        ) {
            // The picture is drawn whenever a slice has loaded. The small number badge is added on
            // top only when showNumbers is set.
            if (tilePreviewBitmap != null) {
                Image(
                    bitmap = tilePreviewBitmap!!.asImageBitmap(),
                    contentDescription = "Плитка ${tile.id}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                if (gameState.showNumbers) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The badge is a fixed 20dp square in the tile's top-left corner, drawn in
                        // the half-transparent onBackground colour.
                        Surface(
                            modifier = Modifier.size(20.dp),
                            shape = RoundedCornerShape(4.dp),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha=0.5f),
                            shadowElevation = 2.dp
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = tile.id.toString(),
                                    color = MaterialTheme.colorScheme.background,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            } else {
                // With no picture, the number is always shown, at a third of the cell size. For
                // example, a 78dp cell gives 26sp.
                Text(
                    text = tile.id.toString(),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = (tileSizeDp / 3).value.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
