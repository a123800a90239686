/*
 * Bridges a native transfer-history store into Java. A parameterless static native factory creates
 * it, and the nested proxy passes each operation to a native function keyed by the stored handle:
 * writing single records or whole lists, reading the full list, and cleaning or flushing the last
 * transfer. Unlike the user-bound classes, the factory takes no user or host. The native object is
 * freed exactly once, through destroy or finalization.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudTransferHistory {

    public static native CloudTransferHistory createTransfer();


    /**
     * 写入传输历史记录
     */
    public abstract String writeTransferHistory(TransferHistory hist);

    /**
     * 获取传输历史记录数组
     */
    public abstract TransferHistoryList getTransferHistoryList();

    /**
     * 清理最后一次传输的历史记录
     */
    public abstract String cleanLastTransferHist();

    /**
     * 把histlist里面的记录写入
     * @param histlist 传输历史数组
     */
    public abstract String writeTransferHistoryList(TransferHistoryList histlist);

    /**
     * 写入最后一次传输的记录
     */
    public abstract String flushLastTransfer();

    public static final class CppProxy extends CloudTransferHistory
    {
        /**
         * Handle of the native history store, checked for non-zero in the constructor and never
         * changed afterwards.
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
            // Only the first caller of getAndSet sees false, so repeated destroy calls or a later
            // finalize do not free the handle twice.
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
        public String writeTransferHistory(TransferHistory hist)
        {
            // Runs only with assertions enabled; it is the sole use-after-destroy check in each
            // forwarding method.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_writeTransferHistory(this.nativeRef, hist);
        }
        private native String native_writeTransferHistory(long _nativeRef, TransferHistory hist);

        @Override
        public TransferHistoryList getTransferHistoryList()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getTransferHistoryList(this.nativeRef);
        }
        private native TransferHistoryList native_getTransferHistoryList(long _nativeRef);

        @Override
        public String cleanLastTransferHist()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_cleanLastTransferHist(this.nativeRef);
        }
        private native String native_cleanLastTransferHist(long _nativeRef);

        /**
         * The list object is handed to native code as is; the proxy does no iteration or
         * validation of its entries.
         */
        @Override
        public String writeTransferHistoryList(TransferHistoryList histlist)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_writeTransferHistoryList(this.nativeRef, histlist);
        }
        private native String native_writeTransferHistoryList(long _nativeRef, TransferHistoryList histlist);

        @Override
        public String flushLastTransfer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_flushLastTransfer(this.nativeRef);
        }
        private native String native_flushLastTransfer(long _nativeRef);
    }
}
