/*
 * Drives uploads through CloudUploader and CloudApp while an Events listener collects progress as
 * strings such as "done a.txt 0", which the tests wait on and search. The first test queues three
 * files, one of them large, and then reads and writes transfer history. The second test feeds in
 * files that must be refused, plus a client with a wrong hash salt. The third moves and creates
 * folders on the server in batches. The last stops, restarts and deletes an app task from inside a
 * progress callback, across a stop and start of the app.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends CloudTestBase {
    @Test
    public void uploadTwoFilesWithProgressAndHistory() throws Exception {
        serve();
        UserInfo alice = signIn();
        Events events = new Events();
        CloudUploader up = CloudUploader.createCloudUploader(alice, "");
        // The app's own File type, written out in full because java.io.File is imported. Only the
        // name and local path are set; the other fields are left at zero or empty.
        ArrayList<com.welvevan.cloud.File> files = new ArrayList<>();
        for (String name : new String[] {"a.txt", "b.txt"})
            files.add(new com.welvevan.cloud.File(name, write(root, "docs/" + name, "text of " + name).getPath(), 0, "", 0, "", "", "", "", 0, 0, 0, "", 0, 0));
        // 8 << 20 is 8,388,608 bytes (8 MiB), sized so at least two moving progress reports
        // arrive. The fixed seed gives the same content on each run.
        byte[] big = new byte[8 << 20];
        new java.util.Random(2).nextBytes(big);
        Files.write(new File(root, "docs/big.bin").toPath(), big);
        files.add(new com.welvevan.cloud.File("big.bin", new File(root, "docs/big.bin").getPath(), 0, "", 0, "", "", "", "", 0, 0, 0, "", 0, 0));
        // uploadFiles replies with JSON right away, echoing the task id and the number of queued
        // files, 3.
        JSONObject queued = new JSONObject(up.uploadFiles(files, "/up", "t1", "", 0, space, 0));
        assertEquals("t1", queued.getString("taskid"));
        assertEquals(3, queued.getInt("count"));
        waitFor(() -> events.has("done big.bin 0"));
        assertEquals("text of a.txt", Files.readString(onServer("up/a.txt").toPath()));
        assertEquals("text of b.txt", Files.readString(onServer("up/b.txt").toPath()));
        // Within one file, its running event must come before its done event.
        assertTrue(events.seen.indexOf("running a.txt 0") < events.seen.indexOf("done a.txt 0"));
        assertTrue(events.moving("big.bin").size() >= 2);
        // The last report for big.bin must show all 8,388,608 bytes loaded.
        assertEquals(big.length, events.last("big.bin").getLoaded());
        // No progress may remain once the files are done. Removing the listener and shutting the
        // uploader down must then both give code 0.
        assertFalse(CloudApp.hasProgress());
        assertEquals(0, new JSONObject(CloudApp.removeProgressListener(events.key)).getInt("code"));
        assertEquals(0, new JSONObject(up.shutdown()).getInt("code"));

        // A fresh history instance is polled until it holds three items, one per uploaded file.
        CloudTransferHistory history = CloudTransferHistory.createTransfer();
        waitFor(() -> history.getTransferHistoryList().getItems().size() == 3);
        assertTrue(history.getTransferHistoryList().getItems().get(1).getSucceeded());
        // A hand-written entry joins the list, making four. After cleanLastTransferHist, one more
        // entry is written and flushed, and a new instance must still list four.
        history.writeTransferHistory(new TransferHistory("c", "/x/c", 1, "upload", 0, false, 0));
        assertEquals(4, history.getTransferHistoryList().getItems().size());
        history.cleanLastTransferHist();
        history.writeTransferHistory(new TransferHistory("d", "/x/d", 1, "upload", 0, false, 0));
        history.flushLastTransfer();
        assertEquals(4, CloudTransferHistory.createTransfer().getTransferHistoryList().getItems().size());
    }

    @Test
    public void refusedFilesAndTheServersRules() throws Exception {
        // The server gets a 10-byte upload limit and a *.tmp filter, and updateFileFilter runs
        // before any upload is queued.
        serve("--uploadlimit", "10", "--filter", "*.tmp");
        UserInfo alice = signIn();
        CloudApp.updateFileFilter();
        Events events = new Events();
        CloudUploader up = CloudUploader.createCloudUploader(alice, "");
        // An empty local path is refused at once with code 5 in the reply, while the other
        // refusals below arrive only as error events.
        assertEquals(5, new JSONObject(up.uploadFile("", "/up", "", "", 0, space, 0)).getInt("code"));
        up.uploadFile(new File(root, "missing.txt").getPath(), "/up", "t", "", 0, space, 0);
        // "eleven byte" is 11 bytes, one over the 10-byte limit, so this file must end with code 7
        // and nothing loaded.
        up.uploadFile(write(root, "big.txt", "eleven byte").getPath(), "/up", "t", "", 0, space, 0);
        // x.tmp matches the *.tmp filter and must end with code 8.
        up.uploadFile(write(root, "x.tmp", "x").getPath(), "/up", "t", "", 0, space, 0);
        up.uploadFile(write(root, "ok.txt", "ok").getPath(), "/up", "t", "", 0, space, 0);
        waitFor(() -> events.has("done ok.txt 0"));
        assertTrue(events.has("error missing.txt 3"));
        assertTrue(events.has("error big.txt 7"));
        assertEquals(0, events.last("big.txt").getLoaded());
        assertTrue(events.has("error x.tmp 8"));
        assertFalse(onServer("up/big.txt").exists());

        // the server checks the hashes: a wrong salt is refused
        HashMap<String, String> none = new HashMap<>();
        // Same server and session as alice, differing only in the salt argument, so the hash check
        // alone decides the refusal.
        UserInfo forged = new UserInfo(alice.getServer(), "alice", "", 0, "", alice.getSession(), "", "", 1, "", none, 0, 0, 0, 0,
                new ArrayList<>(), 0, 4096, 0, "", "not the salt", 0);
        CloudUploader forgedUp = CloudUploader.createCloudUploader(forged, "");
        forgedUp.uploadFile(write(root, "f.txt", "f").getPath(), "/up", "t2", "", 0, space, 0);
        waitFor(() -> events.has("error f.txt 5"));
        forgedUp.shutdown();
        assertFalse(onServer("up/f.txt").exists());

        // The limit of 10 comes back as set, and usedsize 2 is the length of "ok", the only file
        // of this test expected on the server.
        JSONObject info = new JSONObject(up.refreshUploadInfo());
        assertEquals(10, info.getLong("uploadlimit"));
        assertEquals(2, info.getLong("usedsize"));
    }

    @Test
    public void batchChangesOnTheServer() throws Exception {
        serve();
        UserInfo alice = signIn();
        CloudUploader up = CloudUploader.createCloudUploader(alice, "");
        Events events = new Events();
        write(root, "box/m.txt", "move me");
        // The same move list is used twice. The second time, m.txt has already moved and the third
        // argument is 0, so the result for it is expected to be 4.
        ArrayList<HandleRemote> moves = new ArrayList<>(List.of(new HandleRemote("", "m.txt", "", "sub/m2.txt", "", 0, 1)));
        up.uploadSyncFiles(new ArrayList<>(List.of(new HandleRemote("", "m.txt", "", "", "", 0, 1))), new File(root, "box").getPath(), "/in", "", "", 0, space, 0);
        waitFor(() -> events.has("done m.txt 0"));
        // Results are keyed by the full remote source path, /in joined with m.txt.
        assertEquals(Integer.valueOf(0), up.handleRemoteFileBatch(moves, "/in", 1, "", "", 0, space).get("/in/m.txt"));
        assertEquals("move me", Files.readString(onServer("in/sub/m2.txt").toPath()));
        assertFalse(onServer("in/m.txt").exists());
        // Only the remote path /new is set, and with 3 as the third argument the call must leave a
        // folder there.
        ArrayList<HandleRemote> mkdir = new ArrayList<>(List.of(new HandleRemote("/new", "", "/new", "", "", 0, 0)));
        up.handleRemoteFileBatch(mkdir, "", 3, "", "", 0, space);
        assertTrue(onServer("new").isDirectory());
        assertEquals(Integer.valueOf(4), up.handleRemoteFileBatch(moves, "/in", 0, "", "", 0, space).get("/in/m.txt"));
    }

    @Test
    public void appTasksStopRestartAndDelete() throws Exception {
        serve();
        signIn();
        Events events = new Events();
        // the task is stopped while its first file runs and the others wait
        java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
        // For the running event of 1.txt, the listener blocks until the latch opens and then stops
        // the whole tag task from inside the callback. Every other event gets an empty reply.
        String stopper = CloudApp.addProgressListener(new ProgressListener() {
            @Override public String onProgress(Progress p) {
                if (!p.getStatus().equals("running") || !p.getLocalfile().endsWith("1.txt")) return "";
                try {
                    queued.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return CloudApp.stopTask("tag", 0, 0);
            }
        });
        for (int i = 1; i <= 3; i++) CloudApp.uploadFile(write(root, i + ".txt", "file " + i).getPath(), "tag", space, "/t", "", 0, 0);
        assertEquals(0, new JSONObject(CloudApp.deleteTaskFile("tag", root.getPath(), "3.txt", 0, 0)).getInt("code")); // while it waits
        // Opening the latch lets the listener stop the task while 1.txt runs. 1.txt must end
        // stopped with code 6, while 2.txt and 3.txt end stopped with 0.
        queued.countDown();
        waitFor(() -> events.has("stopped 1.txt 6"));
        waitFor(() -> events.has("stopped 2.txt 0") && events.has("stopped 3.txt 0"));
        assertFalse(onServer("t/1.txt").exists());
        assertFalse(onServer("t/3.txt").exists());

        CloudApp.removeProgressListener(stopper);
        // With the stopping listener removed, only 1.txt is restarted and 2.txt stays unsent.
        assertEquals(0, new JSONObject(CloudApp.restartTaskFile("tag", root.getPath(), "1.txt", "", 0, 0, space, 0)).getInt("code"));
        waitFor(() -> events.has("done 1.txt 0"));
        assertFalse(onServer("t/2.txt").exists());
        // A file name the task does not hold gives code 5.
        assertEquals(5, new JSONObject(CloudApp.stopTaskFile("tag", root.getPath(), "none.txt", 0, 0)).getInt("code"));
        assertTrue(CloudApp.stop().contains("\"code\":0")); // the app closes and opens again in the same process
        CloudApp.start();
        // After the app restarts, restartTask resumes the tag. 2.txt must be sent, 1.txt must keep
        // its content, 3.txt stays deleted, and 1.txt must not run again with code 6.
        assertEquals(0, new JSONObject(CloudApp.restartTask("tag", 0, 0)).getInt("code"));
        waitFor(() -> events.has("done 2.txt 0"));
        assertEquals("file 2", Files.readString(onServer("t/2.txt").toPath()));
        assertEquals("file 1", Files.readString(onServer("t/1.txt").toPath()));
        assertFalse(onServer("t/3.txt").exists());
        assertFalse(events.has("running 1.txt 6"));
        assertEquals(0, new JSONObject(CloudApp.deleteTask("tag", 0, 0)).getInt("code"));
        // Once the task is deleted, its tag is unknown, so stopping it gives code 5.
        assertEquals(5, new JSONObject(CloudApp.stopTask("tag", 0, 0)).getInt("code"));
        assertFalse(CloudApp.hasProgress());
    }
}
