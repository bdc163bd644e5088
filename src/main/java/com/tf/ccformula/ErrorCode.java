package com.tf.ccformula;

/**
 * ErrorCode reads and converts error codes between values of internal and
 * Excel files.
 */
public
class ErrorCode implements ErrorConstants {
    protected byte code;

    /**
     * Constructor takes the internal error code value
     */
    public ErrorCode(byte code) {
        this.code = code;
    }

    /**
     * returns the internal Error code
     */
    public byte getCode() {
        return this.code;
    }

    /**
     * returns the corresponding Excel Error Code
     */
    public byte getExcelCode() {
        return codeBytes[indexToCode[this.code]];
    }

    /**
     * converts the internal Error code to Excel Error code
     */
    public static byte excelCodeOf(int internalCode) {
        return codeBytes[indexToCode[internalCode]];
    }

    /**
     * returns the string sequence representing this error.
     */
    public char[] getChars() {
        byte c = indexToCode[code];
        return errorTexts[c];
    }

    /**
     * returns the string representing this error.
     */
    public String getText() {
        return new String(getChars());
    }

    public static ErrorCode fromCode(byte excelCode) {
        byte i = codeToIndex[indexOfCode(excelCode)];
        return new ErrorCode(i);
    }

    /**
     * return internal index of excelCode
     * @param excelCode
     * @return internal index code
     */
    public static byte toIndexCode(byte excelCode) {
        try {
            return codeToIndex[indexOfCode(excelCode)];
        } catch (Exception e) {
            return ErrorConstants.DIV_ZERO;
        }
    }

    /**
     * Returns the string sequence corresponding to the passed excel error code
     */
    public static char[] textOfCode(byte excelCode) {
        try {
            byte i = indexOfCode(excelCode);
            return errorTexts[i];
        } catch (Exception e) {}
        return errorTexts[NOT_AVAILABLE];
    }

    /**
     * returns the internal Index corresponding to the passed Excel error code.
     * If the excelCode is not supported, then the function returns 0.
     */
    public static byte indexOfCode(byte excelCode) {
        for (int i = 0; i < codeBytes.length; i++) {
            if (excelCode == codeBytes[i]) {
                return (byte)i;
            }
        }

        return 0;
    }

    /**
     * returns the ErrorCode if the string corresponds to any of the
     * 7 constant error forms. Returns null otherwise.
     */
    public static ErrorCode parse(String s) {
        return parse(s.toCharArray());
    }

    /**
     * returns the ErrorCode if the string corresponds to any of the
     * 7 constant error forms. Returns null otherwise.
     */
    public static ErrorCode parse(char c[]) {
        int i = matchPrefix(c, 0);

        if (i == -1)
            return null;

        if (c.length == errorTexts[i].length) {
            return fromCode(codeBytes[i]);
        } else {
            return null;
        }
    }

    public static final byte mapCode(byte excelCode) {
        byte i = indexOfCode(excelCode);
        return codeToIndex[i];
    }

    /**
     * Returns the index of one of the 7 #*! forms if c begins with any of
     * those 7 forms, or else -1.
     */
    public static int matchPrefix(char c[], int offset) {
        try {
            for (int i = 0; i < errorTexts.length; i++) {
                int j = 0;
                try {
                    while (true) {
                        if (errorTexts[i][j] == Character.toUpperCase(c[offset + j]))
                            j++;
                        else
                            break;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    if (j == errorTexts[i].length)
                        return i;
                    else
                        return -1;
                }
            }

            return -1;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

}
