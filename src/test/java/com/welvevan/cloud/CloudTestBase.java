package com.welvevan.cloud;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loads libcloud as the app does and gives each test its own root folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File root;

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
