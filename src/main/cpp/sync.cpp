// CloudSyncer: folder sync tasks run on worker threads, their records and status files, the
// recycle bin that local deletions go to, and CloudApp's sync calls.
#include "transfer.h"
#include "users.h"
#include <filesystem>
#include <map>
#include <regex>
#include <set>

namespace fs = std::filesystem;

namespace {
struct Entry {
    int64_t size = 0, time = 0;
    std::string hash;
    bool dir = false;
};
using Side = std::map<std::string, Entry>;

Side scanLocal(const std::string &folder, const std::string &salt) {
    Side out;
    std::error_code ec;
    for (auto it = fs::recursive_directory_iterator(folder, ec); !ec && it != fs::recursive_directory_iterator(); it.increment(ec)) {
        std::string path = it->path().string(), rel = it->path().lexically_relative(folder).generic_string();
        if (it->is_directory(ec)) out[rel].dir = true;
        else if (path.size() < 9 || (path.rfind(".download") != path.size() - 9 && path.rfind(".control") != path.size() - 8))
            out[rel] = {(int64_t)it->file_size(ec), mtimeOf(path), saltedSha1File(salt, path)};
    }
    return out;
}

bool globMatch(const json &globs, const std::string &rel) {
    std::string name = baseName(rel);
    for (auto &g : globs) {
        std::string glob = g.get<std::string>();
        if (std::regex_match(glob.find('/') == std::string::npos ? name : rel, std::regex(glob2regex(glob)))) return true;
    }
    return false;
}

json recycleRecords(const std::string &dir) { return readJson(dir + "/records.json", json::object()).value("recyclerecords", json::array()); }
bool saveRecycleRecords(const std::string &dir, const json &list) { return writeJson(dir + "/records.json", {{"recyclerecords", list}}); }

std::string recycleDir(const json &user) { return rootFile("recycle/" + std::to_string(user.value("userid", 0))); }

// Moves a local file into the user's recycle bin and records it there.
bool recycle(const json &user, const std::string &path, const std::string &hash) {
    std::string dir = recycleDir(user), to = dir + "/" + uuid();
    std::error_code ec;
    fs::create_directories(dir, ec);
    int64_t size = fileSize(path), modified = mtimeOf(path);
    fs::rename(path, to, ec);
    if (ec) return false;
    json list = recycleRecords(dir);
    list.push_back({{"origfilepath", path}, {"recyclepath", to}, {"removetime", now()}, {"modifytime", modified}, {"filehash", hash},
                    {"size", size}, {"type", 0}});
    return saveRecycleRecords(dir, list);
}

json statusItems(const std::string &path, const std::string &webhost) {
    json file = readJson(path, json::object());
    return file.value("webhost", "") == webhost || webhost.empty() ? file.value("items", json::object()) : json::object();
}
} // namespace

struct Syncer : Obj, std::enable_shared_from_this<Syncer> {
    struct Run {
        std::atomic<bool> stop{false};
        bool again = false;
    };
    json user;
    std::mutex mutex;
    std::map<std::string, std::shared_ptr<Run>> running;

    Syncer(json u, const std::string &hostname) : user(std::move(u)) {
        if (!hostname.empty()) user["server"]["url"] = hostname;
    }

    json start(const std::string &taskid) {
        if (taskById(taskid).value("taskid", "").empty()) return status(BADARG);
        std::lock_guard<std::mutex> lock(mutex);
        if (running.count(taskid)) return running[taskid]->again = true, status(OK, {{"taskid", taskid}});
        auto run = running[taskid] = std::make_shared<Run>();
        std::thread([self = shared_from_this(), taskid, run] { self->loop(taskid, run); }).detach();
        return status(OK, {{"taskid", taskid}});
    }

    void loop(const std::string &taskid, std::shared_ptr<Run> run) {
        for (bool again = true; again;) {
            try {
                runOnce(taskById(taskid), *run);
            } catch (std::exception &e) {
                logLine("sync " + taskid + ": " + e.what());
            }
            std::lock_guard<std::mutex> lock(mutex);
            again = run->again && !run->stop;
            run->again = false;
            if (!again) running.erase(taskid);
        }
    }

    void runOnce(json task, Run &run) {
        std::string L = task.value("local", ""), R = task.value("remote", ""), id = task.value("taskid", "");
        std::string model = task.value("model", "TWOWAYSYNC"), salt = user.value("hashsalt", ""), webhost = serverOf(user, "");
        json target = task.value("target", json::object());
        bool up = model != "SINGLEDOWNLOAD", down = model != "SINGLEUPLOAD", twoway = model == "TWOWAYSYNC";
        logLine("sync start " + id);
        Side local = scanLocal(L, salt), remote;
        Response tree = request(userRequest(user, "", "GET", "/tree", target, R));
        if (tree.code() != OK && tree.code() != REMOTEMISSING) return finish(task, {}, 0, 1);
        for (auto &i : tree.data().value("items", json::array())) {
            std::string rel = fs::path(i.value("path", "")).lexically_relative(R).generic_string();
            remote[rel] = {i.value("size", (int64_t)0), i.value("time", (int64_t)0), i.value("hash", ""), i.value("type", 0) == 1};
        }
        std::string statusPath = rootFile("status/" + id + ".json");
        json last = statusItems(statusPath, webhost), items = json::object(), records = json::array();
        std::set<std::string> all;
        for (auto &e : local) all.insert(e.first);
        for (auto &e : remote) all.insert(e.first);
        int ok = 0, failed = 0;
        Task t;
        t.taskid = id, t.target = target, t.startor = 1, t.origin = task.value("origin", 0), t.synclocalfolder = L;
        for (const std::string &rel : all) {
            if (run.stop) break;
            std::string lp = joinPath(L, rel), rp = joinPath(R, rel);
            bool inL = local.count(rel), inR = remote.count(rel), known = last.contains(lp);
            Entry e = inL ? local[rel] : remote[rel];
            int64_t started = now();
            auto record = [&](int op, const char *result, int code) {
                records.push_back({{"taskid", id}, {"localroot", L}, {"remoteroot", R}, {"originrelative", rel}, {"targerelative", rel},
                                   {"filename", baseName(rel)}, {"size", e.size}, {"filetype", e.dir ? 0 : 1},
                                   {"op", op}, {"starttime", started}, {"overtime", now()}, {"status", result}, {"failcode", code},
                                   {"remark", code ? status(code)["message"] : ""}});
                if (code == OK) ok++;
                else if (code != FILTERED) failed++;
            };
            if ((!task.value("filewhitelist", json::array()).empty() && !globMatch(task["filewhitelist"], rel)) ||
                globMatch(task.value("fileblacklist", json::array()), rel) || (!e.dir && isFiltered(baseName(rel), e.hash))) {
                record(inL ? 0 : 1, "filtered", FILTERED);
                continue;
            }
            if (e.dir) {
                std::error_code ec;
                if (inL && !inR && up) {
                    int code = remoteOp(user, "", target, 3, rp, rp);
                    record(4, code ? "failed" : "success", code);
                } else if (inR && !inL && down) {
                    fs::create_directories(lp, ec);
                    record(4, "success", OK);
                }
                continue;
            }
            int op = -1;
            if (inL && inR && local[rel].hash == remote[rel].hash) op = 9;  // the same on both sides
            else if (inL && inR && twoway) {
                std::string was = known ? last[lp].value("filehash", "") : "";
                bool localChanged = was != local[rel].hash, remoteChanged = was != remote[rel].hash;
                op = localChanged && (!remoteChanged || local[rel].time >= remote[rel].time) ? 0 : 1;
            } else if (inL && inR) op = up ? 0 : 1;
            else if (inL) op = twoway && known ? 2 : up ? 0 : -1;
            else op = twoway && known ? 3 : down ? 1 : -1;
            int code = OK;
            Item item{lp, rp};
            if (op == 0) code = uploadNow(user, t, item, [&](int64_t) { return !run.stop; });
            if (op == 1) code = downloadNow(user, t, item, [&](int64_t) { return !run.stop; });
            if (op == 2) code = recycle(user, lp, e.hash) ? OK : LOCALMISSING;
            if (op == 3) code = remoteOp(user, "", target, 0, rp, "");
            if (op >= 0 && op <= 3) record(op, code ? "failed" : "success", code);
            if (op == 9 || (code == OK && (op == 0 || op == 1)))
                items[lp] = {{"filehash", op == 1 ? remote[rel].hash : local[rel].hash}, {"name", baseName(rel)},
                             {"filetype", "FILE"}, {"size", fileSize(lp)}, {"time", mtimeOf(lp)},
                             {"trees", json::array()}, {"blobs", json::array()}};
            else if (code != OK && known)
                items[lp] = last[lp];  // tried again on the next run
        }
        writeJson(statusPath, {{"webhost", webhost}, {"items", items}});
        json stored = readJson(rootFile("records/" + id + ".json"), json::object());
        int next = stored.value("next", 1);
        for (auto &r : records) r["id"] = next++, stored["items"].push_back(r);
        stored["next"] = next;
        writeJson(rootFile("records/" + id + ".json"), stored);
        finish(task, records, ok, failed);
    }

    void finish(json task, const json &records, int ok, int failed) {
        task = taskById(task.value("taskid", ""));
        if (task.empty()) return;
        task["lastsyncdate"] = now();
        task["lastsyncfilenum"] = (int)records.size();
        task["lastsyncsuccedfilenum"] = ok;
        task["lastsyncerrorfilenum"] = failed;
        updateTask(task);
        saveConfig(false);
        logLine("sync end " + task.value("taskid", ""));
    }

    int stopAll() {
        std::lock_guard<std::mutex> lock(mutex);
        for (auto &r : running) r.second->stop = true;
        return (int)running.size();
    }

    json runningOf(int origin) {
        std::lock_guard<std::mutex> lock(mutex);
        json out = json::array();
        for (auto &r : running) {
            json t = taskById(r.first);
            if (t.value("origin", 0) == origin) t["isrunning"] = true, out.push_back(t);
        }
        return out;
    }

    json cloudFilesChanged(const std::string &description) {
        json d = json::parse(description, nullptr, false);
        if (!d.is_object()) return status(BADARG);
        int count = 0;
        for (auto &t : syncTasks()) {
            if (t.value("target", json::object()).value("gtype", 0) != d.value("gtype", 0) ||
                t.value("target", json::object()).value("gpid", 0) != d.value("gpid", 0))
                continue;
            for (auto &p : d.value("paths", json::array())) {
                if (pathUnder(t.value("remote", ""), p.get<std::string>())) {
                    count += start(t.value("taskid", "")).value("code", 1) == OK;
                    break;
                }
            }
        }
        return status(OK, {{"count", count}});
    }
};

static json records(const std::string &taskid) { return readJson(rootFile("records/" + taskid + ".json"), json::object()).value("items", json::array()); }

OP(CloudSyncer, createCloudSyncer) { return newHandle(std::make_shared<Syncer>(c[0], c.str(1))); }
OP(CloudSyncer, syncinit) { return status(OK, {{"count", syncTasks().size()}}); }
OP(CloudSyncer, startTask) { return self<Syncer>(c)->start(c.str(1)); }
OP(CloudSyncer, refresh) { return self<Syncer>(c)->start(c.str(1)); }
OP(CloudSyncer, stopall) { return status(OK, {{"count", self<Syncer>(c)->stopAll()}}); }
OP(CloudSyncer, cloudFilesChanged) { return self<Syncer>(c)->cloudFilesChanged(unbase64(c.str(1))); }
OP(CloudSyncer, localFilesChanged) {
    json r = self<Syncer>(c)->start(c[1].value("sync", json::object()).value("taskid", ""));
    return r["code"] == OK ? status(OK, {{"count", 1}}) : r;
}
OP(CloudSyncer, getRunningTasklist) { return self<Syncer>(c)->runningOf(c[1]); }
OP(CloudSyncer, getSyncRecords) {
    json all = records(c.str(1)), out = json::array();
    std::string type = c.str(2), key = c.str(3);
    int limit = c[4], total = 0;
    for (auto it = all.rbegin(); it != all.rend(); ++it) {
        if ((!type.empty() && (*it).value("status", "") != type) || (*it).value("filename", "").find(key) == std::string::npos) continue;
        if (limit <= 0 || (int)out.size() < limit) out.push_back(*it);
        total++;
    }
    return {{"items", out}, {"hasnext", total > (int)out.size()}, {"total", total}};
}
OP(CloudSyncer, cleanSyncRecords) {
    json stored = readJson(rootFile("records/" + c.str(1) + ".json"), json::object()), kept = json::array();
    std::string type = c.str(2);
    for (auto &r : stored.value("items", json::array()))
        if (!type.empty() && r.value("status", "") != type) kept.push_back(r);
    int gone = (int)stored.value("items", json::array()).size() - (int)kept.size();
    stored["items"] = kept;
    writeJson(rootFile("records/" + c.str(1) + ".json"), stored);
    return gone;
}

// ---- CompareStatus

namespace {
const json *stored(const json &lists, const std::string &path) {
    for (auto &l : lists)
        if (l.contains(path)) return &l[path];
    return nullptr;
}
std::string fileStatus(const std::string &path, const json &lists) {
    const json *s = stored(lists, path);
    std::error_code ec;
    if (!s) return "DIFF";
    if (!fs::exists(path, ec)) return "HASDEL";
    if (isFiltered(fs::path(path).filename().string(), s->value("filehash", ""))) return "HASFILTER";
    return (int64_t)fs::file_size(path, ec) == s->value("size", (int64_t)-1) && mtimeOf(path) == s->value("time", (int64_t)-1) ? "SAME" : "DIFF";
}
bool dirSame(const std::string &folder, const json &names, const json &lists, int64_t after, bool backup) {
    for (auto &n : names) {
        std::string path = joinPath(folder, n.get<std::string>()), st = fileStatus(path, lists);
        if (backup && st == "HASDEL") continue;
        if (st != "SAME" || mtimeOf(path) > after) return false;
    }
    return true;
}
} // namespace

OP(CompareStatus, loadstatusfile) { return statusItems(c.str(0), c.str(1)); }
OP(CompareStatus, loadallstatusfile) {
    json out = json::array();
    for (auto &t : syncTasks()) out.push_back(statusItems(rootFile("status/" + t.value("taskid", "") + ".json"), ""));
    return out;
}
OP(CompareStatus, getstatuslist) {
    std::string data = unbase64(c.str(1));
    if (data.empty()) return statusItems(c.str(0), "");
    json j = json::parse(data, nullptr, false);
    return j.is_object() ? j.value("items", json::object()) : json::object();
}
OP(CompareStatus, comparefilestatus) {
    for (auto &n : c[1]) {
        std::string st = fileStatus(joinPath(c.str(0), n.get<std::string>()), c[2]);
        if (st != "SAME") return st;
    }
    return "SAME";
}
OP(CompareStatus, comparedirstatus) { return dirSame(c.str(0), c[1], c[4], c[3], false); }
OP(CompareStatus, comparedirstatusBackupMode) { return dirSame(c.str(0), c[1], c[2], INT64_MAX, true); }
OP(CompareStatus, comparedirForDownloadMode) {
    json task = taskById(c.str(3)), items = statusItems(rootFile("status/" + c.str(3) + ".json"), c.str(2));
    for (auto &n : c[1]) {
        std::string remote = joinPath(c.str(0), n.get<std::string>());
        std::string rel = fs::path(remote).lexically_relative(task.value("remote", "")).generic_string();
        std::string local = joinPath(task.value("local", ""), rel);
        if (!items.contains(local) || !fs::exists(local)) return false;
    }
    return true;
}
OP(CompareStatus, compareFileForDownloadMode) {
    std::error_code ec;
    for (auto &[path, s] : c[0].items())
        if (!fs::exists(path, ec) || (int64_t)fs::file_size(path, ec) != s.value("size", (int64_t)-1)) return false;
    return true;
}

// ---- CloudApp's sync, records and recycle bin

static std::shared_ptr<Syncer> appSyncer() {
    static std::mutex m;
    static auto *syncer = new std::shared_ptr<Syncer>;  // lives to the end
    std::lock_guard<std::mutex> lock(m);
    json user = appUsers()->current();
    if (!*syncer || (*syncer)->user.value("session", "") != user.value("session", "")) *syncer = std::make_shared<Syncer>(user, "");
    return *syncer;
}

void stopAllSyncs() { appSyncer()->stopAll(); }
json startSync(const std::string &taskid) { return appSyncer()->start(taskid); }

OP(CloudApp, startSyncTask) { return startSync(c.str(0)); }
OP(CloudApp, refreshsync) { return appSyncer()->start(c.str(0)); }
OP(CloudApp, localFilesChanged) {
    json r = appSyncer()->start(c[0].value("sync", json::object()).value("taskid", ""));
    return r["code"] == OK ? status(OK, {{"count", 1}}) : r;
}
OP(CloudApp, cloudFilesChanged) { return appSyncer()->cloudFilesChanged(unbase64(c.str(0))); }
OP(CloudApp, getSyncRunningTasklist) { return {{"syncs", appSyncer()->runningOf(0)}}; }
OP(CloudApp, getImageBackupRunningTasklist) { return {{"syncs", appSyncer()->runningOf(1)}}; }
OP(CloudApp, getWeichatBackupRunningTasklist) { return {{"syncs", appSyncer()->runningOf(2)}}; }
OP(CloudApp, canRealTimeSync) {
    for (auto &t : syncTasks())
        if (t.value("realtimesync", false) && std::to_string(t.value("target", json::object()).value("gtype", 0)) == c.str(0) &&
            t.value("target", json::object()).value("gpid", 0) == c[1])
            return true;
    return false;
}
OP(CloudApp, getSyncRecords) {
    std::tm from{};
    if (!strptime(c.str(2).c_str(), "%Y-%m-%d", &from)) return {{"items", json::array()}, {"hasnext", false}, {"total", 0}};
    std::tm to = from;  // days of the device's own time zone
    to.tm_mday += c[3].get<int>();
    from.tm_isdst = to.tm_isdst = -1;
    int64_t start = mktime(&from), end = mktime(&to);
    json out = json::array();
    json all = records(c.str(1));
    for (auto it = all.rbegin(); it != all.rend(); ++it)
        if ((*it).value("starttime", (int64_t)0) >= start && (*it).value("starttime", (int64_t)0) < end) out.push_back(*it);
    return {{"items", out}, {"hasnext", false}, {"total", out.size()}};
}
OP(CloudApp, cleanSyncRecords) {
    int gone = 0;
    for (auto &t : syncTasks()) {
        if (fs::path(t.value("remote", "")).lexically_normal() != fs::path(c.str(1)).lexically_normal()) continue;
        std::string path = rootFile("records/" + t.value("taskid", "") + ".json");
        json stored = readJson(path, json::object());
        gone += (int)stored.value("items", json::array()).size();
        stored["items"] = json::array();
        writeJson(path, stored);
    }
    return gone;
}

// Puts a recycled file back: to recoverpath (relative: under syncfolder; empty: where it was).
static int recover(const std::string &syncfolder, const std::string &uuidName, const std::string &recoverpath) {
    std::string dir = recycleDir(appUsers()->current());
    json list = recycleRecords(dir);
    for (auto it = list.begin(); it != list.end(); ++it) {
        if (fs::path(it->value("recyclepath", "")).filename() != uuidName) continue;
        std::string to = recoverpath.empty() ? it->value("origfilepath", "") : recoverpath[0] == '/' ? recoverpath : joinPath(syncfolder, recoverpath);
        std::error_code ec;
        fs::create_directories(fs::path(to).parent_path(), ec);
        fs::rename(it->value("recyclepath", ""), to, ec);
        if (ec) return LOCALMISSING;
        list.erase(it);
        saveRecycleRecords(dir, list);
        return OK;
    }
    return LOCALMISSING;
}

OP(CloudApp, getRecycleRecords) { return {{"recyclerecords", recycleRecords(rootFile("recycle/" + c.str(0)))}}; }
OP(CloudApp, recoverRecyclefile) { return recover(c.str(0), c.str(2), c.str(3)); }
OP(CloudApp, deleteRecycleFile) {
    std::string dir = recycleDir(appUsers()->current());
    json list = recycleRecords(dir);
    for (auto it = list.begin(); it != list.end(); ++it)
        if (fs::path(it->value("recyclepath", "")).filename() == c.str(0)) {
            std::remove(it->value("recyclepath", "").c_str());
            list.erase(it);
            saveRecycleRecords(dir, list);
            return OK;
        }
    return LOCALMISSING;
}
OP(CloudApp, cleanRecycleBin) {
    json list = recycleRecords(c.str(0)), kept = json::array();
    int64_t oldest = now() - configCopy().value("recyclerefreshtime", (int64_t)2592000);
    for (auto &r : list)
        if (r.value("removetime", (int64_t)0) < oldest) std::remove(r.value("recyclepath", "").c_str());
        else kept.push_back(r);
    saveRecycleRecords(c.str(0), kept);
    return (int)(list.size() - kept.size());
}
OP(CloudApp, recoverRecycleFileList) {
    json all = c[1].value("recyclerecords", json::array()), failed = json::array();
    if (c.str(0) != appUsers()->current().value("session", "")) return {{"recyclerecords", all}};
    std::set<std::string> tasks;
    for (auto &r : all) {
        if (recover("", fs::path(r.value("recyclepath", "")).filename().string(), "") != OK) {
            failed.push_back(r);
            continue;
        }
        for (auto &t : syncTasks())
            if (pathUnder(t.value("local", ""), r.value("origfilepath", ""))) tasks.insert(t.value("taskid", ""));
    }
    if (c[2].get<bool>())
        for (auto &t : tasks) appSyncer()->start(t);
    return {{"recyclerecords", failed}};
}
