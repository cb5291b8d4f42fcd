/*
 * Rebuilds PNG images from a packed sheet: after a 4-byte head (column count at byte 2, bit depth
 * at byte 3), each column has a 12-byte record holding width, height, 4 IHDR CRC bytes, a data
 * offset and a data length. Then come the row block size, the row count and one block per row. A
 * frame for a column and row is the template header, patched with the column's size, followed by
 * that row's block and the column's image data. loadImages caches decoded frames; drawFrame uses
 * the cache or decodes a temporary image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	protected byte[] data;		
	public SpriteSheet(byte[] d) {
		data = d;
		columns = data[0x2];
		// The block size and row count follow the column records; with columns = 2 they are read
		// at 28 and 30.
		dataSize = BigEndianReader.readShort(data, 12 * columns + 4);
		rows = data[12 * columns + 6] & 0xff;
		images = new Image[columns * rows];
	}
	
	public final void loadImages(int column, int row) {
		int firstColumn = 0;
		int firstRow = 0;
		int lastColumn = columns - 1;
		int lastRow = rows - 1;
		// Passing -1 for column or row selects every index along that axis.
		if (column != -1){
			lastColumn = column;
			firstColumn = column;
		}
		if (row != -1) {
			lastRow = row;
			firstRow = row;
		}
		for(row = firstRow; row <= lastRow; row++)
			for(column = firstColumn; column <= lastColumn; column++)
				if(null == images[row * columns + column]) {
					byte[] png = buildPNG(column, row);
					images[row * columns + column] = Image.createImage(png, 0, png.length);
				}
	}

	private final byte[] buildPNG(int column, int row){
		int frameStartOffset = 4;
		int frameTotalRgbaSize = BigEndianReader.readShort(data, frameStartOffset + column * 12 + 6) & 0xffff;
		// Template header, 4 CRC bytes, row block, column data and IEND trailer, in that order.
		byte[] outData = new byte[pngHeader.length + 4 + dataSize + frameTotalRgbaSize + pngTrailer.length];
		System.arraycopy(pngHeader, 0, outData, 0, pngHeader.length);
		System.arraycopy(data,  frameStartOffset + 4 + column * 12 + 4, outData, pngHeader.length, 4);
		// Row blocks begin right after the row count byte, so with columns = 2 row 1 starts at 31
		// + dataSize.
		System.arraycopy(data, frameStartOffset + columns * 12 + row * dataSize + 3, outData, pngHeader.length + 4, dataSize);
		System.arraycopy(data,  dataOffset + (BigEndianReader.readShort(data, frameStartOffset + column * 12 + 4) & 0xffff), outData, pngHeader.length + 4 + dataSize, frameTotalRgbaSize);
		System.arraycopy(pngTrailer, 0, outData, pngHeader.length + 4 + dataSize + frameTotalRgbaSize, pngTrailer.length);
		// Overwrites the low two bytes of IHDR width (18–19) and height (22–23); the upper bytes
		// stay zero, so sizes up to 65535 fit.
		outData[18] = data[frameStartOffset + column * 12];
		outData[19] = data[frameStartOffset + column * 12 + 1];
		outData[22] = data[frameStartOffset + column * 12 + 2];
		outData[23] = data[frameStartOffset + column * 12 + 3];
		// Byte 24 is the IHDR bit depth, the same for every frame.
		outData[24] = data[3];
		return outData;
	}

	final int getFrameWidth(int column) { return BigEndianReader.readShort(data, 4 + column * 12); }
	final int getFrameHeight(int column){ return BigEndianReader.readShort(data, 4 + column * 12 + 2); }

	final void drawFrame(Graphics g, int column, int row, int x, int y){
		drawFrame(g, column, row, x, y, Graphics.TOP | Graphics.LEFT);
	}

	final void drawFrame(Graphics g, int column, int row, int x, int y, int anchor){
		if(images[column + columns * row] != null) {
			g.drawImage(images[column + columns * row], x, y, anchor);
			return;
		}
		// Uncached frames are decoded on every call and not stored.
		byte buffer[] = buildPNG(column, row);
		g.drawImage(Image.createImage(buffer, 0, buffer.length), x, y, anchor);
	}

	byte columns;
	int rows;
	int dataSize;
	private Image[] images;
	/**
	 * Base added to each column's data offset; at zero, offsets count from the start of data.
	 */
	private int dataOffset = 0;
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };
	private static byte pngTrailer[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
}
