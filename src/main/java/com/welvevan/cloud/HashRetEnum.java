package com.welvevan.cloud;

/**
 * Reordering the constants changes ordinal() and compareTo results.
 */
public enum HashRetEnum {


    VALID, //验证通过

    NOTVALID, //验证不通过

    CHECKUPDATE, //需要检查更新

    HAVEERROR, //出现错误

    FILTERED, //被过滤掉的文件

    NOTENOUGHSPACE, //空间不足的状态

    LESSPERMIT;
}
