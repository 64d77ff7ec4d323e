/*
 * Tests the device utility channel through a fresh FlutterHost per test. Each test calls a method
 * as Dart would and checks the reply. It also checks the side effects in Robolectric's shadows:
 * the written Word file, the started install intent, granted permissions and the registered
 * storage sizes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.apache.poi.hwpf.HWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import app.device.MacUtilPlugin;

@RunWith(RobolectricTestRunner.class)
public class MacUtilPluginTest {
    private FlutterHost host;
    private Application app;

    @Before
    public void setUp() {
        // A new host per test also resets the OCR manager, so no state carries over between tests.
        host = new FlutterHost();
        app = RuntimeEnvironment.getApplication();
    }

    private FlutterHost.Reply call(String method, Object arguments) throws InterruptedException {
        return host.call(FlutterHost.UTIL_CHANNEL, method, arguments);
    }

    @Test
    public void writeToDocFillsTheTemplateAndAnswersNullWithoutAFile() throws Exception {
        File doc = new File(app.getExternalCacheDir(), "text.doc");
        // The reply is the saved path, and the document read back holds the text with no
        // "$ocr_text$" marker left.
        assertEquals(doc.getPath(), call("writeToDoc", Map.of("text", "HELLO DOC", "saveFile", doc.getPath())).value);
        try (HWPFDocument written = new HWPFDocument(new FileInputStream(doc))) {
            String text = written.getRange().text();
            assertTrue(text.contains("HELLO DOC"));
            assertFalse(text.contains("$ocr_text$"));
        }
        // An empty saveFile still completes the call, with null as its value.
        FlutterHost.Reply noFile = call("writeToDoc", Map.of("text", "HELLO DOC", "saveFile", ""));
        assertTrue(noFile.done);
        assertNull(noFile.value);
    }

    @Test
    public void installApkStartsThePackageInstallerWithAContentUri() throws Exception {
        File apk = new File(app.getExternalCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        assertTrue(call("installApk", Map.of("path", apk.getPath(), "appId", app.getPackageName())).done);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        // The APK is handed over through a content URI of this package's upgrade file provider.
        assertEquals(app.getPackageName() + ".upgrade.fileprovider", intent.getData().getAuthority());
    }

    @Test
    public void getIMEINumberNeedsReadPhoneState() throws Exception {
        // Reply formats an error as code, colon, message, so the error code here is the permission
        // name.
        assertEquals(Manifest.permission.READ_PHONE_STATE + ": Permission is not granted!", call("getIMEINumber", null).error);
        // Granting the permission on the shadow application lets the next call pass the check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FlutterHost.Reply granted = call("getIMEINumber", null);
        assertNull(granted.error);
        assertTrue(granted.value instanceof String);
    }

    @Test
    public void encodeMacAnswersHexThatDecodesToTheMac() throws Exception {
        String mac = "02:1a:3b:4c:5d:6e";
        String encoded = (String) call("encodeMac", Map.of("mac", mac)).value;
        // Two lowercase hex digits per character: 17 characters give 34 digits.
        assertTrue(encoded.matches("[0-9a-f]{" + 2 * mac.length() + "}"));
        assertEquals(mac, MacUtilPlugin.xorDecode(encoded));
    }

    @Test
    public void getAppChannelAnswersTheManifestChannel() throws Exception {
        assertEquals("1", call("getAppChannel", null).value);
    }

    @Test
    public void externalMemoryIsCountedInMegabytesOnlyWhenMounted() throws Exception {
        // Storage that is not mounted counts as 0.0, not as an error.
        assertEquals(0.0, call("getTotalExternalMem", null).value);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's blocks are 4096 bytes: 2560 are 10 MB, 512 are 2 MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 1024, 512);
        assertEquals(10.0, call("getTotalExternalMem", null).value);
        // Available memory counts the third figure, available blocks: 512 x 4096 bytes is 2 MB,
        // while the 1024 free blocks would give 4 MB.
        assertEquals(2.0, call("getAvailableExternalMem", null).value);
    }

    @Test
    public void getMacAddressAnswersAString() throws Exception {
        FlutterHost.Reply reply = call("getMacAddress", null);
        assertNull(reply.error);
        assertTrue(reply.value instanceof String);
    }
}
