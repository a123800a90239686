/*
 * Progress callback that returns a String for each Progress. CppProxy implements it by forwarding
 * each call to a native object through its handle, and it frees that handle at most once.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ProgressListener {

    public abstract String onProgress(Progress progress);

    public static final class CppProxy extends ProgressListener {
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

        @Override
        public String onProgress(Progress progress)
        {
            // This check runs only when assertions are enabled (java -ea); without them the call
            // goes to native code regardless of the flag.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_onProgress(this.nativeRef, progress);
        }
        private native String native_onProgress(long nativeRef, Progress progress);

        private native void nativeDestroy(long _nativeRef);
    }
}
