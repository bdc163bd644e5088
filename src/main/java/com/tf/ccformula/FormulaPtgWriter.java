package com.tf.ccformula;

import com.tf.calcview.util.NumberUtil;
import com.tf.ccdoc.AreaRef;
import com.tf.ccdoc.CellTable;
import com.tf.ccdoc.ExtAreaRef;
import com.tf.ccdoc.ExternRef;
import com.tf.ccdoc.FormulaContext;
import com.tf.ccfilter.ptgs.PtgConstants;
import com.tf.xcom.format.parser.ByteArrayParser;

import java.io.UnsupportedEncodingException;

/**
 * Writes formula tokens into the inherited byte buffer and reads them back. Each coordinate is a
 * 32-bit int whose bit 31 marks a relative reference and whose bit 30 carries the sign. The
 * context is used only for extern sheet and book lookups.
 */
public class FormulaPtgWriter extends ByteArrayParser implements PtgConstants {

	public final static int SIZE_8 = 8;
	public final static int SIZE_10 = 10;
	public final static int SIZE_16 = 16;
	public final static int SIZE_18 = 18;
	
	private FormulaContext context;


	/**
	 * Creates a new bit oriented Byte array parser.
	 */
	public FormulaPtgWriter(FormulaContext context) {
		super();
		setContext(context);
	}

	/**
	 * Creates a new bit oriented Byte array parser.
	 * @param size the Number of input bytes to read/write
	 */
	public FormulaPtgWriter(FormulaContext context, int size) {
		super(size);
		
		setContext(context);
	}

	/**
	 * Creates a new bit oriented Byte array parser.
	 * @param buf input buffer
	 */
	public FormulaPtgWriter(FormulaContext context, byte[] buf) {
		super(buf);
		
		setContext(context);
	}
	
	public final void setContext(FormulaContext context) {
		this.context = context;
	}
	

	/**
	 * Writes the given String up to 255 bytes
	 *
	 * @param s String to write
	 * @exception ArrayStoreException the encoded string is longer than 255 bytes
	 */
	public final void writeString(String s) throws ArrayStoreException {
		// getBytes() uses the platform default charset. The prefix is a byte count, not a
		// character count, since multi-byte charsets can give more bytes than characters.
		byte[] strBytes = s.getBytes();
		// Room for the prefix byte plus the data is reserved before the length check.
		ensureCapacity(strBytes.length + 2);
		if (strBytes.length > 255) { // the string character count is saved as one byte, so put it in.
			// each character ends as a byte
			throw new ArrayStoreException();
		}

		buffer[position++] = (byte) strBytes.length;
		writeRawBytes(strBytes);
	}
	
	/**
	 * Writes the given String encoded in the given charset, up to 255 bytes
	 *
	 * @param s
	 * @param logicCharSet
	 * @throws ArrayStoreException
	 */
	public final void writeStringInCharset(String s, String logicCharSet) throws ArrayStoreException {
		try {
			// If the charset is unsupported, the exception is thrown here, before any byte is
			// written, so the position is unchanged.
			byte[] strBytes = s.getBytes(logicCharSet);
			ensureCapacity(strBytes.length + 2);
			if (strBytes.length > 255) { // the string character count is saved as one byte, so put it in.
				// each character ends as a byte
				throw new ArrayStoreException();
			}

			buffer[position++] = (byte) strBytes.length;
			writeRawBytes(strBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the given byte array from pos to length.
	 *
	 * @param buf - to be copied into the Buffer.
	 * @param pos - start position in the given byte array.
	 * @param length - number of bytes to copy.
	 */
	public final void writeBytes(byte[] buf, int pos, int length) {
		
		// A zero length returns before ensureCapacity and arraycopy, leaving the buffer and
		// position untouched.
		if (length == 0) {
			return;
		}

		ensureCapacity(length);

		System.arraycopy(buf,pos, this.buffer, this.position, length);

		this.position += length;
	}

	/**
	 * Writes the base data of a ptg
	 */
	public final void writeAreaPtgWithOffset(byte opc, int firstSheet, int lastSheet, int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel, boolean lastRowRel, boolean firstColRel, boolean lastColRel, int externRef) {
		if (firstRow == lastRow && firstCol == lastCol) { // ref ptg
			writeAreaIndexPtg((byte)(opc+PTG_REF_3D), firstSheet, lastSheet, firstRow, firstCol, firstRowRel, firstColRel, externRef);
		} else { // area ptg
			writeExtendedAreaPtg((byte)(opc+PTG_AREA_3D), firstSheet, lastSheet, firstRow, lastRow, firstCol, lastCol, firstRowRel, lastRowRel, firstColRel, lastColRel, externRef);
		}
	}
	

	/**
	 * Writes the base data of a ptg
	 */
	public final void writeAreaRefPtg(byte opc, int firstSheet, int lastSheet, AreaRef areaRef, int externRef) {
		// The area fields fill the parameters in order (first row, last row, first col, last col).
		// The single-cell form is therefore chosen only when first row equals last row and first
		// col equals last col.
		this.writeAreaPtgWithOffset(opc, firstSheet, lastSheet, areaRef.getFirstRow(), areaRef.getLastRow(), areaRef.getFirstCol(), areaRef.getLastCol(), areaRef.isFirstRowRelative(), areaRef.isLastRowRelative(), areaRef.isFirstColRelative(), areaRef.isLastColRelative(), externRef);
	}	
	
	/**
	 * @param opc
	 * @param areaRef
	 */
	public final void writeExtAreaRefPtg(byte opc, ExtAreaRef areaRef) {
		// The sheet indices are used for the extern sheet lookup only when the extern index is -1.
		this.writeAreaPtgWithOffset(opc, areaRef.getFirstSheet(), areaRef.getLastSheet(), areaRef.getFirstRow(), areaRef.getLastRow(), areaRef.getFirstCol(), areaRef.getLastCol(), areaRef.isFirstRowRelative(), areaRef.isLastRowRelative(), areaRef.isFirstColRelative(), areaRef.isLastColRelative(), areaRef.getExternIndex());
	}
	

	/**
	 * Writes the base data of a ptg
	 *
	 * @param id
	 */
	public final void writeAreaRef(byte id, AreaRef areaRef) {
		this.writeRefPtg(id, areaRef.getFirstRow(), areaRef.getLastRow(), areaRef.getFirstCol(), areaRef.getLastCol(), areaRef.isFirstRowRelative(), areaRef.isLastRowRelative(), areaRef.isFirstColRelative(), areaRef.isLastColRelative());
	}

	/**
	 * Writes the base data of a ptg
	 *
	 * @param id
	 */
	public final void writeRefPtg(byte id, int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel, boolean lastRowRel, boolean firstColRel, boolean lastColRel) {
		// From writeAreaRef this compares first row with last row and first col with last col. The
		// area form then writes first row, last row, first col, last col, the order
		// readAreaRelative4 expects.
		if(firstRow==lastRow && firstCol==lastCol) // ref ptg
			writeRefHeader((byte)(id + 0x24), firstRow, firstCol, firstRowRel, firstColRel);
		else // area ptg
			writeArea4Ptg((byte)(id + 0x25), firstRow, lastRow, firstCol, lastCol, firstRowRel, lastRowRel, firstColRel, lastColRel);
	}
	
	/**
	 * 
	 * @param row
	 * @param col
	 * @param rowRel
	 * @param colRel
	 */
	public final void writeRowColPair(int row, int col, boolean rowRel, boolean colRel) {
		this.writeFlaggedInt(row, rowRel);
		this.writeFlaggedInt(col, colRel);
	}

	public final void writeRefHeader(byte opc, int row, int col, boolean rowRel, boolean colRel){
		writeByte(opc);
		this.writeFlaggedInt(row, rowRel);
		this.writeFlaggedInt(col, colRel);
	}

	public final void writeArea4Ptg(byte opc, int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel, boolean lastRowRel, boolean firstColRel, boolean lastColRel){
		writeByte(opc);
		this.writeFlaggedInt(firstRow, firstRowRel);
		this.writeFlaggedInt(lastRow, lastRowRel);
		this.writeFlaggedInt(firstCol, firstColRel);
		this.writeFlaggedInt(lastCol, lastColRel);
	}
	
	/**
	 * 
	 * @param firstRow
	 * @param lastRow
	 * @param firstCol
	 * @param lastCol
	 * @param firstRowRel
	 * @param lastRowRel
	 * @param firstColRel
	 * @param lastColRel
	 */
	public final void writeAreaCoords(int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel, boolean lastRowRel, boolean firstColRel, boolean lastColRel) {
		this.writeFlaggedInt(firstRow, firstRowRel);
		this.writeFlaggedInt(lastRow, lastRowRel);
		this.writeFlaggedInt(firstCol, firstColRel);
		this.writeFlaggedInt(lastCol, lastColRel);
	}

	public final void writeAreaIndexPtg(byte opc, int firstSheet, int lastSheet, int row, int col, boolean rowRel, boolean colRel, int externRef){
		writeByte(opc);
		// An index of -1 means no index was given, so one is looked up from the context. It is
		// stored as 16 bits right after the opcode, which is the order readExternRefInto reads.
		if (externRef == -1) {
			writeShort((short)context.getExternSheetIndex(firstSheet, lastSheet,null));
		} else {
			writeShort((short)externRef);
		}
		writeFlaggedInt(row, rowRel);
		writeFlaggedInt(col, colRel);
	}

	public final void writeExtendedAreaPtg(byte opc, int firstSheet, int lastSheet, int firstRow, int lastRow, int firstCol, int lastCol, boolean firstRowRel, boolean lastRowRel, boolean firstColRel, boolean lastColRel, int externRef){
		writeByte(opc);
		if (externRef == -1) {
			writeShort((short)context.getExternSheetIndex(firstSheet, lastSheet,null));
		} else {
			writeShort((short)externRef);
		}
		writeFlaggedInt(firstRow, firstRowRel);
		writeFlaggedInt(lastRow, lastRowRel);
		writeFlaggedInt(firstCol, firstColRel);
		writeFlaggedInt(lastCol, lastColRel);
	}
	
	public final void writeExtRefIndex(ExtAreaRef extRefArea) {
		writeShort((short)context.getExternSheetIndex(extRefArea.getFirstSheet(), extRefArea.getLastSheet(),null));
	}
	
	/**
	 * Writes the value with the highest bit set when it is relative, cleared otherwise.
	 */
	public final void writeFlaggedInt(int writeAbsoluteVal, boolean rel) {
		// An absolute value has bit 31 cleared, a relative one has it set. For example, -2 written
		// as relative stays 0xFFFFFFFE, and written as absolute becomes 0x7FFFFFFE.
		writeInt(rel ? (writeAbsoluteVal | 0x80000000) : (writeAbsoluteVal & 0x7fffffff));
	}
	
	public final void writeBlankPtg() {
		// One opcode byte, then SIZE_8 bytes passed over with skip.
		writeByte((byte) 42);
		skip(SIZE_8);
	}
	
	public final void writeMissingPtg() {
		// One opcode byte, then SIZE_10 bytes passed over with skip.
		writeByte(PTG_REF_ERR_3D);
		skip(SIZE_10);
	}
	
	public final double readDouble() {

		// get the long value's bytes
		long x0 = ((long)buffer[position + 0]  & 255);
		long x1 = ((long)buffer[position + 1]  & 255);
		long x2 = ((long)buffer[position + 2]  & 255);
		long x3 = ((long)buffer[position + 3]  & 255);
		long x4 = ((long)buffer[position + 4]  & 255);
		long x5 = ((long)buffer[position + 5]  & 255);
		long x6 = ((long)buffer[position + 6]  & 255);
		long x7 = ((long)buffer[position + 7]  & 255);

		long v = (x0      ) | (x1 * 0x00000100) | (x2 * 0x00010000) | (x3 * 0x01000000) |
					(x4 * 0x100000000L) | (x5 * 0x10000000000L) |
					(x6 * 0x1000000000000L) | (x7 * 0x100000000000000L);

		position += 8;// 8 bytes are read

		return NumberUtil.normalize(Double.longBitsToDouble(v));
	}

	public final String readString(int subStrLen) {

		// The position moves first, so the string starts at position - subStrLen. The platform
		// default charset decodes it.
		position += subStrLen;
		
		return new String(buffer, position - subStrLen, subStrLen);
	}
	
	public final String readStringInCharset(int subStrLen, String logicCharSet) throws UnsupportedEncodingException {
		position += subStrLen;

		return new String(buffer, position - subStrLen, subStrLen, logicCharSet);
	}
	
	/**
	 * Reads a cell reference as a row and a column coordinate.
	 *
	 * @param area the dest
	 */
	public final void readArea(AreaRef area) {
		int firstCoord, secondCoord;

		// get addresses
		firstCoord  = readInt();
		secondCoord = readInt();
		// get the row and the column
		int row1 = decodeRefValue(firstCoord);
		int col1 = decodeRefValue(secondCoord);

		// write them in the parent indexes
		area.setRef( !(isRelativeFlag(firstCoord)),  row1,
		                     !(isRelativeFlag(secondCoord)), col1);
	}
	
	public final void readAreaRelative(AreaRef area, int cellRow, int cellCol) {
		int firstCoord, secondCoord;

		// get addresses
		firstCoord  = readInt();
		secondCoord = readInt();

		// get the row and the column
		int row1 = decodeRefValue(firstCoord);
		int col1 = decodeRefValue(secondCoord);
		
		boolean isRow1Rel = isRelativeFlag(firstCoord);
		boolean isCol1Rel = isRelativeFlag(secondCoord);

		// Only relative parts are offset by the cell. The column is cut to 16 signed bits and the
		// row is not, so cellCol 3 with offset -5 gives -2.
		int retRow1 = isRow1Rel ? cellRow + row1 : row1;
		int retCol1 = (short) (isCol1Rel ? cellCol + col1 : col1);
		
		area.setRef( !(isRow1Rel), retRow1, !(isCol1Rel), retCol1);
	}

	public final void readArea4(AreaRef area) {
		int firstCoord, secondCoord, thirdCoord, forthCoord;

		// get addresses
		firstCoord  = readInt();
		secondCoord = readInt();
		thirdCoord  = readInt();
		forthCoord  = readInt();
		
		area.setArea( !(isRelativeFlag(firstCoord)), decodeRefValue(firstCoord), !(isRelativeFlag(thirdCoord)),  decodeRefValue(thirdCoord),
					   !(isRelativeFlag(secondCoord)), decodeRefValue(secondCoord), !(isRelativeFlag(forthCoord)), decodeRefValue(forthCoord));
	}
	
	public final void readAreaRelative4(AreaRef area, int cellRow, int cellCol) {
		int firstCoord, secondCoord, thirdCoord, forthCoord;

		// get addresses
		firstCoord  = readInt();
		secondCoord = readInt();
		thirdCoord  = readInt();
		forthCoord  = readInt();

		// get the row and isColAbsolute
		int row1 = decodeRefValue(firstCoord);
		int col1 = decodeRefValue(thirdCoord);
		int row2 = decodeRefValue(secondCoord);
		int col2 = decodeRefValue(forthCoord);
		
		boolean isRow1Rel = isRelativeFlag(firstCoord);
		boolean isCol1Rel = isRelativeFlag(thirdCoord);
		boolean isRow2Rel = isRelativeFlag(secondCoord);
		boolean isCol2Rel = isRelativeFlag(forthCoord);

		int retRow1 = isRow1Rel ? cellRow + row1 : row1;
		int retCol1 = (short) (isCol1Rel ? cellCol + col1 : col1);
		int retRow2 = isRow2Rel ? cellRow + row2 : row2;
		int retCol2 = (short) (isCol2Rel ? cellCol + col2 : col2);
		
		area.setArea( !(isRow1Rel), retRow1, !(isCol1Rel), retCol1,
		                     !(isRow2Rel), retRow2, !(isCol2Rel), retCol2);
	}
	
	public final boolean readExtAreaRef(ExtAreaRef extRefArea) {
		boolean isExtRefAreaValid;
		// The extern index comes before the coordinates, matching the write order.
		isExtRefAreaValid = this.readExternRefInto(extRefArea);
		this.readArea(extRefArea);
		return isExtRefAreaValid;
	}
	
	public final boolean readExtAreaRef4(ExtAreaRef extRefArea) {
		boolean isExtRefAreaValid;
		isExtRefAreaValid = this.readExternRefInto(extRefArea);
		this.readArea4(extRefArea);
		return isExtRefAreaValid;
	}
	
	
	public final boolean readExternRefInto(ExtAreaRef extRefArea) {
		int refIdx;
		
		boolean isExtRefAreaValid = false;
		
		// get the refrence
		refIdx = this.readShort();
		
		// bring the book name, sheet name
		ExternRef externRef = (ExternRef)context.getExternTable().get(refIdx);
		// The area is filled even when this returns false. False only means the book's cell table
		// is not available.
		CellTable cellTable = (CellTable)context.getCellTables().get(externRef.getSheetKey());
		
		if (cellTable.isAvailable()) {
			isExtRefAreaValid = true;
		}
		
		
		extRefArea.setExternRefIndex(refIdx);
		extRefArea.setFirstSheetIndex(externRef.getFirstSheetIndex());
		extRefArea.setLastSheetIndex(externRef.getLastSheetIndex());
		
		return isExtRefAreaValid;
	}
	
	public static final int decodeRefValue(int refValue) {
		// Bit 30 is copied into bit 31, replacing the relative flag. This lets values from -2^30
		// to 2^30-1 survive writeFlaggedInt. For example, 0xFFFFFFFE decodes to -2, and 0x80000007
		// decodes to 7.
		boolean isNegativeFlag = ((refValue & 0x40000000)) == 0x40000000;
		int retValue = refValue & 0x7fffffff;
		if (isNegativeFlag)
			retValue |= 0x80000000;
		return retValue;
	}

    public static final boolean isRelativeFlag(int val) {
        return (val & 0x80000000)!= 0;
    }
    
    /**
     * Clears the highest bit of the given byte.
     * @param ptgVal
     * @return the ptgVal and 0x7f
     */
    public static final byte maskByte7(byte ptgVal) {
      return (byte)(ptgVal & 0x7F);
    }

    /**
     * @param index
     * @return the absolute value of the row index.
     */
    public static final int toRowIndex(int index){
        // Keeps the low 15 bits, so 0x8005 gives 5.
        return index & 0x7FFF;
    }

	public static final int getShortFlagBit(short val) {
		return val & 0x8000;
	}
	
	public static final int getByteFlagBit(byte val) {
		return val & 0x80;
	}
}
