/*
 * Callback that takes bytes loaded and a percentage and returns a boolean. CppProxy forwards it to
 * a native object through a handle that destroy or finalize frees at most once.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SimpleProgressListener {

    public abstract boolean onProgress(long loaded, int percentage);

    public static final class CppProxy extends SimpleProgressListener {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused here, at construction time, before any native call.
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

        @Override
        public boolean onProgress(long loaded, int percentage)
        {
            // Checked only when assertions are enabled; otherwise the native call proceeds even
            // after destroy has set the flag.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_onProgress(this.nativeRef, loaded, percentage);
        }
        private native boolean native_onProgress(long nativeRef, long loaded, int percentage);

        private native void nativeDestroy(long _nativeRef);
    }
}
