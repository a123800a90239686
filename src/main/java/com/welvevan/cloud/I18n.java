/*
 * Static native text functions: init, message lookup through gettext, UTF conversions, and a JSON
 * dispatch that I18nPlugin forwards Cordova actions to. Like Host, it depends on a library that is
 * loaded elsewhere.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class I18n {


    public static native void init();

    public static native String gettext(String orginal);

    public static native String toUtf8(String ucs4);

    public static native String fromUtf8(String utf8);

    public static native String invokeJson(String name, String argsJson);

    /**
     * Holds a native handle that is released at most once, through destroy or finalize, guarded by
     * the destroyed flag.
     */
    public static final class CppProxy extends I18n {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long _nativeRef);
    }
}
