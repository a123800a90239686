package com.welvevan.cloud;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import stubs.CloudServer;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loads libcloud as the app does and gives each test its own root folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File root;
    CloudServer server;

    static {
        new HostPlugin();
    }

    @Before
    public void freshRoot() throws Exception {
        root = temp.newFolder("root");
        Host.setRootDirectory(root.getPath());
        Host.setCacheDirectory(new File(root, "cache").getPath());
        Host.setTmpDirectory(new File(root, "tmp").getPath());
        Host.initConfig();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the cloud server stand-in on 127.0.0.1 with alice (OAuth token "oauth-a") and bob. */
    CloudServer serve(String... options) throws Exception {
        String[] args = new String[options.length + 2];
        args[0] = "alice:pw-a:oauth-a";
        args[1] = "bob:pw-b";
        System.arraycopy(options, 0, args, 2, options.length);
        return server = new CloudServer(0, temp.newFolder("server").getPath(), args);
    }

    LoginInfo info(String username, String password, int remember) {
        ConnectionInfo at = new ConnectionInfo("http://127.0.0.1:" + server.port(), SystemEnum.ANDROIDENUM, new HashMap<>());
        return new LoginInfo(at, username, password, remember, "", "", "", 0, "");
    }

    /** Signs alice in on CloudApp's own CloudUsers. */
    UserInfo signIn() {
        CloudApp.initapp();
        return CloudApp.loginSync(info("alice", "pw-a", 1));
    }

    File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static SyncConfig task(String local, String remote, SyncModel model, int origin, String... blacklist) {
        return new SyncConfig(local, remote, "", 0, 0, new FileTarget(0, 1, "", ""), "", 0, model, false, false,
                new SyncRunPeriod(0, 0, 0, 0), new ArrayList<>(), new ArrayList<>(Arrays.asList(blacklist)), false, "",
                origin, false, 0, 0, 0, false, false, false);
    }
}
