/*
 * Defines a callback that takes a File and an upload status flag and returns a String. A nested
 * proxy forwards each call to native code through a stored handle. The proxy releases its native
 * side at most once, through destroy or when finalize runs.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UploadCompleteListener {

    public abstract String onComplete(File file, boolean uploadstatus);

    public static final class CppProxy extends UploadCompleteListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet flips the flag atomically, so repeated destroy calls, or finalize after an
            // explicit destroy, never release the handle twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public String onComplete(File file, boolean uploadstatus)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_onComplete(this.nativeRef, file, uploadstatus);
        }
        private native String native_onComplete(long _nativeRef, File file, boolean uploadstatus);

        private native void nativeDestroy(long _nativeRef);
    }
}
