/*
 * Holds a rectangle of cells as two corners, each row and column with its own relative flag.
 * setArea is the only method that fills the fields, and setRef calls it with both corners the
 * same. Callers pass absolute flags and the fields keep their negation, so the relative getters
 * return the opposite of what was passed.
 */
package com.tf.ccdoc;

/**
 * A rectangle of cells: the first and last row and column, each relative or absolute.
 */
public class AreaRef {
    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol;
    private boolean firstRowRelative;
    private boolean lastRowRelative;
    private boolean firstColRelative;
    private boolean lastColRelative;

    /**
     * Makes a one-cell area.
     */
    public void setRef(boolean rowAbsolute, int row, boolean colAbsolute, int col) {
        setArea(rowAbsolute, row, colAbsolute, col, rowAbsolute, row, colAbsolute, col);
    }

    /**
     * No check orders the corners or limits their range: row1 may exceed row2, and negative
     * indexes are kept as given.
     */
    public void setArea(boolean absRow1, int row1, boolean absCol1, int col1, boolean absRow2, int row2, boolean absCol2, int col2) {
        this.firstRow = row1;
        this.firstCol = col1;
        this.lastRow = row2;
        this.lastCol = col2;
        this.firstRowRelative = !absRow1;
        this.firstColRelative = !absCol1;
        this.lastRowRelative = !absRow2;
        this.lastColRelative = !absCol2;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }

    public boolean isFirstRowRelative() {
        return firstRowRelative;
    }

    public boolean isLastRowRelative() {
        return lastRowRelative;
    }

    public boolean isFirstColRelative() {
        return firstColRelative;
    }

    public boolean isLastColRelative() {
        return lastColRelative;
    }

    /**
     * @return 1 for an area within one column, 2 otherwise.
     */
    public int getKind() {
        // Rows play no part: B1:B4 and the single cell B2 both give 1, while B1:C4 gives 2.
        return (firstCol == lastCol) ? 1 : 2;
    }
}
