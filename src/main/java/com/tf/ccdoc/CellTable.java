package com.tf.ccdoc;

import java.util.Vector;

/**
 * One book's sheets.
 */
public class CellTable {
    private Vector sheets = new Vector();
    private boolean available;

    /**
     * @param available whether the book is open
     */
    public CellTable(boolean available) {
        this.available = available;
    }

    /**
     * Adds an empty sheet at the end of the book.
     */
    public CellGrid addSheet() {
        CellGrid grid = new CellGrid();
        sheets.add(grid);
        return grid;
    }

    /**
     * Returns a sheet of this book, whole: the rows and columns tell the cells the caller wants.
     *
     * @return the sheet, or null where the book has no such sheet.
     */
    public CellGrid getGrid(int sheet, FormulaContext book, int firstRow, int lastRow, int firstCol, int lastCol) {
        if (sheet < 0 || sheet >= sheets.size()) {
            return null;
        }
        return (CellGrid)sheets.get(sheet);
    }

    /**
     * @return whether the book is open. A book that is not still serves its cached cells.
     */
    public boolean isAvailable() {
        return available;
    }
}
