/*
 * Exposes static native entry points that take a DownloadTask, a DownloadFileControl or a path
 * string and return a DownloadFileControl or a boolean; their behaviour lives entirely in native
 * code. The nested CppProxy owns one native handle and releases it at most once, through destroy
 * or finalization.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadFileControlHandle {
    public static native DownloadFileControl packagecontrol(
            DownloadTask newcontrol
    );

    public static native boolean save(
            DownloadFileControl downloadTask
    );

    public static native boolean delcontrolfile(
            String fullpath
    );

    public static native boolean hasControlfile(
            String fullControlpath
    );

    public static native DownloadFileControl load(
            String fullpath
    );

    public static native DownloadFileControl getfilecontrol(
            DownloadTask downloadTask
    );

    public static native boolean getcontrolblobs(
            DownloadFileControl downloadFileControl
    );

    public static final class CppProxy extends DownloadFileControlHandle {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private and rejecting zero, so every live proxy holds a nonzero native reference.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // getAndSet swaps the flag atomically, so repeated or concurrent calls, including the
            // one from finalize, reach nativeDestroy only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }
    }
}
