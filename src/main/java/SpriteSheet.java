import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	protected byte[] data;		
	public SpriteSheet(byte[] d) {
		data = d;
		// Byte 2 is the column count, and a table of 12-byte frame entries starts at offset 4. The
		// short and byte after that table give dataSize and rows.
		columns = data[0x2];
		dataSize = BigEndianReader.readShort(data, 12 * columns + 4);
		rows = data[12 * columns + 6] & 0xff;
		images = new Image[columns * rows];
	}
	
	public final void loadImages(int l, int i) {
		int j = 0;
		int k = 0;
		int i1 = columns - 1;
		int j1 = rows - 1;
		if (l != -1){
			i1 = l;
			j = l;
		}
		if (i != -1) {
			j1 = i;
			k = i;
		}
		// A -1 column or row loads all of them; images already cached are kept.
		for(i = k; i <= j1; i++)
			for(int k1 = j; k1 <= i1; k1++)
				if(null == images[i * columns + k1]) {
					byte[] abyte0 = buildPNG(k1, i);
					images[i * columns + k1] = Image.createImage(abyte0, 0, abyte0.length);
				}
	}

	private final byte[] buildPNG(int i, int j){
		int frameStartOffset = 4;
		int frameTotalRgbaSize = BigEndianReader.readShort(data, frameStartOffset + i * 12 + 6) & 0xffff;
		// Output is the header, then 4 bytes, the row's dataSize block, the frame bytes and the
		// trailer.
		byte[] outData = new byte[pngHeader.length + 4 + dataSize + frameTotalRgbaSize + pngTrailer.length];
		System.arraycopy(pngHeader, 0, outData, 0, pngHeader.length);
		// Entry bytes 8-11 fill the 4 bytes after the IHDR data, its CRC slot.
		System.arraycopy(data,  frameStartOffset + 4 + i * 12 + 4, outData, pngHeader.length, 4);
		System.arraycopy(data, frameStartOffset + columns * 12 + j * dataSize + 3, outData, pngHeader.length + 4, dataSize);
		// Entry bytes 4-5 are an unsigned offset of the frame bytes, and bytes 6-7 their length.
		System.arraycopy(data,  dataOffset + (BigEndianReader.readShort(data, frameStartOffset + i * 12 + 4) & 0xffff), outData, pngHeader.length + 4 + dataSize, frameTotalRgbaSize);
		System.arraycopy(pngTrailer, 0, outData, pngHeader.length + 4 + dataSize + frameTotalRgbaSize, pngTrailer.length);
		// These patch the low two bytes of the IHDR width and height and the bit depth.
		outData[18] = data[frameStartOffset + i * 12];
		outData[19] = data[frameStartOffset + i * 12 + 1];
		outData[22] = data[frameStartOffset + i * 12 + 2];
		outData[23] = data[frameStartOffset + i * 12 + 3];
		outData[24] = data[3];
		return outData;
	}

	final int getFrameWidth(int i) { return BigEndianReader.readShort(data, 4 + i * 12); }
	final int getFrameHeight(int i){ return BigEndianReader.readShort(data, 4 + i * 12 + 2); }

	final void drawFrame(Graphics g, int x, int y, int w, int h){
		// 20 is Graphics.TOP | Graphics.LEFT.
		drawFrame(g, x, y, w, h, 20);
	}

	final void drawFrame(Graphics g, int i, int j, int k, int l, int i1){
		if(images[i + columns * j] != null) {
			g.drawImage(images[i + columns * j], k, l, i1);
			return;
		}
		// An uncached frame is rebuilt and decoded on every draw and never stored.
		byte buffer[] = buildPNG(i, j);
		g.drawImage(Image.createImage(buffer, 0, buffer.length), k, l, i1);
	}

	byte columns;
	int rows;
	int dataSize;
	private Image[] images;
	private int dataOffset = 0;
	private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };
	private static byte pngTrailer[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
}
