// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of ImageEngine, doing its pixel work on int arrays.
package nativestub;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.natives.ImageEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageEngine.class)
public class ShadowImageEngine {

    /**
     * A copy of bitmap1 with the pixels of bitmap2 whose alpha is above threshold laid on it,
     * bitmap2's top left at (x, y).
     */
    @Implementation
    protected static Bitmap createWaterMarkImage(Bitmap bitmap1, Bitmap bitmap2, int x, int y, int threshold) {
        int w = bitmap1.getWidth(), h = bitmap1.getHeight();
        int markW = bitmap2.getWidth(), markH = bitmap2.getHeight();
        int[] pixels = Pixels.of(bitmap1);
        int[] mark = Pixels.of(bitmap2);
        for (int j = 0; j < markH; j++) {
            for (int i = 0; i < markW; i++) {
                int p = mark[j * markW + i];
                if (x + i >= 0 && x + i < w && y + j >= 0 && y + j < h && Pixels.alpha(p) > threshold) {
                    pixels[(y + j) * w + x + i] = p;
                }
            }
        }
        return Pixels.bitmap(pixels, w, h);
    }

    @Implementation
    protected static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Pixels.bitmap(Pixels.resize(Pixels.of(bitmap), bitmap.getWidth(), bitmap.getHeight(), width, height),
                width, height);
    }

    /**
     * ORDER_ROW turns the rows upside down, ORDER_COL mirrors the columns, and each row is then
     * shifted scramble pixels to the right, around.
     */
    @Implementation
    protected static Bitmap encryptImageByOrder(Bitmap bitmap, int order, int scramble) {
        return byOrder(bitmap, order, scramble, false);
    }

    @Implementation
    protected static Bitmap decryptImageByOrder(Bitmap bitmap, int order, int scramble) {
        return byOrder(bitmap, order, scramble, true);
    }

    private static Bitmap byOrder(Bitmap bitmap, int order, int scramble, boolean decrypt) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] src = Pixels.of(bitmap);
        int[] out = new int[src.length];
        int shift = Math.floorMod(scramble, w);
        for (int y = 0; y < h; y++) {
            int fy = (order & ImageEngine.ORDER_ROW) != 0 ? h - 1 - y : y;
            for (int x = 0; x < w; x++) {
                int fx = (order & ImageEngine.ORDER_COL) != 0 ? w - 1 - x : x;
                if (decrypt) {
                    out[y * w + x] = src[fy * w + (fx + shift) % w];
                } else {
                    out[y * w + (x + shift) % w] = src[fy * w + fx];
                }
            }
        }
        return Pixels.bitmap(out, w, h);
    }
}
