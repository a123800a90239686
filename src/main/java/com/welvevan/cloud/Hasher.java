/*
 * Declares hashing operations over a whole path, a path range, an already opened range or byte
 * arrays, plus a listener and salt setter. CppProxy, the only implementation here, forwards each
 * call to a private native method with the stored nativeRef as first argument, so every piece of
 * state, the listener and salt included, lives in the native object. hashOpenned and the
 * hashStart, hashUpdate and hashFinish group take no path, so they depend on state that earlier
 * calls left natively; the Java side enforces no call order.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Hasher {
    public abstract String hash(
            String path
    );

    public abstract String hashPart(
            String path,

            long start,

            long length
    );

    public abstract void open(
            String path,

            long start,

            long length
    );

    public abstract String hashOpenned(
            long start,

            long length
    );

    public abstract void close();

    public abstract String hashBytes(
            byte[] bytes
    );

    public abstract void hashStart();

    public abstract void hashUpdate(
            byte[] bytes
    );

    public abstract String hashFinish();

    public abstract void setListener(
            SimpleProgressListener listener
    );

    public abstract void setHashSalt(
            String hashsalt
    );

    public abstract String v32Hash(
            String path,

            long size
    );

    public abstract String doHashPart(
            String path,

            long start,

            long size,

            boolean needV32Hash
    );

    /**
     * Wraps a native object by its handle; its only Java state is nativeRef and the destroyed
     * flag.
     */
    public static final class CppProxy extends Hasher {
        private final long nativeRef;

        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle fails here, so later native calls never get zero as their reference.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        /**
         * getAndSet returns the old value atomically, so among repeated or concurrent destroy
         * calls only the first reaches nativeDestroy.
         */
        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object when the proxy is collected without an explicit destroy;
         * after one, the flag turns this into a no-op before the superclass call.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public String hash(
                String path
        ) {
            // This assert, repeated in every forwarding method below, runs only when assertions
            // are enabled with -ea; otherwise the call goes straight to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hash(this.nativeRef, path);
        }

        private native String native_hash(
                long _nativeRef,
                String path
        );

        @Override
        public String hashPart(
                String path,

                long start,

                long length
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hashPart(this.nativeRef, path, start, length);
        }

        private native String native_hashPart(
                long _nativeRef,

                String path,

                long start,

                long length
        );

        @Override
        public void open(
                String path,

                long start,

                long length
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_open(this.nativeRef, path, start, length);
        }

        private native void native_open(
                long _nativeRef,

                String path,

                long start,

                long length
        );

        @Override
        public String hashOpenned(
                long start,

                long length
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Passes only the range, relying on whatever the earlier open left in the native
            // object named by nativeRef.
            return native_hashOpenned(this.nativeRef, start, length);
        }

        private native String native_hashOpenned(
                long _nativeRef,

                long start,

                long length
        );

        @Override
        public void close() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_close(this.nativeRef);
        }

        private native void native_close(
                long _nativeRef
        );

        @Override
        public String hashBytes(
                byte[] bytes
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hashBytes(this.nativeRef, bytes);
        }

        private native String native_hashBytes(
                long _nativeRef,
                byte[] bytes
        );

        @Override
        public void hashStart() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_hashStart(this.nativeRef);
        }

        private native void native_hashStart(
                long _nativeRef
        );

        @Override
        public void hashUpdate(
                byte[] bytes
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // There is no offset or length parameter, so the whole array is handed over; callers
            // must size it to exactly the bytes to include.
            native_hashUpdate(this.nativeRef, bytes);
        }

        private native void native_hashUpdate(
                long _nativeRef,
                byte[] bytes
        );

        @Override
        public String hashFinish() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_hashFinish(this.nativeRef);
        }

        private native String native_hashFinish(
                long _nativeRef
        );

        @Override
        public void setListener(
                SimpleProgressListener listener
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // No Java field keeps the listener; any later use of it happens through the native
            // object.
            native_setListener(this.nativeRef, listener);
        }

        private native void native_setListener(
                long _nativeRef,
                SimpleProgressListener listener
        );

        @Override
        public void setHashSalt(
                String hashsalt
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Like the listener, the salt is kept only in the native object.
            native_setHashSalt(this.nativeRef, hashsalt);
        }

        private native void native_setHashSalt(
                long _nativeRef,
                String hashsalt
        );

        @Override
        public String v32Hash(
                String path,

                long size
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_v32Hash(this.nativeRef, path, size);
        }

        private native String native_v32Hash(
                long _nativeRef,

                String path,

                long size
        );

        @Override
        public String doHashPart(
                String path,

                long start,

                long size,

                boolean needV32Hash
        ) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // path, start, size and needV32Hash are forwarded unchanged; the proxy adds only the
            // handle and the destroyed check.
            return native_doHashPart(this.nativeRef, path, start, size, needV32Hash);
        }

        private native String native_doHashPart(
                long _nativeRef,

                String path,

                long start,

                long size,

                boolean needV32Hash
        );
    }
}
