/*
 * Java side of a natively implemented address book loader. The native createLoader factory builds
 * the object, and CppProxy forwards loadSystem to native code through a stored handle. That handle
 * is released at most once, by destroy or at finalization.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AddressBookLoader {
    public static native AddressBookLoader createLoader(String sepstring);
    public abstract AddressBook loadSystem(String path, AddressBookCallback callback);

    public final static class CppProxy extends AddressBookLoader
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused at once, so every constructed proxy holds a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet lets only the first of destroy and finalize reach nativeDestroy, even when
            // both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

        @Override
        public AddressBook loadSystem(String path, AddressBookCallback callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loadSystem(this.nativeRef, path, callback);
        }
        private native AddressBook native_loadSystem(long nativeRef, String path, AddressBookCallback callback);
    }
}
