// Stand-in for Flutter's embedding (the Flutter engine is not served by any registry here).
package io.flutter.plugin.common;

import java.util.Map;

/**
 * Flutter's MethodCall also has arguments() and reads JSONObject arguments too; here only a Map is
 * read.
 */
public final class MethodCall {
    public final String method;
    /**
     * As the standard codec decodes them: String, Boolean, Integer, Long, Double, List, Map or null.
     */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key when the arguments are a Map, null when there are none. Other argument
     * types throw ClassCastException, as in Flutter.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        if (arguments == null) {
            return false;
        }
        return ((Map<?, ?>) arguments).containsKey(key);
    }
}
