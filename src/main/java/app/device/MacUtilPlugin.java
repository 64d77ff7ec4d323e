/*
 * Serves the Flutter method channel "ocr_native_util" with Android-side helpers: hardware MAC
 * addresses, a device identifier, the app's channel value, external storage size, APK install, hex
 * XOR encoding of strings, and filling a .doc template with text. onAttachedToEngine must run
 * first, because it sets the context, the main-thread handler and the channel that onMethodCall
 * and the helpers depend on. writeToDoc hands its work to a WriteThread, which posts a
 * WriteCallback through the main handler to answer the pending result; every other call answers
 * before onMethodCall returns. MAC lookup chains fallbacks: the eth0 sysfs file, then WifiManager,
 * the wlan0 sysfs file, the wlan0 interface, and finally the interface holding the first
 * non-loopback address with no colon.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;

public class MacUtilPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String TAG = "MacUtilPlugin";
    public Context context;
    /**
     * Bound to the main looper so that WriteThread can hand its result back to the main thread,
     * where Flutter results are expected to be delivered.
     */
    public Handler mainHandler;
    public MethodChannel channel;
    /**
     * Process-wide cache for getAppChannel; once it holds a non-empty value, later calls return it
     * without querying the package manager.
     */
    public static String appChannel;
    /**
     * Selectors passed to getExternalMem: MODE_TOTAL counts all blocks, and any other value counts
     * only the available blocks.
     */
    public static final int MODE_TOTAL = 1;
    public static final int MODE_AVAILABLE = 2;
    public static final int KILOBYTE = 1024;
    public static final String CHARSET_NAME = "utf-8";
    /**
     * Key bytes cycled over the input by xorEncode and xorDecode; both must use the same key for a
     * round trip to restore the text.
     */
    public static byte[] XOR_KEY = "OcrMacKey".getBytes();

    /**
     * Captures the application context and creates the handler and the channel before registering
     * this object, so no call can arrive before those fields are set.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        channel = new MethodChannel(binding.getBinaryMessenger(), "ocr_native_util");
        channel.setMethodCallHandler(this);
    }

    /**
     * Clearing the handler stops the channel from dispatching further calls into this instance.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * Dispatches on the method name; an unknown name falls through to notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("getMacAddress")) {
            result.success(getMacAddress(context));
        } else if (call.method.equals("installApk")) {
            // The install intent is started without waiting, so Dart receives null whether or not
            // the installer opened.
            installApk(call.argument("path").toString(), call.argument("appId").toString());
            result.success(null);
        } else if (call.method.equals("writeToDoc")) {
            String text = call.argument("text").toString();
            String saveFile = call.argument("saveFile").toString();
            Log.d("FileWriter", "writeToDoc save file:" + saveFile);

            // An empty target path answers null at once and starts no thread.
            if (TextUtils.isEmpty(saveFile)) {
                result.success(null);
                return;
            }

            // An existing file is returned as-is, so the text is not written into it and the
            // earlier content stays.
            File file = new File(saveFile);
            if (file.exists()) {
                Log.d("FileWriter", "file exists");
                result.success(saveFile);
                return;
            }

            // Interrupting the previous writer does not stop its write; it only keeps that thread
            // from posting its callback if the flag is still set when its finally block runs.
            if (writeThread != null) {
                writeThread.interrupt();
            }

            // The new thread keeps the pending result and answers it later through WriteCallback
            // on the main thread.
            writeThread = new WriteThread(this, text, file, result, saveFile);
            writeThread.start();
        } else if (call.method.equals("getAppChannel")) {
            result.success(getAppChannel(context));
        } else if (call.method.equals("getTotalExternalMem")) {
            result.success(getExternalMem(MODE_TOTAL));
        } else if (call.method.equals("getAvailableExternalMem")) {
            result.success(getAvailableExternalMem());
        } else if (call.method.equals("getIMEINumber")) {
            String imei = getImei();
            // getImei returns the permission name itself as a marker when the permission is
            // missing, and that marker is turned into an error coded with the same name.
            if (imei != null && imei.equals(Manifest.permission.READ_PHONE_STATE)) {
                result.error(Manifest.permission.READ_PHONE_STATE, "Permission is not granted!", null);
            } else {
                result.success(imei);
            }
        } else if (call.method.equals("encodeMac")) {
            result.success(xorEncode(call.argument("mac").toString()));
        } else {
            result.notImplemented();
        }
    }

    /**
     * Any failure, such as a path that FileProvider cannot map, is caught and only printed.
     */
    private void installApk(String path, String appId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= 24) {
                contentUri = FileProvider.getUriForFile(context, appId + ".upgrade.fileprovider", new File(path));
                // Starting an activity from the application context, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                // Grants the installer read access to the content URI; without it the package
                // could not be opened.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older releases accept a plain file URI built from the raw path.
                contentUri = Uri.parse("file://" + path);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds everything needed to write one document and answer one pending result; fields are
     * final and are read later by WriteCallback.
     */
    private static class WriteThread extends Thread {
        private final MacUtilPlugin plugin;
        private final String text;
        private final File file;
        private final MethodChannel.Result callback;
        private final String saveFile;

        WriteThread(MacUtilPlugin plugin, String text, File file, MethodChannel.Result result, String saveFile) {
            this.plugin = plugin;
            this.text = text;
            this.file = file;
            this.callback = result;
            this.saveFile = saveFile;
        }

        @Override
        public void run() {
            InputStream is = null;
            HWPFDocument doc = null;
            try {
                is = plugin.getContext().getResources().getAssets().open("empty.doc");
                doc = new HWPFDocument(is);

                Range range = doc.getRange();
                String keyword = "$ocr_text$";
                range.replaceText(keyword, text);
                doc.write(file);
                Log.d("FileWriter", "file write finish");
            } catch (IOException exception) {
                exception.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
                if (doc != null) {
                    try {
                        doc.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
                // The callback is posted even after an IOException, so the result is still
                // answered; WriteCallback then decides success from whether the file exists.
                if (!isInterrupted()) {
                    plugin.getHandler().post(new WriteCallback(this));
                }
            }
        }
    }

    /**
     * Runs on the main thread and answers the pending result exactly once per posted WriteThread.
     */
    private static class WriteCallback implements Runnable {
        private final WriteThread writeThread;

        WriteCallback(WriteThread writeThread) {
            this.writeThread = writeThread;
        }

        @Override
        public void run() {
            // Existence of the file is the only check: the saved path is returned when it exists,
            // otherwise null.
            if (writeThread.file.exists()) {
                Log.d("FileWriter", "file write success");
                writeThread.callback.success(writeThread.saveFile);
            } else {
                Log.d("FileWriter", "file write fail");
                writeThread.callback.success(null);
            }
        }
    }

    /**
     * Most recent writer, kept so that the next writeToDoc call can interrupt it.
     */
    public Thread writeThread;

    private Context getContext() {
        return context;
    }

    private Handler getHandler() {
        return mainHandler;
    }

    /**
     * Prefers the wired address from eth0 and falls back to the Wi-Fi chain only when that is null
     * or empty; a null from both becomes an empty string.
     */
    public static String getMacAddress(Context context) {
        String macAddress = readEthMac();
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getWifiMac(context);
        }
        return macAddress != null ? macAddress : "";
    }

    /**
     * Returns the permission name as a marker when the permission is missing, otherwise an
     * identifier chosen by API level, or an empty string when none is available.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getImei() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return Manifest.permission.READ_PHONE_STATE;
        } else {
            // API 28 and up uses the DRM-derived id; API 26 and 27 use getImei; older levels use
            // getDeviceId; a missing TelephonyManager or a null value yields an empty string.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getDrmDeviceId() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm != null && tm.getImei() != null ? tm.getImei() : "" : tm != null && tm.getDeviceId() != null ? tm.getDeviceId() : "";
        }
    }

    /**
     * Builds a 15-character digit string from a MediaDrm device property; any failure, including
     * too few digits, leaves the result empty.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String getDrmDeviceId() {
        String id = "";
        UUID wideVineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            MediaDrm wvDrm = new MediaDrm(wideVineUuid);
            byte[] wideVineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wvDrm.release();
            // Arrays.toString gives text such as "[12, -5, 100]"; stripping brackets, commas,
            // minus signs and spaces leaves "125100", and the first 15 characters are kept. Fewer
            // than 15 digits makes substring throw, which the catch turns into an empty result.
            id = Arrays.toString(wideVineId).replaceAll("\\[", "").replaceAll("]", "").
                    replaceAll(",", "").replaceAll("-", "").replaceAll(" ", "").
                    substring(0, 15);
        } catch (Exception e) {
            //ignore
        }
        return id;
    }

    /**
     * 获取WiFi网卡MAC地址
     *
     * @return MAC地址
     */
    public static String getWifiMac(Context context) {
        // Tries WifiManager, then the wlan0 sysfs file, then the wlan0 interface, and finally
        // getLocalMacAddress, moving on only while the value is still null or empty.
        Log.i(TAG, "getWifiMac");
        String marshmallowMac;

        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            marshmallowMac = wifiInfo.getMacAddress();
            Log.d(TAG, "getWifiMac by wifimanager:" + marshmallowMac);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't read wifi mac address by wifimanager," + e.getMessage());
            marshmallowMac = null;
        }

        // An empty string from WifiManager is treated the same as null and triggers the fallbacks.
        if (marshmallowMac == null || "".equals(marshmallowMac)) {
            marshmallowMac = null;
            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                marshmallowMac = bufferedReader.readLine();
                // An empty file makes readLine return null, so trim throws and the value stays
                // null for the next fallback.
                marshmallowMac = marshmallowMac.trim();
                Log.d(TAG, "getWifiMac by read file:" + marshmallowMac);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't read wifi mac address by file," + e.getMessage());
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
            Log.i(TAG, "mac 1111111 :" + marshmallowMac);

            // Reached only when the sysfs read also failed.
            if (marshmallowMac == null) {
                String interfaceMac = null;
                try {
                    String interfaceName = "wlan0";
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    Log.i(TAG, "NetworkInterface list:" + interfaces);
                    for (NetworkInterface intf : interfaces) {
                        if (!interfaceName.equalsIgnoreCase(intf.getName()))
                            continue;

                        byte[] macBytes = intf.getHardwareAddress();
                        if (macBytes != null) {
                            StringBuilder buf = new StringBuilder();
                            for (byte macByte : macBytes) {
                                // For a Byte argument, %02x prints the unsigned value, so each
                                // byte gives two lowercase hex digits; bytes 0x02 and 0xAB build
                                // "02:ab:".
                                buf.append(String.format("%02x:", macByte));
                            }

                            // Drops the trailing colon, turning "02:ab:" into "02:ab".
                            if (buf.length() > 0) {
                                buf.deleteCharAt(buf.length() - 1);
                            }

                            marshmallowMac = buf.toString();
                            Log.d(TAG, "getWifiMac by interface:" + marshmallowMac);
                        }
                        break;
                    }
                    // Stays null when no interface is named wlan0 or its hardware address is null,
                    // which sends the lookup on to getLocalMacAddress.
                    interfaceMac = marshmallowMac;
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't read wifi mac address by interface," + e.getMessage());
                }

                Log.i(TAG, "" + interfaceMac);
                if (interfaceMac == null) {
                    marshmallowMac = getLocalMacAddress();
                } else {
                    marshmallowMac = interfaceMac;
                }
                Log.i(TAG, "will return mac:" + marshmallowMac);
            }
        }

        return marshmallowMac;
    }

    /**
     * 返回当前机器的IP
     *
     * @return 本地IP
     */
    public static InetAddress getLocalInetAddress() {
        // Returns the first non-loopback address whose text has no colon, which excludes IPv6 text
        // forms; null when none is found or enumeration fails.
        InetAddress ip = null;
        try {
            // 列举
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface
                    .getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {// 是否还有元素
                NetworkInterface ni = en_netInterface.nextElement();// 得到下一个元素
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();// 得到一个ip地址的列举
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // A match breaks out with ip set; a miss resets ip to null, so an interface
                    // with no match leaves null and the outer loop moves on.
                    if (!ip.isLoopbackAddress()
                            && ip.getHostAddress().indexOf(":") == -1)

                        break;
                    else
                        ip = null;
                }

                if (ip != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 本机IP所在网卡的Mac地址
     */
    public static String getLocalMacAddress() {
        // Finds the interface holding getLocalInetAddress's address and formats its hardware
        // address; if that address is null, getByInetAddress throws and the catch leaves an empty
        // string.
        String mac = "";
        try {
            // 1. 拿到网络接口
            NetworkInterface ni = NetworkInterface
                    .getByInetAddress(getLocalInetAddress());
            // 2. 获取物理硬件地址
            byte[] macBytes = ni.getHardwareAddress();
            StringBuffer res = new StringBuffer();
            for (int i = 0; i < macBytes.length; i++) {
                if (i != 0) {
                    res.append(':');
                }
                // 字节转换为整数
                int b = macBytes[i] & 0xFF;
                String hexString = Integer.toHexString(b);
                // Masking with 0xFF turns a byte such as -85 into 171, printed as "ab"; a single
                // digit such as "5" is padded to "05".
                if (hexString.length() == 1) {
                    hexString = '0' + hexString;
                }
                res.append(hexString);
            }
            mac = res.toString().toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * 读取有线网卡地址
     */
    public static String readEthMac() {
        // Returns the trimmed first line of the eth0 address file, or null when the file is
        // missing, unreadable or empty.
        BufferedReader bufferedReader = null;
        String eth = null;
        try {

            bufferedReader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
            eth = bufferedReader.readLine();
            eth = eth.trim();
            Log.d(TAG, "getEthMac by read file:" + eth);
        } catch (Exception e) {
            eth = null;
            Log.e(TAG, "Couldn't read eth mac address," + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        return eth;
    }

    /**
     * Reads an integer metadata entry and caches its decimal text; Bundle.getInt gives 0 for a
     * missing key, so "0" is cached in that case.
     */
    public static String getAppChannel(Context context) {
        if (!TextUtils.isEmpty(appChannel)) {
            return appChannel;
        }

        try {
            PackageManager manager = context.getPackageManager();
            if (manager != null) {
                ApplicationInfo info = manager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    // Without metadata nothing is assigned, so the method may return null.
                    appChannel = String.valueOf(info.metaData.getInt("UMENG_CHANNEL"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure returns this fixed value without caching it, so the next call
            // queries again.
            return "8888";
        }

        return appChannel;
    }

    /**
     * XORs each UTF-8 byte with the key byte at index i modulo the key length and prints it as two
     * hex digits, so the output has twice as many characters as there are bytes. "A" is 0x41, XOR
     * 'O' 0x4F gives 0x0E, printed "0e". Null input gives null.
     */
    public static String xorEncode(String encodeString) {
        String xorString = null;

        if (encodeString != null) {
            byte[] sourceBytes = null;

            try {
                sourceBytes = encodeString.getBytes(CHARSET_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sourceBytes != null) {
                StringBuilder encodeBuilder = new StringBuilder();
                for (int i = 0; i < sourceBytes.length; i++) {
                    encodeBuilder.append(String.format("%02x",
                            (byte) (sourceBytes[i] ^ XOR_KEY[i % XOR_KEY.length])));
                }
                xorString = encodeBuilder.toString();
            }
        }
        return xorString;
    }

    public static String xorDecode(String encodeString) {
        if (encodeString != null) {
            // Each pair of hex digits becomes one byte, so an odd final character is ignored.
            byte[] sourceBytes = new byte[encodeString.length() / 2];

            try {
                for (int i = 0; i < sourceBytes.length; i++) {
                    // Repeats the encoding XOR with the same key position, which restores the
                    // byte: "0e" parses to 0x0E, XOR 0x4F gives 0x41, "A". Non-hex text throws and
                    // the method returns null.
                    sourceBytes[i] = (byte) (Integer.parseInt(encodeString.substring(2 * i, 2 * i + 2), 16)
                            ^ XOR_KEY[i % XOR_KEY.length]);
                }
                return new String(sourceBytes, CHARSET_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 获取外部存储可用大小（MB）
     */
    public static double getAvailableExternalMem() {
        // Same storage query as getExternalMem, limited to the free blocks.
        return getExternalMem(MODE_AVAILABLE);
    }

    /**
     * The product and division run on longs, so the size is whole megabytes with the remainder
     * dropped before widening to double; 4096-byte blocks times 262144 blocks gives 1024.0.
     */
    public static double getExternalMem(int mode) {
        long blockSize, blockCount;
        try {
            // 获取SD
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // 获取sd卡目录
                File sdCardDir = Environment.getExternalStorageDirectory();
                // 获取sd信息
                StatFs sf = new StatFs(sdCardDir.getPath());
                // 获取sd单个block
                blockSize = sf.getBlockSize();
                // 获取sd总块数或可用块数
                blockCount = MODE_TOTAL == mode ? sf.getBlockCount() : sf.getAvailableBlocks();
                // 计算大小（MB）
                return (blockSize * blockCount) / (KILOBYTE * KILOBYTE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Storage that is not mounted, or a failed query, reports 0.
        return 0;
    }
}
