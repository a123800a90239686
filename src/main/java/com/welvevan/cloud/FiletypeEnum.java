/*
 * Declares two constants that tell DIR entries from FILE entries.
 */
package com.welvevan.cloud;

public enum FiletypeEnum {

    DIR,

    FILE;
}
