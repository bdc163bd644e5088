package com.tf.ccdoc;

import com.tf.ccfilter.PtgType;
import com.tf.ccformula.FormulaPtgWriter;

import java.util.Vector;

/**
 * The areas of a ref3d, area3d or ref-list formula token.
 */
public class ParsedFormula {
    /** Vector of ExtAreaRef */
    private Vector areas = new Vector();

    /**
     * Reads a token. In a ref list, an item that is not a ref3d is an area3d, and a union byte
     * follows the second and each later item.
     *
     * @return the areas of the token, or null for any other token.
     */
    public static ParsedFormula read(FormulaContext book, byte[] token) {
        FormulaPtgWriter ptgs = new FormulaPtgWriter(book, token);
        if (ptgs.getLength() == 0) {
            return null;
        }

        ParsedFormula parsedFormula = new ParsedFormula();
        byte b = ptgs.readByte();
        if (PtgType.isRefList(b)) {
            for (int i = 0; ptgs.getLength() > 0; i++) {
                parsedFormula.readArea(ptgs, ptgs.readByte());
                if (i != 0) {
                    ptgs.readByte();
                }
            }
        } else if (PtgType.isRef3d(b) || PtgType.isArea3d(b)) {
            parsedFormula.readArea(ptgs, b);
        } else {
            return null;
        }
        return parsedFormula;
    }

    private void readArea(FormulaPtgWriter ptgs, byte b) {
        ExtAreaRef area = new ExtAreaRef();
        if (PtgType.isRef3d(b)) {
            ptgs.readExtAreaRef(area);
        } else {
            ptgs.readExtAreaRef4(area);
        }
        areas.add(area);
    }

    /**
     * @return the sheet of the first area.
     */
    public int getSheetIndex() {
        return ((ExtAreaRef)areas.get(0)).getFirstSheet();
    }

    public int getAreaCount() {
        return areas.size();
    }

    public AreaRef getArea(int index) {
        return (AreaRef)areas.get(index);
    }
}
