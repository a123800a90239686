/*
 * Bridges a native cloud-file editor into Java. The static native factory yields an editor for a
 * given user and host, and each instance method of the nested proxy passes its arguments unchanged
 * to a native function along with the stored handle. The Java side imposes no order among
 * editInit, startEdit and uploadEdit. It only guards against use after the handle is released,
 * which happens once, through destroy or through finalization.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudEditor {
    /**
     * Declared to return the abstract type, so callers see only the three abstract operations and
     * never the handle.
     */
    public static native CloudEditor createCloudEditor(UserInfo userinfo, String hostname);

    /**
     * 初始化云文件编辑
     */
    public abstract String editInit();

    /**
     * 编辑云端文件
     * @param remote        文件路径
     */
    public abstract String startEdit(String remote, FileTarget filetarget, String taskid, String operateid, int origin, int securitylevel);

    /**
     * 上传本地缓存文件到云端
     * @return 返回云端上传结果
     */
    public abstract int uploadEdit(String cachfilehash);

    public static final class CppProxy extends CloudEditor
    {
        private final long nativeRef;
        /**
         * Shared by destroy and the assertions; once set to true it never returns to false.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet hands back the old value, so only the first call, whether explicit or from
            // finalize, reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public String editInit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_editInit(this.nativeRef);
        }
        private native String native_editInit(long _nativeRef);

        @Override
        public String startEdit(String remote, FileTarget filetarget, String taskid, String operateid, int origin, int securitylevel)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_startEdit(this.nativeRef, remote, filetarget, taskid, operateid, origin, securitylevel);
        }
        private native String native_startEdit(long _nativeRef, String remote, FileTarget filetarget, String taskid, String operateid, int origin, int securitylevel);

        @Override
        public int uploadEdit(String cachfilehash)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_uploadEdit(this.nativeRef, cachfilehash);
        }
        private native int native_uploadEdit(long _nativeRef, String cachfilehash);
    }
}
