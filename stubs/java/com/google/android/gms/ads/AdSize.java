// Stand-in for the ad service's banner size (the ad SDK is not available), in dp. SMART_BANNER
// (-1 x -2) takes the full width and the default banner height.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
