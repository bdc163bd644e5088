/*
 * Writes areas, strings and flagged ints with FormulaPtgWriter, then reads the bytes back through
 * a second FormulaPtgWriter built over them. Each test reads in exactly the order it wrote, taking
 * a token's id byte first and then the matching read method, so positions stay aligned. A read out
 * of that order would misparse everything after it. The shared book's extern table is checked as
 * well, since writing an area can add entries to it.
 */
package com.tf.ccformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tf.ccdoc.AreaRef;
import com.tf.ccdoc.CellTable;
import com.tf.ccdoc.ExtAreaRef;
import com.tf.ccdoc.FormulaContext;

import java.util.Arrays;

import org.junit.Test;

public class FormulaPtgWriterTest {
    private final FormulaContext book = new FormulaContext();

    /**
     * Only the four bounds are compared, so each test checks the relative flags separately.
     */
    private static void assertArea(AreaRef area, int row1, int col1, int row2, int col2) {
        assertEquals(row1, area.getFirstRow());
        assertEquals(col1, area.getFirstCol());
        assertEquals(row2, area.getLastRow());
        assertEquals(col2, area.getLastCol());
    }

    @Test
    public void areaRefsReadBackAbsoluteAndOffsetByACell() {
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        AreaRef cell = new AreaRef();
        // The row is relative and the column absolute. The reads below check that only the row
        // comes back relative, and only the row moves when offset.
        cell.setRef(false, 2, true, 3);
        writer.writeAreaRef((byte) 0x20, cell);
        AreaRef area = new AreaRef();
        area.setArea(true, 1, false, -5, true, 4, true, 6);
        writer.writeAreaRef((byte) 0x20, area);
        byte[] token = writer.toByteArray();

        FormulaPtgWriter reader = new FormulaPtgWriter(book, token);
        AreaRef read = new AreaRef();
        // 0x44 is the written id 0x24 plus the class 0x20. The area below gives 0x45 the same way.
        assertEquals(0x44, reader.readByte());
        reader.readArea(read);
        assertArea(read, 2, 3, 2, 3);
        assertTrue(read.isFirstRowRelative());
        assertFalse(read.isFirstColRelative());
        assertEquals(0x45, reader.readByte());
        reader.readArea4(read);
        // The relative column -5 reads back unchanged, since no offset is applied.
        assertArea(read, 1, -5, 4, 6);
        assertTrue(read.isFirstColRelative());
        assertFalse(read.isFirstRowRelative() || read.isLastRowRelative() || read.isLastColRelative());

        reader = new FormulaPtgWriter(book, token);
        reader.readByte();
        // Relative parts are offset by row 10 and column 3. The relative row 2 becomes 12, and the
        // absolute column stays 3.
        reader.readAreaRelative(read, 10, 3);
        assertArea(read, 12, 3, 12, 3);
        reader.readByte();
        // Only the first column is relative, so it becomes -5 + 3 = -2, and the other bounds keep
        // 1, 4 and 6.
        reader.readAreaRelative4(read, 10, 3);
        assertArea(read, 1, -2, 4, 6);
    }

    @Test
    public void extAreaRefsCarryTheExternIndexAndSheets() {
        // The book is made as not open and becomes index 1 of the books table.
        CellTable closedBook = new CellTable(false);
        book.getCellTables().add(closedBook);
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        ExtAreaRef area = new ExtAreaRef();
        area.setArea(true, 0, true, 1, true, 3, true, 1);
        area.setFirstSheetIndex(2);
        area.setLastSheetIndex(2);
        // This area has no extern index. The read below finds index 0, and the table ends with two
        // entries, so the write adds entry 0.
        writer.writeExtAreaRefPtg((byte) 0x20, area);
        ExtAreaRef cell = new ExtAreaRef();
        cell.setRef(true, 5, true, 6);
        cell.setExternRefIndex(book.getExternSheetIndex(0, 0, closedBook));
        writer.writeExtAreaRefPtg((byte) 0, cell);
        assertEquals(2, book.getExternTable().size());

        FormulaPtgWriter reader = new FormulaPtgWriter(book, writer.toByteArray());
        ExtAreaRef read = new ExtAreaRef();
        // 0x5B is the area3d base 0x3B plus the class 0x20. The single cell, written with class 0,
        // reads as the bare ref3d id 0x3A.
        assertEquals(0x5B, reader.readByte());
        assertTrue(reader.readExtAreaRef4(read));
        assertArea(read, 0, 1, 3, 1);
        assertEquals(0, read.getExternIndex());
        assertEquals(2, read.getFirstSheet());
        assertEquals(2, read.getLastSheet());

        assertEquals(0x3A, reader.readByte());
        // This read returns false for the cell in the book that is not open, where the first
        // area's read returned true.
        assertFalse(reader.readExtAreaRef(read));
        assertArea(read, 5, 6, 5, 6);
        assertEquals(1, read.getExternIndex());
        assertEquals(0, read.getFirstSheet());
    }

    @Test
    public void stringsDoublesAndFlaggedInts() throws Exception {
        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        writer.writeString("Sales");
        char[] chars = new char[256];
        Arrays.fill(chars, 'x');
        String tooLong = new String(chars);
        // 255 characters are written without error. 256 throw ArrayStoreException, both in the
        // plain write and with a charset.
        writer.writeString(tooLong.substring(1));
        try {
            writer.writeString(tooLong);
            fail();
        } catch (ArrayStoreException expected) {
        }
        try {
            writer.writeStringInCharset(tooLong, "UTF-8");
            fail();
        } catch (ArrayStoreException expected) {
        }
        // -2 is written once with the flag and once without. The reads below show the flag keeps
        // the top bit set, while without it the top bit is cleared.
        writer.writeFlaggedInt(-2, true);
        writer.writeFlaggedInt(-2, false);

        FormulaPtgWriter reader = new FormulaPtgWriter(book, writer.toByteArray());
        assertEquals("Sales", reader.readString(reader.readByte()));
        // A length byte of 255 reads as -1 from a signed byte, so it is masked with 255.
        assertEquals(tooLong.substring(1), reader.readString(reader.readByte() & 255));
        int relative = reader.readInt();
        int absolute = reader.readInt();
        assertEquals(0xFFFFFFFE, relative);
        assertEquals(0x7FFFFFFE, absolute);
        // decodeRefValue gives -2 from both forms, whether the top bit is set or cleared.
        assertEquals(-2, FormulaPtgWriter.decodeRefValue(relative));
        assertEquals(-2, FormulaPtgWriter.decodeRefValue(absolute));
        // The reads used up every written byte, so the two rejected strings left nothing in the
        // buffer.
        assertEquals(0, reader.getLength());

        byte[] doubles = { 0, 0, 0, 0, 0, 0, 4, 0x40, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80 };
        reader = new FormulaPtgWriter(book, doubles);
        assertEquals(2.5, reader.readDouble(), 0);
        // 1 divided by the value is positive infinity only for +0.0, so the second value must be
        // read as +0.0, not -0.0.
        assertEquals(Double.POSITIVE_INFINITY, 1 / reader.readDouble(), 0);
    }
}
