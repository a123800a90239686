/*
 * Java side of a native address book manager, made by the native createManager factory. It loads
 * books from a local or a remote path and reports through an AddressBookCallback. It also saves a
 * book to a path and merges three versions into one. CppProxy forwards each of these calls with
 * its stored native handle, which stays valid until destroy, called directly or from finalize,
 * frees it at most once.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AddressBookManager {
    public static native AddressBookManager createManager();
    public abstract boolean loadLocal(String path, AddressBookCallback callback);
    public abstract boolean loadRemote(String path, AddressBookCallback callback);
    public abstract boolean save(String path,AddressBook ab);

    /**
     * Takes an old and a new local book plus the remote one, and returns the book that native code
     * builds from them.
     */
    public abstract AddressBook merge(AddressBook oldlocal, AddressBook newlocal, AddressBook remote);

    public final static class CppProxy extends AddressBookManager
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so each constructed proxy carries a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the caller that flips the flag from false frees the native object, so a second
            // destroy or a later finalize does nothing.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

        @Override
        public boolean loadLocal(String path, AddressBookCallback callback)
        {
            // The destroyed check runs only with Java assertions enabled; without them the call
            // goes ahead with the stored handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean result comes straight from native code, and the callback is passed on as
            // is.
            return native_loadLocal(this.nativeRef, path, callback);
        }
        private native boolean native_loadLocal(long nativeRef, String path, AddressBookCallback callback);

        @Override
        public boolean loadRemote(String path, AddressBookCallback callback)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loadRemote(this.nativeRef, path, callback);
        }
        private native boolean native_loadRemote(long nativeRef, String path, AddressBookCallback callback);

        @Override
        public boolean save(String path, AddressBook ab)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_save(this.nativeRef, path, ab);
        }
        private native boolean native_save(long nativeRef, String path, AddressBook ab);

        @Override
        public AddressBook merge(AddressBook oldlocal, AddressBook newlocal, AddressBook remote)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_merge(this.nativeRef, oldlocal, newlocal, remote);
        }
        private native AddressBook native_merge(long nativeRef, AddressBook oldlocal, AddressBook newlocal, AddressBook remote);
    }
}
