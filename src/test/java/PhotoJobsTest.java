/*
 * Tests the photo and document jobs of the OCR channel through a fresh FlutterHost. The call
 * helper turns key and value pairs into a map argument, and each test loads the image path in the
 * reply. Pixels are checked against the photo's grey 240 and its blue (30, 60, 160), so each
 * number traces one property of a job. An empty string or false marks refused input. Two tests
 * drive the plugin classes directly to check how they follow activity attach and detach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrilor.ocrlibrary.natives.ImageEngine;
import com.obrilor.ocrlibrary.ocr_library.OcrLibraryPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The portrait, photo and document jobs of channel com.obrilor.ocrlibrary/ocr_library, on
 * example/photo.png: 120 x 160, light grey, with a blue rectangle from (30, 40) to (89, 159).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    private static final String PHOTO = "example/photo.png";
    /**
     * GREY and BLUE are the photo's two colours as 0xRRGGBB, without alpha.
     */
    private static final int GREY = 0xF0F0F0;
    private static final int BLUE = 0x1E3CA0;
    private FlutterHost host;

    @Before
    public void setUp() {
        host = new FlutterHost();
    }

    /**
     * Arguments are read as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, and no pairs send an empty map rather than null.
     */
    private Object call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.call(FlutterHost.OCR_CHANNEL, method, arguments).value;
    }

    private static JsonObject json(Object reply) {
        return JsonParser.parseString((String) reply).getAsJsonObject();
    }

    @Test
    public void isPersonAndDetectPersonAreaFindThePortrait() throws Exception {
        assertEquals(true, call("isPerson", "path", PHOTO));
        JsonObject area = json(call("detectPersonArea", "path", PHOTO));
        assertEquals(30, area.get("topLeftX").getAsInt());
        assertEquals(40, area.get("topLeftY").getAsInt());
        // The right and bottom of the person area are one past the last blue pixel (89, 159), so
        // 90 - 30 gives the width 60.
        assertEquals(90, area.get("bottomRightX").getAsInt());
        assertEquals(160, area.get("bottomRightY").getAsInt());
        // A 40 x 40 all-white image, saved as PNG so it stays exactly white, must be rejected by
        // both jobs.
        Bitmap plain = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFFFFFFFF);
        String plainPath = Images.savePng(plain, new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain.png"));
        assertEquals(false, call("isPerson", "path", plainPath));
        assertEquals("", call("detectPersonArea", "path", plainPath));
    }

    @Test
    public void mattingGivesTheMaskThatChangeBgLaysOverTheColour() throws Exception {
        String alphaPath = (String) call("matting", "path", PHOTO);
        Bitmap alpha = Images.load(alphaPath);
        // The mask is white where the person is and black on the background.
        Images.assertColor(0xFFFFFF, alpha, 60, 100);
        Images.assertColor(0x000000, alpha, 5, 5);
        // This colour exceeds int range, so it goes as a Long. The background takes the asserted
        // red while the masked rectangle keeps its blue.
        Bitmap changed = Images.load(call("changeBg", "srcPath", PHOTO, "alphaPath", alphaPath, "bgColor", 4294901760L));
        Images.assertColor(0xFF0000, changed, 5, 5);
        Images.assertColor(BLUE, changed, 60, 100);
        // a colour that fits in 32 bits crosses the channel as Integer
        Images.assertColor(0x00FF00, Images.load(call("changeBg", "srcPath", PHOTO, "alphaPath", alphaPath, "bgColor", 0xFF00FF00)), 5, 5);
    }

    @Test
    public void beautySmoothsEdgesAndWhitens() throws Exception {
        Bitmap beauty = Images.load(call("beauty", "path", PHOTO, "smoothLevel", 3.0, "whitenLevel", 4.0));
        assertEquals(120, beauty.getWidth());
        // grey 240 moves a fifth of the way to white; the rectangle's edge blurs into the grey
        Images.assertColor(0xF3F3F3, beauty, 5, 5);
        // Grey becomes 240 + 15 / 5 = 243, which is 0xF3. This line reads only the blue channel of
        // the edge pixel: it is 160 inside the rectangle and 240 outside, so a blurred edge falls
        // between 170 and 230.
        int edge = beauty.getPixel(30, 100) & 0xFF;
        assertTrue(edge > 170 && edge < 230);
    }

    @Test
    public void detectDocKeyPointsFindsTheCorners() throws Exception {
        JsonObject area = json(call("detectDocKeyPoints", "path", PHOTO));
        // Key points are the corner pixels themselves, so right and bottom are 89 and 159, one
        // less than detectPersonArea gives.
        assertEquals(89, area.get("topRightX").getAsInt());
        assertEquals(40, area.get("topRightY").getAsInt());
        assertEquals(30, area.get("bottomLeftX").getAsInt());
        assertEquals(159, area.get("bottomLeftY").getAsInt());
        assertEquals(160, area.get("height").getAsInt());
    }

    @Test
    public void imageEnhanceStretchesEachChannelAndRefusesUnknownTypes() throws Exception {
        // Each channel's range is stretched to 0 to 255. Red runs 30 to 240, green 60 to 240 and
        // blue 160 to 240, so grey 240 becomes white and the blue becomes black.
        Bitmap enhanced = Images.load(call("imageEnhance", "path", PHOTO, "enhanceType", 4, "needPretreat", false));
        Images.assertColor(0xFFFFFF, enhanced, 5, 5);
        Images.assertColor(0x000000, enhanced, 60, 100);
        assertEquals("", call("imageEnhance", "path", PHOTO, "enhanceType", 0, "needPretreat", false));
    }

    @Test
    public void imageEffectBlackWhiteKeepsTheGreysBetweenItsLevels() throws Exception {
        // strength 0.5: greys up to 45 turn black, from 190 white; the blue's grey 62 stays
        Bitmap bw = Images.load(call("imageEffect", "path", PHOTO, "effectType", 100, "effectThresh", 0.5, "needPretreat", false));
        Images.assertColor(0xFFFFFF, bw, 5, 5);
        // 62 is 0x3E, so the blue comes out as a mid grey between the two levels.
        Images.assertColor(0x3E3E3E, bw, 60, 100);
        Bitmap brighter = Images.load(call("imageEffect", "path", PHOTO, "effectType", 101, "effectThresh", 1.0, "needPretreat", false));
        // Each channel of the blue rises by half: 30, 60 and 160 become 45, 90 and 240.
        Images.assertColor(0x2D5AF0, brighter, 60, 100);
    }

    @Test
    public void resizeImageAnswersTheNewSizeAndEmptyForNone() throws Exception {
        Bitmap resized = Images.load(call("resizeImage", "path", PHOTO, "resizeW", 60, "resizeH", 80));
        assertEquals(60, resized.getWidth());
        assertEquals(80, resized.getHeight());
        assertEquals("", call("resizeImage", "path", PHOTO, "resizeW", 0, "resizeH", 0));
    }

    @Test
    public void createWaterMarkImageMarksTheBottomRightCorner() throws Exception {
        Bitmap marked = Images.load(call("createWaterMarkImage", "path", PHOTO, "targetW", 240, "targetH", 320,
                "isCrypto", false, "padding", 8, "waterMarkType", 1));
        // The 120 x 160 photo is scaled to 240 x 320. With padding 8 the mark starts at 240 - 8 -
        // 40 = 192 and 320 - 8 - 12 = 300.
        assertEquals(240, marked.getWidth());
        // the 40 x 12 mark lies from (192, 300) to (231, 311)
        Images.assertColor(0xC81E1E, marked, 210, 305);
        // x 150 lies inside the scaled rectangle's 60 to 179, while (210, 290) lies to its right
        // and above the mark, in grey.
        Images.assertColor(BLUE, marked, 150, 305);
        Images.assertColor(GREY, marked, 210, 290);
        // Unknown mark type 9 gives an empty string even without size arguments.
        assertEquals("", call("createWaterMarkImage", "path", PHOTO, "waterMarkType", 9));
    }

    @Test
    public void makeTypesettingPhotoLaysFramedCopiesOnTheBoardFromAPlainOrEncryptedPhoto() throws Exception {
        Bitmap photo = Images.load(PHOTO);
        // The encrypted input comes from ImageEngine's own encryption, and the loop below must
        // find the same board for it as for the plain photo.
        String encrypted = Images.savePng(ImageEngine.encryptImageByOrder(photo, ImageEngine.ORDER_ALL, 1),
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "encrypted.png"));
        for (Object[] input : new Object[][]{{PHOTO, false}, {encrypted, true}}) {
            Bitmap board = Images.load(call("makeTypesettingPhoto", "path", input[0], "isCrypto", input[1],
                    "photoWidth", 90, "photoHeight", 120, "boardWidth", 600, "boardHeight", 400,
                    "photoBgColor", 4294967295L, "boardBgColor", 4282664004L, "photoPadding", 10));
            assertEquals(600, board.getWidth());
            // cells of 110 x 140, five by two, start at (25, 60)
            Images.assertColor(0x444444, board, 5, 5);
            // (30, 65) lies in the first cell's padding, which shows the photo background.
            Images.assertColor(0xFFFFFF, board, 30, 65);
            Images.assertColor(BLUE, board, 25 + 10 + 45, 60 + 10 + 100);
            Images.assertColor(GREY, board, 25 + 10 + 5, 60 + 10 + 5);
            // Last cell: column 4 and row 1, at 25 + 4 x 110 = 465 and 60 + 140 = 200.
            Images.assertColor(BLUE, board, 465 + 10 + 45, 200 + 10 + 100);
        }
    }

    @Test
    public void cropRectCutsFromTopLeftToBottomRight() throws Exception {
        // Unlike cropImage there is no frame size: the corners are image pixels, and the
        // bottom-right one is exclusive, so the crop is 90 - 30 = 60 wide.
        String req = "{\"input\": \"" + PHOTO + "\", \"topLeftX\": 30, \"topLeftY\": 40, \"bottomRightX\": 90, \"bottomRightY\": 160}";
        Bitmap crop = Images.load(host.call(FlutterHost.OCR_CHANNEL, "cropRect", req).value);
        assertEquals(60, crop.getWidth());
        assertEquals(120, crop.getHeight());
        Images.assertColor(BLUE, crop, 2, 2);
    }

    @Test
    public void eachClearCallEmptiesItsOwnGroupAndClearFileOneFile() throws Exception {
        String rotated = json(host.call(FlutterHost.OCR_CHANNEL, "rotateImage", "{\"input\": \"" + PHOTO + "\", \"angle\": 180}").value)
                .get("output").getAsString();
        String resized = (String) call("resizeImage", "path", PHOTO, "resizeW", 10, "resizeH", 10);
        String enhanced = (String) call("imageEnhance", "path", PHOTO, "enhanceType", 1, "needPretreat", true);
        // The rotation output belongs to the OCR group, so clearOcrFiles removes it while the
        // resize and enhance outputs remain.
        assertEquals(true, call("clearOcrFiles"));
        assertFalse(new File(rotated).exists());
        assertTrue(new File(resized).exists() && new File(enhanced).exists());
        // The enhanced image made with needPretreat true is in the document group.
        assertEquals(true, call("clearDocFiles"));
        assertFalse(new File(enhanced).exists());
        assertEquals(true, call("clearFile", "path", resized));
        assertFalse(new File(resized).exists());
        assertEquals(false, call("clearFile", "path", ""));
        String matte = (String) call("matting", "path", PHOTO);
        assertEquals(true, call("clearMattingFiles"));
        assertFalse(new File(matte).exists());
        // clearAllFiles also reaches the matting group.
        String again = (String) call("matting", "path", PHOTO);
        assertEquals(true, call("clearAllFiles"));
        assertFalse(new File(again).exists());
    }

    @Test
    public void requestPermissionsAnswersWhatTheUserChose() throws Exception {
        // The default host grants every request, so the user's choice comes back true.
        assertEquals(true, call("requestPermissions"));
        FlutterHost denying = new FlutterHost();
        // Set before the call, since await reads it while the dialog is pending.
        denying.permissionAnswer = PackageManager.PERMISSION_DENIED;
        assertEquals(false, denying.call(FlutterHost.OCR_CHANNEL, "requestPermissions", null).value);
    }

    @Test
    public void requestPermissionsAsksOnlyTheActivityAttachedNow() throws Exception {
        // Both plugin classes, from two packages, must follow the same attach and detach rules.
        for (ActivityAware plugin : new ActivityAware[]{new OcrLibraryPlugin(), new ocr.OcrLibraryPlugin()}) {
            plugin.onAttachedToActivity(host.activity);
            plugin.onDetachedFromActivityForConfigChanges();
            FlutterHost.Reply detached = new FlutterHost.Reply();
            ((MethodChannel.MethodCallHandler) plugin).onMethodCall(new MethodCall("requestPermissions", null), detached);
            // The handler is called without await, so false must come back at once while no
            // activity is attached.
            assertEquals(false, detached.value);
            FlutterHost recreated = new FlutterHost();
            plugin.onReattachedToActivityForConfigChanges(recreated.activity);
            // The new activity must route the channel to this same plugin instance, whose
            // permission request now goes to the recreated activity and is granted.
            recreated.activity.setMessageHandler(FlutterHost.OCR_CHANNEL, (MethodChannel.MethodCallHandler) plugin);
            assertEquals(true, recreated.call(FlutterHost.OCR_CHANNEL, "requestPermissions", null).value);
        }
    }

    @Test
    public void mediaUriToFilePathInAlbumReadsFileUris() throws Exception {
        // A file URI answers its path part unchanged.
        assertEquals("/sdcard/DCIM/a.jpg", call("mediaUriToFilePathInAlbum", "path", "file:///sdcard/DCIM/a.jpg"));
        assertEquals("", call("mediaUriToFilePathInAlbum", "path", ""));
    }

    @Test
    public void anEmptyPathAnswersEmptyOrFalse() throws Exception {
        assertEquals(false, call("isPerson", "path", ""));
        assertEquals("", call("matting", "path", ""));
        // With no bgColor either, an empty alpha path answers an empty string.
        assertEquals("", call("changeBg", "srcPath", PHOTO, "alphaPath", ""));
    }
}
