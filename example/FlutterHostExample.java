/*
 * Runs a script of channel calls against the plugins in one Robolectric test. It first mounts a
 * fake external storage sized like the local disk. It then reads the calls file line by line,
 * turns each line's JSON arguments into the types Flutter's codec delivers, and sends them through
 * one FlutterHost, carrying each success value into the next line.
 */
import android.os.Environment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the Flutter engine for the two plugins and sends them the calls in the file
 * named by -Dcalls, a line each: {@code <channel> <method> <JSON arguments>}. "$last" in a line
 * stands for the success value of the call before. Prints {@code <method> -> <reply>}.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    @Test
    public void run() throws Exception {
        // the device's external storage: mounted, with the sizes of this machine's disk
        File disk = new File(".");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Shifting by 12 divides by 4096 and gives block counts; the int cast holds the counts of
        // disks up to 8 TiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (disk.getTotalSpace() >> 12),
                (int) (disk.getFreeSpace() >> 12), (int) (disk.getUsableSpace() >> 12));

        FlutterHost host = new FlutterHost();
        Object last = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The value is pasted in as text, so the line itself must quote a string result, and
            // the first call or a failed call pastes "null". The split limit of 3 keeps spaces
            // inside the JSON.
            String[] parts = line.replace("$last", String.valueOf(last)).split(" ", 3);
            Object arguments = parts.length > 2 ? decode(JsonParser.parseString(parts[2])) : null;
            FlutterHost.Reply reply = host.call(parts[0], parts[1], arguments);
            System.out.println(parts[1] + " -> " + reply);
            last = reply.value;
        }
    }

    /**
     * JSON as Flutter's standard codec hands it over: strings stay strings, objects become maps,
     * whole numbers Integer (Long past int range), other numbers Double.
     */
    static Object decode(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), decode(e.getValue())));
            return map;
        } else if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(decode(e)));
            return list;
        } else if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        // A decimal point always means Double, so "3.0" gives Double 3.0. "1e2" has no point and a
        // negative scale, so it becomes Integer 100.
        if (number.stripTrailingZeros().scale() > 0 || primitive.getAsString().contains(".")) {
            return number.doubleValue();
        }
        // A whole number beyond long range makes longValueExact throw ArithmeticException.
        long whole = number.longValueExact();
        // The Object casts stop the conditional from promoting the int branch to long, which would
        // box every result as Long; 3 gives Integer 3, 4294901760 gives Long.
        return whole == (int) whole ? (Object) (int) whole : (Object) whole;
    }
}
