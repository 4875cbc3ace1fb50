// Stand-in for Minecraft's NativeImage: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image held in memory as ARGB ints (0xAARRGGBB). Reads and writes PNG. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * Here zeroed has no effect because a Java array always starts zeroed; the game allocates
     * native memory and leaves it uncleared when zeroed is false.
     */
    public NativeImage(int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        // ImageIO takes any format it has a reader for, such as JPEG or BMP, while the game's
        // reader accepts only PNG data.
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels;
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }

    /** The pixel as 0xAARRGGBB. */
    public int getPixel(int x, int y) {
        check(x, y);
        return pixels()[y * width + x];
    }

    /** Sets the pixel from 0xAARRGGBB. */
    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels()[y * width + x] = argb;
    }

    /**
     * Copies the w×h area at (srcX, srcY) of this image to (destX, destY) of dest, optionally
     * mirrored.
     */
    public void copyRect(NativeImage dest, int srcX, int srcY, int destX, int destY, int w, int h,
                         boolean flipX, boolean flipY) {
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int sx = srcX + (flipX ? w - 1 - dx : dx);
                int sy = srcY + (flipY ? h - 1 - dy : dy);
                dest.setPixel(destX + dx, destY + dy, getPixel(sx, sy));
            }
        }
    }

    private BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels(), 0, width);
        return image;
    }

    public void writeToFile(Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            ImageIO.write(toBufferedImage(), "png", out);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
