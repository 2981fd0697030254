/*
 * Holds images as arrays of 16-bit 4444 ARGB pixels for DirectGraphics drawing. Sprites come from
 * a decoded resource, from another sprite's pixels under a new transform, or from one tile copied
 * out of a sheet, which split repeats row by row.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public short[] pixels;
    public short width;
    public short height;
    /**
     * Drawing transform used by draw and drawOpaque; it stays 0 unless the sharing constructor
     * sets it.
     */
    private int transform;
    /**
     * Taken from the first Graphics any draw method receives, then reused by all later draws.
     */
    private static DirectGraphics directGraphics;

    public Sprite(String name) {
        byte[] data = GameCanvas.readResource(name);
        Image image = DirectUtils.createImage(data, 0, data.length);
        this.width = (short)image.getWidth();
        this.height = (short)image.getHeight();
        DirectGraphics imageGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        this.pixels = new short[this.width * this.height];
        // Reads the decoded image as 4444 ARGB shorts, with a row stride equal to the width.
        imageGraphics.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public Sprite(Sprite source, int transform) {
        // Shares the source array rather than copying it.
        this.pixels = source.pixels;
        this.width = source.width;
        this.height = source.height;
        this.transform = transform;
    }

    public Sprite(Sprite source, int column, int row, int tileWidth, int tileHeight) {
        this.width = (short)tileWidth;
        this.height = (short)tileHeight;
        short startX = (short)(column * tileWidth);
        short startY = (short)(row * tileHeight);
        this.pixels = new short[tileWidth * tileHeight];

        for(int line = 0; line < tileHeight; ++line) {
            System.arraycopy(source.pixels, (line + startY) * source.width + startX, this.pixels, line * tileWidth, tileWidth);
        }

    }

    public Sprite[] split(int tileWidth, int tileHeight) {
        // Integer division drops partial tiles: a 100x40 sheet cut into 16x16 gives 6 by 2 = 12
        // tiles.
        int columns = this.width / tileWidth;
        int rows = this.height / tileHeight;
        Sprite[] tiles = new Sprite[rows * columns];
        int index = 0;

        for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
                tiles[index++] = new Sprite(this, column, row, tileWidth, tileHeight);
            }
        }

        return tiles;
    }

    public void draw(Graphics g, int x, int y) {
        // Culls sprites wholly off screen; both bounds are inclusive.
        if (x >= -this.width && x <= GameCanvas.width && y >= -this.height && y <= GameCanvas.height) {
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(g);
            }

            directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, this.transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public void drawTransformed(Graphics g, int x, int y, int transform) {
        if (x >= -this.width && x <= GameCanvas.width && y >= -this.height && y <= GameCanvas.height) {
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(g);
            }

            directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Draws with no off-screen test and reads the pixels in 444 RGB format.
     */
    public void drawOpaque(Graphics g, int x, int y) {
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        directGraphics.drawPixels(this.pixels, true, 0, this.width, x, y, this.width, this.height, this.transform, DirectGraphics.TYPE_USHORT_444_RGB);
    }
}
