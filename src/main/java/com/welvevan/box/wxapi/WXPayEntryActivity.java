/*
 * Empty subclass; all of its behaviour comes unchanged from EntryActivity.
 */
package com.welvevan.box.wxapi;

public class WXPayEntryActivity extends EntryActivity {
}
