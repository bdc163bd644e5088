package com.tf.xcom.format.parser;

/**
 * Reads and writes little-endian values in a byte buffer at a position. The buffer grows as
 * bytes are written past its end.
 */
public class ByteArrayParser {

	protected byte[] buffer;
	protected int position;

	/**
	 * Creates an empty parser to write into.
	 */
	public ByteArrayParser() {
		this(0);
	}

	/**
	 * Creates a parser over a zeroed buffer.
	 * @param size the number of bytes in the buffer
	 */
	public ByteArrayParser(int size) {
		this(new byte[size]);
	}

	/**
	 * Creates a parser that reads the given bytes from position 0.
	 * @param buf input buffer
	 */
	public ByteArrayParser(byte[] buf) {
		this.buffer = buf;
	}

	/**
	 * Grows the buffer so that n more bytes fit at the position.
	 */
	public void ensureCapacity(int n) {
		if (position + n > buffer.length) {
			byte[] grown = new byte[Math.max(position + n, buffer.length * 2)];
			System.arraycopy(buffer, 0, grown, 0, buffer.length);
			buffer = grown;
		}
	}

	public void writeByte(byte b) {
		ensureCapacity(1);
		buffer[position++] = b;
	}

	public void writeShort(short s) {
		ensureCapacity(2);
		buffer[position++] = (byte) s;
		buffer[position++] = (byte) (s >> 8);
	}

	public void writeInt(int i) {
		ensureCapacity(4);
		for (int shift = 0; shift < 32; shift += 8) {
			buffer[position++] = (byte) (i >> shift);
		}
	}

	public void writeRawBytes(byte[] b) {
		ensureCapacity(b.length);
		System.arraycopy(b, 0, buffer, position, b.length);
		position += b.length;
	}

	/**
	 * Moves the position by n bytes, leaving them zero.
	 */
	public void skip(int n) {
		ensureCapacity(n);
		position += n;
	}

	public byte readByte() {
		return buffer[position++];
	}

	public short readShort() {
		short s = (short) ((buffer[position] & 255) | (buffer[position + 1] << 8));
		position += 2;
		return s;
	}

	public int readInt() {
		int i = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			i |= (buffer[position++] & 255) << shift;
		}
		return i;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * @return the count of bytes still to read from the position
	 */
	public int getLength() {
		return buffer.length - position;
	}

	/**
	 * @return the bytes written so far, from 0 to the position
	 */
	public byte[] toByteArray() {
		byte[] bytes = new byte[position];
		System.arraycopy(buffer, 0, bytes, 0, position);
		return bytes;
	}
}
