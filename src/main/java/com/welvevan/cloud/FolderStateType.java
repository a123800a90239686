/*
 * Names three folder states a caller can report for a path.
 */
package com.welvevan.cloud;

public enum FolderStateType {

    FOLDERNOTEXISTS, //文件夹路径不存在，需要创建

    FOLDEREXISTS, //文件夹存在，且可以正常读写

    FOLDERNOTUSABLE;
}
