/*
 * Shared base for the cloud tests. A static block builds a HostPlugin once, and before each test a
 * fresh temporary root, with its cache and tmp folders, is handed to Host and the config is
 * re-initialized from it. serve starts a local server with two accounts, onServer maps space paths
 * into that server's data folder, and the After hook stops the server. Further helpers build login
 * details, sign alice in, poll with a time limit, write text files, build sync configs and record
 * progress events.
 */
package com.welvevan.cloud;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import static org.junit.Assert.assertTrue;
import stubs.CloudServer;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loads libcloud as the app does and gives each test its own root folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    /**
     * TemporaryFolder deletes everything it made after each test, so root and server folders never
     * carry over between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File root;
    CloudServer server;
    /** The FileTarget(0, 1) space: alice's own (she is user 1). */
    final FileTarget space = new FileTarget(0, 1, "", "");
    File serverData;

    static {
        // The instance is discarded; only the effects of constructing it matter.
        new HostPlugin();
    }

    @Before
    public void freshRoot() throws Exception {
        // Host is pointed at the new root before initConfig, so the config comes from this test's
        // own folder.
        root = temp.newFolder("root");
        Host.setRootDirectory(root.getPath());
        Host.setCacheDirectory(new File(root, "cache").getPath());
        Host.setTmpDirectory(new File(root, "tmp").getPath());
        Host.initConfig();
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave server null.
        if (server != null) server.stop();
    }

    /** Starts the cloud server stand-in on 127.0.0.1 with alice (OAuth token "oauth-a") and bob. */
    CloudServer serve(String... options) throws Exception {
        // Accounts come first, as name:password with an optional third token; the caller's options
        // are copied after them.
        String[] args = new String[options.length + 2];
        args[0] = "alice:pw-a:oauth-a";
        args[1] = "bob:pw-b";
        System.arraycopy(options, 0, args, 2, options.length);
        // The folder name is fixed, and TemporaryFolder refuses to create a folder that already
        // exists, so serve can run only once per test.
        serverData = temp.newFolder("server");
        // 0 is passed as the port; info later reads the real one through port().
        return server = new CloudServer(0, serverData.getPath(), args);
    }

    LoginInfo info(String username, String password, int remember) {
        // The URL uses the running server's port, so info needs serve first; the trailing empty
        // and zero fields are left unset.
        ConnectionInfo at = new ConnectionInfo("http://127.0.0.1:" + server.port(), SystemEnum.ANDROIDENUM, new HashMap<>());
        return new LoginInfo(at, username, password, remember, "", "", "", 0, "");
    }

    /** Signs alice in on CloudApp's own CloudUsers. */
    UserInfo signIn() {
        CloudApp.initapp();
        return CloudApp.loginSync(info("alice", "pw-a", 1));
    }

    /** Where the stand-in keeps a file of that space. */
    File onServer(String path) {
        // Paths are relative to the space's folder, so pass them without a leading slash.
        return new File(serverData, "0-1/" + path);
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, at most 500 times (about ten seconds), then checks once more, so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Collects "status localfile errorcode" of every progress while registered. */
    static class Events extends ProgressListener {
        /**
         * Both lists are synchronized wrappers, so iterating them, as moving and last do, needs
         * the explicit lock on all.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        final List<Progress> all = Collections.synchronizedList(new ArrayList<>());
        /**
         * The listener registers itself while it is being built, so create it before starting the
         * work it should watch.
         */
        final String key = CloudApp.addProgressListener(this);

        @Override public String onProgress(Progress p) {
            seen.add(p.getStatus() + " " + new File(p.getLocalfile()).getName() + " " + p.getErrorcode());
            all.add(p);
            return "";
        }

        /** The bytes held that the running events of a file report as they move: growing, at a speed. */
        List<Long> moving(String name) {
            List<Long> loaded = new ArrayList<>();
            synchronized (all) {
                for (Progress p : all) {
                    // Only running events for that file with some bytes loaded count. Each must
                    // show a positive speed and more bytes than the one before it: 1, 3, 7 MiB
                    // passes, while 3 followed by 3 fails the assertion.
                    if (!p.getStatus().equals("running") || !new File(p.getLocalfile()).getName().equals(name) || p.getLoaded() == 0) continue;
                    assertTrue(p.getSpeed() > 0 && (loaded.isEmpty() || p.getLoaded() > loaded.get(loaded.size() - 1)));
                    loaded.add(p.getLoaded());
                }
            }
            return loaded;
        }

        Progress last(String name) {
            synchronized (all) {
                // The scan runs from the end, so the newest event for the file is returned, or
                // null if there is none.
                for (int i = all.size() - 1; i >= 0; i--)
                    if (new File(all.get(i).getLocalfile()).getName().equals(name)) return all.get(i);
            }
            return null;
        }

        boolean has(String event) {
            return seen.contains(event);
        }
    }

    File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static SyncConfig task(String local, String remote, SyncModel model, int origin, String... blacklist) {
        // Every task targets space (0, 1) with a zeroed run period and unset options; blacklist
        // entries go into the second list, and the first list stays empty.
        return new SyncConfig(local, remote, "", 0, 0, new FileTarget(0, 1, "", ""), "", 0, model, false, false,
                new SyncRunPeriod(0, 0, 0, 0), new ArrayList<>(), new ArrayList<>(Arrays.asList(blacklist)), false, "",
                origin, false, 0, 0, 0, false, false, false);
    }
}
