/*
 * Draws proportional text from one atlas image, using glyph geometry read from a binary resource.
 * The constructor reads atlas rectangles and per-code lists of up to two placed rectangles, gives
 * the characters of the given ranges consecutive codes, loads the atlas and derives each code's
 * advance. Measuring and drawing walk a character range packed as begin << 16 | end. adjustSpacing
 * rewrites the offsets and advances that both of them use.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public int spacing = 0;
	/**
	 * Atlas rectangle per entry, indexed by the numbers stored in partEntries; a zero height marks
	 * an entry with nothing to draw.
	 */
	private byte[] entryWidths;
	private byte[] entryHeights;
	private short[] entryX;
	private short[] entryY;
	/**
	 * Maps a character value to its code, read back with & 255; characters inside no range keep
	 * code 0.
	 */
	private byte[] charCodes;

	private Image atlas;
	private int maxHeight;
	private byte[] codeHeights;
	/**
	 * Two slots per code, at code*2 and code*2+1; partCounts says how many of them are used.
	 */
	private byte[] partX;
	private byte[] partY;
	private short[] partEntries;
	private byte[] partCounts;
	private byte[] advances;
	private int codeCount;
	public int lineHeight;
	public int spaceWidth;

	public BitmapFont(final String resName, final String ranges, final int [] replacedColors,  final int [] newColors)	{
		DataInputStream stream = null;
		try {
			final DataInputStream i = ResourceLoader.openResourceStream(resName+".fbd");
			// Closed below on success and on a read error alike.
			stream = i;
			// Each entry record is x and y as shorts, then width and height as bytes; a read error
			// is swallowed and leaves the later fields unset.
			final int entryCount = i.readInt();
			entryX = new short[entryCount];
			entryY = new short[entryCount];
			entryWidths = new byte[entryCount];
			entryHeights = new byte[entryCount];
			for (int a = 0; a < entryCount; a++) {
				entryX[a] = i.readShort();
				entryY[a] = i.readShort();
				entryWidths[a] = i.readByte();
				entryHeights[a] = i.readByte();
			}
			codeCount = i.readInt();
			partX = new byte[codeCount*2];
			partY = new byte[codeCount*2];
			codeHeights = new byte[codeCount];
			partEntries = new short[codeCount*2];
			partCounts = new byte[codeCount];
			for (int c = 0; c < codeCount; c++) {
				codeHeights[c] = i.readByte();
				final byte parts = i.readByte();
				partCounts[c] = parts;
				// each code consists of up to two atlas entries
				for (int p = 0; p < parts; p++) {
					partEntries[c*2+p] = i.readShort();
					partX[c*2+p] = i.readByte();
					partY[c*2+p] = i.readByte();
				}
			}
			lineHeight = i.readInt();
		}
		catch(final Exception e) {
		}
		finally {
			try {
				stream.close();
			}
			catch(final Exception e) {
			}
		}
		
		// ranges holds pairs of a start character and an inclusive end character; the largest end
		// sizes charCodes.
		char maxRangeChar = 0;
		for(int i = 0; i < ranges.length()-1; i += 2) {
			final char endChar = ranges.charAt(i+1);
			if(endChar > maxRangeChar) {
				maxRangeChar = endChar;
			}
		}
		charCodes = new byte[maxRangeChar+1];
		// Codes run on across ranges: with ranges "09AZ", '0' to '9' get 0 to 9 and 'A' to 'Z' get
		// 10 to 35.
		int curCode = 0;
		for(int i = 0; i < ranges.length()-1; i += 2) {
			final char startChar = ranges.charAt(i);
			final char endChar = ranges.charAt(i+1);
			for(int c = startChar; c <= endChar; c++) {
				charCodes[c] = (byte)curCode++;
			}
		}

		maxHeight = 0;
		for (int c = 0; c < codeHeights.length; c++) {
			if(codeHeights[c] > maxHeight) {
				maxHeight = codeHeights[c];
			}
		}
		
		try {
			if(replacedColors != null) {
				atlas = ResourceLoader.loadPaletteImage(resName+".png", replacedColors, newColors);
			}
			else {
				atlas = ResourceLoader.loadImage(resName);
			}
		}
		catch(final Exception e) {
		}
		// The advance spans from the leftmost part's x to the rightmost part edge; an invisible
		// entry gives its own width instead.
		advances = new byte[codeCount];
		for (int index = 0; index < codeCount; index++) {
			int minXOffset = 1000000;
			int bearingRight = 0;
			for (int i = 0; i < partCounts[index]; i++) {
				final int entry = partEntries[index*2+i];
				if(entryHeights[entry] == 0) { // letter without visible part has zero offsets
					bearingRight = entryWidths[entry];
					minXOffset = 0;
					break;
				}
				if(bearingRight < partX[index*2+i]+entryWidths[entry]) {
					bearingRight = partX[index*2+i]+entryWidths[entry];
				}
				if(minXOffset > partX[index*2+i]) {
					minXOffset = partX[index*2+i];
				}
			}
			// One part at partX 1 with width 6 gives bearingRight 7, minXOffset 1 and an advance
			// of 6.
			advances[index] = (byte)(bearingRight-minXOffset);
		}
		spaceWidth = measure(" ");
	}

	public final int measureRange(final String str, final int range) {
		int width = 0;
		// Begin is the upper 16 bits and end the lower 16; only end is clamped to the string
		// length.
		int beginIndex = range>>16;
		int endIndex = range&0xFFFF;
		if(endIndex > str.length()) {
			endIndex = str.length();
		}
		for (int a = beginIndex; a < endIndex; a++) {
			char c = str.charAt(a);
			if(c == '\u2122') {
				c = (char)0xB0;
			}
			// Characters must not exceed the largest range end, or indexing charCodes throws.
			width += advances[charCodes[c]&255]+spacing;
		}
		return width;
	}

	public final int measure(String str) {
		return measureRange(str, (0<<16)|str.length());
	}

	
	/**
	 * Makes the characters beginCode to endCode inclusive equally wide: each gets the widest
	 * advance among them, and its visible parts move right by half the extra width to centre it.
	 */
	public final void adjustSpacing(final int beginCode, final int endCode) {
		int maxWidth = 0;
		for (int a = beginCode; a <= endCode; a++) {
			if(maxWidth < advances[charCodes[a]&255]) {
				maxWidth = advances[charCodes[a]&255];
			}
		}
		for (int a = beginCode; a <= endCode; a++) {
			final int code = charCodes[a]&255;
			// The shift rounds up: a widest advance of 7 and an advance of 4 give (7-4+1)>>1 = 2.
			final int offs = maxWidth-advances[code]+1>>1;
			if(offs > 0) {
				for (int i = 0; i < partCounts[code]; i++) {
					final int entry = partEntries[code*2+i];
					if(entryHeights[entry] != 0) {
						partX[code*2+i] += offs;
					}
				}
			}
			advances[code] = (byte)maxWidth;
		}
	}

	
	public final void drawRange(final Graphics g, final int range, final String str, int x, int y, boolean forceClip) {
		int beginIndex = range>>16;
		int endIndex = range&0xFFFF;
		// The caller's clip is saved because each part replaces it; it is restored after the loop.
		int restoreClipWidth = g.getClipWidth();
		int restoreClipHeight = g.getClipHeight();
		int restoreClipX = g.getClipX();
		int restoreClipY = g.getClipY();
		for (int a = beginIndex; a < endIndex; a++) {
			char c = str.charAt(a);
			if(c == '\u2122') {
				c = (char)0xB0;
			}
			final int code = charCodes[c]&255;

			// A code of height 8 in a font whose tallest code is 10 is drawn 2 pixels lower.
			final int vOff = maxHeight-codeHeights[code];
			for (int i = 0; i < partCounts[code]; i++) {
				final int entry = partEntries[code*2+i];
				if(entryHeights[entry] == 0) {
					continue;
				}
				final int xP = x+partX[code*2+i];
				final int yP = y+vOff+partY[code*2+i];
				// Clipping to the entry's on-screen rectangle lets the whole atlas be drawn with
				// the entry's corner at xP, yP while only that entry shows.
				g.setClip(xP,yP,entryWidths[entry],entryHeights[entry]);
				if(forceClip){
					// Without forceClip the part clip replaces the caller's, so glyphs can draw
					// outside it; with forceClip the two clips are intersected.
					g.clipRect(restoreClipX,restoreClipY, restoreClipWidth,restoreClipHeight);
				}
				g.drawImage(atlas, xP-entryX[entry], yP-entryY[entry], 0);
			}
			x += advances[code]+spacing;
		}
		g.setClip(restoreClipX, restoreClipY, restoreClipWidth, restoreClipHeight);
	}

	public final void drawText(final Graphics g, final String str, final int x, final int y) {
		drawRange(g, (0<<16)|str.length(), str, x, y, false);
	}

	public final void drawRangePlain(final Graphics g, final int range, final String str, final int x, final int y) {
		drawRange(g, range, str, x, y, false);
	}

	// anchor bits: 1 centers horizontally, 2 aligns right, 4 centers vertically, 8 aligns bottom
	public final void drawAlignedRange(final Graphics g, final int range, final String str, int x, int y, final int anchor) {
		if((anchor&1) != 0) {
			// Alignment uses the width of the whole string and lineHeight, not those of the given
			// range; bit 1 wins over bit 2 and bit 4 over bit 8.
			x -= measure(str)>>1;
		}
		else if((anchor&2) != 0) {
			x -= measure(str);
		}
		if((anchor&4) != 0) {
			y -= lineHeight>>1;
		}
		else if((anchor&8) != 0) {
			y -= lineHeight;
		}
		drawRange(g, range, str, x, y, false);
	}

	public final void drawAligned(final Graphics g, final String str, final int x, final int y, final int anchor) {
		drawAlignedRange(g, str.length(), str, x, y, anchor);
	}
	/**
	 * Works like drawRange, except that every part is drawn 4 pixels further left; the pen
	 * position and the advances are unchanged.
	 */
	private void drawRangeShifted(final Graphics g, final int range, final String str, int x, int y, boolean forceClip) {
		int beginIndex = range>>16;
		int endIndex = range&0xFFFF;
		int restoreClipWidth = g.getClipWidth();
		int restoreClipHeight = g.getClipHeight();
		int restoreClipX = g.getClipX();
		int restoreClipY = g.getClipY();
		for (int a = beginIndex; a < endIndex; a++) {
			char c = str.charAt(a);
			if(c == '\u2122') {
				c = (char)0xB0;
			}
			final int code = charCodes[c]&255;

			final int vOff = maxHeight-codeHeights[code];
			for (int i = 0; i < partCounts[code]; i++) {
				final int entry = partEntries[code*2+i];
				if(entryHeights[entry] == 0) {
					continue;
				}
				final int xP = x+partX[code*2+i]-4;
				final int yP = y+vOff+partY[code*2+i];
				g.setClip(xP,yP,entryWidths[entry],entryHeights[entry]);
				if(forceClip){
					g.clipRect(restoreClipX,restoreClipY, restoreClipWidth,restoreClipHeight);
				}
				g.drawImage(atlas, xP-entryX[entry], yP-entryY[entry], 0);
			}
			x += advances[code]+spacing;
		}
		g.setClip(restoreClipX, restoreClipY, restoreClipWidth, restoreClipHeight);
	}

	public final void drawShifted(final Graphics g, final String str, final int x, final int y) {
		this.drawRangeShifted(g, str.length(), str, x, y, false);
	}
}
