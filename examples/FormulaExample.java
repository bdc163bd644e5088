import com.tf.ccdoc.CellGrid;
import com.tf.ccdoc.CellTable;
import com.tf.ccdoc.ExtAreaRef;
import com.tf.ccdoc.FormulaContext;
import com.tf.ccformula.ErrorCode;
import com.tf.ccformula.FormulaEvaluator;
import com.tf.ccformula.FormulaPtgWriter;

/**
 * A caller's part, as a chart's: builds a book, writes a reference token for one column of it,
 * and asks the evaluator for the texts and numbers there.
 */
public class FormulaExample {
    public static void main(String[] args) {
        FormulaContext book = new FormulaContext();
        CellGrid sheet = ((CellTable)book.getCellTables().get(0)).addSheet();
        sheet.setValue(0, 1, Double.valueOf(3));
        sheet.setValue(1, 1, Double.valueOf(2.5));
        sheet.setValue(2, 1, "East");
        sheet.setValue(3, 1, ErrorCode.parse("#DIV/0!"));

        // B1:B4 of the first sheet, all absolute
        ExtAreaRef area = new ExtAreaRef();
        area.setArea(true, 0, true, 1, true, 3, true, 1);
        area.setFirstSheetIndex(0);
        area.setLastSheetIndex(0);
        area.setExternRefIndex(book.getExternSheetIndex(0, 0, null));

        FormulaPtgWriter writer = new FormulaPtgWriter(book);
        writer.writeExtAreaRefPtg((byte)0, area);
        byte[] token = writer.toByteArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < token.length; i++) {
            hex.append(String.format(" %02x", token[i]));
        }
        System.out.println("token:" + hex);

        FormulaEvaluator evaluator = new FormulaEvaluator(book);
        String[] texts = evaluator.getStrings(token, false);
        for (int i = 0; i < texts.length; i++) {
            System.out.println("text: " + texts[i]);
        }
        Double[] numbers = evaluator.getNumbers(token);
        for (int i = 0; i < numbers.length; i++) {
            System.out.println("number: " + numbers[i]);
        }
    }
}
