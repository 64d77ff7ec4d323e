/*
 * Drives FlutterHost under Robolectric, calling methods by channel name and reading each answer's
 * value or error field. Both channels must report a version string starting "Android " and answer
 * unknown methods with notImplemented. The OCR channel's copyTextToClipboard must return true and
 * leave the text as the clipboard's first item, or return false for an empty string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {

    @Test
    public void eachChannelAnswersThroughItsAttachedPlugin() throws Exception {
        FlutterHost host = new FlutterHost();
        assertTrue(((String) host.call(FlutterHost.UTIL_CHANNEL, "getPlatformVersion", null).value).startsWith("Android "));
        assertTrue(((String) host.call(FlutterHost.OCR_CHANNEL, "getPlatformVersion", null).value).startsWith("Android "));
        assertEquals("notImplemented", host.call(FlutterHost.UTIL_CHANNEL, "noSuchMethod", null).error);
        assertEquals("notImplemented", host.call(FlutterHost.OCR_CHANNEL, "noSuchMethod", null).error);
    }

    @Test
    public void copyTextToClipboardPutsTheTextThereAndRefusesEmptyText() throws Exception {
        FlutterHost host = new FlutterHost();
        assertEquals(true, host.call(FlutterHost.OCR_CHANNEL, "copyTextToClipboard", Map.of("text", "HELLO")).value);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("HELLO", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // This runs after the clipboard check, so the refusal is tested only by its false answer,
        // not by the clipboard staying unchanged.
        assertEquals(false, host.call(FlutterHost.OCR_CHANNEL, "copyTextToClipboard", Map.of("text", "")).value);
    }
}
