// The sync task configuration kept in config.json.
#include "cloud.h"
#include <filesystem>

namespace fs = std::filesystem;

namespace {
std::recursive_mutex configMutex;
json config;
bool dirty = false;

json defaultConfig() {
    return {{"tmpfolder", tmpDir()}, {"cachefolder", cacheDir()}, {"downloadinitializestatus", "start"},
            {"defaulteditor", ""}, {"recyclerefreshtime", 2592000}, {"syncs", json::array()}};
}

} // namespace

void initConfig() {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    config = readJson(rootFile("config.json"));
    if (!config.is_object()) config = defaultConfig();
    if (!config["syncs"].is_array()) config["syncs"] = json::array();
    dirty = false;
}

namespace {
json &current() {
    if (config.is_null()) initConfig();
    return config;
}

json &tasks() { return current()["syncs"]; }

json ofOrigin(int origin) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    json out = current();
    out["syncs"] = json::array();
    for (auto &t : tasks())
        if (t.value("origin", 0) == origin) out["syncs"].push_back(t);
    return out;
}

json::iterator findTask(const std::string &key, const std::string &value) {
    return std::find_if(tasks().begin(), tasks().end(), [&](const json &t) { return t.value(key, "") == value; });
}
} // namespace

json configCopy() {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    return current();
}

json syncTasks() { return configCopy()["syncs"]; }

json taskById(const std::string &taskid) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    auto it = findTask("taskid", taskid);
    return it == tasks().end() || taskid.empty() ? json::object() : *it;
}

void updateTask(const json &task) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    auto it = findTask("taskid", task.value("taskid", ""));
    if (it != tasks().end()) *it = task, dirty = true;
}

bool saveConfig(bool force) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    if (!force && !dirty) return true;
    dirty = false;
    return writeJson(rootFile("config.json"), current());
}

OP(Host, initConfig) {
    initConfig();
    return nullptr;
}
OP(Host, getCloudConfig) { return configCopy(); }
OP(Host, getSyncConfig) { return ofOrigin(0); }
OP(Host, getImageBackupConfig) { return ofOrigin(1); }
OP(Host, getWeiChatBackupConfig) { return ofOrigin(2); }
OP(Host, getTaskConfig) { return taskById(c.str(0)); }
OP(Host, addConfig) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    std::string folder = c.str(0);
    if (folder.empty() || findTask("local", folder) != tasks().end()) return false;
    json task = c[1];
    task["local"] = folder;
    if (task.value("taskid", "").empty()) task["taskid"] = uuid();
    if (task.value("createdate", 0) == 0) task["createdate"] = now();
    tasks().push_back(task);
    return dirty = true;
}
OP(Host, modifyConfig) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    auto it = findTask("local", c.str(0));
    if (it == tasks().end()) return false;
    *it = c[1];
    return dirty = true;
}
OP(Host, deleteConfig) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    size_t before = tasks().size();
    for (auto &id : c[0]["items"]) {
        auto it = findTask("taskid", id.get<std::string>());
        if (it != tasks().end()) tasks().erase(it);
    }
    if (tasks().size() == before) return false;  // earlier unsaved changes stay to be saved
    return dirty = true;
}
OP(Host, replaceCloudConfig) {
    std::lock_guard<std::recursive_mutex> lock(configMutex);
    config = c[0];
    dirty = true;
    return status(OK);
}
OP(Host, saveConfig) { return saveConfig(false); }
OP(Host, doSaveConfig) { return saveConfig(true); }
OP(Host, forceSaveConfig) { return saveConfig(true); }
OP(Host, copySyncConfig) {
    std::error_code ec;
    return fs::copy_file(rootFile("config.json"), rootFile("config.json.bak"), fs::copy_options::overwrite_existing, ec);
}
OP(Host, savingConfigBack) {
    std::error_code ec;
    if (!fs::copy_file(rootFile("config.json.bak"), rootFile("config.json"), fs::copy_options::overwrite_existing, ec))
        return false;
    initConfig();
    return true;
}
OP(Host, guestSyncPath) {
    for (auto &t : syncTasks())
        if (pathUnder(t.value("local", ""), c.str(0)))
            return (fs::path(t.value("remote", "")) / fs::path(c.str(0)).lexically_relative(t.value("local", ""))).lexically_normal().string();
    return "";
}
