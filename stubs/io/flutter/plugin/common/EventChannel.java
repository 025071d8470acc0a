package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's EventChannel. The plug-in only declares fields of its sink
 * type and calls nothing on them.
 */
public final class EventChannel {
    /**
     * Flutter's EventSink has success, error and endOfStream; this one has none.
     */
    public interface EventSink {
    }
}
