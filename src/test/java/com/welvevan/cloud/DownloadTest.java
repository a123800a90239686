/*
 * Drives downloads against the local server. It covers a queued downloader given three files, a
 * large download that is stopped and resumed, the control file helpers on their own, and a
 * downloader created paused, plus reading content into a buffer. An Events listener is built
 * before each transfer starts, and waits poll because the transfers run in the background.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Test;

public class DownloadTest extends CloudTestBase {
    @Test
    public void downloadTwoFilesAndAMissingOne() throws Exception {
        serve();
        UserInfo alice = signIn();
        write(onServer("d"), "a.txt", "alpha");
        write(onServer("d/sub"), "b.txt", "beta");
        Events events = new Events();
        CloudDownloader down = CloudDownloader.createCloudDownloader(alice, "start");
        File to = new File(root, "got");
        // The reply is JSON carrying the local path that will be written and a task id; an empty
        // name keeps the remote name, so a.txt lands in the target folder.
        JSONObject queued = new JSONObject(down.downloadFile(to.getPath(), "/d/a.txt", "", "", "", 0, space));
        assertEquals(new File(to, "a.txt").getPath(), queued.getString("local"));
        // A non-empty name renames the local copy, here b.txt to b2.txt.
        down.downloadFile(to.getPath(), "/d/sub/b.txt", "b2.txt", "", "", 0, space);
        down.downloadFile(to.getPath(), "/d/none.txt", "", "", "", 0, space);
        // The test waits only for the missing file's error, code 4, and then reads the two files
        // that were queued ahead of it.
        waitFor(() -> events.has("error none.txt 4"));
        assertEquals("alpha", Files.readString(new File(to, "a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(to, "b2.txt").toPath()));
        // History records are keyed by the local path that was written.
        assertTrue(new JSONObject(down.loadhistory()).getJSONObject("downloadhisrecords").has(new File(to, "b2.txt").getPath()));
        assertFalse(down.isDownloadingFiles(queued.getString("taskid")));

        // The answer tells the kind of item: 1 for a file, 2 for a folder, 0 when the item is
        // missing.
        assertEquals(1, down.isRemoteTreeItemExist("/d/a.txt", space));
        assertEquals(2, down.isRemoteTreeItemExist("/d/sub", space));
        assertEquals(0, down.isRemoteTreeItemExist("/d/none", space));
        assertEquals(2, down.isRemoteItemExistChild("/d", space));
    }

    @Test
    public void stoppedDownloadResumesWithARange() throws Exception {
        serve();
        signIn();
        // 64 MiB of seeded random bytes: large enough for the stop to land mid-transfer, and the
        // same on every run.
        byte[] bytes = new byte[64 << 20];
        new Random(1).nextBytes(bytes);
        onServer("big").mkdirs();
        Files.write(onServer("big/big.bin").toPath(), bytes);
        File local = new File(root, "big.bin");
        Events events = new Events();
        CloudApp.downloadFile("/big/big.bin", "dl", space, local.getPath(), "", 0);
        File control = new File(local.getPath() + ".control");
        // Polls every millisecond, at most 10000 times, for the control file before stopping the
        // task.
        for (int i = 0; i < 10000 && !control.exists(); i++) Thread.sleep(1); // written after the first MiB
        CloudApp.stopTask("dl", 0, 0);
        // A stopped task is reported with error code 6.
        waitFor(() -> events.has("stopped big.bin 6"));

        // Blob "0" of the saved control must equal both the size of the .download file and the
        // last loaded value reported.
        DownloadFileControl saved = DownloadFileControlHandle.load(local.getPath());
        long partial = new File(local.getPath() + ".download").length();
        assertTrue(partial > 0 && partial < bytes.length);
        assertEquals(partial, events.last("big.bin").getLoaded());
        assertEquals(Long.valueOf(partial), saved.getBlobs().get("0"));
        assertTrue(DownloadFileControlHandle.getcontrolblobs(saved));
        assertTrue(DownloadFileControlHandle.hasControlfile(control.getPath()));

        // The restart must request a range that starts at the partial length, for example
        // bytes=1048576- if one MiB was held. No waiting or running event may carry code 6, and
        // the control file is removed once the download is done.
        CloudApp.restartTask("dl", 0, 0);
        waitFor(() -> events.has("done big.bin 0"));
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        assertTrue(events.moving("big.bin").stream().anyMatch(loaded -> loaded > partial)); // growing from what was held
        assertFalse(events.has("waiting big.bin 6") || events.has("running big.bin 6"));
        assertTrue(server.requests.contains("GET /file bytes=" + partial + "-"));
        assertFalse(control.exists());
    }

    @Test
    public void controlsMadeLoadedAndDeleted() throws Exception {
        File local = new File(root, "c.bin");
        // The task is built by hand; the control helpers need no server or sign-in.
        DownloadTask task = new DownloadTask("", "/r/c.bin", local.getPath(), space, "h", 0, 0, "t", "o", 10, "", 0, 0, "", 0, 0, 0, 0);
        DownloadFileControl fresh = DownloadFileControlHandle.getfilecontrol(task);
        assertEquals("/r/c.bin", fresh.getRemote());
        assertTrue(fresh.getBlobs().isEmpty());
        // packagecontrol builds a control from the task, and save writes it to disk.
        assertTrue(DownloadFileControlHandle.save(DownloadFileControlHandle.packagecontrol(task)));
        // A three-byte .download file next to a control with empty blobs makes getcontrolblobs
        // return false.
        write(root, "c.bin.download", "abc");
        assertFalse(DownloadFileControlHandle.getcontrolblobs(DownloadFileControlHandle.getfilecontrol(task)));
        assertTrue(DownloadFileControlHandle.delcontrolfile(local.getPath()));
        assertFalse(new File(local.getPath() + ".control").exists());
    }

    @Test
    public void pausedModeAndContentIntoAnArray() throws Exception {
        serve();
        UserInfo alice = signIn();
        write(onServer(""), "c.txt", "0123456789");
        // The second argument is the initial status. In pause, queued tasks do not transfer until
        // refreshDownloadInfo reads the status from the config.
        CloudDownloader held = CloudDownloader.createCloudDownloader(alice, "pause");
        held.downloadFile(root.getPath(), "/c.txt", "held.txt", "", "", 0, space);
        // hasProgress turns true once the held task has progress, and shutdown must clear it
        // again.
        waitFor(CloudApp::hasProgress);
        held.shutdown();
        assertFalse(CloudApp.hasProgress());
        CloudDownloader down = CloudDownloader.createCloudDownloader(alice, "pause");
        String taskid = new JSONObject(down.downloadFile(root.getPath(), "/c.txt", "", "", "", 0, space)).getString("taskid");
        // A fixed 300 ms sleep shows that nothing is written while the downloader is paused.
        Thread.sleep(300);
        assertFalse(new File(root, "c.txt").exists());
        assertTrue(down.isDownloadingFiles(taskid));
        down.refreshDownloadInfo(); // the config says "start"
        waitFor(() -> new File(root, "c.txt").exists());

        // A 4-byte buffer receives the first four bytes; the reply gives size 4 for the bytes read
        // and total 10 for the file, and a missing path answers code 4.
        byte[] buffer = new byte[4];
        JSONObject content = new JSONObject(CloudApp.downloadFileContent("/c.txt", buffer, ""));
        assertEquals(4, content.getInt("size"));
        assertEquals(10, content.getInt("total"));
        assertArrayEquals("0123".getBytes(), buffer);
        assertEquals(4, new JSONObject(CloudApp.downloadFileContent("/none", buffer, "")).getInt("code"));
    }
}
