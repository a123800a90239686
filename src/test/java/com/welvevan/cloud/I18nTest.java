/*
 * Checks gettext lookups against the catalog the environment selects, and conversions between text
 * and its UTF-8 bytes held one per char.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class I18nTest extends CloudTestBase {
    @Test
    public void catalogFromTheEnvironment() {
        I18n.init(); // the build runs the tests with LANGUAGE=zh_CN.UTF-8
        assertEquals("已停止", I18n.gettext("stopped"));
        assertEquals("no such text", I18n.gettext("no such text"));
    }

    @Test
    public void utf8Conversions() {
        // Each UTF-8 byte becomes its own char; fromUtf8 reverses this and turns an invalid byte
        // such as 0xff into U+FFFD.
        assertEquals("a\u00c3\u00a9\u00e4\u00b8\u00ad", I18n.toUtf8("aé中"));
        assertEquals("aé中", I18n.fromUtf8("a\u00c3\u00a9\u00e4\u00b8\u00ad"));
        assertEquals("\ufffdb", I18n.fromUtf8("\u00ffb"));
    }
}
