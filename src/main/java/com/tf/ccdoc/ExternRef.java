package com.tf.ccdoc;

/**
 * One entry of a book's extern sheet table: a range of sheets of a book. A sheet index of 65535
 * marks a deleted sheet.
 */
public class ExternRef {
    /** the index of the book in the book table */
    private int bookIndex;
    private int firstSheetIndex;
    private int lastSheetIndex;

    public ExternRef(int bookIndex, int firstSheetIndex, int lastSheetIndex) {
        this.bookIndex = bookIndex;
        this.firstSheetIndex = firstSheetIndex;
        this.lastSheetIndex = lastSheetIndex;
    }

    /**
     * @return the index of the book in the book table
     */
    public int getSheetKey() {
        return bookIndex;
    }

    public int getFirstSheetIndex() {
        return firstSheetIndex;
    }

    public int getLastSheetIndex() {
        return lastSheetIndex;
    }
}
