/*
 * Three kinds of address an Address can have: home, work or other.
 */
package com.welvevan.cloud;

public enum AddressType {
    /*
     * 家庭地址
     */
    HOMEADDRESS,

    /*
     * 工作地址
     */
    WORKADDRESS,

    /*
     * 其他地址
     */
    OTHERADDRESS
    ;
}
