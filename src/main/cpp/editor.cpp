// CloudEditor: cloud files downloaded into the edit cache and uploaded again when changed; and
// CloudApp's edit calls.
#include "transfer.h"
#include "users.h"
#include <filesystem>

namespace fs = std::filesystem;

namespace {
std::mutex indexMutex;
std::string indexPath() { return cacheDir() + "/edit/index.json"; }
json editIndex() { return readJson(indexPath(), json::object()); }

struct Editor : Obj {
    json user;
    Editor(json u, const std::string &hostname) : user(std::move(u)) {
        if (!hostname.empty()) user["server"]["url"] = hostname;
    }

    json start(const std::string &remote, const json &target, Task t) {
        if (remote.empty()) return status(BADARG);
        std::string cacheid = saltedSha1("", target.dump() + remote);
        Item item{cacheDir() + "/edit/" + cacheid + "/" + fs::path(remote).filename().string(), remote};
        t.target = target;
        int code = downloadNow(user, t, item, [](int64_t) { return true; });
        if (code != OK) return status(code);
        std::lock_guard<std::mutex> lock(indexMutex);
        json index = editIndex();
        index[cacheid] = {{"remote", remote}, {"local", item.local}, {"target", target}, {"hash", saltedSha1File("", item.local)},
                          {"taskid", t.taskid}, {"origin", t.origin}, {"securitylevel", t.securitylevel}};
        writeJson(indexPath(), index);
        return status(OK, {{"cacheid", cacheid}, {"local", item.local}});
    }

    int upload(const std::string &cacheid) {
        std::lock_guard<std::mutex> lock(indexMutex);
        json index = editIndex();
        if (!index.contains(cacheid)) return LOCALMISSING;
        json &entry = index[cacheid];
        std::string hash = saltedSha1File("", entry.value("local", ""));
        if (hash.empty()) return LOCALMISSING;
        if (hash == entry.value("hash", "")) return UNCHANGED;
        Task t;
        t.taskid = entry.value("taskid", ""), t.target = entry["target"], t.origin = entry.value("origin", 0);
        Item item{entry.value("local", ""), entry.value("remote", "")};
        int code = uploadNow(user, t, item, [](int64_t) { return true; });
        if (code == OK) entry["hash"] = hash, writeJson(indexPath(), index);
        return code;
    }
};
} // namespace

OP(CloudEditor, createCloudEditor) { return newHandle(std::make_shared<Editor>(c[0], c.str(1))); }
OP(CloudEditor, editInit) {
    std::lock_guard<std::mutex> lock(indexMutex);
    return status(OK, {{"count", editIndex().size()}});
}
OP(CloudEditor, startEdit) {
    Task t;
    t.taskid = c.str(3), t.operateid = c.str(4), t.origin = c[5], t.securitylevel = c[6];
    return self<Editor>(c)->start(c.str(1), c[2], t);
}
OP(CloudEditor, uploadEdit) { return self<Editor>(c)->upload(c.str(1)); }

OP(CloudApp, editFile) { return Editor(appUsers()->current(), "").start(joinPath(c.str(0), c.str(3)), c[1], Task()); }
OP(CloudApp, uploadEditFile) { return Editor(appUsers()->current(), "").upload(c.str(0)); }
OP(CloudApp, isCacheExist) {
    std::lock_guard<std::mutex> lock(indexMutex);
    json index = editIndex();
    for (auto &[id, entry] : index.items())
        if (entry.value("local", "") == c.str(0) || entry.value("remote", "") == c.str(0)) return true;
    return false;
}
OP(CloudApp, cleanSyncCaches) {
    std::lock_guard<std::mutex> lock(indexMutex);
    json index = editIndex();
    for (auto &[key, entry] : index.items())
        if (entry.value("remote", "") == c.str(1)) {
            std::error_code ec;
            fs::remove_all(fs::path(entry.value("local", "")).parent_path(), ec);
            index.erase(std::string(key));
            return writeJson(indexPath(), index);
        }
    return false;
}
