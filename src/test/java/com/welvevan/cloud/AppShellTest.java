/*
 * Boots the Cordova main activity under Robolectric and reaches the native plugins three ways:
 * through the prompt bridge, through the static invokeJson entry points, and through the lifecycle
 * calls on CloudApp. It also checks the WeChat entry activity. startApp must run before exec,
 * because it stores both the bridge pulled out of the web view engine and the secret that every
 * exec message has to quote. Tests that talk to the local server call serve first, and they call
 * signIn where a session is needed.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.welvevan.box.MainActivity;
import com.welvevan.box.wxapi.WXEntryActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class AppShellTest extends CloudTestBase {
    /**
     * Origin passed with every prompt; it is the app's bundled start page.
     */
    static final String ORIGIN = "file:///android_asset/www/index.html";
    CordovaBridge bridge;
    String secret;

    /**
     * appView and the engine's bridge field are not public, so reflection reads them. The
     * gap_init:0 prompt asks the bridge for the secret that later gap: messages must carry.
     */
    CordovaWebView startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView view = (CordovaWebView) appView.get(activity);
        java.lang.reflect.Field field = view.getEngine().getClass().getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(view.getEngine());
        secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
        return view;
    }

    /** What the page gets back for one exec through the prompt bridge. */
    String exec(String service, String action, String args) {
        // The gap: array holds the secret, the service, the action and a callback id made of the
        // service name plus 1. The JSON args travel as the prompt message, and the string returned
        // is what the page would get back.
        return bridge.promptOnJsPrompt(ORIGIN, args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + "1\",true]");
    }

    @Test
    public void pluginsAnswerThroughTheBridge() throws Exception {
        startApp();
        // The secret is an integer that may be negative, so it is matched as an optional sign
        // followed by digits.
        assertTrue(secret.matches("-?\\d+"));
        String folder = new File(root, "viaBridge").getPath();
        // The setter yields no value, so only the reply's ending is checked; the getter then has
        // to echo the same folder back through the bridge.
        assertTrue(exec("Host", "setRootDirectory", "[\"" + folder + "\"]").endsWith("null"));
        assertTrue(exec("Host", "getRootDirectory", "[]").contains(folder));
        // init is sent first so the catalog is loaded before gettext asks for a translation.
        exec("I18n", "init", "[]");
        assertTrue(exec("I18n", "gettext", "[\"stopped\"]").contains("已停止"));

        serve();
        // The argument mirrors LoginInfo as JSON: the server URL with the running server's port,
        // the Android system enum, empty props, and alice's credentials with remember set to 0.
        String login = "[{\"server\":{\"url\":\"http://127.0.0.1:" + server.port() + "\",\"system\":\"ANDROIDENUM\",\"props\":{}},"
                + "\"username\":\"alice\",\"password\":\"pw-a\",\"remember\":0}]";
        String reply = exec("CloudApp", "loginSync", login);
        // The user name may come back escaped inside a JSON string or as plain JSON, so either
        // form passes; the reply itself is the failure message.
        assertTrue(reply, reply.contains("\\\"username\\\":\\\"alice\\\"") || reply.contains("\"username\":\"alice\""));

        // An unknown action, a number where a path goes, no arguments at all, or an empty object
        // followed by null each come back as a code 5 object rather than an exception.
        assertEquals("{\"code\":5,\"message\":\"参数为空或错误\"}", CloudApp.invokeJson("noSuchAction", "[]"));
        assertTrue(Host.invokeJson("setRootDirectory", "[1]").contains("\"code\":5"));
        assertTrue(Host.invokeJson("sha1", "[]").contains("\"code\":5"));
        assertTrue(CloudApp.invokeJson("login", "[{}, null]").contains("\"code\":5"));
        // A boolean action replies with the bare literal true, not with an object.
        assertEquals("true", CloudApp.invokeJson("isLocalPathExist", "[\"" + folder + "\"]"));
    }

    @Test
    public void weChatEntryHandsTheIntentToTheWeChatApi() throws Exception {
        CordovaWebView view = startApp();
        assertNotNull(view.getPluginManager().getPlugin("Wechat")); // initialized: the app id is saved
        // The pay entry activity is looked up by class name alone, so this only checks that the
        // manifest declares it.
        Intent byName = new Intent().setClassName("com.welvevan.box", "com.welvevan.box.wxapi.WXPayEntryActivity");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(byName, 0));
        // Started activities are cleared first, so the final null check sees only what
        // WXEntryActivity itself starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertNotNull(xu.li.cordova.wechat.Wechat.getWxAPI(entry));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // not sent back to the app
    }

    @Test
    public void lifecycleStartsAutorunTasks() throws Exception {
        serve();
        signIn();
        File local = new File(root, "auto");
        write(local, "a.txt", "auto");
        SyncConfig t = task("", "/auto", SyncModel.TWOWAYSYNC, 0);
        // This copy keeps the task's target and run period but sets two boolean flags to true: the
        // one after the model and the one after the two lists. With it added, start counts one
        // task.
        SyncConfig auto = new SyncConfig(local.getPath(), "/auto", "", 0, 0, t.getTarget(), "", 0, SyncModel.TWOWAYSYNC, true, false,
                t.getRunperiod(), new ArrayList<>(), new ArrayList<>(), true, "", 0, false, 0, 0, 0, false, false, false);
        assertTrue(Host.addConfig(local.getPath(), auto));
        assertTrue(CloudApp.start().contains("\"count\":1"));
        // The upload runs in the background, so the test polls until the file appears in alice's
        // space on the server.
        waitFor(() -> onServer("auto/a.txt").exists());
        assertTrue(CloudApp.canRealTimeSync("0", 1));
        assertFalse(CloudApp.canRealTimeSync("0", 2));

        assertEquals(root.getPath(), CloudApp.getCInnterVarible("rootdir"));
        assertEquals("1", CloudApp.getCInnterVarible("userid"));
        assertEquals("", CloudApp.getCInnterVarible("nothing"));
        // Only the current session value is accepted by exportHistoryStores; any other string is
        // refused.
        assertTrue(CloudApp.exportHistoryStores(CloudApp.getCInnterVarible("session")));
        assertFalse(CloudApp.exportHistoryStores("another"));
        // The filter keeps only the paths that exist on disk.
        StringList paths = new StringList(new ArrayList<>(List.of(local.getPath(), new File(root, "none").getPath())));
        assertEquals(List.of(local.getPath()), CloudApp.getExistLocalPathList(paths).getItems());
        assertFalse(CloudApp.isLocalPathExist(new File(root, "none").getPath()));
        // Running syncs are allowed to finish before stop, and config.json is then expected under
        // the root.
        waitFor(() -> CloudApp.getSyncRunningTasklist().getSyncs().isEmpty());
        assertTrue(CloudApp.stop().contains("\"code\":0"));
        assertTrue(new File(root, "config.json").exists());
    }
}
