/*
 * Turns a stored formula token stream into arrays of cell values, as strings or as Doubles, by
 * reading the reference tokens it begins with and fetching the cells they name. Each public entry
 * funnels into computeStrings or computeNumbers. Both wrap the token bytes in a FormulaPtgWriter
 * and read the first byte to pick a branch through PtgType. They then resolve each reference
 * through the book's extern table to a CellTable and ask that table for a CellGrid covering the
 * area. The FormulaContext given at construction is the only state, and nothing is kept between
 * calls. A single reference gives one value, an area gives one row or one column, and a reference
 * list joins its pieces in the order read.
 */
package com.tf.ccformula;

import com.tf.ccdoc.CellGrid;
import com.tf.ccdoc.ParsedFormula;
import com.tf.ccdoc.AreaRef;
import com.tf.ccdoc.ExtAreaRef;
import com.tf.ccdoc.FormulaContext;
import com.tf.ccdoc.CellTable;
import com.tf.ccdoc.ExternRef;
import com.tf.ccfilter.PtgType;
import com.tf.xcom.ccutil.ResultProvider;

import java.util.Vector;

/**
 * Computes the results of formulas.
 */
public class FormulaEvaluator implements ResultProvider {
    /**
     * To obtain a formula's result, We have to visit another sheet's cellgrid and row.
     * So we need a parent.
     */
    private FormulaContext book;
    /**
     * Constructor
     *
     * @param formulaContext  a parent of Cell.
     */
    public FormulaEvaluator(FormulaContext formulaContext) {
        // Holds the context for every later lookup. A null context makes computeStrings return
        // null, and makes isBlankRange report blank so that computeNumbers also returns null.
        this.book = formulaContext;
    }

    /**
     * Passing false means isBlankRange always reports false, so the blank check in computeNumbers
     * never stops the evaluation on this path.
     */
    public Double[] getNumbers(byte[] token) {
        return evaluateNumbers(token, false);
    }

    /**
     * Result provider.
     *
     * @param token      a formula.
     * @param fullEvalue If it is true,  It will compute full range.
     * @return  the Double of result.
     */
    public Double[] evaluateNumbers(byte[] token, boolean fullEvalue) {
        // In computeNumbers the flag reaches only the blank check; it does not change how cells
        // are read.
        return computeNumbers(token, fullEvalue);
    }

    /**
     * Result provider.
     *
     * @param token      a formula.
     * @param fullEvalue If it is true,  It will compute full range.
     * @return  the String of result.
     */
    public String[] getStrings(byte[] token, boolean fullEvalue) {
        // Here the flag reaches only buildRangeStrings, where it decides between reading one row
        // and reading one column of an area that spans several rows and several columns.
        return computeStrings(token, fullEvalue);
    }

    /**
     * Compute result
     *
     * @param token      a formula.
     * @param fullEvalue If it is true,  It will compute full range.
     * @return  the result as strings.
     */
    public final String[] computeStrings(byte[] token, boolean fullEvalue) {
        // A missing context or token yields null rather than an empty array, so callers must check
        // for null.
        if (book == null || token == null) {
            return null;
        }

        ExtAreaRef area;
        // The writer wraps the raw token bytes and keeps a read position. Each readByte or area
        // read advances that position, so the order of reads below must match the token layout.
        FormulaPtgWriter ptgs = new FormulaPtgWriter(book, token);
        if (ptgs.getLength() == 0) {
            return null;
        }

        CellGrid grid;
        byte b;
        // The first byte picks the branch: a single 3D reference, a list of references, a 3D area,
        // or one of the two error forms. Any other type falls through to null.
        b = ptgs.readByte();
        if (PtgType.isRef3d(b)) {
            area = new ExtAreaRef();
            ptgs.readExtAreaRef(area);
            // The extern index selects an ExternRef, and its sheet key then selects the CellTable
            // that owns the target grid. This two-step lookup repeats in every branch that reads
            // cells.
            ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
            CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

            // A reference that spans several sheets is not evaluated and gives null.
            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            String sa[] = new String[1];

            // When the first sheet is 65535 no grid is fetched and the result is the text #REF!.
            // Any other sheet number is read from the table.
            if (area.getFirstSheet() != 65535) {
                // Row and column have the top bit cleared before they are passed to getText, while
                // getGrid below receives the raw values read from the token.
                int rrow = clearSignBit(area.getFirstRow());
                int rcol = clearSignBit(area.getFirstCol());

                grid = ct.getGrid(area.getFirstSheet(),
                        book,
                        area.getFirstRow(),
                        area.getLastRow(),
                        area.getFirstCol(),
                        area.getLastCol());
                // A table that returns no grid gives one empty string instead of null, so the
                // caller still sees exactly one value.
                if (grid == null) {
                    sa[0] = "";
                    return sa;
                }

                sa[0] = grid.getText(rrow, rcol);
            }
            else if (area.getFirstSheet() == 65535) {
                sa[0] = "#REF!";
            }
            return sa;
        } else if (PtgType.isRefList(b)) {
            // The end offset is the current position plus the writer's length. It is captured once
            // before the loop so that reads inside the loop do not move the bound.
            int cbExpr = ptgs.getPosition() + ptgs.getLength();
            String sa[] = null;
            // Collects one array per list item; the arrays are joined after the loop in the order
            // they were read.
            Vector sv = new Vector();
            // Counts the items read. It also governs the extra byte read after an item, because
            // that read happens only for items after the first.
            int i = 0;

            while (ptgs.getPosition() < cbExpr) {
                b = ptgs.readByte();
                if (PtgType.isRef3d(b)) {
                    area = new ExtAreaRef();
                    ptgs.readExtAreaRef(area);
                    ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
                    CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

                    // A single-cell item contributes one slot; an item that spans several sheets
                    // abandons the whole list with null.
                    if (area.getFirstSheet() == area.getLastSheet()) {
                        sa = new String[1];
                        if (area.getFirstSheet() != 65535) {
                            int rrow = clearSignBit(area.getFirstRow());
                            int rcol = clearSignBit(area.getFirstCol());

                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());
                            if (grid != null) {
                                sa[0] = grid.getText(rrow, rcol);
                            } else {
                                sa[0] = "";
                            }
                        }
                        else if (area.getFirstSheet() == 65535) {
                            // Inside a list, a single reference whose first sheet is 65535
                            // contributes the text 1.0, not the #REF! text used when such a
                            // reference stands alone.
                            sa[0] = String.valueOf(1.0);
                        }
                        sv.add(sa);

                        // After every item except the first, one more byte is read before the loop
                        // checks the position against cbExpr again.
                        if (i != 0) {
                            b = ptgs.readByte();
                        }
                    } else {
                        return null;
                    }
                } else {
                    // Any list item that is not a single 3D reference is read as a four-field
                    // area.
                    area = new ExtAreaRef();
                    ptgs.readExtAreaRef4(area);
                    if (!(area.getFirstSheet() == area.getLastSheet())) {}

                    ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
                    CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

                    int rw0 = clearSignBit(area.getFirstRow());
                    int rw1 = clearSignBit(area.getLastRow());
                    int col0 = clearSignBit(area.getFirstCol());
                    int col1 = clearSignBit(area.getLastCol());
                    // A reversed area, with the last row above the first or the last column left
                    // of the first, abandons the whole list with null.
                    if (rw1 < rw0 || col1 < col0) {
                        return null;
                    }

                    int index = 0;

                    // A one-column area is read down its rows; any wider area is read across the
                    // columns of its first row only. For rows 4 to 6 in column 2, the item gives
                    // three strings, from cells (4,2), (5,2) and (6,2).
                    if (col0 == col1) {
                        if (area.getFirstSheet() != 65535) {
                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());
                            sa = new String[(rw1 - rw0) + 1];
                            // When there is no grid, each position is filled with an empty string,
                            // so the item length still equals the row count.
                            for(int k=rw0; k<=rw1; k++) {
                                    if (grid != null) {
                                        sa[index] = grid.getText(k, col0);
                                    } else {
                                        sa[index] = "";
                                    }
                                    index++;
                            }
                        }
                        else if (area.getFirstSheet() == 65535) {
                            // For first sheet 65535 the item is filled with 0.0 texts and its
                            // first slot is then set to 1.0; three rows give 1.0, 0.0, 0.0.
                            sa = new String[(rw1 - rw0) + 1];
                            for(int k=rw0; k<=rw1; k++) {
                                sa[index] = String.valueOf(0.0);
                                index++;
                            }
                            sa[0] = String.valueOf(1.0);
                        }
                        sv.add(sa);
                        if (i != 0) {
                            b = ptgs.readByte();
                        }
                    } else {
                        if (area.getFirstSheet() != 65535) {
                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());
                            // Only row rw0 is read, and later rows of a multi-row area are left
                            // out. Columns 1 to 3 give three strings.
                            sa = new String[(col1 - col0) + 1];
                            for(int k=col0; k<=col1; k++) {
                                if (grid != null) {
                                    sa[index] = grid.getText(rw0, k);
                                } else {
                                    sa[index] = "";
                                }
                                index++;
                            }
                        }
                        else if (area.getFirstSheet() == 65535) {
                            sa = new String[(col1 - col0) + 1];
                            for(int k=col0; k<=col1; k++) {
                                sa[index] = String.valueOf(0.0);
                                index++;
                            }
                            sa[0] = String.valueOf(1.0);
                        }
                        sv.add(sa);
                        if (i != 0) {
                            b = ptgs.readByte();
                        }
                    }
                }
                i++;
            }

            // Joins the collected arrays. With items of length 1 and 3, total_size is 4, and the
            // two items are copied at offsets 0 and 1.
            int total_size = 0;
            for(int k=0; k<i; k++)
            {
                String ta[] = (String[])sv.get(k);
                total_size += ta.length;
            }
            String it[] = new String[total_size];
            int out_index = 0;
            for(int k=0; k<i; k++)
            {
                String ta[] = (String[])sv.get(k);
                System.arraycopy(ta, 0, it, out_index, ta.length);
                out_index += ta.length;
            }

            return it;
        } else if (PtgType.isArea3d(b)) {
            // Handles a 3D area outside a list. One column gives its rows, one row gives its
            // columns, and anything larger goes to buildRangeStrings.
            area = new ExtAreaRef();
            ptgs.readExtAreaRef4(area);

            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
            CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

            int rw0 = clearSignBit(area.getFirstRow());
            int rw1 = clearSignBit(area.getLastRow());
            int col0 = clearSignBit(area.getFirstCol());
            int col1 = clearSignBit(area.getLastCol());

            if (rw1 < rw0 || col1 < col0) {
                return null;
            }

            int index = 0;

            String it[] = null;
            if (col0 == col1) {
                if (area.getFirstSheet() != 65535) {
                    grid =
                        ct.getGrid(
                            area.getFirstSheet(),
                            book,
                            area.getFirstRow(),
                            area.getLastRow(),
                            area.getFirstCol(),
                            area.getLastCol());
                    it = new String[(rw1 - rw0) + 1];
                    for(int k=rw0; k<=rw1; k++)
                    {
                        if (grid != null) {
                            it[index] = grid.getText(k, col0);
                        } else {
                            it[index] = "";
                        }
                        index++;
                    }
                } else if (area.getFirstSheet() == 65535) {
                    // For first sheet 65535 every slot is a single space and the first slot
                    // becomes the text 1, so three rows give 1, space, space.
                    it = new String[(rw1 - rw0) + 1];
                    for(int k=rw0; k<=rw1; k++) {
                        it[index] = " ";
                        index++;
                    }
                    it[0] = String.valueOf(1);
                }
                // A one-column area returns here even when it also has a single row, so a
                // single-cell area comes back as a one-element column.
                return it;
            } else if (rw0 == rw1) {
                if (area.getFirstSheet() != 65535) {
                    grid =
                        ct.getGrid(
                            area.getFirstSheet(),
                            book,
                            area.getFirstRow(),
                            area.getLastRow(),
                            area.getFirstCol(),
                            area.getLastCol());
                    it = new String[(col1 - col0) + 1];
                    for(int k=col0; k<=col1; k++)
                    {
                        if (grid != null) {
                            it[index] = grid.getText(rw0, k);
                        } else {
                            it[index] = "";
                        }

                        index++;
                    }
                } else if (area.getFirstSheet() == 65535) {
                    it = new String[(col1 - col0) + 1];
                    for(int k=col0; k<=col1; k++) {
                        it[index] = " ";
                        index++;
                    }
                    it[0] = String.valueOf(1);
                }
                return it;
            }
            // Reached only when the area spans more than one row and more than one column; index
            // is still 0 at this point.
            return buildRangeStrings(area, rw0, rw1, col0, col1, index, fullEvalue);
        } else if (PtgType.isAreaErr3d(b)) {
            // An area error token yields placeholder text without looking up any table: spaces
            // shaped like the area, with the text 1 in the first slot.
            area = new ExtAreaRef();
            ptgs.readExtAreaRef4(area);
            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            int rw0 = clearSignBit(area.getFirstRow());
            int rw1 = clearSignBit(area.getLastRow());
            int col0 = clearSignBit(area.getFirstCol());
            int col1 = clearSignBit(area.getLastCol());

            int index = 0;
            if (col0 == col1) {
                // The size uses the absolute difference, but the loop runs only while k climbs
                // from rw0 to rw1. With rows 7 down to 5 the array has three slots, and only the
                // first, set below, is filled.
                String it[] = new String[Math.abs(rw1 - rw0) + 1];
                for(int k=rw0; k<=rw1; k++) {
                    it[index] = " ";
                    index++;
                }
                it[0] = String.valueOf(1);
                return it;
            } else if (rw0 == rw1) {
                String it[] = new String[Math.abs(col1 - col0) + 1];
                for(int k=col0; k<=col1; k++) {
                    it[index] = " ";
                    index++;
                }
                it[0] = String.valueOf(1);
                return it;
            }
            // An area that spans several rows and columns collapses to the single text 1.
            String it[] = new String[1];
            it[0] = String.valueOf(1);
            return it;

        } else if (PtgType.isRefErr3d(b)) {
            // A reference error token always gives the single text #REF!.
            String it[] = new String[1];
            it[0] = "#REF!";
            return it;
        }
        return null;
    }
    /**
     * Reduces an area of several rows and columns to one line of text. It fetches the grid from
     * the context by sheet index rather than through the CellTable, and writes into the returned
     * array from the given index, which the caller passes as 0.
     */
    private String[] buildRangeStrings(ExtAreaRef area, int rw0, int rw1, int col0, int col1, int index, boolean fullEvalue){
        String it[] = null;
        // With full evaluation the result runs across the columns of one chosen row; without it,
        // the result runs down the rows of one chosen column.
        if (fullEvalue) {
            if (area.getFirstSheet() != 65535) {
                CellGrid grid = book.getCellGrid( area.getFirstSheet() );
                it = new String[(col1 - col0) + 1];

                // Picks the first row from rw0 onward whose row object exists and does not cover
                // col0 to col1. If no row qualifies, favor stays rw0. A null grid skips the scan
                // entirely.
                int favor = rw0;
                for(int k=favor; grid != null && k<=rw1; k++)
                {
                    if (grid.getRow(k) != null) {
                        if (!grid.getRow(k).covers(col0, col1)) {
                            favor = k;
                            break;
                        }
                    }
                }

                // Reads col0 through col1 of the chosen row; with a null grid, every slot is an
                // empty string.
                for(int k=col0; k<=col1; k++)
                {
                    if (grid != null) {
                        it[index] = grid.getText(favor, k);
                    } else {
                        it[index] = "";
                    }

                    index++;
                }
            } else if (area.getFirstSheet() == 65535) {
                // For first sheet 65535 the result has the shape of a row: spaces, with the text 1
                // in slot 0, as in the other placeholder branches.
                it = new String[(col1 - col0) + 1];
                for(int k=col0; k<=col1; k++) {
                    it[index] = " ";
                    index++;
                }
                it[0] = String.valueOf(1);
            }
        }else{
            if (area.getFirstSheet() != 65535) {
                CellGrid grid = book.getCellGrid( area.getFirstSheet() );
                it = new String[(rw1 - rw0) + 1];

                // Picks the last column from col0 to col1 that holds any cell which is neither
                // empty nor deleted in rows rw0 to rw1, and falls back to col0. For rows 2 to 4
                // and columns 1 to 3, with content only at (3,2), favor ends at 2 and the result
                // is the three texts of column 2.
                int favor = col0;
                for(int k=favor; grid != null && k<=col1; k++)
                {
                    for(int r=rw0; r<=rw1; r++){
                        if(!grid.isEmpty(r,k) && !grid.isDeleted(r, k)){
                            favor = k;
                        }
                    }
                }
                for(int k=rw0; k<=rw1; k++)
                {
                    if (grid != null) {
                        it[index] = grid.getText(k, favor);
                    } else {
                        it[index] = "";
                    }
                    index++;
                }
            } else if (area.getFirstSheet() == 65535) {
                it = new String[(rw1 - rw0) + 1];
                for(int k=rw0; k<=rw1; k++) {
                    it[index] = " ";
                    index++;
                }
                it[0] = String.valueOf(1);
            }
        }
        return it;
    }
    /**
     * Reports whether a numeric evaluation has nothing to read. A missing context or token counts
     * as blank. Without full evaluation the answer is always false, so only the full path inspects
     * cells.
     */
    private boolean isBlankRange( byte[] token, boolean fullEvaluate  ) {
        if (book == null) {
            return true;
        }

        if (token == null) {
            return true;
        }

        if (fullEvaluate) {
            // The token is parsed again through ParsedFormula, which supplies the sheet index and
            // the areas. A failed parse or a missing grid counts as blank.
            ParsedFormula parsedFormula = ParsedFormula.read(book, token);

            if (parsedFormula == null) {
                return true;
            }

            CellGrid grid = book.getCellGrid(parsedFormula.getSheetIndex());
            if (grid == null) {
                return true;
            }

            int nAreas = parsedFormula.getAreaCount();
            for (int areaIndex = 0; areaIndex < nAreas; areaIndex++) {
                AreaRef area = parsedFormula.getArea(areaIndex);

                // Scans every cell of every area and stops at the first one with content. The
                // bounds are used as parsed, with no sign bit cleared.
                for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
                    for (int c = area.getFirstCol(); c <= area.getLastCol(); c++) {
                        if (grid.hasContent(r, c)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        return false;
    }
    /**
     * Compute result
     *
     * @param token      a formula.
     * @param fullEvalue If it is true,  It will compute full range.
     * @return  the result as numbers.
     */
    public final Double[] computeNumbers(byte[] token, boolean fullEvalue) {
        // Null here means no context, no token, or, under full evaluation, areas with no content
        // at all.
        if (isBlankRange(token, fullEvalue)) {
            return null;
        }

        ExtAreaRef area;
        FormulaPtgWriter ptgs = new FormulaPtgWriter(book, token);
        if (ptgs.getLength() == 0) {
            return null;
        }

        CellGrid grid;
        byte b;
        b = ptgs.readByte();
        // Uses the same token dispatch as computeStrings, but converts cells through cellToDouble,
        // so an error cell becomes a null element rather than ending the call.
        if (PtgType.isRef3d(b)) {
            area = new ExtAreaRef();
            ptgs.readExtAreaRef(area);

            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            Double da[] = new Double[1];

            // In this branch the multi-sheet check comes before the extern lookup, so a
            // multi-sheet reference returns null before any table is resolved.
            ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
            CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());
            if (area.getFirstSheet() != 65535) {
                int rrow = clearSignBit(area.getFirstRow());
                int rcol = clearSignBit(area.getFirstCol());
                grid =
                    ct.getGrid(
                        area.getFirstSheet(),
                        book,
                        area.getFirstRow(),
                        area.getLastRow(),
                        area.getFirstCol(),
                        area.getLastCol());

                // cellToDouble handles a null grid itself by returning 0.0, so no null check is
                // needed here.
                da[0] = cellToDouble(grid, rrow, rcol);
            } else if (area.getFirstSheet() == 65535) {
                // First sheet 65535 gives 1.0 on the number path, where the string path gives
                // #REF!.
                da[0] = new Double(1);
            }

            return da;

        } else if (PtgType.isRefList(b)) {
            // List handling mirrors computeStrings: one array per item, joined in order, with the
            // same extra byte read after each item but the first.
            int cbExpr = ptgs.getPosition() + ptgs.getLength();
            Double da[] = null;
            Vector dv = new Vector();

            int i = 0;

            while (ptgs.getPosition() < cbExpr) {
                b = ptgs.readByte();
                if (PtgType.isRef3d(b)) {
                    area = new ExtAreaRef();
                    ptgs.readExtAreaRef(area);

                    ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
                    CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

                    if (area.getFirstSheet() == area.getLastSheet()) {
                        da = new Double[1];

                        if (area.getFirstSheet() != 65535) {
                            int rrow = clearSignBit(area.getFirstRow());
                            int rcol = clearSignBit(area.getFirstCol());

                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());

                            da[0] = cellToDouble(grid, rrow, rcol);
                        } else if (area.getFirstSheet() == 65535) {
                            da[0] = new Double(1);
                        }

                        dv.add(da);

                        if (i != 0) {
                            b = ptgs.readByte();
                        }
                    } else {
                        return null;
                    }
                } else {
                    area = new ExtAreaRef();
                    ptgs.readExtAreaRef4(area);

                    ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
                    CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

                    if (!(area.getFirstSheet() == area.getLastSheet())) {}

                    int rw0 = clearSignBit(area.getFirstRow());
                    int rw1 = clearSignBit(area.getLastRow());
                    int col0 = clearSignBit(area.getFirstCol());
                    int col1 = clearSignBit(area.getLastCol());
                    if (rw1 < rw0 || col1 < col0) {
                        return null;
                    }

                    int index = 0;

                    if (col0 == col1) {
                        if (area.getFirstSheet() != 65535) {
                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());

                            da = new Double[(rw1 - rw0) + 1];
                            for(int k=rw0; k<=rw1; k++) {
                                da[index] = cellToDouble(grid, k, col0);
                                index++;
                            }
                        } else if (area.getFirstSheet() == 65535) {
                            // For first sheet 65535 the item is all zeros except 1.0 in its first
                            // slot.
                            da = new Double[(rw1 - rw0) + 1];
                            for(int k=rw0; k<=rw1; k++) {
                                da[index] = new Double(0);
                                index++;
                            }
                            da[0] = new Double(1);
                        }
                        dv.add(da);
                        if (i != 0) {
                            b = ptgs.readByte();
                        }
                    } else {
                        if(area.getFirstSheet() != 65535) {
                            grid =
                                ct.getGrid(
                                    area.getFirstSheet(),
                                    book,
                                    area.getFirstRow(),
                                    area.getLastRow(),
                                    area.getFirstCol(),
                                    area.getLastCol());
                            // Wider areas contribute only row rw0, one Double per column.
                            da = new Double[(col1 - col0) + 1];
                            for(int k=col0; k<=col1; k++) {
                                da[index] = cellToDouble(grid, rw0, k);
                                index++;
                            }
                        }
                        else if (area.getFirstSheet() == 65535) {
                            da = new Double[(col1 - col0) + 1];
                            for(int k=col0; k<=col1; k++) {
                                da[index] = new Double(0);
                                index++;
                            }
                            da[0] = new Double(1);
                        }

                        dv.add(da);
                        if(i != 0) b = ptgs.readByte();
                    }
                }
                i++;
            }

            // Same join as on the string path: the lengths are summed, then each item is copied in
            // turn.
            int total_size = 0;
            for(int k=0; k<i; k++)
            {
                Double dt[] = (Double[])dv.get(k);
                total_size += dt.length;
            }
            Double it[] = new Double[total_size];
            int out_index = 0;
            for(int k=0; k<i; k++)
            {
                Double dt[] = (Double[])dv.get(k);
                System.arraycopy(dt, 0, it, out_index, dt.length);
                out_index += dt.length;
            }

            return it;
        } else if (PtgType.isArea3d(b)) {
            // Unlike computeStrings, this branch has no separate one-row case and never calls
            // buildRangeStrings. Any area wider than one column gives the Doubles of its first row
            // only, whatever fullEvalue is.
            area = new ExtAreaRef();
            ptgs.readExtAreaRef4(area);

            // Here the table is resolved before the multi-sheet check, so the extern lookup runs
            // even for an area that then returns null.
            ExternRef externRef = (ExternRef)book.getExternTable().get(area.getExternIndex());
            CellTable ct = (CellTable)book.getCellTables().get(externRef.getSheetKey());

            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            int rw0 = clearSignBit(area.getFirstRow());
            int rw1 = clearSignBit(area.getLastRow());
            int col0 = clearSignBit(area.getFirstCol());
            int col1 = clearSignBit(area.getLastCol());

            if (rw1 < rw0 || col1 < col0) {
                return null;
            }

            int index = 0;

            Double it[] = null;
            if (col0 == col1) {
                if (area.getFirstSheet() != 65535) {
                    grid =
                        ct.getGrid(
                            area.getFirstSheet(),
                            book,
                            area.getFirstRow(),
                            area.getLastRow(),
                            area.getFirstCol(),
                            area.getLastCol());

                    it = new Double[(rw1 - rw0) + 1];
                    for(int k=rw0; k<=rw1; k++) {
                        it[index] = cellToDouble(grid, k, col0);
                        index++;
                    }
                } else if (area.getFirstSheet() == 65535) {
                    it = new Double[(rw1 - rw0) + 1];
                    for(int k=rw0; k<=rw1; k++) {
                        it[index] = new Double(0);
                        index++;
                    }
                    it[0] = new Double(1);
                }
                return it;
            } else {
                if (area.getFirstSheet() != 65535) {
                    grid =
                        ct.getGrid(
                            area.getFirstSheet(),
                            book,
                            area.getFirstRow(),
                            area.getLastRow(),
                            area.getFirstCol(),
                            area.getLastCol());
                    it = new Double[(col1 - col0) + 1];
                    for(int k=col0; k<=col1; k++) {
                        it[index] = cellToDouble(grid, rw0, k);
                        index++;
                    }
                } else if (area.getFirstSheet() == 65535) {
                    it = new Double[(col1 - col0) + 1];
                    for(int k=col0; k<=col1; k++) {
                        it[index] = new Double(0);
                        index++;
                    }
                    it[0] = new Double(1);
                }
                return it;
            }
        } else if (PtgType.isAreaErr3d(b)) {
            // The numeric error-area form gives zeros shaped like the area, with 1.0 first; an
            // area of several rows and columns gives the single value 1.0.
            area = new ExtAreaRef();
            ptgs.readExtAreaRef4(area);
            if (!(area.getFirstSheet() == area.getLastSheet())) {
                return null;
            }

            int rw0 = clearSignBit(area.getFirstRow());
            int rw1 = clearSignBit(area.getLastRow());
            int col0 = clearSignBit(area.getFirstCol());
            int col1 = clearSignBit(area.getLastCol());

            int index = 0;
            if (col0 == col1) {
                Double it[] = new Double[Math.abs(rw1 - rw0) + 1];
                for(int k=rw0; k<=rw1; k++) {
                    it[index] = new Double(0);
                    index++;
                }
                it[0] = new Double(1);
                return it;
            } else if (rw0 == rw1) {
                Double it[] = new Double[Math.abs(col1 - col0) + 1];
                for(int k=col0; k<=col1; k++) {
                    it[index] = new Double(0);
                    index++;
                }
                it[0] = new Double(1);
                return it;
            } else {
                Double it[] = new Double[1];
                it[0] = new Double(1);
                return it;
            }
        } else if (PtgType.isRefErr3d(b)) {
            // A reference error gives 1.0 on the number path.
            Double it[] = new Double[1];
            it[0] = new Double(1);
            return it;
        }

        return null;
    }

    /**
     * Converts one cell. A null grid, or a cell that is neither error, number nor string, gives
     * 0.0. An error cell gives null. Numeric and string cells are both read through getNumber.
     */
    private Double cellToDouble(CellGrid grid, int row, int col) {
        if (grid == null) {
            return new Double(0);
        } else if (grid.isError(row, col)) {
            return null;
        } else if (grid.isNumeric(row, col)) {
            return new Double(grid.getNumber(row, col));
        } else if(grid.isString(row, col)) {
            return new Double(grid.getNumber(row, col));
        }
        return new Double(0);
    }


    /**
     * Returns a short from the cell at offset pos inside the first area of the parsed formula; a
     * null token, a failed parse or a missing grid give 0. For an area starting at row 3, column
     * 5, pos 2 reads (5,5) when the area kind is 1 and (3,7) otherwise.
     */
    public short getShortValue(byte[] token, int pos) {
        if (token == null) {
            return 0;
        }

        ParsedFormula parsedFormula = ParsedFormula.read(book, token);
        if (parsedFormula == null) {
            return 0;
        }

        CellGrid grid = book.getCellGrid(parsedFormula.getSheetIndex());
        AreaRef area = parsedFormula.getArea(0);

        if (grid == null) {
            return 0;
        }

        if (area.getKind() == 1) {
            // column
            return grid.getCell(area.getFirstRow() + pos, area.getFirstCol()).getValue();
        } else {
            // Row
            return grid.getCell(area.getFirstRow(), area.getFirstCol() + pos).getValue();
        }
    }

    /**
     * Requires a non-null context, since it dereferences book directly to read the
     * auto-calculation setting.
     */
    public boolean isCalculationEnabled() {
        return book.getSettings().isAutoCalc();
    }


    /**
     * Masks off bit 31 so the result is never negative: 0x80000005 becomes 5, and non-negative
     * values pass through unchanged.
     */
    protected static final int clearSignBit(int x) {
        return 0x7fffffff & x;
    }

    /**
     * Applies the same mask to a byte: (byte)0x85, which is -123, becomes 5.
     */
    protected static final byte clearSignBitByte(byte x) {
        return (byte)(0x7f & x);
    }

    /**
     * Keeps bits 0 to 14 of an int: 0x8003 becomes 3, and 0x12345 becomes 0x2345.
     */
    protected static final int keepLow15Bits(int x) {
        return 0x7fff & x;
    }
}
