import javax.microedition.lcdui.Graphics;

/**
 * The digit font: cells of one size cut from a single image, cell i drawing the character '0' + i.
 */
public class SpriteSheet
{
	private Tile[] cells;

	private int charWidth;
	public int charHeight;

	public SpriteSheet(String filename, int charWidth, int charHeight)
	{
		cells = new Tile(filename).split(charWidth, charHeight);
		this.charWidth = charWidth;
		this.charHeight = charHeight;
	}

	public int stringWidth(String s)
	{
		return s.length() * charWidth;
	}

	/**
	 * Draws the digits of s from its top-left corner; other characters leave a blank cell.
	 * Tile.draw narrows the clip, so the caller's clip is put back afterwards.
	 */
	public void drawString(Graphics g, String s, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		for (int i = 0; i < s.length(); ++i)
		{
			int cell = s.charAt(i) - '0';

			if (cell >= 0 && cell < cells.length)
				cells[cell].draw(g, x + i * charWidth, y);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
