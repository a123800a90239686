/*
 * Exposes native functions to Java. Every top-level method is static native, so its library has to
 * be loaded before the first call, as the plugin classes do in their static initializers;
 * otherwise each call throws UnsatisfiedLinkError. The calls cover directories, the host id, sync
 * and backup configuration, hashers and a generic JSON dispatch. CppProxy wraps a native handle
 * that is released at most once.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Host {
    public static native String getRootDirectory();

    public static native String getCacheDirectory();

    public static native String getTmpDirectory();

    public static native String getAppDirectory();

    public static native String getHostId();

    public static native void setHostId(String hostid);

    public static native void setCacheDirectory(String directory);

    public static native void setTmpDirectory(String directory);

    public static native void setRootDirectory(String directory);

    public static native void setAppInfo(String appname, String version);

    public static native void enableLog(boolean enable);

    public static native FolderStateType checkPath(String path);

    public static native String guestSyncPath(String localpath);

    public static native boolean isDesktopClient();

    public static native String glob2regex(String glob);

    public static native boolean savingConfigBack();

    public static native SyncConfig getTaskConfig(String taskid);

    public static native long fileTotalSize(String folder);

    public static native boolean cleanCacheFiles();

    public static native CloudConfig getCloudConfig();

    public static native CloudConfig getSyncConfig();

    public static native String replaceCloudConfig(CloudConfig config);

    public static native CloudConfig getImageBackupConfig();

    public static native CloudConfig getWeiChatBackupConfig();

    public static native boolean addConfig(String folder, SyncConfig config);

    public static native boolean doSaveConfig();

    public static native boolean modifyConfig(String oldfolder, SyncConfig config);

    public static native Hasher sha1();

    public static native Hasher sha1file(String file);

    public static native Hasher xxhash();

    public static native Hasher xxhash32();

    public static native boolean deleteConfig(StringList taskids);

    public static native boolean copySyncConfig();

    public static native void initConfig();

    public static native String getAppPath();

    public static native boolean forceSaveConfig();

    public static native boolean saveConfig();

    public static native String getUserAgent();

    public static native void setUserAgent(String useragent);

    /**
     * Generic entry point that takes an operation name and its arguments as a JSON string and
     * returns the native result as a string. HostPlugin.execute passes the Cordova action and its
     * raw args straight here.
     */
    public static native String invokeJson(String name, String argsJson);

    public static final class CppProxy extends Host {
        private final long nativeRef;
        /**
         * Set by the first release, so nativeDestroy runs at most once, even when destroy is
         * called by hand and then again from finalize, or from two threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Releases the handle of a proxy that was never destroyed explicitly. This runs only when
         * the garbage collector finalizes the object, which may be late or never.
         */
        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long _nativeRef);
    }
}
