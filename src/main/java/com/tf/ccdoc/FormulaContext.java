package com.tf.ccdoc;

import java.util.Vector;

/**
 * A book, as formulas see it: its books table (index 0 is this book), its extern sheet table
 * and its settings.
 */
public class FormulaContext {
    /** Vector of ExternRef */
    private Vector externTable = new Vector();
    /** Vector of CellTable */
    private Vector cellTables = new Vector();
    private CalcSettings settings = new CalcSettings();

    public FormulaContext() {
        cellTables.add(new CellTable(true));
    }

    public Vector getExternTable() {
        return externTable;
    }

    public Vector getCellTables() {
        return cellTables;
    }

    public CalcSettings getSettings() {
        return settings;
    }

    /**
     * @return this book's sheet, or null where there is none.
     */
    public CellGrid getCellGrid(int sheet) {
        return ((CellTable)cellTables.get(0)).getGrid(sheet, this, 0, 0, 0, 0);
    }

    /**
     * Returns the index of the extern sheet table entry for a range of sheets of a book, and
     * adds the entry where there is none.
     *
     * @param book one of the books table, or null for this book.
     */
    public int getExternSheetIndex(int firstSheet, int lastSheet, CellTable book) {
        int bookIndex = (book == null) ? 0 : cellTables.indexOf(book);
        for (int i = 0; i < externTable.size(); i++) {
            ExternRef ref = (ExternRef)externTable.get(i);
            if (ref.getSheetKey() == bookIndex && ref.getFirstSheetIndex() == firstSheet && ref.getLastSheetIndex() == lastSheet) {
                return i;
            }
        }
        externTable.add(new ExternRef(bookIndex, firstSheet, lastSheet));
        return externTable.size() - 1;
    }
}
