// Stand-in for Flutter's embedding (the Flutter engine is not served by any registry here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Flutter's binding also adds activity-result and new-intent listeners and can remove listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
