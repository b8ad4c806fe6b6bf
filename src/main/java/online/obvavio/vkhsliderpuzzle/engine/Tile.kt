package online.obvavio.vkhsliderpuzzle.engine

data class Tile(
    val id: Int,             // 0 for empty, 1..15 for pieces
    val currentIndex: Int,   // 0..15
    val targetIndex: Int,    // 0..15 (correct position)
    val previousIndex: Int = currentIndex
)
