/*
 * Static helpers that load resources as bytes, data streams or images, including PNGs whose
 * palette colours are swapped in memory before decoding; big-endian byte readers and writers and a
 * lazily built CRC table support that rewrite. wrapText splits text into packed line ranges
 * measured with a BitmapFont.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	public static int[] crcTable;

	/**
	 * Reads count bytes from off as a big-endian number; with count 3 and the bytes 12 34 56 hex,
	 * the result is 0x123456.
	 */
	public static long readInt(byte[] data, int off, int count) {
		long val = 0;
		int dir = 1;
		if(count < 0) {
			off += count-1;
			dir = -1;
			count = -count;
		}
		do {
			val <<= 8;
			val |= data[off]&0xFF;
			off += dir;
		}
		while(--count > 0);
		return val;
	}

	/**
	 * A positive count writes val big-endian into data[off] to data[off+count-1]; a negative count
	 * writes it little-endian from off.
	 */
	private static void writeInt(byte[] data, int off, int count, long val) {
		int dir = 1;
		if(count > 0) {
			off += count-1;
			dir = -1;
		}
		else {
			count = -count;
		}
		do {
			data[off] = (byte)(val&0xFF);
			off += dir;
			val >>>= 8;
		}
		while(--count > 0);
	}

	public static Image loadImage(String name) {
		Image image = null;
		try {
			// Prefixes a slash and adds .png when the name has no dot; returns null on failure.
			image = Image.createImage('/'+name+(name.indexOf('.')<0?".png":""));
		}
		catch(Exception e) {
		}
		return image;
	}

	/**
	 * off points at the chunk's length field and size covers the whole chunk: length, type, data
	 * and CRC. The CRC-32 of the type and data is written big-endian into the chunk's last four
	 * bytes.
	 */
	public static void writePngCrc(byte[] data, int off, int size) {
		if(crcTable == null) {
			crcTable = new int[256];
			for(int i = 0; i < 256; i++) {
				long val = i;
				for(int j = 0; j < 8; j++) {
					if((val&1) != 0) {
						val = 0xEDB88320L^(val>>>1);
					}
					else {
						val >>>= 1;
					}
				}
				crcTable[i] = (int)val;
			}
		}
		// the CRC covers the chunk type and data, skipping the length field
		int count = size-8;
		int crc = 0xFFFFFFFF;
		int pos = off+4;
		while(--count >= 0) {
			crc = crcTable[(crc^(data[pos++]))&0xFF]^(crc>>>8);
		}
		writeInt(data, off+size-4, 4, crc^0xFFFFFFFFL);
	}

	/**
	 * orig[j] and swap[j] are 0xRRGGBB pairs, and orig must be at least as long as swap. The PNG
	 * must hold a PLTE chunk, or palette stays null and indexing it throws.
	 */
	public static Image loadPaletteImage(final String name, final int[] orig, final int[] swap) {
		System.gc();
		byte[] data = readResourceBytes(name);
		int[] palette = null;
		for(int i = 0; i < data.length; i++) {
			if(data.length-i > 4+8) {
				// Keeps the last PLTE match; the length field 4 bytes before the type, divided by
				// 3, gives the colour count.
				if(data[i] == (byte)'P' && data[i+1] == (byte)'L' && data[i+2] == (byte)'T' && data[i+3] == (byte)'E') {
					palette = new int[] { i, (int)readInt(data, i-4, 4)/3 };
				}
			}
		}
		final int paletteStart = palette[0];
		final int paletteSize = palette[1];
		for(int i = paletteSize; --i >= 0;) {
			final int color = (int)readInt(data, paletteStart+4+i*3, 3);
			for(int j = swap.length; --j >= 0;) {
				if(color == orig[j]) {
					writeInt(data, paletteStart+4+i*3, 3, swap[j]);
					break;
				}
			}
		}
		// The palette chunk spans its length, type, 3 bytes per colour and CRC, so its size is 12
		// plus 3 times the count.
		writePngCrc(data, paletteStart-4, 4+8+paletteSize*3);
		final Image image = Image.createImage(data, 0, data.length);
		return image;
	}

	public static byte[] readResourceBytes(final String name) {
		try {
			final byte[] buf = new byte[512];
			System.gc();
			final InputStream is = name.getClass().getResourceAsStream('/'+name);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int size;
			while((size = is.read(buf)) >= 0) {
				baos.write(buf, 0, size);
			}
			baos.close();
			is.close();
			return baos.toByteArray();
		}
		catch(final Exception e) {
		}
		return null;
	}

	public static DataInputStream openResourceStream(final String name) {
		DataInputStream stream = null;
		try {
			System.gc();
			final InputStream is = name.getClass().getResourceAsStream('/'+name);
			stream = new DataInputStream(is);
		}
		catch(final Exception e) {
		}
		return stream;
	}

	/**
	 * Returns rows of begin << 16 | end line ranges, with at most size lines per row and 20 rows.
	 * Lines break at spaces, newlines, form feeds, hyphens, the end of the text, periods not
	 * followed by a digit, and characters from U+07C0 up. Hyphens, periods and those high
	 * characters stay on their line, and a form feed starts a new row.
	 */
	public static final int[][] wrapText(final String text, final int wrapWidth, int size, final BitmapFont font) {
		int lineEnd = 0;
		int wordStart = 0;
		int wordEnd = 0;
		int lineCount = 0;
		int col = 0;
		final int[][] lines = new int[20][];
		for(int textIndex = 0; textIndex <= text.length(); textIndex++) {
			final char c = textIndex == text.length() ? '\0' : text.charAt(textIndex);
			final boolean isDecimalPoint = c == '.' && textIndex < text.length()-1 && text.charAt(textIndex+1) >= '0' && text.charAt(textIndex+1) <= '9';
			final boolean isInformationLetter = c >= '\u07c0';
			if(c == ' ' || c == '\n' || c == '\f' || c == '-' || c == '\0' || c == '.' && !isDecimalPoint || isInformationLetter) {
				boolean jump = c == '\f' || c == '\n' || c == '\0';
				final boolean includedInLine = c == '-' || c == '.' || isInformationLetter;
				boolean includedInNextLine = false;
				// ranges are packed as start << 16 | end
				if(font.measureRange(text, lineEnd << 16 | (includedInLine ? textIndex+1 : textIndex)) <= wrapWidth) {
					wordStart = (includedInLine ? textIndex+1 : textIndex);
					wordEnd = textIndex+1;
					includedInNextLine = true;
				}
				else {
					jump = true;
				}
				if(jump) {
					// Text past the last row is dropped.
					if(lineCount == lines.length) {
						break;
					}
					if(lines[lineCount] == null) {
						lines[lineCount] = new int[size];
					}
					lines[lineCount][col] = lineEnd << 16 | (wordStart > 0 ? wordStart : (includedInLine ? textIndex+1 : textIndex));
					boolean increasedLine = false;
					if(++col >= size) {
						lineCount++;
						col = 0;
						increasedLine = true;
					}
					lineEnd = wordEnd > 0 ? wordEnd : textIndex+1;
					wordEnd = wordStart = 0;
					if(!includedInNextLine) {
						// the loop increment moves on to lineEnd
						textIndex = lineEnd-1;
						continue;
					}
					// line ends with a break
					if(c == '\f' && !increasedLine) {
						lineCount++;
						col = 0;
					}
				}
			}
		}
		// Counts only the rows before the first unused one, and trims each row at its first 0,
		// since an unwritten column holds 0.
		int countLines = 0;
		for(int i = 0; i < lines.length; i++) {
			if(lines[i] == null) {
				break;
			}
			countLines++;
		}
		final int[][] finalLines = new int[countLines][];
		for(int i = 0; i < countLines; i++) {
			int lineSize = 0;
			for(int j = 0; j < lines[i].length; j++) {
				if(lines[i][j] == 0) {
					break;
				}
				lineSize++;
			}
			finalLines[i] = new int[lineSize];
			for(int j = 0; j < lineSize; j++) {
				finalLines[i][j] = lines[i][j];
			}
		}
		return finalLines;
	}

	public static final void sleep(final int millis) {
		try {
			Thread.sleep(millis);
		}
		catch(final Exception e) {
		}
	}

	/**
	 * Stores the named property in GameScreen.appVersion; returns false if anything throws, such
	 * as when no MIDlet instance is set.
	 */
	public static final boolean loadAppProperty(final String name) {
		try {
			GameScreen.appVersion = MIDletBasic.me.getAppProperty(name);
			return true;
		}
		catch(final Throwable t) {
			return false;
		}
	}
	
}
