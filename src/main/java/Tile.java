/*
 * Wraps an image loaded from the resource archive as a drawable tile. split cuts it into a
 * row-major grid of sub-tiles that share the same image, and draw shows only a tile's rectangle by
 * clipping to it and shifting the whole image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile
{
	public Image image;

	public short width;
	public short height;

	public int offsetX;
	public int offsetY;

	public Tile(String filename)
	{
		byte[] data = GameCanvas.readResource(filename);
		image = Image.createImage(data, 0, data.length);
		width = (short) image.getWidth();
		height = (short) image.getHeight();
	}

	public Tile(Tile src, int x, int y, int width, int height)
	{
		this.width = (short) width;
		this.height = (short) height;
		image = src.image;
		// Offsets are whole cells, so x 2 with width 16 gives offsetX 32.
		offsetX = x * width;
		offsetY = y * height;
	}

	public Tile[] split(int width, int height)
	{
		// Integer division drops partial cells, so a width of 50 split by 16 gives 3 columns.
		int w = this.width  / width;
		int h = this.height / height;

		Tile[] ret = new Tile[h * w];

		for (int p = 0, y = 0; y < h; ++y)
			for (int x = 0; x < w; ++x)
				ret[p++] = new Tile(this, x, y, width, height);

		return ret;
	}

	public void draw(Graphics g, int x, int y)
	{
		if ((x < -width) || (x > GameCanvas.width) || (y < -height) || (y > GameCanvas.height)) return;

		g.setClip(x, y, width, height);
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}
}
