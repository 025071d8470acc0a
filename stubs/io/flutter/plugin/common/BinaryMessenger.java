package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's messenger, which no registry serves. It routes method calls by
 * channel name, in process and on the calling thread: a call the Dart side sends reaches the
 * handler the plug-in set on that name, and the reply comes back to the sender; a call the
 * plug-in invokes reaches whatever the Dart side listens with on that name. A call with nobody on
 * the other end is dropped.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> pluginHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartListeners = new ConcurrentHashMap<>();

    void setPluginHandler(String channel, MethodChannel.MethodCallHandler handler) {
        pluginHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler listener = dartListeners.get(channel);
        if (listener != null) {
            // The plug-in's invokeMethod takes no reply, so the Dart side's answer goes nowhere.
            listener.onMethodCall(call, result -> { });
        }
    }

    /** The Dart side: listens for the plug-in's calls on a channel. */
    public void listen(String channel, MethodChannel.MethodCallHandler dartListener) {
        dartListeners.put(channel, dartListener);
    }

    /** The Dart side: sends a call to the plug-in; the handler's reply comes back through reply. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // Runs the handler at once on the caller's thread, whereas Flutter's engine delivers
        // messages asynchronously.
        MethodChannel.MethodCallHandler handler = pluginHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, reply);
        }
    }
}
