/*
 * Maps bingo line numbers to the row-major cell indices they cover on a width-by-height board.
 * Numbers below the height are rows, the next width numbers are columns, and a square board adds
 * two diagonals after them.
 */
package selnenor.vault.task;

public final class BingoLines {
    private BingoLines() {
    }

    // Square boards add two diagonals; rectangles have only row and column bars.
    public static int count(int boardWidth, int boardHeight) {
        return boardHeight + boardWidth + (boardWidth == boardHeight ? 2 : 0);
    }

    public static int[] cells(int boardWidth, int boardHeight, int line) {
        if (line < 0) {
            throw new IllegalArgumentException("Bingo line " + line + " does not exist on a "
                    + boardWidth + "x" + boardHeight + " board");
        }

        if (line < boardHeight) {
            int[] cells = new int[boardWidth];
            for (int column = 0; column < boardWidth; column++) {
                cells[column] = line * boardWidth + column;
            }

            return cells;
        }

        int column = line - boardHeight;
        if (column < boardWidth) {
            int[] cells = new int[boardHeight];
            for (int row = 0; row < boardHeight; row++) {
                cells[row] = row * boardWidth + column;
            }

            return cells;
        }

        int diagonal = column - boardWidth;
        // Numbers past the last valid line, and any diagonal on a non-square board, fall through
        // to the exception.
        if (boardWidth == boardHeight && diagonal < 2) {
            int[] cells = new int[boardWidth];
            for (int i = 0; i < boardWidth; i++) {
                int row = diagonal == 0 ? i : boardHeight - i - 1;
                cells[i] = row * boardWidth + i;
            }

            return cells;
        }

        throw new IllegalArgumentException("Bingo line " + line + " does not exist on a "
                + boardWidth + "x" + boardHeight + " board");
    }

    public static boolean contains(int[] cells, int index) {
        for (int cell : cells) {
            if (cell == index) {
                return true;
            }
        }

        return false;
    }
}
