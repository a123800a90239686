/*
 * Exposes native sync-status comparisons as static native functions. They load status maps from
 * files or byte data and compare folders or files against lists of those maps, for normal, backup
 * and download modes. None of them needs an instance, so the nested proxy adds no operations; it
 * only owns a native handle and frees it once.
 */
package com.welvevan.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract with no abstract methods; every operation is a static native call, so callers never
 * need an instance.
 */
public abstract class CompareStatus {
    /**
     * 加载同步状态文件
     */
    public static native HashMap<String, SyStore> loadstatusfile(String filepath, String webhost);

    /**
     * 加载所有同步状态文件
     */
    public static native ArrayList<HashMap<String, SyStore>> loadallstatusfile();

    /**
     * 从数据中获取状态列表
     */
    public static native HashMap<String, SyStore> getstatuslist(String filepath, byte[] data);

    /**
     * 对比文件夹的同步状态
     * @param folder 前端传递文件夹
     * @param files 前端传递文件列表
     * @param syncModel 同步模式
     * @param timestamp 时间戳
     * @param statusLists 外部维护的状态数组
     */
    public static native boolean comparedirstatus(String folder, ArrayList<String> files, SyncModel syncModel, long timestamp, ArrayList<HashMap<String, SyStore>> statusLists);

    /**
     * 备份模式下对比文件夹的同步状态
     * @param folder 前端传递文件夹
     * @param files 前端传递文件列表
     * @param statusLists 外部维护的状态数组
     */
    public static native boolean comparedirstatusBackupMode(String folder, ArrayList<String> files, ArrayList<HashMap<String, SyStore>> statusLists);

    /**
     * 对比文件的同步状态
     * @param statusLists 同步列表数组
     */
    public static native SyncstatusEnum comparefilestatus(String folder, ArrayList<String> file, ArrayList<HashMap<String, SyStore>> statusLists);

    /**
     * 下载模式下对比文件夹的同步状态
     */
    public static native boolean comparedirForDownloadMode(String filepath, ArrayList<String> filelist, String webhost, String taskid, FileTarget filetarget);

    /**
     * 下载模式下对比文件的同步状态
     */
    public static native boolean compareFileForDownloadMode(HashMap<String, SyStore> filemap);

    public static final class CppProxy extends CompareStatus
    {
        /**
         * Held only so destroy can free it; no comparison method reads this handle.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the first caller of getAndSet sees false, so the handle is released at most
            // once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            // finalize routes through destroy, so it does nothing further after an explicit
            // destroy.
            destroy();
            super.finalize();
        }
    }
}
