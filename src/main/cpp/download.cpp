// CloudDownloader and DownloadFileControlHandle: downloads that keep a control file beside the
// partial file and resume from it with a Range request.
#include "transfer.h"
#include "users.h"
#include <cstdio>
#include <filesystem>
#include <map>

namespace fs = std::filesystem;

namespace {
std::string localOf(const json &control) { return control.value("file", json::object()).value("fullpathutf8", ""); }

json packageControl(const json &task) {
    json file = {{"name", baseName(task.value("local", ""))}, {"fullpathutf8", task.value("local", "")}, {"size", task.value("size", 0)},
                 {"filehash", task.value("filehash", "")}, {"remotepath", task.value("remote", "")}, {"taskid", task.value("taskid", "")}};
    return {{"status", "waiting"}, {"remote", task.value("remote", "")}, {"file", file}, {"downloadtatol", task.value("size", 0)},
            {"lasttime", now()}, {"target", task.value("target", json::object())}, {"blobs", json::object()},
            {"taskid", task.value("taskid", "")}, {"operateid", task.value("operateid", "")}, {"origin", task.value("origin", 0)},
            {"startor", task.value("startor", 0)}, {"synclocalfolder", task.value("synclocalfolder", "")}};
}
bool saveControl(const json &control) { return writeJson(localOf(control) + ".control", control); }
json loadControl(const std::string &local) { return readJson(local + ".control"); }
bool blobsMatch(const json &control) {
    int64_t sum = 0;
    json blobs = control.value("blobs", json::object());
    for (auto &[offset, length] : blobs.items()) sum += length.get<int64_t>();
    return sum == fileSize(localOf(control) + ".download");
}
} // namespace

OP(DownloadFileControlHandle, packagecontrol) { return packageControl(c[0]); }
OP(DownloadFileControlHandle, save) { return saveControl(c[0]); }
OP(DownloadFileControlHandle, load) { return loadControl(c.str(0)); }
OP(DownloadFileControlHandle, delcontrolfile) { return std::remove((c.str(0) + ".control").c_str()) == 0; }
OP(DownloadFileControlHandle, hasControlfile) { return fs::exists(c.str(0)); }
OP(DownloadFileControlHandle, getfilecontrol) {
    json saved = loadControl(c[0].value("local", ""));
    return saved.is_object() ? saved : packageControl(c[0]);
}
OP(DownloadFileControlHandle, getcontrolblobs) { return blobsMatch(c[0]); }

struct Downloader : Obj {
    std::mutex mutex;
    json user;
    std::map<std::string, std::pair<json, FILE *>> doing;  // running downloads: control and partial file
    History history;
    Queue queue;  // last, so its worker ends before the rest goes

    Downloader(json u, const std::string &mode)
        : user(std::move(u)), queue(1, [this](Task &t, Item &i, const Progressor &p) { return download(t, i, p); },
                                    [this](Task &) { history.flush(); }, [](Item &i) {
                                        std::remove((i.local + ".download").c_str());
                                        std::remove((i.local + ".control").c_str());
                                    }) {
        queue.setPaused(mode == "pause");
    }

    json currentUser() {
        std::lock_guard<std::mutex> lock(mutex);
        return user;
    }

    // Saves the running download's control, its blob being what the partial file holds now.
    void saveDoing(const std::string &local) {
        auto &[control, sink] = doing[local];
        fflush(sink);
        control["blobs"] = {{"0", fileSize(local + ".download")}};
        control["lasttime"] = now();
        saveControl(control);
    }

    int download(Task &t, Item &item, const Progressor &progress) {
        json u = currentUser();
        Response stat = request(userRequest(u, "", "GET", "/stat", t.target, item.remote));
        if (stat.code() != OK) return stat.code();
        json remote = stat.data();
        item.size = remote.value("size", 0);
        std::string partial = item.local + ".download";
        json control = item.fresh ? json() : loadControl(item.local);
        bool resume = control.is_object() && blobsMatch(control) && fileSize(partial) > 0 && fileSize(partial) <= item.size;
        if (!resume)
            control = packageControl({{"local", item.local}, {"remote", item.remote}, {"size", item.size}, {"filehash", remote["hash"]},
                                      {"target", t.target}, {"taskid", t.taskid}, {"operateid", t.operateid}, {"origin", t.origin},
                                      {"startor", t.startor}, {"synclocalfolder", t.synclocalfolder}});
        std::error_code ec;
        fs::create_directories(fs::path(item.local).parent_path(), ec);
        FILE *sink = fopen(partial.c_str(), resume ? "ab" : "wb");
        if (!sink) return LOCALMISSING;
        int64_t offset = resume ? fileSize(partial) : 0, saved = offset;
        {
            std::lock_guard<std::mutex> lock(mutex);
            doing[item.local] = {control, sink};
        }
        Request r = userRequest(u, "", "GET", "/file", t.target, item.remote);
        r.sink = sink;
        if (offset > 0) r.range = std::to_string(offset) + "-";
        r.progress = [&](int64_t loaded) {
            if (offset + loaded - saved >= (1 << 20)) {
                std::lock_guard<std::mutex> lock(mutex);
                saveDoing(item.local);
                saved = offset + loaded;
            }
            return progress(offset + loaded);
        };
        int code = request(r).code();
        {
            std::lock_guard<std::mutex> lock(mutex);
            saveDoing(item.local);
            doing.erase(item.local);
        }
        fclose(sink);
        if (code == OK && saltedSha1File(u.value("hashsalt", ""), partial) != remote.value("hash", "")) {
            code = NETWORK;  // a corrupt file: the next try starts over
            std::remove(partial.c_str());
            std::remove((item.local + ".control").c_str());
        }
        if (code == OK) {
            fs::rename(partial, item.local, ec);
            std::remove((item.local + ".control").c_str());
            setMtime(item.local, remote.value("time", (int64_t)0));
            json all = readJson(rootFile("downloadhistory.json"), json::object());
            all["downloadhisrecords"][item.local] = {{"remote", item.remote}, {"local", item.local}, {"downloadtime", now()}};
            writeJson(rootFile("downloadhistory.json"), all);
        }
        if (code != STOPPED) history.add(historyRecord(item.local, item.size, "download", code == OK, t.securitylevel));
        return code;
    }

    json add(Task t, const std::string &folder, const std::string &remote, const std::string &name) {
        if (remote.empty()) return status(BADARG);
        std::string local = joinPath(folder, name.empty() ? baseName(remote) : name);
        t.items.push_back({local, remote});
        json out = queue.add(std::move(t));
        out["local"] = local;
        return out;
    }
};

int downloadNow(const json &user, Task &t, Item &item, const Progressor &progress) {
    Downloader down(user, "start");
    int code = down.download(t, item, progress);
    down.history.flush();
    return code;
}

// A remote item: 0 none, 1 file, 2 folder.
int remoteItem(const json &user, const json &target, const std::string &path) {
    Response r = request(userRequest(user, "", "GET", "/stat", target, path));
    return r.code() != OK ? 0 : r.data().value("type", 0) == 1 ? 2 : 1;
}

OP(CloudDownloader, createCloudDownloader) { return newHandle(std::make_shared<Downloader>(c[0], c.str(1))); }
OP(CloudDownloader, downloadFile) {
    Task t;
    t.taskid = c.str(5), t.platformid = c[6], t.target = c[7], t.startor = t.taskid.empty() ? 0 : 1;
    return self<Downloader>(c)->add(t, c.str(1), c.str(2), c.str(3));
}
OP(CloudDownloader, shutdown) {
    self<Downloader>(c)->queue.shutdown();
    return status(OK);
}
OP(CloudDownloader, isDownloadingFiles) { return self<Downloader>(c)->queue.busy(c.str(1)); }
OP(CloudDownloader, loadhistory) { return readJson(rootFile("downloadhistory.json"), json::object()).dump(); }
OP(CloudDownloader, refreshDownloadInfo) {
    std::string mode = configCopy().value("downloadinitializestatus", "start");
    self<Downloader>(c)->queue.setPaused(mode == "pause");
    return status(OK, {{"mode", mode}});
}
OP(CloudDownloader, saveDoingControl) {
    auto d = self<Downloader>(c);
    std::lock_guard<std::mutex> lock(d->mutex);
    for (auto &running : d->doing) d->saveDoing(running.first);
    return status(OK, {{"count", d->doing.size()}});
}
OP(CloudDownloader, isRemoteTreeItemExist) { return remoteItem(self<Downloader>(c)->currentUser(), c[2], c.str(1)); }
OP(CloudDownloader, isRemoteItemExistChild) {
    std::string folder = c.str(1);
    Response r = request(userRequest(self<Downloader>(c)->currentUser(), "", "GET", "/tree", c[2], folder));
    int count = 0;
    for (auto &item : r.data().value("items", json::array()))
        if (fs::path(item.value("path", "")).parent_path() == fs::path(folder).lexically_normal()) count++;
    return count;
}

// ---- CloudApp's downloads

std::shared_ptr<Downloader> appDownloader() {
    static std::mutex m;
    static auto *down = new std::shared_ptr<Downloader>;  // lives to the end
    std::lock_guard<std::mutex> lock(m);
    if (!*down) *down = std::make_shared<Downloader>(json::object(), configCopy().value("downloadinitializestatus", "start"));
    std::lock_guard<std::mutex> userLock((*down)->mutex);
    (*down)->user = appUsers()->current();
    return *down;
}
Queue &appDownloads() { return appDownloader()->queue; }
History &appDownloadHistory() { return appDownloader()->history; }

json ownSpace() { return {{"gtype", 0}, {"gpid", appUsers()->current().value("userid", 0)}}; }

OP(CloudApp, downloadFile) {
    Task t;
    t.taskid = c.str(1), t.target = c[2], t.platformid = c[5];
    return appDownloader()->add(t, fs::path(c.str(3)).parent_path().string(), c.str(0), baseName(c.str(3)));
}
OP(CloudApp, downloadFileContent) {
    Response r = request(userRequest(appUsers()->current(), "", "GET", "/file", ownSpace(), c.str(0)));
    if (r.code() != OK) return status(r.code());
    auto buffer = (jbyteArray)c.raw[1];
    jsize n = std::min<jsize>(c.env->GetArrayLength(buffer), (jsize)r.body.size());
    c.env->SetByteArrayRegion(buffer, 0, n, (const jbyte *)r.body.data());
    return status(OK, {{"size", n}, {"total", r.body.size()}});
}
