/*
 * Checks three things about ErrorCode against literal texts and codes: parsing of error texts,
 * conversion between internal and Excel codes, and finding an error text at an offset in a char
 * array.
 */
package com.tf.ccformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void parseTakesExactErrorTextsInAnyCase() {
        // Parsing ignores case, but the result's text is always the upper-case form.
        assertEquals("#DIV/0!", ErrorCode.parse("#div/0!").getText());
        assertEquals("#NULL!", ErrorCode.parse("#NULL!").getText());
        assertEquals("#NAME?", ErrorCode.parse("#Name?").getText());
        assertEquals("#NUM!", ErrorCode.parse("#NUM!").getText());
        // Near misses give null: a missing or an extra final character, or a shortened name.
        assertNull(ErrorCode.parse("#DIV/0"));
        assertNull(ErrorCode.parse("#DIV/0!!"));
        assertNull(ErrorCode.parse("#NUL!"));
        assertNull(ErrorCode.parse("#NAM!"));
    }

    @Test
    public void convertsBetweenInternalAndExcelCodes() {
        assertEquals(7, ErrorCode.excelCodeOf(1));
        assertEquals("#N/A", new String(ErrorCode.textOfCode((byte) 42)));
        // For each internal code from 0 to 6, every conversion must return the same code. The
        // Excel code goes back through fromCode and toIndexCode, and the text goes through
        // textOfCode and parse.
        for (byte code = 0; code < 7; code++) {
            ErrorCode error = new ErrorCode(code);
            byte excelCode = error.getExcelCode();
            assertEquals(excelCode, ErrorCode.excelCodeOf(code));
            assertEquals(code, ErrorCode.fromCode(excelCode).getCode());
            assertEquals(code, ErrorCode.toIndexCode(excelCode));
            assertEquals(error.getText(), new String(ErrorCode.textOfCode(excelCode)));
            assertEquals(code, ErrorCode.parse(error.getText()).getCode());
        }
    }

    @Test
    public void matchPrefixFindsTheErrorTextAtAnOffset() {
        // Offset 4 is where "#ref!" starts in "=A1+#ref!+1". From offset 0 the text there is not
        // an error, so -1 is expected.
        assertEquals(ErrorConstants.REFERENCE, ErrorCode.matchPrefix("=A1+#ref!+1".toCharArray(), 4));
        assertEquals(ErrorConstants.NULL, ErrorCode.matchPrefix("#NULL!".toCharArray(), 0));
        assertEquals(-1, ErrorCode.matchPrefix("=A1+#ref!+1".toCharArray(), 0));
        assertEquals(-1, ErrorCode.matchPrefix("#NUL!".toCharArray(), 0));
    }
}
