// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of ImageEnhancer, doing its pixel work on int arrays.
package nativestub;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.natives.ImageEnhancer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageEnhancer.class)
public class ShadowImageEnhancer {

    /**
     * Brightness scales each channel by param1, contrast spreads the channels from the middle by
     * param1 / 2, both blended in by param2 / 255; black-white makes greys up to param1 black,
     * from param2 on white, and keeps the greys between.
     */
    @Implementation
    protected static boolean imageEffect(int effect, Bitmap src, Bitmap dst, double param1, int param2, boolean isBGRSwitch) {
        int[] pixels = Pixels.of(src);
        double strength = param2 / 255.0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int[] c = {Pixels.red(p), Pixels.green(p), Pixels.blue(p)};
            if (effect == ImageEnhancer.EFFECT_BLACK_WHITE) {
                int grey = (c[0] * 299 + c[1] * 587 + c[2] * 114) / 1000;
                grey = grey <= param1 ? 0 : grey >= param2 ? 255 : grey;
                c[0] = c[1] = c[2] = grey;
            } else if (effect == ImageEnhancer.EFFECT_BRIGHTNESS || effect == ImageEnhancer.EFFECT_CONTRAST) {
                for (int k = 0; k < 3; k++) {
                    double changed = effect == ImageEnhancer.EFFECT_BRIGHTNESS ? c[k] * param1 : 128 + (c[k] - 128) * param1 / 2;
                    c[k] = Pixels.clamp(c[k] + (changed - c[k]) * strength);
                }
            } else {
                return false;
            }
            pixels[i] = Pixels.argb(Pixels.alpha(p), c[0], c[1], c[2]);
        }
        return Pixels.write(dst, pixels, src.getWidth(), src.getHeight());
    }

    /**
     * Every ENHANCE method is a contrast stretch here: each channel's range is spread over 0 to
     * 255. A param1 above 0 first smooths the image with a box blur of that radius.
     */
    @Implementation
    protected static boolean imageEnhance(int effect, Bitmap src, Bitmap dst, int param1, boolean isBGRSwitch) {
        if (effect < ImageEnhancer.ENHANCE_AINDANE || effect > ImageEnhancer.ENHANCE_SEF) {
            return false;
        }
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = Pixels.boxBlur(Pixels.of(src), w, h, param1);
        int[] min = {255, 255, 255};
        int[] max = {0, 0, 0};
        for (int p : pixels) {
            int[] c = {Pixels.red(p), Pixels.green(p), Pixels.blue(p)};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], c[k]);
                max[k] = Math.max(max[k], c[k]);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int[] c = {Pixels.red(p), Pixels.green(p), Pixels.blue(p)};
            for (int k = 0; k < 3; k++) {
                c[k] = max[k] > min[k] ? (c[k] - min[k]) * 255 / (max[k] - min[k]) : c[k];
            }
            pixels[i] = Pixels.argb(Pixels.alpha(p), c[0], c[1], c[2]);
        }
        return Pixels.write(dst, pixels, w, h);
    }
}
