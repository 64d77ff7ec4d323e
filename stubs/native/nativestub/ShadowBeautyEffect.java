// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of BeautyEffect. No served package does beauty filters, so smoothing is a
// box blur of radius smoothAmount and whitening moves each channel brightenAmount / 20 of the way
// to white.
package nativestub;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.natives.BeautyEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(BeautyEffect.class)
public class ShadowBeautyEffect {
    private static ByteBuffer current;

    /**
     * The buffer holds the width, the height, then the ARGB pixels.
     */
    @Implementation
    protected static ByteBuffer jniStoreBitmapData(Bitmap sourceBmp) {
        int[] pixels = Pixels.of(sourceBmp);
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 * pixels.length);
        buffer.putInt(0, sourceBmp.getWidth()).putInt(4, sourceBmp.getHeight());
        buffer.position(8);
        buffer.asIntBuffer().put(pixels);
        buffer.position(0);
        return buffer;
    }

    @Implementation
    protected static boolean jniInitMagicBeautify(ByteBuffer descByteBuffer) {
        current = descByteBuffer;
        return descByteBuffer != null;
    }

    @Implementation
    protected static void jniStartBeauty(float smoothAmount, float brightenAmount) {
        int w = current.getInt(0), h = current.getInt(4);
        int[] pixels = Pixels.boxBlur(pixels(current), w, h, Math.round(smoothAmount));
        double whiten = Math.max(0, Math.min(1, brightenAmount / 20));
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Pixels.argb(Pixels.alpha(p), Pixels.red(p) + (255 - Pixels.red(p)) * whiten,
                    Pixels.green(p) + (255 - Pixels.green(p)) * whiten, Pixels.blue(p) + (255 - Pixels.blue(p)) * whiten);
        }
        current.position(8);
        current.asIntBuffer().put(pixels);
        current.position(0);
    }

    @Implementation
    protected static Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer bf) {
        return Pixels.bitmap(pixels(bf), bf.getInt(0), bf.getInt(4));
    }

    @Implementation
    protected static void jniFreeBitmapData(ByteBuffer bf) {
        bf.clear();
    }

    @Implementation
    protected static void jniUnInitMagicBeautify() {
        current = null;
    }

    private static int[] pixels(ByteBuffer buffer) {
        int[] pixels = new int[buffer.getInt(0) * buffer.getInt(4)];
        buffer.position(8);
        buffer.asIntBuffer().get(pixels);
        buffer.position(0);
        return pixels;
    }
}
