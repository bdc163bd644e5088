package com.tf.ccdoc;

import com.tf.ccformula.ErrorCode;

import java.util.Hashtable;

/**
 * One sheet's cells, sparse. A cell holds a number (Double), a text (String), an error
 * (ErrorCode), or nothing.
 */
public class CellGrid {
    /** Hashtable of Integer row index to Row */
    private Hashtable rows = new Hashtable();

    /**
     * Sets a cell's value. Set to null, the cell stays, without content.
     */
    public void setValue(int row, int col, Object value) {
        Row r = getRow(row);
        if (r == null) {
            r = new Row();
            rows.put(Integer.valueOf(row), r);
        }
        r.cells.put(Integer.valueOf(col), new Cell(value));
        r.firstCol = Math.min(r.firstCol, col);
        r.lastCol = Math.max(r.lastCol, col);
    }

    /**
     * @return the row, or null when it has no cells.
     */
    public Row getRow(int row) {
        return (Row)rows.get(Integer.valueOf(row));
    }

    /**
     * @return the cell, or a blank one where none is stored.
     */
    public Cell getCell(int row, int col) {
        Cell cell = findCell(row, col);
        return (cell == null) ? new Cell(null) : cell;
    }

    private Cell findCell(int row, int col) {
        Row r = getRow(row);
        return (r == null) ? null : (Cell)r.cells.get(Integer.valueOf(col));
    }

    private Object getValue(int row, int col) {
        return getCell(row, col).value;
    }

    /**
     * @return the text of a cell: a whole number without ".0", and "" where there is none.
     */
    public String getText(int row, int col) {
        Object value = getValue(row, col);
        if (value instanceof ErrorCode) {
            return ((ErrorCode)value).getText();
        } else if (value instanceof Double) {
            double d = ((Double)value).doubleValue();
            return (d == (long)d) ? String.valueOf((long)d) : String.valueOf(d);
        }
        return (value == null) ? "" : (String)value;
    }

    /**
     * @return the number of a cell, a text's value where it parses as a number, else 0.
     */
    public double getNumber(int row, int col) {
        Object value = getValue(row, col);
        if (value instanceof Double) {
            return ((Double)value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String)value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public boolean isNumeric(int row, int col) {
        return getValue(row, col) instanceof Double;
    }

    public boolean isString(int row, int col) {
        return getValue(row, col) instanceof String;
    }

    public boolean isError(int row, int col) {
        return getValue(row, col) instanceof ErrorCode;
    }

    /**
     * @return whether there is no cell.
     */
    public boolean isEmpty(int row, int col) {
        return findCell(row, col) == null;
    }

    /**
     * @return whether there is a cell without content.
     */
    public boolean isDeleted(int row, int col) {
        return !isEmpty(row, col) && getValue(row, col) == null;
    }

    /**
     * @return whether there is a cell with content.
     */
    public boolean hasContent(int row, int col) {
        return getValue(row, col) != null;
    }

    /**
     * The cells of one row.
     */
    public static class Row {
        /** Hashtable of Integer column index to Cell */
        private Hashtable cells = new Hashtable();
        private int firstCol = Integer.MAX_VALUE;
        private int lastCol = -1;

        /**
         * @return whether the cells span from col0 or before to col1 or after.
         */
        public boolean covers(int col0, int col1) {
            return firstCol <= col0 && lastCol >= col1;
        }
    }

    /**
     * One cell and its value.
     */
    public static class Cell {
        private Object value;

        Cell(Object value) {
            this.value = value;
        }

        /**
         * @return the number cut to a short, 0 for a blank, a text or an error.
         */
        public short getValue() {
            return (value instanceof Double) ? ((Double)value).shortValue() : 0;
        }
    }
}
