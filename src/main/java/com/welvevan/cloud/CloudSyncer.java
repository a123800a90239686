/*
 * Bridges a native sync engine into Java. The static native factory builds a syncer for a user and
 * host, and the nested proxy forwards each abstract operation to a matching native function,
 * passing the stored handle first. Task control (syncinit, startTask, refresh, stopall), change
 * notifications from either side and sync-record queries all act on that one native object.
 * Results come back as strings, an int, or Java objects built on the native side, and the proxy
 * neither checks nor converts them. The native object is released once, via destroy or
 * finalization.
 */
package com.welvevan.cloud;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudSyncer {
    public static native CloudSyncer createCloudSyncer(UserInfo userinfo, String hostname);

    /**
     * 云文件同步初始化
     */
    public abstract String syncinit();

    /**
     * 停止所有同步task的运行
     */
    public abstract String stopall();

    /**
     * 启动同步任务
     */
    public abstract String startTask(String taskid);

    /**
     * 同步刷新
     * @param taskid 传递taskid标记这次启动刷新的任务id
     */
    public abstract String refresh(String taskid);

    /**
     * 云端文件有变动时的通知
     */
    public abstract String cloudFilesChanged(byte[] reqdata);

    /**
     * 本地文件有变动时的通知
     */
    public abstract String localFilesChanged(FileChanges files);

    /**
     * 获得当前正在运行的同步任务列表
     */
    public abstract ArrayList<SyncConfig> getRunningTasklist(int origin);

    /**
     * getSyncRecords 获得同步记录
     * @param taskid 任务id
     * @return 自定义结构体同步记录
     */
    public abstract SyncRecordList getSyncRecords(String taskid, String type, String searchkey, int limit);

    /**
     * cleanSyncRecords 清理同步记录
     */
    public abstract int cleanSyncRecords(String taskid, String type);

    public static final class CppProxy extends CloudSyncer
    {
        /**
         * Native handle identifying the syncer; it is non-zero by construction and reused by every
         * forwarded call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so no other Java class can create a proxy; a zero handle is refused with a
         * RuntimeException.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap makes release idempotent: of any number of destroy calls, including
            // one from finalize, only the first sees false and frees the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            // finalize funnels into destroy, so a proxy that was already destroyed explicitly is
            // not freed a second time.
            destroy();
            super.finalize();
        }

        @Override
        public String startTask(String taskid)
        {
            // This guard, like the others in the proxy, runs only when assertions are enabled with
            // -ea.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_startTask(this.nativeRef, taskid);
        }
        private native String native_startTask(long _nativeRef, String taskid);

        @Override
        public String stopall()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_stopall(this.nativeRef);
        }
        private native String native_stopall(long _nativeRef);

        @Override
        public String syncinit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_syncinit(this.nativeRef);
        }
        private native String native_syncinit(long _nativeRef);

        @Override
        public String refresh(String taskid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_refresh(this.nativeRef, taskid);
        }
        private native String native_refresh(long _nativeRef, String taskid);

        /**
         * The request bytes are passed through untouched; the proxy does not parse them.
         */
        @Override
        public String cloudFilesChanged(byte[] reqdata)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_cloudFilesChanged(this.nativeRef, reqdata);
        }
        private native String native_cloudFilesChanged(long _nativeRef, byte[] reqdata);

        @Override
        public String localFilesChanged(FileChanges files)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_localFilesChanged(this.nativeRef, files);
        }
        private native String native_localFilesChanged(long _nativeRef, FileChanges files);

        /**
         * origin is forwarded as a plain int, and the returned list is whatever the native side
         * constructs.
         */
        @Override
        public ArrayList<SyncConfig> getRunningTasklist(int origin)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getRunningTasklist(this.nativeRef, origin);
        }
        private native ArrayList<SyncConfig> native_getRunningTasklist(long _nativeRef, int origin);

        /**
         * limit, searchkey and type go to native code exactly as given; no range or null check
         * happens here.
         */
        @Override
        public SyncRecordList getSyncRecords(String taskid, String type, String searchkey, int limit)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSyncRecords(this.nativeRef, taskid, type, searchkey, limit);
        }
        private native SyncRecordList native_getSyncRecords(long _nativeRef, String taskid, String type, String searchkey, int limit);

        @Override
        public int cleanSyncRecords(String taskid, String type)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_cleanSyncRecords(this.nativeRef, taskid, type);
        }
        private native int native_cleanSyncRecords(long _nativeRef, String taskid, String type);
    }
}
