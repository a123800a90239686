/*
 * Java face of a native downloader, made by createCloudDownloader from a UserInfo and a starting
 * mode string. Every operation, from starting a download through saved-state handling and remote
 * path checks to shutdown, goes through CppProxy. CppProxy passes its stored native handle and the
 * arguments unchanged to native code. The handle is freed at most once, by destroy or when the
 * proxy is finalized.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudDownloader {
    public static native CloudDownloader createCloudDownloader(final UserInfo info,final String initialdownloadermode);
    public abstract String downloadFile(final String localfolder, final String remotefile, final String filename, final String pathuuid, final String synctaskid, final int platform, FileTarget filetarget);
    public abstract String shutdown();
    public abstract boolean isDownloadingFiles(final String cacheid);
    public abstract String loadhistory();
    public abstract String refreshDownloadInfo();
    public abstract String saveDoingControl();
    public abstract int isRemoteTreeItemExist(final String fullpath,final FileTarget ft);
    public abstract int isRemoteItemExistChild(final String fullpath,final FileTarget ft);

    public final static class CppProxy extends CloudDownloader
    {
        /**
         * Handle to the native downloader; every forwarded call passes it as the first argument.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Construction fails on a zero handle, so nativeRef is nonzero in every proxy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the earlier flag, so only the first caller sees false and frees
            // the native object; later calls and finalize do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Finalization frees the native object when destroy was never called, which leaves the
            // release time up to the garbage collector.
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

        @Override
        public String downloadFile(final String localfolder, final String remotefile, final String filename, final String pathuuid, final String synctaskid, final int platform, FileTarget filetarget)
        {
            // Use after destroy is caught only when assertions are enabled; otherwise the call
            // proceeds with the released handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The returned string comes from native code unchanged; its content is not interpreted
            // here.
            return native_downloadFile(this.nativeRef, localfolder, remotefile, filename, pathuuid, synctaskid, platform, filetarget);
        }
        private native String native_downloadFile(long nativeRef, String localfolder, String remotefile, String filename, String pathuuid, String synctaskid, int platform, FileTarget filetarget);

        @Override
        public String shutdown()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_shutdown(this.nativeRef);
        }
        private native String native_shutdown(long nativeRef);

        @Override
        public boolean isDownloadingFiles(final String cacheid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The cache id is passed straight through, and the boolean answer is decided natively.
            return native_isDownloadingFiles(this.nativeRef, cacheid);
        }
        private native boolean native_isDownloadingFiles(long nativeRef, String cacheid);

        @Override
        public String loadhistory()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loadhistory(this.nativeRef);
        }
        private native String native_loadhistory(long nativeRef);

        @Override
        public String refreshDownloadInfo()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_refreshDownloadInfo(this.nativeRef);
        }
        private native String native_refreshDownloadInfo(long nativeRef);

        @Override
        public String saveDoingControl()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_saveDoingControl(this.nativeRef);
        }
        private native String native_saveDoingControl(long nativeRef);

        @Override
        public int isRemoteTreeItemExist(final String fullpath,final FileTarget ft)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns an int rather than a boolean; the values it can take are set in native code,
            // not here.
            return native_isRemoteTreeItemExist(this.nativeRef, fullpath, ft);
        }
        private native int native_isRemoteTreeItemExist(long nativeRef, String fullpath, FileTarget ft);

        @Override
        public int isRemoteItemExistChild(final String fullpath,final FileTarget ft)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isRemoteItemExistChild(this.nativeRef, fullpath, ft);
        }
        private native int native_isRemoteItemExistChild(long nativeRef, String fullpath, FileTarget ft);
    }
}
