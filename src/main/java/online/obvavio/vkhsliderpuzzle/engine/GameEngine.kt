package online.obvavio.vkhsliderpuzzle.engine

/**
 * Игровой движок для пятнашек 4x4
 *
 * Основная логика:
 * - Плитка кликается, если находится в одной строке или столбце с пустой ячейкой
 * - При перемещении все плитки между кликнутой и пустой ячейкой сдвигаются по одной
 * - Пустая ячейка перемещается к позиции кликнутой плитки
 */
class GameEngine {

    // Текущее состояние игры
    // Only methods of this class replace the state, and each replaces it with a new copy.
    private var state: GameState = GameState.createInitial()

    fun getState(): GameState = state

    /**
     * Перемешать плитки случайным образом, гарантируя решаемость.
     */
    fun shuffle(moves: Int = 400) {
        // Starts from the current layout, not the solved one. Every step is a legal slide of the
        // blank, so any layout the engine produces stays reachable and solvable.
        val tiles = state.tiles.toMutableList()

        // Находим позицию пустой ячейки
        var emptyIndex = tiles.indexOfFirst { it.id == 0 }

        // Делаем случайные ходы, перемещая пустую ячейку
        repeat(moves) {
            // The board is 4x4, so a corner has two neighbours and a centre cell has four.
            val neighbors = getNeighbors(emptyIndex)
            if (neighbors.isNotEmpty()) {
                val randomNeighbor = neighbors.random()
                // Меняем местами пустую ячейку с соседней плиткой
                swap(tiles, emptyIndex, randomNeighbor)
                // The blank follows the swap so that the next step moves it again from its new
                // cell.
                emptyIndex = randomNeighbor
            }
        }

        // Обновляем currentIndex после перемешивания
        val updatedTiles = tiles.mapIndexed { index, tile ->
            tile.copy(currentIndex = index)
        }

        // The swaps only reorder the list, so currentIndex is rewritten by position before it is
        // stored. With moves = 0 only the counter and the solved flag change.
        state = state.copy(
            tiles = updatedTiles,
            movesCount = 0,
            isSolved = false
        )
    }

    /**
     * Проверить, можно ли кликнуть на плитку по указанному индексу
     * Плитка можно кликнуть, если она в той же строке или столбце, что и пустая ячейка
     */
    fun canMove(tileIndex: Int): Boolean {
        // An index off the board, such as -1 or 16, is never movable.
        val tile = state.tiles.getOrNull(tileIndex) ?: return false
        if (tile.id == 0) return false // Пустую ячейку нельзя двигать

        val emptyIndex = state.tiles.indexOfFirst { it.id == 0 }

        // Проверяем, находятся ли они в одной строке или столбце
        return isSameRowOrColumn(tileIndex, emptyIndex)
    }

    /**
     * Совершить ход - переместить плитку и получить информацию для анимации
     * @return список перемещений плиток для анимации
     */
    fun move(tileIndex: Int): MoveResult? {
        // After this check the tile shares a row or a column with the blank, so shiftTiles only
        // has those two cases to handle.
        if (!canMove(tileIndex)) return null

        // Находим позицию пустой ячейки
        val emptyIndex = state.tiles.indexOfFirst { it.id == 0 }

        // Создаём список перемещений
        val tiles = state.tiles.toMutableList()
        val moves = shiftTiles(tiles, tileIndex, emptyIndex)

        // Обновляем currentIndex
        val updatedTiles = tiles.mapIndexed { index, tile ->
            tile.copy(currentIndex = index)
        }

        // Relies on currentIndex having just been rewritten from the new positions.
        val isSolved = checkSolved(updatedTiles)

        state = state.copy(
            tiles = updatedTiles,
            movesCount = state.movesCount + 1,
            isSolved = isSolved
        )

        return moves
    }

    /**
     * Сдвигаем плитки между кликнутой и пустой ячейкой
     */
    private fun shiftTiles(
        tiles: MutableList<Tile>,
        fromIndex: Int,
        toIndex: Int
    ): MoveResult {
        val moves = mutableListOf<TileMove>()
        // Kept aside because the loop below overwrites this cell first.
        val emptyTile = tiles[toIndex]

        if (isSameRow(fromIndex, toIndex)) {
            // Перемещение по строке
            val row = fromIndex / 4
            val fromCol = fromIndex % 4
            val toCol = toIndex % 4

            val minCol = minOf(fromCol, toCol)
            val maxCol = maxOf(fromCol, toCol)

            // Copying starts at the blank's side, so each cell is read before it is overwritten.
            // For a tile at 0 and the blank at 3: tiles[3]=tiles[2], tiles[2]=tiles[1],
            // tiles[1]=tiles[0], then the blank goes to 0.
            if (fromIndex < toIndex) {
                // Сдвигаем плитки вправо, пустая ячейка идёт влево
                for (col in maxCol downTo minCol + 1) {
                    val sourceIndex = row * 4 + col - 1
                    val targetIndex = row * 4 + col
                    moves.add(
                        TileMove(
                            tileId = tiles[sourceIndex].id,
                            fromIndex = sourceIndex,
                            toIndex = targetIndex
                        )
                    )
                    tiles[targetIndex] = tiles[sourceIndex]
                }
                tiles[row * 4 + minCol] = emptyTile
            } else {
                // Сдвигаем плитки влево, пустая ячейка идёт вправо
                for (col in minCol until maxCol) {
                    val sourceIndex = row * 4 + col + 1
                    val targetIndex = row * 4 + col
                    moves.add(
                        TileMove(
                            tileId = tiles[sourceIndex].id,
                            fromIndex = sourceIndex,
                            toIndex = targetIndex
                        )
                    )
                    tiles[targetIndex] = tiles[sourceIndex]
                }
                tiles[row * 4 + maxCol] = emptyTile
            }
        } else {
            // Перемещение по столбцу
            val col = fromIndex % 4
            val fromRow = fromIndex / 4
            val toRow = toIndex / 4

            val minRow = minOf(fromRow, toRow)
            val maxRow = maxOf(fromRow, toRow)

            // In one column a smaller index means the tile is above the blank.
            if (fromIndex < toIndex) {
                // Сдвигаем плитки вниз, пустая ячейка идёт вверх
                for (row in maxRow downTo minRow + 1) {
                    val sourceIndex = (row - 1) * 4 + col
                    val targetIndex = row * 4 + col
                    moves.add(
                        TileMove(
                            tileId = tiles[sourceIndex].id,
                            fromIndex = sourceIndex,
                            toIndex = targetIndex
                        )
                    )
                    tiles[targetIndex] = tiles[sourceIndex]
                }
                tiles[minRow * 4 + col] = emptyTile
            } else {
                // Сдвигаем плитки вверх, пустая ячейка идёт вниз
                for (row in minRow until maxRow) {
                    val sourceIndex = (row + 1) * 4 + col
                    val targetIndex = row * 4 + col
                    moves.add(
                        TileMove(
                            tileId = tiles[sourceIndex].id,
                            fromIndex = sourceIndex,
                            toIndex = targetIndex
                        )
                    )
                    tiles[targetIndex] = tiles[sourceIndex]
                }
                tiles[maxRow * 4 + col] = emptyTile
            }
        }

        // Moves are listed starting from the tile next to the blank and ending with the clicked
        // tile.
        return MoveResult(moves)
    }

    /**
     * Получить список соседних индексов (вверх, вниз, влево, вправо)
     */
    private fun getNeighbors(index: Int): List<Int> {
        val neighbors = mutableListOf<Int>()
        // Index layout is row * 4 + col, so index 6 is row 1, column 2.
        val row = index / 4
        val col = index % 4

        if (row > 0) neighbors.add(index - 4)      // Сверху
        if (row < 3) neighbors.add(index + 4)      // Снизу
        if (col > 0) neighbors.add(index - 1)      // Слева
        if (col < 3) neighbors.add(index + 1)      // Справа

        return neighbors
    }

    /**
     * Проверить, находятся ли два индекса в одной строке
     */
    private fun isSameRow(index1: Int, index2: Int): Boolean {
        return index1 / 4 == index2 / 4
    }

    /**
     * Проверить, находятся ли два индекса в одном столбце
     */
    private fun isSameColumn(index1: Int, index2: Int): Boolean {
        return index1 % 4 == index2 % 4
    }

    /**
     * Проверить, находятся ли два индекса в одной строке или столбце
     */
    private fun isSameRowOrColumn(index1: Int, index2: Int): Boolean {
        return isSameRow(index1, index2) || isSameColumn(index1, index2)
    }

    /**
     * Проверить, решена ли головоломка
     */
    private fun checkSolved(tiles: List<Tile>): Boolean {
        // The puzzle counts as solved only when every tile, the blank included, is at its
        // targetIndex.
        return tiles.all { it.currentIndex == it.targetIndex }
    }

    /**
     * Обменять элементы в списке
     */
    private fun swap(list: MutableList<Tile>, i: Int, j: Int) {
        val temp = list[i]
        list[i] = list[j]
        list[j] = temp
    }

    /**
     * Установить путь к изображению
     */
    fun setImagePath(path: String?) {
        state = state.copy(imagePath = path)
    }

    /**
     * Установить показ номеров
     */
    fun setShowNumbers(show: Boolean) {
        state = state.copy(showNumbers = show)
    }

    /**
     * Сбросить игру
     */
    fun reset() {
        val imagePath = state.imagePath
        val showNumbers = state.showNumbers
        // A fresh initial layout is used, but the chosen image and the number setting are kept.
        state = GameState.createInitial().copy(
            imagePath = imagePath,
            showNumbers = showNumbers
        )
    }

    /**
     * Восстановить состояние из сохраненного
     */
    fun restoreState(savedState: GameState) {
        // The saved state is used as is, with no check that it is consistent.
        state = savedState
    }

    // === Классы результатов ===

    /**
     * Результат хода
     */
    data class MoveResult(
        val movedTiles: List<TileMove>
    )

    /**
     * Информация о перемещении одной плитки
     */
    data class TileMove(
        val tileId: Int,
        val fromIndex: Int,
        val toIndex: Int
    )
}
