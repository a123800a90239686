/*
 * Bridges a native uploader into Java. A static native factory binds it to a user and host, and
 * the nested proxy forwards each call, with its stored handle, to a matching native function.
 * Three entry points start uploads: one for a sync task's handle list between a local and a remote
 * folder, one for a list of local files, and one for a single local path. handleRemoteFileBatch
 * applies one numeric operation to many remote entries and returns a string-to-integer map.
 * shutdown and refreshUploadInfo act on the same native object, which is released once by destroy
 * or finalization.
 */
package com.welvevan.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudUploader {
    public static native CloudUploader createCloudUploader(UserInfo userinfo, String hostname);

    /**
     * 上传同步任务, 上传多个文件
     */
    public abstract String uploadSyncFiles(ArrayList<HandleRemote> tasklist, String synclocalfolder, String syncremotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

    /**
     * 上传操作, 上传多个文件
     * @param localfiles    本地文件列表
     * @param remotefolder  上传之后的目录
     */
    public abstract String uploadFiles(ArrayList<File> localfiles, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

    /**
     * 上传操作, 上传单个文件
     * @param localfile     本地文件路径
     * @param remotefolder  上传之后的目录
     */
    public abstract String uploadFile(String localfile, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

    /**
     * 批量处理远程文件
     * @param handlelist     远程文件列表
     * @param op        操作类型
     */
    public abstract HashMap<String, Integer> handleRemoteFileBatch(ArrayList<HandleRemote> handlelist, String syncremotefolder, int op, String taskid, String operateid, int origin, FileTarget filetarget);

    /**
     * 通知uploader停止工作
     */
    public abstract String shutdown();

    /**
     * 通知uploader更新上传信息
     */
    public abstract String refreshUploadInfo();

    public static final class CppProxy extends CloudUploader
    {
        /**
         * Native handle shared by every forwarding method; it stays fixed for the life of the
         * proxy.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected here, so every later native call receives a non-zero
            // value.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes release one-shot: concurrent or repeated destroy calls, or finalize
            // after destroy, free the native uploader only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        /**
         * Arguments reach the native side in the declared order. Adding or reordering parameters
         * therefore means changing the abstract signature, this override and the native
         * declaration together.
         */
        @Override
        public String uploadSyncFiles(ArrayList<HandleRemote> tasklist, String synclocalfolder, String syncremotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_uploadSyncFiles(this.nativeRef, tasklist, synclocalfolder, syncremotefolder, taskid, operateid, origin, filetarget, securitylevel);
        }
        private native String native_uploadSyncFiles(long _nativeRef, ArrayList<HandleRemote> tasklist, String synclocalfolder, String syncremotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

        @Override
        public String uploadFiles(ArrayList<File> localfiles, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_uploadFiles(this.nativeRef, localfiles, remotefolder, taskid, operateid, origin, filetarget, securitylevel);
        }
        private native String native_uploadFiles(long _nativeRef, ArrayList<File> localfiles, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

        @Override
        public String uploadFile(String localfile, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_uploadFile(this.nativeRef, localfile, remotefolder, taskid, operateid, origin, filetarget, securitylevel);
        }
        private native String native_uploadFile(long _nativeRef, String localfile, String remotefolder, String taskid, String operateid, int origin, FileTarget filetarget, int securitylevel);

        /**
         * Unlike the upload calls, this takes op and no securitylevel, and returns a map from the
         * native side instead of a string; the proxy returns that map without inspecting it.
         */
        @Override
        public HashMap<String, Integer> handleRemoteFileBatch(ArrayList<HandleRemote> handlelist, String syncremotefolder, int op, String taskid, String operateid, int origin, FileTarget filetarget)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_handleRemoteFileBatch(this.nativeRef, handlelist, syncremotefolder, op, taskid, operateid, origin, filetarget);
        }
        private native HashMap<String, Integer> native_handleRemoteFileBatch(long _nativeRef, ArrayList<HandleRemote> handlelist, String syncremotefolder, int op, String taskid, String operateid, int origin, FileTarget filetarget);

        /**
         * shutdown does not set the destroyed flag. The proxy can still forward calls afterwards,
         * and destroy is still needed to free the handle.
         */
        @Override
        public String shutdown()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_shutdown(this.nativeRef);
        }
        private native String native_shutdown(long _nativeRef);

        @Override
        public String refreshUploadInfo()
        {
            // Active only under -ea; without it, calls made after destroy still forward the
            // released handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_refreshUploadInfo(this.nativeRef);
        }
        private native String native_refreshUploadInfo(long _nativeRef);
    }
}
