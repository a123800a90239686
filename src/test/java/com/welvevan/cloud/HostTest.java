/*
 * Exercises Host's process-wide settings: working directories, host id, user agent, path checks,
 * cache cleanup, glob-to-regex conversion, and the sync task configuration with its save, backup
 * and restore steps. The configuration test is one ordered sequence, because each step reads the
 * config left by the step before it.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class HostTest extends CloudTestBase {
    @Test
    public void directoriesAreSetAndReadBack() throws Exception {
        File other = temp.newFolder("other");
        Host.setRootDirectory(other.getPath());
        Host.setCacheDirectory(new File(other, "c").getPath());
        Host.setTmpDirectory(new File(other, "t").getPath());
        assertEquals(other.getPath(), Host.getRootDirectory());
        assertEquals(new File(other, "c").getPath(), Host.getCacheDirectory());
        assertEquals(new File(other, "t").getPath(), Host.getTmpDirectory());
        // Setting the cache directory also creates that folder.
        assertTrue(new File(other, "c").isDirectory());
        // The app path is libcloud.so inside the app directory, and it must exist as a file.
        assertEquals(new File(Host.getAppDirectory(), "libcloud.so").getPath(), Host.getAppPath());
        assertTrue(new File(Host.getAppPath()).isFile());
    }

    @Test
    public void settings() throws Exception {
        String id = Host.getHostId();
        // An unset host id is generated as 36 characters and then stays the same until setHostId
        // replaces it.
        assertEquals(36, id.length());
        assertEquals(id, Host.getHostId());
        Host.setHostId("h1");
        assertEquals("h1", Host.getHostId());

        Host.setAppInfo("box", "4.0.4");
        // setAppInfo builds the agent as name/version until setUserAgent overrides it.
        assertEquals("box/4.0.4", Host.getUserAgent());
        Host.setUserAgent("agent/2");
        assertEquals("agent/2", Host.getUserAgent());

        assertEquals(FolderStateType.FOLDEREXISTS, Host.checkPath(root.getPath()));
        assertEquals(FolderStateType.FOLDERNOTEXISTS, Host.checkPath(new File(root, "none").getPath()));
        // A regular file counts as FOLDERNOTUSABLE, not as FOLDERNOTEXISTS.
        assertEquals(FolderStateType.FOLDERNOTUSABLE, Host.checkPath(write(root, "f.txt", "x").getPath()));
        assertFalse(Host.isDesktopClient());

        File cache = new File(Host.getCacheDirectory());
        write(cache, "a/b.bin", "12345");
        write(cache, "c.bin", "123");
        // File sizes are summed through subfolders: 5 bytes in a/b.bin plus 3 in c.bin gives 8.
        assertEquals(8, Host.fileTotalSize(cache.getPath()));
        assertTrue(Host.cleanCacheFiles());
        assertEquals(0, cache.list().length);
    }

    @Test
    public void glob2regexRules() {
        // ** spans folders but needs at least one, * stays within a single name, ? matches exactly
        // one character, a dot is literal, and brackets keep their character-class meaning.
        String re = Host.glob2regex("**/*.t?t");
        assertTrue("a/b/c.txt".matches(re));
        assertTrue("x/c.tat".matches(re));
        assertFalse("c.txt".matches(re));
        assertFalse("a/c.tt".matches(re));
        assertFalse("a/c.t/t".matches(re));
        assertTrue("a.b".matches(Host.glob2regex("[ab].b")));
        assertFalse("axb".matches(Host.glob2regex("a.b")));
        assertFalse("d/x.b".matches(Host.glob2regex("*.b")));
    }

    @Test
    public void syncTaskConfiguration() throws Exception {
        CloudConfig fresh = Host.getCloudConfig();
        assertEquals("start", fresh.getDownloadinitializestatus());
        assertEquals(2592000, fresh.getRecyclerefreshtime());
        assertTrue(fresh.getSyncs().isEmpty());

        assertTrue(Host.addConfig("/data/a", task("", "/ra", SyncModel.TWOWAYSYNC, 0)));
        assertTrue(Host.addConfig("/data/b", task("", "/rb", SyncModel.SINGLEUPLOAD, 1)));
        // A second task on the same local path is refused, and so is an empty local path.
        assertFalse(Host.addConfig("/data/a", task("", "/other", SyncModel.TWOWAYSYNC, 0)));
        assertFalse(Host.addConfig("", task("", "/other", SyncModel.TWOWAYSYNC, 0)));
        // The path given to addConfig replaces the task's empty local path, and a 36-character
        // task id and a creation date are filled in.
        SyncConfig a = Host.getSyncConfig().getSyncs().get(0);
        assertEquals("/data/a", a.getLocal());
        assertEquals(36, a.getTaskid().length());
        assertTrue(a.getCreatedate() > 0);
        // The origin-1 task shows up in the image backup list.
        assertEquals("/rb", Host.getImageBackupConfig().getSyncs().get(0).getRemote());
        assertTrue(Host.getWeiChatBackupConfig().getSyncs().isEmpty());
        // A local path under a task's folder maps to the same relative path under that task's
        // remote; a path outside every task gives an empty string.
        assertEquals("/ra/x/y.txt", Host.guestSyncPath("/data/a/x/y.txt"));
        assertEquals("", Host.guestSyncPath("/data/c/y.txt"));

        // The task is found by its current local path and all of its fields are replaced.
        assertTrue(Host.modifyConfig("/data/a", task("/data/a2", "/ra2", SyncModel.SINGLEDOWNLOAD, 0)));
        assertTrue(Host.saveConfig());
        assertTrue(Host.copySyncConfig());
        String bId = Host.getImageBackupConfig().getSyncs().get(0).getTaskid();
        // Deleting by task id works once; a second try returns false, and getTaskConfig then
        // returns an empty task.
        assertTrue(Host.deleteConfig(new StringList(new ArrayList<>(Arrays.asList(bId)))));
        assertFalse(Host.deleteConfig(new StringList(new ArrayList<>(Arrays.asList(bId)))));
        assertEquals("", Host.getTaskConfig(bId).getTaskid());
        assertTrue(Host.saveConfig()); // the failed deletion leaves the one before it to be saved

        // The reload sees only the modified task, while savingConfigBack restores the copy made by
        // copySyncConfig when both tasks still existed.
        Host.initConfig();
        assertEquals(1, Host.getCloudConfig().getSyncs().size());
        assertEquals(SyncModel.SINGLEDOWNLOAD, Host.getCloudConfig().getSyncs().get(0).getModel());
        assertTrue(Host.savingConfigBack());
        assertEquals(2, Host.getCloudConfig().getSyncs().size());
        assertEquals("/rb", Host.getTaskConfig(bId).getRemote());

        // Swapping in the fresh config answers code 0, and after saving and reloading the task
        // list stays empty.
        assertEquals(0, new org.json.JSONObject(Host.replaceCloudConfig(fresh)).getInt("code"));
        assertTrue(Host.doSaveConfig());
        Host.initConfig();
        assertTrue(Host.getCloudConfig().getSyncs().isEmpty());
        // Once config.json.bak is gone, savingConfigBack fails.
        new File(root, "config.json.bak").delete();
        assertFalse(Host.savingConfigBack());
    }
}
