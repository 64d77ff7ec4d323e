// Stand-in for Flutter's embedding (the Flutter engine is not served by any registry here).
package io.flutter.plugin.common;

/**
 * Flutter's PluginRegistry also declares activity-result and new-intent listeners.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        /**
         * Returns true when the listener handled the result.
         */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
