// Stand-in for Flutter's embedding (the Flutter engine is not served by any registry here).
// Messages cross as MethodCall objects instead of codec-encoded bytes.
package io.flutter.plugin.common;

/**
 * Flutter's messenger also sends messages to Dart; this one only registers handlers.
 */
public interface BinaryMessenger {
    /**
     * Registers the handler that answers calls on the channel; null removes it.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
