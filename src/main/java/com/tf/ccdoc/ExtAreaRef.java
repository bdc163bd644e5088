package com.tf.ccdoc;

/**
 * An area on a range of sheets of a book, reached through an entry of the extern sheet table.
 */
public class ExtAreaRef extends AreaRef {
    /** the index in the extern sheet table, -1 when none is given */
    private int externIndex = -1;
    private int firstSheet;
    private int lastSheet;

    public int getExternIndex() {
        return externIndex;
    }

    public void setExternRefIndex(int externIndex) {
        this.externIndex = externIndex;
    }

    public int getFirstSheet() {
        return firstSheet;
    }

    public void setFirstSheetIndex(int firstSheet) {
        this.firstSheet = firstSheet;
    }

    public int getLastSheet() {
        return lastSheet;
    }

    public void setLastSheetIndex(int lastSheet) {
        this.lastSheet = lastSheet;
    }
}
