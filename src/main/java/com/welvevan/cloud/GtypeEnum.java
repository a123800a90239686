/*
 * Declares four constants, from GTYPEDEFAULT through GTYPEUSER, with no behaviour.
 */
package com.welvevan.cloud;

public enum GtypeEnum {

    GTYPEDEFAULT,

    GTYPEORG,

    GTYPEGROUP,

    GTYPEUSER;
}
