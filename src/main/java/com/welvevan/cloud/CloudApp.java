/*
 * Static gateway to the native cloud library. Every public method on CloudApp is a static native
 * call, so login, sync tasks, uploads and downloads, recycle bin handling and progress reporting
 * all run in native code, and any state kept between calls lives there. CloudAppPlugin reaches it
 * through invokeJson. Several methods return structured types such as CloudConfig, UserInfo or
 * RecycleRecords instead of strings. CppProxy only owns and frees a native handle, since CloudApp
 * declares no instance methods for it to forward.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudApp {
    public static native String initapp();
    public static native String start();
    public static native String stop();
    /**
     * Takes an action name and its raw argument text and returns a reply string; CloudAppPlugin
     * passes every Cordova action through here.
     */
    public static native String invokeJson(String action, String rawArgs);
    public static native boolean hasProgress();
    public static native ProgressList getProgresses();
    public static native String addProgressListener(ProgressListener listener);
    public static native String removeProgressListener(String key);
    public static native String onProgress(Progress atomProgress);
    public static native String updateFileFilter();
    public static native int cleanRecycleBin(String recyclepath);
    public static native StringList getExistLocalPathList(StringList pathlist);
    public static native boolean updateUserSession(String newSession);
    public static native boolean updateUserSessionAndLongSession(String longSession,String newSession);
    public static native boolean isCacheExist(String path);
    public static native String getCInnterVarible(String vname);
    public static native RecycleRecords getRecycleRecords(String userid);
    public static native SyncRecordList getSyncRecords(String userid, String tagid, String datefrom, int days);
    public static native int recoverRecyclefile(final String syncfolder, final String origintime, final String uuid, final String recoverpath);
    public static native boolean exportHistoryStores(final String usersession);
    public static native int deleteRecycleFile(final String cacheid);
    /**
     * Takes the list to recover and returns a RecycleRecords, the same type that getRecycleRecords
     * gives back.
     */
    public static native RecycleRecords recoverRecycleFileList(final String usersession, final RecycleRecords list, final boolean resumeapp);
    public static native String startSyncTask(String tagid);
    public static native String editFile(String folder,FileTarget filetarget,String localfile,String remotefile,int appid,int reservedid);
    /**
     * These three return a CloudConfig, the type that carries folder settings and a SyncConfig
     * list, one call for each kind of running task list.
     */
    public static native CloudConfig getSyncRunningTasklist();
    public static native CloudConfig getImageBackupRunningTasklist();
    public static native CloudConfig getWeichatBackupRunningTasklist();
    public static native boolean canRealTimeSync(String platformid,int shareitemid);
    public static native String deleteTask(String tagid,int platformid,int sharedid);
    public static native String deleteTaskFile(String tagid,String folder,String filename,int platformid,int sharedid);
    public static native String restartTask(String tagid,int platformid,int sharedid);
    public static native String restartTaskFile(String tagid,String folder,String filename,String oldfile,int pid,int sharedid,FileTarget filetarget,int controlcmd);
    public static native String stopTask(String tagid,int platformid,int sharedid);
    public static native String stopTaskFile(String tagid,String folder,String filename,int platformid,int sharedid);
    public static native int uploadEditFile(String cacheid);
    public static native String uploadFile(final String localpath, final String tagid, final FileTarget filetarget, final String cloudpath, final String pathuuid, final int cloudplatform, final int originid);
    public static native String downloadFile(final String filepath, final String tagid, final FileTarget filetarget, final String localfile, final String pathuuid, final int platformid);
    /**
     * Unlike downloadFile, this takes a byte array in place of a local file path, and no tag,
     * target or platform.
     */
    public static native String downloadFileContent(final String filepath, final byte[] localfile, final String pathuuid);
    public static native String refreshsync(String tagid);
    public static native LoginInfo loadSaved();
    public static native boolean updateSaved(LoginInfo info);
    public static native boolean loginSaveUserid(final int platformId, final String oauthAccessToken, final long expiresin);
    /**
     * login and loginSaved report through a LoginCallback and return a boolean, while loginSync
     * and loginSavedSync return the UserInfo directly.
     */
    public static native boolean login(final LoginInfo _instance, LoginCallback callbak);
    public static native boolean loginSaved(LoginCallback callback);
    public static native void logout(final UserInfo info);
    /**
     * Local changes arrive as a FileChanges object and cloud changes as a raw byte description.
     */
    public static native String localFilesChanged(final FileChanges files);
    public static native String cloudFilesChanged(byte[] description);
    public static native UserInfo loginSync(final LoginInfo _instance);
    public static native UserInfo loginSavedSync();
    public static native boolean cleanSyncCaches(final String cachefullpath, final String remotepath, final FileTarget filetarget);
    public static native int cleanSyncRecords(final String cachefullpath, final String remotepath);
    public static native boolean isLocalPathExist(final String pathname);
    public static native int crash();

    /**
     * Holds a native handle but forwards nothing, because CloudApp has no abstract methods to
     * implement.
     */
    public final static class CppProxy extends CloudApp
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected, so only a nonzero native handle can be wrapped.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap means only the first destroy or finalize to run calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);

    }
}
