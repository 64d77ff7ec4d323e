// Part of the stand-in for the native library ocrLibrary (not in the repo, served by no
// registry): pixel work shared by its shadows, done through int ARGB arrays because Canvas and
// Matrix draw nothing under Robolectric's default graphics.
package nativestub;

import android.graphics.Bitmap;

final class Pixels {
    private Pixels() {
    }

    static int[] of(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    static Bitmap bitmap(int[] pixels, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Writes pixels into dst when their sizes agree.
     */
    static boolean write(Bitmap dst, int[] pixels, int w, int h) {
        if (dst.getWidth() != w || dst.getHeight() != h) {
            return false;
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /**
     * The foreground: pixels whose colour differs from the border colour, taken at the top left.
     */
    static boolean[] foreground(int[] pixels) {
        int border = pixels[0];
        boolean[] mask = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int diff = Math.max(Math.abs(red(p) - red(border)),
                    Math.max(Math.abs(green(p) - green(border)), Math.abs(blue(p) - blue(border))));
            mask[i] = diff > 40;
        }
        return mask;
    }

    /**
     * The foreground's bounding box {x1, y1, x2, y2}, x2 and y2 exclusive, with its pixel count;
     * null when there is no foreground.
     */
    static int[] bounds(boolean[] mask, int w) {
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = -1, y2 = -1, count = 0;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                int x = i % w, y = i / w;
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x + 1);
                y2 = Math.max(y2, y + 1);
                count++;
            }
        }
        return count == 0 ? null : new int[]{x1, y1, x2, y2, count};
    }

    static int[] resize(int[] pixels, int w, int h, int newW, int newH) {
        int[] out = new int[newW * newH];
        for (int y = 0; y < newH; y++) {
            for (int x = 0; x < newW; x++) {
                out[y * newW + x] = pixels[(y * h / newH) * w + x * w / newW];
            }
        }
        return out;
    }

    /**
     * A box blur of the given radius, each channel averaged over the square around the pixel.
     */
    static int[] boxBlur(int[] pixels, int w, int h, int radius) {
        if (radius <= 0) {
            return pixels.clone();
        }
        return blurPass(blurPass(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
    }

    private static int[] blurPass(int[] src, int w, int h, int radius, int step, int lineStep) {
        int[] out = new int[src.length];
        int lines = step == 1 ? h : w;
        int length = step == 1 ? w : h;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = src[start + k * step];
                    a += alpha(p);
                    r += red(p);
                    g += green(p);
                    b += blue(p);
                    n++;
                }
                out[start + i * step] = argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }

    static int alpha(int p) {
        return p >>> 24;
    }

    static int red(int p) {
        return (p >> 16) & 0xFF;
    }

    static int green(int p) {
        return (p >> 8) & 0xFF;
    }

    static int blue(int p) {
        return p & 0xFF;
    }

    static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    static int argb(double a, double r, double g, double b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }
}
