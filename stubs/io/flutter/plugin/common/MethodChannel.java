package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's MethodChannel: a named channel on a {@link BinaryMessenger},
 * which carries the calls both ways.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setPluginHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error and notImplemented.
     */
    public interface Result {
        void success(Object result);
    }
}
