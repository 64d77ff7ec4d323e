// Stand-in for Flutter's embedding (the Flutter engine is not served by any registry here):
// the activity that hosts the engine. It keeps the handlers that plugins register per channel,
// hands Dart calls to them, and forwards the activity's permission results to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's FlutterActivity is neither a BinaryMessenger nor an ActivityPluginBinding and has no
 * attachPlugin or invokeMethod; Flutter routes channel calls through the engine's messenger and
 * plugin callbacks through a separate binding object.
 */
public class FlutterActivity extends Activity implements BinaryMessenger, ActivityPluginBinding {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    /**
     * Attaches the plugin to the engine and, when it is ActivityAware, to this activity.
     */
    public void attachPlugin(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(getApplicationContext(), this));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    /**
     * Hands a Dart call to the channel's handler. A channel without one answers notImplemented,
     * and a handler that throws answers an error, as Flutter's method channel does.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
