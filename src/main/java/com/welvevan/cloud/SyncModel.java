package com.welvevan.cloud;

/**
 * Direction of a sync task. Compared by identity in SyncConfig.equals.
 */
public enum SyncModel {
    TWOWAYSYNC,		// 双向同步
    SINGLEUPLOAD,	// 单向上传
    SINGLEDOWNLOAD	// 单向下载
}
