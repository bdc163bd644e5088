/*
 * Fills one sheet with texts, numbers, an error and a cell without content. It then checks what
 * FormulaEvaluator returns for tokens that FormulaPtgWriter writes against the same book. Each
 * token is either one absolute area on one sheet, or a ref list of two such areas closed by a
 * union byte. JUnit makes a new instance for each test, so each test starts with a fresh book and
 * setting changes do not carry over.
 */
package com.tf.ccformula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tf.ccdoc.CellGrid;
import com.tf.ccdoc.CellTable;
import com.tf.ccdoc.ExtAreaRef;
import com.tf.ccdoc.FormulaContext;
import com.tf.ccfilter.ptgs.PtgConstants;

import org.junit.Before;
import org.junit.Test;

public class FormulaEvaluatorTest {
    private final FormulaContext book = new FormulaContext();
    private final FormulaEvaluator evaluator = new FormulaEvaluator(book);

    /**
     *       A       B     C
     * 1             Q1    Q2
     * 2     East    3     4
     * 3     West    2.5   #DIV/0!  (a cell without content)
     * 4     12
     */
    @Before
    public void fillSheet() {
        CellGrid sheet = ((CellTable) book.getCellTables().get(0)).addSheet();
        sheet.setValue(0, 1, "Q1");
        sheet.setValue(0, 2, "Q2");
        sheet.setValue(1, 0, "East");
        sheet.setValue(1, 1, Double.valueOf(3));
        sheet.setValue(1, 2, Double.valueOf(4));
        sheet.setValue(2, 0, "West");
        sheet.setValue(2, 1, Double.valueOf(2.5));
        sheet.setValue(2, 2, ErrorCode.parse("#DIV/0!"));
        sheet.setValue(3, 0, "12");
        // D3 is set to null, so it is a cell without content rather than no cell, and column D
        // holds nothing else.
        sheet.setValue(2, 3, null);
    }

    private void write(FormulaPtgWriter writer, int sheet, int row1, int col1, int row2, int col2) {
        ExtAreaRef area = new ExtAreaRef();
        // All four bounds are absolute. The extern index is left at -1, and no entry is looked up
        // here.
        area.setArea(true, row1, true, col1, true, row2, true, col2);
        area.setFirstSheetIndex(sheet);
        area.setLastSheetIndex(sheet);
        // 0x20 is the class offset added to the token's base id.
        writer.writeExtAreaRefPtg((byte) 0x20, area);
    }

    private byte[] token(int row1, int col1, int row2, int col2) {
        return token(0, row1, col1, row2, col2);
    }

    private byte[] token(int sheet, int row1, int col1, int row2, int col2) {
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        write(writer, sheet, row1, col1, row2, col2);
        return writer.toByteArray();
    }

    private byte[] refList(int sheet) {
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        // The layout is the list marker, B2, C2:C3, then one union byte after the second item,
        // which is the shape ParsedFormula.read walks.
        writer.writeByte(PtgConstants.PTG_REF_LIST);
        write(writer, sheet, 1, 1, 1, 1);
        write(writer, sheet, 1, 2, 2, 2);
        writer.writeByte(PtgConstants.PTG_UNION);
        return writer.toByteArray();
    }

    private byte[] refList() {
        return refList(0);
    }

    @Test
    public void stringsOfCellsColumnsRowsAreasAndLists() {
        assertArrayEquals(new String[] {"12"}, evaluator.getStrings(token(3, 0, 3, 0), false));
        assertArrayEquals(new String[] {"3", "2.5"}, evaluator.getStrings(token(1, 1, 2, 1), false));
        assertArrayEquals(new String[] {"East", "3", "4"}, evaluator.getStrings(token(1, 0, 1, 2), false));
        // A1:D3 with fullEvalue false is expected to give the three texts of column C, C1 to C3.
        assertArrayEquals(new String[] {"Q2", "4", "#DIV/0!"}, evaluator.getStrings(token(0, 0, 2, 3), false));
        // With fullEvalue true, A2:C4 is expected to give row 4: A4's text, then blanks for B4 and
        // C4.
        assertArrayEquals(new String[] {"12", "", ""}, evaluator.getStrings(token(1, 0, 3, 2), true));
        assertArrayEquals(new String[] {"3", "4", "#DIV/0!"}, evaluator.getStrings(refList(), false));
        // The book has no sheet 5, so each of the three list cells reads as an empty text.
        assertArrayEquals(new String[] {"", "", ""}, evaluator.getStrings(refList(5), false));
    }

    @Test
    public void stringsOfADeletedSheetAndAMissingRef() {
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        // 65535 as the sheet index marks a deleted sheet, which reads as #REF!.
        write(writer, 65535, 1, 1, 1, 1);
        assertArrayEquals(new String[] {"#REF!"}, evaluator.getStrings(writer.toByteArray(), false));
        writer = new FormulaPtgWriter(book);
        // A lone missing token also reads as #REF!.
        writer.writeMissingPtg();
        assertArrayEquals(new String[] {"#REF!"}, evaluator.getStrings(writer.toByteArray(), false));
    }

    @Test
    public void aListWithARefAcrossSheetsGivesNoResult() {
        ExtAreaRef acrossSheets = new ExtAreaRef();
        acrossSheets.setRef(true, 1, true, 1);
        // The extern entry spans sheets 0 to 1, so this first item covers two sheets. The second
        // item is an ordinary one-sheet area.
        acrossSheets.setExternRefIndex(book.getExternSheetIndex(0, 1, null));
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        writer.writeByte(PtgConstants.PTG_REF_LIST);
        writer.writeExtAreaRefPtg((byte) 0x20, acrossSheets);
        write(writer, 0, 1, 2, 2, 2);
        writer.writeByte(PtgConstants.PTG_UNION);
        byte[] token = writer.toByteArray();
        // One item across sheets makes the whole list give null, for texts and for numbers alike.
        assertNull(evaluator.getStrings(token, false));
        assertNull(evaluator.getNumbers(token));
    }

    @Test
    public void numbersOfColumnsRowsAndLists() {
        assertArrayEquals(new Double[] {3.0, 2.5}, evaluator.getNumbers(token(1, 1, 2, 1)));
        // C3 holds an error, which gives null in place of a number.
        assertArrayEquals(new Double[] {2.5, null}, evaluator.getNumbers(token(2, 1, 2, 2)));
        // A4 holds the text "12", which comes back as the number 12.
        assertArrayEquals(new Double[] {12.0}, evaluator.getNumbers(token(3, 0, 3, 0)));
        assertArrayEquals(new Double[] {3.0, 4.0, null}, evaluator.getNumbers(refList()));
        // Column D has only a cell without content, so evaluateNumbers with true gives null for
        // D1:D4. On B2:B3 and on the list it matches getNumbers.
        assertNull(evaluator.evaluateNumbers(token(0, 3, 3, 3), true));
        assertArrayEquals(new Double[] {3.0, 2.5}, evaluator.evaluateNumbers(token(1, 1, 2, 1), true));
        assertArrayEquals(new Double[] {3.0, 4.0, null}, evaluator.evaluateNumbers(refList(), true));
        // On the missing sheet 5, getNumbers gives 0.0 for each cell, while evaluateNumbers with
        // true gives null.
        assertArrayEquals(new Double[] {0.0}, evaluator.getNumbers(token(5, 1, 1, 1, 1)));
        assertArrayEquals(new Double[] {0.0, 0.0, 0.0}, evaluator.getNumbers(refList(5)));
        assertNull(evaluator.evaluateNumbers(token(5, 1, 1, 1, 1), true));
    }

    @Test
    public void shortValueAtAPositionOfAColumnOrARow() {
        // Position 1 of B2:B3 is B3, whose 2.5 is cut to the short 2. In the row B2:C2, position 1
        // is C2, which gives 4.
        assertEquals(2, evaluator.getShortValue(token(1, 1, 2, 1), 1));
        assertEquals(4, evaluator.getShortValue(token(1, 1, 1, 2), 1));
    }

    @Test
    public void calculationFollowsTheBookSetting() {
        // The setting starts true, and the evaluator follows it after it changes.
        assertTrue(evaluator.isCalculationEnabled());
        book.getSettings().setAutoCalc(false);
        assertFalse(evaluator.isCalculationEnabled());
    }
}
