package com.melveto.rhinedroid

object ShelfLayout {
    /**
     * lane and row index into the columns (after wrapping in filled mode); physicalLane and
     * physicalRow keep counting past the ends, so the scene moves on instead of jumping back.
     */
    data class Cell(
        val album: String?,
        val lane: Int,
        val row: Int,
        val physicalLane: Int,
        val physicalRow: Int,
        val x: Float,
        val z: Float,
    )

    /**
     * 7 visible lanes of 31 rows around the selected (lane, row), which is cell 108 (visible lane
     * 3, row 15). Filled mode repeats the columns and each lane's albums; realistic mode leaves
     * cells outside the columns or past a lane's end empty.
     */
    fun cells(columns: List<List<String>>, lane: Int, row: Int, filled: Boolean): List<Cell> =
        (0 until 7 * 31).map { index ->
            val visibleLane = index / 31
            val visibleRow = index % 31
            /**
             * Example: lane 0, row 0, index 0 gives physicalLane -3 and physicalRow -15.
             */
            val physicalLane = lane + visibleLane - 3
            val physicalRow = row + visibleRow - 15
            /**
             * floorMod stays in range for negatives: floorMod(-3, 4) = 1, where -3 % 4 = -3.
             */
            val column = if (filled && columns.isNotEmpty()) Math.floorMod(physicalLane, columns.size) else physicalLane
            /**
             * In realistic mode a negative or too-large lane gives no albums, so the cell stays
             * empty.
             */
            val albums = columns.getOrNull(column).orEmpty()
            val position = if (filled && albums.isNotEmpty()) Math.floorMod(physicalRow, albums.size) else physicalRow
            Cell(
                album = albums.getOrNull(position),
                lane = column,
                row = position,
                physicalLane = physicalLane,
                physicalRow = physicalRow,
                x = (visibleLane - 3) * 5.2f,
                z = (visibleRow - 15) * 0.62f,
            )
        }
}
