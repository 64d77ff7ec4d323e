// Stand-in for the native library ocrLibrary (not in the repo, served by no registry): a
// Robolectric shadow of DocDetector. No served package finds document corners, so the document
// is the region that differs from the border colour, and its corners the extreme points of it.
package nativestub;

import android.graphics.Bitmap;

import com.obrilor.ocrlibrary.DocDetectResult;
import com.obrilor.ocrlibrary.FloatPoint;
import com.obrilor.ocrlibrary.natives.DocDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DocDetector.class)
public class ShadowDocDetector {

    @Implementation
    protected static DocDetectResult detectDocKeyPoints(Bitmap bitmap) {
        int w = bitmap.getWidth();
        boolean[] mask = Pixels.foreground(Pixels.of(bitmap));
        // the corners maximise -x-y, x-y, -x+y and x+y
        int[] best = new int[4];
        int[] score = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < mask.length; i++) {
            if (!mask[i]) {
                continue;
            }
            int x = i % w, y = i / w;
            int[] s = {-x - y, x - y, y - x, x + y};
            for (int k = 0; k < 4; k++) {
                if (s[k] > score[k]) {
                    score[k] = s[k];
                    best[k] = i;
                }
            }
        }
        if (score[0] == Integer.MIN_VALUE) {
            return null;
        }
        FloatPoint[] corners = new FloatPoint[4];
        for (int k = 0; k < 4; k++) {
            corners[k] = new FloatPoint(best[k] % w, best[k] / w);
        }
        return new DocDetectResult(corners[0], corners[1], corners[2], corners[3], w, bitmap.getHeight());
    }
}
