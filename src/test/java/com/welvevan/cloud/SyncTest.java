/*
 * Runs sync tasks end to end after serve() and signIn(), checking files locally and through
 * onServer. Each test registers a task for a local folder and remote path through Host.addConfig,
 * starts it, and waits until CloudApp lists no running syncs. The tests cover two-way, upload-only
 * and download-only modes, blacklist globs and filtered records, and the recycle bin with its
 * recovery codes. They also cover sync records looked up by day, and the status files
 * CompareStatus reads to decide whether a folder still matches its last sync.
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
import org.junit.Test;

public class SyncTest extends CloudTestBase {
    /**
     * Registers a task, then finds its id by scanning Host's sync configs for a matching local
     * path. The first config with that path wins, and the test fails if none matches.
     */
    String addTask(File local, String remote, SyncModel model, String... blacklist) {
        assertTrue(Host.addConfig(local.getPath(), task("", remote, model, 0, blacklist)));
        for (SyncConfig c : Host.getSyncConfig().getSyncs()) if (c.getLocal().equals(local.getPath())) return c.getTaskid();
        throw new AssertionError("no task");
    }

    void sync(String taskid) throws Exception {
        // The start reply is only checked for "code":0. The test then polls the running list, so
        // file checks after sync() run only once no task is listed as running.
        assertTrue(CloudApp.startSyncTask(taskid).contains("\"code\":0"));
        waitFor(() -> CloudApp.getSyncRunningTasklist().getSyncs().isEmpty());
    }

    @Test
    public void twoWaySyncCarriesChangesDeletionsAndTheRecycleBin() throws Exception {
        serve();
        signIn();
        File local = new File(root, "box");
        write(local, "a.txt", "A");
        write(onServer("r"), "b.txt", "B");
        String id = addTask(local, "/r", SyncModel.TWOWAYSYNC);
        sync(id);
        assertEquals("A", Files.readString(onServer("r/a.txt").toPath()));
        assertEquals("B", Files.readString(new File(local, "b.txt").toPath()));
        // Two succeeded files: a.txt went up and b.txt came down in this first run.
        assertEquals(2, Host.getTaskConfig(id).getLastsyncsuccedfilenum());

        // Second round: a local edit and a remote delete must both cross over in one two-way run.
        write(local, "a.txt", "A, changed");
        assertTrue(onServer("r/b.txt").delete());
        sync(id);
        assertEquals("A, changed", Files.readString(onServer("r/a.txt").toPath()));
        assertFalse(new File(local, "b.txt").exists());

        // The local b.txt removed by the remote delete is expected in the recycle bin with its
        // original path. The last element of recyclepath picks the entry for recoverRecyclefile,
        // and 0 means it was restored.
        RecycleRecord gone = CloudApp.getRecycleRecords("1").getRecyclerecords().get(0);
        assertEquals(new File(local, "b.txt").getPath(), gone.getOrigfilepath());
        assertEquals(0, CloudApp.recoverRecyclefile(local.getPath(), "", new File(gone.getRecyclepath()).getName(), ""));
        assertEquals("B", Files.readString(new File(local, "b.txt").toPath()));
        assertTrue(CloudApp.getRecycleRecords("1").getRecyclerecords().isEmpty());
        // An unknown entry gives code 3, and by now the bin is empty anyway.
        assertEquals(3, CloudApp.recoverRecyclefile(local.getPath(), "", "no-such-uuid", ""));

        // The two runs made four file changes in all (two transfers, then an edit and a delete),
        // and the total expects four records for today.
        SyncRecordList records = CloudApp.getSyncRecords("1", id, new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), 1);
        assertEquals(4, records.getTotal());
        assertEquals(2, records.getItems().get(0).getOp()); // newest first: b.txt deleted locally
        // a record made at 01:00 on this machine's clock is listed under that day of its time zone
        File stored = new File(root, "records/" + id + ".json");
        org.json.JSONObject json = new org.json.JSONObject(Files.readString(stored.toPath()));
        // Converted with the system zone, so in zones more than one hour ahead of UTC this instant
        // is still the previous day in UTC.
        long oneAm = java.time.LocalDate.of(2026, 3, 5).atTime(1, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        json.getJSONArray("items").put(new org.json.JSONObject().put("starttime", oneAm).put("filename", "early.txt"));
        Files.writeString(stored.toPath(), json.toString());
        assertEquals("early.txt", CloudApp.getSyncRecords("1", id, "2026-03-05", 1).getItems().get(0).getFilename());
    }

    @Test
    public void singleUploadAndSingleDownload() throws Exception {
        serve();
        signIn();
        File up = new File(root, "up"), down = new File(root, "down");
        write(up, "mine.txt", "mine");
        write(onServer("u"), "theirs.txt", "theirs");
        write(down, "local-only.txt", "stays");
        write(onServer("d/sub"), "theirs2.txt", "theirs 2");
        // One task per direction: up must never receive theirs.txt, and /d must never receive
        // local-only.txt. The nested remote folder d/sub must arrive as down/sub.
        sync(addTask(up, "/u", SyncModel.SINGLEUPLOAD));
        sync(addTask(down, "/d", SyncModel.SINGLEDOWNLOAD));
        assertEquals("mine", Files.readString(onServer("u/mine.txt").toPath()));
        assertFalse(new File(up, "theirs.txt").exists());
        assertEquals("theirs 2", Files.readString(new File(down, "sub/theirs2.txt").toPath()));
        assertFalse(onServer("d/local-only.txt").exists());
    }

    @Test
    public void blackListedFilesAreFilteredAndRecordsCleaned() throws Exception {
        serve();
        UserInfo alice = signIn();
        File local = new File(root, "box");
        write(local, "keep.txt", "k");
        write(local, "skip.log", "s");
        // *.log is this task's blacklist, so skip.log stays local and is recorded as filtered.
        String id = addTask(local, "/f", SyncModel.TWOWAYSYNC, "*.log");
        // A CloudSyncer for the signed-in user reaches the same tasks directly: syncinit reports
        // the one task added above, and an unknown task id gets code 5.
        CloudSyncer syncer = CloudSyncer.createCloudSyncer(alice, "");
        assertTrue(syncer.syncinit().contains("\"count\":1"));
        assertTrue(syncer.startTask("none").contains("\"code\":5"));
        syncer.startTask(id);
        waitFor(() -> syncer.getRunningTasklist(0).isEmpty());
        assertTrue(onServer("f/keep.txt").exists());
        assertFalse(onServer("f/skip.log").exists());
        // The filtered records matching "skip" hold exactly one entry, with fail code 8.
        SyncRecordList filtered = syncer.getSyncRecords(id, "filtered", "skip", 10);
        assertEquals(1, filtered.getTotal());
        assertEquals(8, filtered.getItems().get(0).getFailcode());
        // Two records exist, and with the last argument at 1 hasnext must be true.
        assertEquals(2, syncer.getSyncRecords(id, "", "", 1).getTotal());
        assertTrue(syncer.getSyncRecords(id, "", "", 1).getHasnext());
        // cloudFilesChanged takes a JSON change notice as bytes. A path outside the task's /f root
        // starts nothing (count 0), while one under it starts this task (count 1), hence the
        // second wait.
        assertTrue(syncer.cloudFilesChanged("{\"gtype\":0,\"gpid\":1,\"paths\":[\"/elsewhere/x\"]}".getBytes()).contains("\"count\":0"));
        assertTrue(syncer.cloudFilesChanged("{\"gtype\":0,\"gpid\":1,\"paths\":[\"/f/keep.txt\"]}".getBytes()).contains("\"count\":1"));
        waitFor(() -> syncer.getRunningTasklist(0).isEmpty());
        assertEquals(2, syncer.cleanSyncRecords(id, "filtered")); // skip.log, filtered again on the second run
        // With an empty task id the clean goes by the remote path /f and removes one more record,
        // after which the task has none.
        assertEquals(1, CloudApp.cleanSyncRecords("", "/f"));
        assertEquals(0, syncer.getSyncRecords(id, "", "", 10).getTotal());
    }

    @Test
    public void fileStatusBeforeAndAfterALocalEdit() throws Exception {
        serve();
        signIn();
        File local = new File(root, "box");
        File a = write(local, "a.txt", "A");
        write(local, "b.txt", "B");
        String id = addTask(local, "/s", SyncModel.TWOWAYSYNC);
        sync(id);
        String webhost = "http://127.0.0.1:" + server.port();
        // The task's status file is read for the host the client signed in to. The same file read
        // for another host gives an empty map, so entries are tied to the webhost.
        HashMap<String, SyStore> status = CompareStatus.loadstatusfile(new File(root, "status/" + id + ".json").getPath(), webhost);
        assertTrue(CompareStatus.loadstatusfile(new File(root, "status/" + id + ".json").getPath(), "http://elsewhere").isEmpty());
        // comparefilestatus takes a list of status maps; here there is one.
        ArrayList<HashMap<String, SyStore>> lists = new ArrayList<>(List.of(status));
        ArrayList<String> both = new ArrayList<>(List.of("a.txt", "b.txt"));
        // Right after a sync, both files match their recorded status.
        assertEquals(SyncstatusEnum.SAME, CompareStatus.comparefilestatus(local.getPath(), both, lists));
        assertTrue(CompareStatus.comparedirstatus(local.getPath(), both, SyncModel.TWOWAYSYNC, Long.MAX_VALUE, lists));
        assertTrue(CompareStatus.comparedirForDownloadMode("/s", both, webhost, id, new FileTarget(0, 1, "", "")));
        assertTrue(CompareStatus.compareFileForDownloadMode(status));

        write(local, "a.txt", "A edited");
        // Moving the mtime 5000 ms ahead makes it differ from the synced time even where
        // timestamps are coarse.
        a.setLastModified(a.lastModified() + 5000);
        assertEquals(SyncstatusEnum.DIFF, CompareStatus.comparefilestatus(local.getPath(), both, lists));
        // A name with no status entry also counts as DIFF.
        assertEquals(SyncstatusEnum.DIFF, CompareStatus.comparefilestatus(local.getPath(), new ArrayList<>(List.of("new.txt")), lists));
        assertTrue(new File(local, "b.txt").delete());
        // A recorded file that is gone from disk gives HASDEL, and the backup-mode check still
        // returns true for it.
        assertEquals(SyncstatusEnum.HASDEL, CompareStatus.comparefilestatus(local.getPath(), new ArrayList<>(List.of("b.txt")), lists));
        assertTrue(CompareStatus.comparedirstatusBackupMode(local.getPath(), new ArrayList<>(List.of("b.txt")), lists));
        // Only this task has synced, so one status file is found.
        assertEquals(1, CompareStatus.loadallstatusfile().size());
    }
}
