import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of equal frames cut from one image; draws the current frame by clipping to its cell.
 */
public final class Sprite {
	/**
	 * One frame's size; 0 until an image has loaded.
	 */
	public int width;
	public int height;
	private Image image;
	private int column;
	private int row;

	public final void load(final String name, final int columns, final int rows) {
		image = ResourceLoader.loadImage(name);
		if(image != null) {
			width = image.getWidth()/columns;
			height = image.getHeight()/rows;
		}
	}

	public final void setFrame(final int column, final int row) {
		this.column = column;
		this.row = row;
	}

	public final void draw(final Graphics g, final int x, final int y) {
		if(image == null) {
			return;
		}
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		// Clips to the frame's cell, then draws the whole image shifted so that cell lands at x, y.
		g.clipRect(x, y, width, height);
		g.drawImage(image, x-column*width, y-row*height, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
