package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's PluginRegistry: the registrar the engine hands a plug-in, and
 * the listener type for permission results.
 */
public interface PluginRegistry {

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** Built by the host from its Activity and messenger. */
    final class Registrar {
        private final Activity activity;
        private final BinaryMessenger messenger;
        private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

        public Registrar(Activity activity, BinaryMessenger messenger) {
            this.activity = activity;
            this.messenger = messenger;
        }

        public Activity activity() {
            return activity;
        }

        public Context activeContext() {
            return activity;
        }

        public Context context() {
            return activity.getApplicationContext();
        }

        public BinaryMessenger messenger() {
            return messenger;
        }

        public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
            return this;
        }

        /** The host hands its Activity's permission result here; true when a listener consumed it. */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (RequestPermissionsResultListener listener : permissionListeners) {
                if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    return true;
                }
            }
            return false;
        }
    }
}
