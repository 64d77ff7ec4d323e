/*
 * Tests the OCR channel's jobs end to end. Requests go as JSON strings or maps through a fresh
 * FlutterHost. Replies come back as JSON strings that the test parses, then it loads the image
 * paths inside them and checks their size and pixel colours. A failure shows as an empty string
 * rather than a channel error. One test drives OcrManager directly to reach a rotation the channel
 * refuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrilor.ocrlibrary.ocr_library.bean.BeanBase;
import com.obrilor.ocrlibrary.ocr_library.bean.ReqRotate;
import com.obrilor.ocrlibrary.ocr_library.bean.ResRotate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import callback.ResultCallback;
import ocr.OcrManager;

/**
 * The jobs of channel com.obrilor.ocrlibrary/ocr_library that the OCR engine serves, on
 * example/words.png (420 x 90, "HELLO OCR WORLD") and example/photo.png (120 x 160, a blue
 * rectangle from (30, 40) to the bottom at x 89 on light grey).
 */
@RunWith(RobolectricTestRunner.class)
public class OcrJobsTest {
    private static final String WORDS = "example/words.png";
    private static final String PHOTO = "example/photo.png";
    private FlutterHost host;

    @Before
    public void setUp() {
        host = new FlutterHost();
    }

    /**
     * Only the success value is kept; an error or notImplemented gives null here, and the
     * assertions then fail.
     */
    private Object call(String method, Object arguments) throws InterruptedException {
        return host.call(FlutterHost.OCR_CHANNEL, method, arguments).value;
    }

    private static JsonObject json(Object reply) {
        return JsonParser.parseString((String) reply).getAsJsonObject();
    }

    @Test
    public void initStartsTheEngine() throws Exception {
        assertEquals(true, call("init", null));
    }

    @Test
    public void detectRecognisesTheWordsAndDrawsTheirBoxesInTheStrokeColour() throws Exception {
        // Both colours arrive as decimal strings, and the call answers true once both are present.
        assertEquals(true, call("setTextStrokeAndSolidColor", Map.of("strokeColor", "4278255360", "solidColor", "0")));
        JsonObject res = json(call("detect", "{\"input\": \"" + WORDS + "\"}"));
        assertEquals("HELLO OCR WORLD", res.get("strRes").getAsString());
        Bitmap boxes = Images.load(res.get("output").getAsString());
        assertEquals(420, boxes.getWidth());
        int green = 0;
        for (int x = 0; x < boxes.getWidth(); x++) {
            for (int y = 0; y < boxes.getHeight(); y++) {
                int p = boxes.getPixel(x, y);
                // Counts the pixels whose green exceeds their red by more than 80; over 100 of
                // them show that the boxes were drawn in the stroke colour.
                green += ((p >> 8) & 0xFF) - ((p >> 16) & 0xFF) > 80 ? 1 : 0;
            }
        }
        assertTrue(green > 100);
    }

    @Test
    public void setTextStrokeAndSolidColorNeedsBothColours() throws Exception {
        // Without solidColor the call answers false rather than an error.
        assertEquals(false, call("setTextStrokeAndSolidColor", Map.of("strokeColor", "4278255360")));
    }

    @Test
    public void cropImageScalesTheCornersFromTheRequestSizeToTheImage() throws Exception {
        // (15, 20)-(45, 80) in a half-size view is the rectangle (30, 40)-(90, 160) of the image
        String req = "{\"input\": \"" + PHOTO + "\", \"width\": 60, \"height\": 80, \"topLeftX\": 15, \"topLeftY\": 20,"
                + " \"topRightX\": 45, \"topRightY\": 20, \"bottomLeftX\": 15, \"bottomLeftY\": 80,"
                + " \"bottomRightX\": 45, \"bottomRightY\": 80}";
        // Both corners are doubled, so the crop is 60 x 120 and its centre (30, 60) lies in the
        // blue rectangle.
        Bitmap crop = Images.load(json(call("cropImage", req)).get("output").getAsString());
        assertEquals(60, crop.getWidth());
        assertEquals(120, crop.getHeight());
        Images.assertColor(0x1E3CA0, crop, 30, 60);
    }

    @Test
    public void rotateImageTurnsByQuartersOnly() throws Exception {
        Bitmap turned = Images.load(json(call("rotateImage", "{\"input\": \"" + PHOTO + "\", \"angle\": 90}")).get("output").getAsString());
        // A 120 x 160 photo turned a quarter becomes 160 x 120.
        assertEquals(160, turned.getWidth());
        assertEquals(120, turned.getHeight());
        // clockwise: the rectangle's foot at the bottom is now at the left edge
        Images.assertColor(0x1E3CA0, turned, 2, 60);
        Images.assertColor(0xF0F0F0, turned, 157, 60);
        // 45 degrees is not a quarter turn, so the channel answers an empty string.
        assertEquals("", call("rotateImage", "{\"input\": \"" + PHOTO + "\", \"angle\": 45}"));
        // the native path turns half a turn back without swapping the sides
        FlutterHost.Reply halfTurn = new FlutterHost.Reply();
        OcrManager.getInstance().rotateImage(BeanBase.fromJson("{\"input\": \"" + PHOTO + "\", \"angle\": -180}", ReqRotate.class),
                new ResultCallback<ResRotate>() {
                    @Override
                    public void onSuccess(ResRotate res) {
                        halfTurn.success(res.toJson());
                    }

                    @Override
                    public void onFail(int code, String message) {
                        // onFail completes the reply with an empty string, so await returns at
                        // once instead of running into its one-minute limit.
                        halfTurn.success("");
                    }
                }, true, true);
        // await is called directly because the callback, not the channel, completes this Reply.
        Bitmap back = Images.load(json(host.await(halfTurn).value).get("output").getAsString());
        assertEquals(120, back.getWidth());
        // After half a turn the width stays 120, and the rectangle that reached the bottom now
        // touches the top edge at row 2.
        Images.assertColor(0x1E3CA0, back, 60, 2);
    }

    @Test
    public void detectOcrAreaAndRequestConfigBoundTheWords() throws Exception {
        JsonObject area = json(call("detectOcrArea", "{\"input\": \"" + WORDS + "\"}"));
        assertEquals(420, area.get("width").getAsInt());
        // The area must span most of the 420-pixel width and stay within the 90-pixel height,
        // between rows 20 and 70.
        assertTrue(area.get("topLeftX").getAsFloat() < 40 && area.get("bottomRightX").getAsFloat() > 380);
        assertTrue(area.get("topLeftY").getAsFloat() > 20 && area.get("bottomRightY").getAsFloat() < 70);
        JsonObject config = json(call("requestConfig", Map.of("imgPath", WORDS)));
        // requestConfig must report the same area as detectOcrArea for this image, field for
        // field, with an empty configs list.
        assertEquals(area, config.get("resArea"));
        assertEquals(0, config.get("configs").getAsJsonArray().size());
    }

    @Test
    public void noImageOrNoTextAnswersEmpty() throws Exception {
        // pom.xml is not an image and the photo holds no text; both answer an empty string rather
        // than failing.
        assertEquals("", call("detect", "{\"input\": \"pom.xml\"}"));
        assertEquals("", call("detectOcrArea", "{\"input\": \"" + PHOTO + "\"}"));
    }
}
