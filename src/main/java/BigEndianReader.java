/**
 * Combines two consecutive bytes, high byte first, into a signed 16-bit value.
 */
public final class BigEndianReader {

	public static final short readShort(byte buffer[], int offset) {
		return (short) (buffer[offset++] << 8 & 0xff00 | buffer[offset] & 0x00ff);
	}
}
