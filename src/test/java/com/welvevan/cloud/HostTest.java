package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    static {
        new HostPlugin(); // loads libcloud as the app does
    }

    @Test
    public void directoriesAreSetAndReadBack() throws Exception {
        File root = new File(temp.getRoot(), "root");
        Host.setRootDirectory(root.getPath());
        Host.setCacheDirectory(new File(root, "c").getPath());
        Host.setTmpDirectory(new File(root, "t").getPath());
        assertEquals(root.getPath(), Host.getRootDirectory());
        assertEquals(new File(root, "c").getPath(), Host.getCacheDirectory());
        assertEquals(new File(root, "t").getPath(), Host.getTmpDirectory());
        assertTrue(new File(root, "c").isDirectory());
        assertTrue(new File(Host.getAppDirectory(), "libcloud.so").isFile());
        assertEquals(new File(Host.getAppDirectory(), "libcloud.so").getPath(), Host.getAppPath());
    }
}
