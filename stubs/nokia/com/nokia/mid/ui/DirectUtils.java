/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves. Images it makes are mutable, as on the phone; MicroEmulator's mutable images keep no
 * alpha, so the decoded ARGB pixels are kept beside each image for getPixels to read.
 */
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    private static final Map<Image, int[]> decoded = new WeakHashMap<Image, int[]>();

    public static Image createImage(byte[] data, int offset, int length) {
        Image source = Image.createImage(data, offset, length);
        int width = source.getWidth();
        int height = source.getHeight();
        int[] argb = new int[width * height];
        source.getRGB(argb, 0, width, 0, 0, width, height);

        Image image = Image.createImage(width, height);
        image.getGraphics().drawImage(source, 0, 0, Graphics.LEFT | Graphics.TOP);
        synchronized (decoded) {
            decoded.put(image, argb);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }

    private static class PixelGraphics implements DirectGraphics {

        private final Graphics g;

        PixelGraphics(Graphics g) {
            this.g = g;
        }

        /** Reads, as ARGB 4444, the pixels decoded for an image that createImage made. */
        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            Image image = ((DisplayGraphics) g).getImage();
            int[] argb;
            synchronized (decoded) {
                argb = decoded.get(image);
            }
            // The format argument is never read here, so pixels always come back as ARGB 4444,
            // whereas the Nokia API returns them in the format asked for. Only the array stored by
            // createImage is read, so anything drawn onto the image afterwards does not show up,
            // as it would on the phone.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = argb[(y + row) * image.getWidth() + x + col];
                    pixels[offset + row * scanlength + col] = (short) (((p >>> 28) << 12) | (((p >> 20) & 15) << 8) | (((p >> 12) & 15) << 4) | ((p >> 4) & 15));
                }
            }
        }

        /**
         * Flips come first, then the rotation, counter-clockwise in degrees. MicroEmulator's
         * drawRGB ignores clip and translation, so the pixels go through an RGB image.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int rotation = manipulation & 0x1fff;
            boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
            int outWidth = turned ? height : width;
            int outHeight = turned ? width : height;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xffff;
                    int alpha = (format == TYPE_USHORT_4444_ARGB && transparency) ? (p >> 12) * 0x11 : 0xff;
                    int rgb = ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                    int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                    int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    int dx;
                    int dy;
                    if (rotation == ROTATE_90) {
                        dx = sy;
                        dy = width - 1 - sx;
                    } else if (rotation == ROTATE_180) {
                        dx = width - 1 - sx;
                        dy = height - 1 - sy;
                    } else if (rotation == ROTATE_270) {
                        dx = height - 1 - sy;
                        dy = sx;
                    } else {
                        dx = sx;
                        dy = sy;
                    }
                    argb[dy * outWidth + dx] = (alpha << 24) | rgb;
                }
            }
            g.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
