// CloudUploader: uploads queued on one worker thread, and changes made at once on the server.
#include "transfer.h"
#include "users.h"
#include <filesystem>
#include <regex>

namespace fs = std::filesystem;

bool isFiltered(const std::string &name, const std::string &hash) {
    json filters = readJson(rootFile("filter.json"), json::object());
    for (auto &glob : filters.value("filtername", json::array()))
        if (std::regex_match(name, std::regex(glob2regex(glob.get<std::string>())))) return true;
    for (auto &h : filters.value("filterhash", json::array()))
        if (!hash.empty() && h == hash) return true;
    return false;
}


struct Uploader : Obj {
    std::mutex userMutex;
    json user;
    std::string hostname;
    History history;
    Queue queue;  // last, so its worker ends before the rest goes

    Uploader(json u, std::string host)
        : user(std::move(u)), hostname(std::move(host)),
          queue(0, [this](Task &t, Item &i, const Progressor &p) { return upload(t, i, p); }, [this](Task &) { history.flush(); },
                [](Item &) {}) {}

    json currentUser() {
        std::lock_guard<std::mutex> lock(userMutex);
        return user;
    }

    int upload(Task &t, Item &item, const Progressor &progress) {
        json u = currentUser();
        std::string data;
        std::error_code ec;
        int code = OK;
        if (!fs::is_regular_file(item.local, ec) || !readFile(item.local, data)) code = LOCALMISSING;
        item.size = (int64_t)data.size();
        std::string salt = u.value("hashsalt", ""), hash = code == OK ? saltedSha1(salt, data) : "";
        int64_t limit = u.value("uploadlimit", (int64_t)0);
        if (code == OK && isFiltered(baseName(item.local), hash)) code = FILTERED;
        if (code == OK && limit > 0 && item.size > limit) code = OVERLIMIT;
        if (code == OK) {
            Request r = userRequest(u, hostname, "PUT", "/file", t.target, item.remote);
            size_t start = std::min<size_t>(u.value("checkstart", 0), data.size());
            r.query["hash"] = hash;
            r.query["checkhash"] = saltedSha1(salt, data.substr(start, u.value("checksize", 0)));
            r.query["time"] = mtimeOf(item.local);
            r.body = std::move(data);
            r.progress = progress;
            code = request(r).code();
        }
        history.add(historyRecord(item.local, item.size, "upload", code == OK, t.securitylevel));
        return code;
    }

    json add(Task t, const std::vector<std::pair<std::string, std::string>> &files) {
        if (files.empty()) return status(BADARG);
        for (auto &[local, remote] : files) {
            if (local.empty()) return status(BADARG);
            t.items.push_back({local, remote});
        }
        return queue.add(std::move(t));
    }
};

std::shared_ptr<Obj> newUploader(const json &user, const std::string &hostname) { return std::make_shared<Uploader>(user, hostname); }

int uploadNow(const json &user, Task &t, Item &item, const Progressor &progress) {
    Uploader up(user, "");
    int code = up.upload(t, item, progress);
    up.history.flush();
    return code;
}

static Task taskOf(const Call &c, size_t taskid, size_t origin, size_t target, size_t securitylevel) {
    Task t;
    t.taskid = c.str(taskid), t.operateid = c.str(taskid + 1), t.origin = c[origin], t.target = c[target];
    t.securitylevel = c[securitylevel];
    return t;
}

OP(CloudUploader, createCloudUploader) { return newHandle(newUploader(c[0], c.str(1))); }
OP(CloudUploader, uploadFile) {
    return self<Uploader>(c)->add(taskOf(c, 3, 5, 6, 7), {{c.str(1), joinPath(c.str(2), baseName(c.str(1)))}});
}
OP(CloudUploader, uploadFiles) {
    std::vector<std::pair<std::string, std::string>> files;
    for (auto &f : c[1]) files.push_back({f.value("fullpathutf8", ""), joinPath(c.str(2), baseName(f.value("fullpathutf8", "")))});
    return self<Uploader>(c)->add(taskOf(c, 3, 5, 6, 7), files);
}
OP(CloudUploader, uploadSyncFiles) {
    std::vector<std::pair<std::string, std::string>> files;
    for (auto &h : c[1]) {
        std::string rel = h.value("originrelative", ""), renamed = h.value("newpathrelative", "");
        files.push_back({rel.empty() ? "" : joinPath(c.str(2), rel), joinPath(c.str(3), renamed.empty() ? rel : renamed)});
    }
    return self<Uploader>(c)->add(taskOf(c, 4, 6, 7, 8), files);
}
OP(CloudUploader, handleRemoteFileBatch) {
    auto up = self<Uploader>(c);
    json u = up->currentUser(), out = json::object();
    for (auto &h : c[1]) {
        std::string rel = h.value("originrelative", ""), renamed = h.value("newpathrelative", "");
        std::string from = rel.empty() ? h.value("originpath", "") : joinPath(c.str(2), rel);
        std::string to = renamed.empty() ? h.value("newpath", "") : joinPath(c.str(2), renamed);
        out[from] = remoteOp(u, up->hostname, c[7], c[3], from, to);
    }
    return out;
}
OP(CloudUploader, shutdown) {
    self<Uploader>(c)->queue.shutdown();
    return status(OK);
}
OP(CloudUploader, refreshUploadInfo) {
    auto up = self<Uploader>(c);
    Response r = request(userRequest(up->currentUser(), up->hostname, "GET", "/userinfo", json::object(), ""));
    if (r.code() != OK) return status(r.code());
    json info = r.data(), changes = json::object();
    for (const char *k : {"uploadlimit", "totalsize", "usedsize", "checkstart", "checksize"}) changes[k] = info.value(k, 0);
    std::lock_guard<std::mutex> lock(up->userMutex);
    up->user.update(changes);
    return status(OK, changes);
}

// ---- CloudApp's uploads

std::shared_ptr<Uploader> appUploader() {
    static std::mutex m;
    static auto *up = new std::shared_ptr<Uploader>(std::make_shared<Uploader>(json::object(), ""));  // lives to the end
    std::lock_guard<std::mutex> lock(m);
    std::lock_guard<std::mutex> userLock((*up)->userMutex);
    (*up)->user = appUsers()->current();
    return *up;
}
Queue &appUploads() { return appUploader()->queue; }
History &appUploadHistory() { return appUploader()->history; }

OP(CloudApp, uploadFile) {
    Task t;
    t.taskid = c.str(1), t.target = c[2], t.platformid = c[5], t.origin = c[6];
    return appUploader()->add(t, {{c.str(0), joinPath(c.str(3), baseName(c.str(0)))}});
}
