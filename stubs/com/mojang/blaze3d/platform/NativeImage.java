// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: only what the mod calls.
package com.mojang.blaze3d.platform;

/** An image in memory, pixels as ARGB. */
public final class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }
}
