// Host: the library's folders and settings.
#include "cloud.h"
#include <cstring>
#include <filesystem>
#include <unistd.h>

namespace fs = std::filesystem;
std::string appPath();

namespace {
std::mutex dirsMutex;
std::string root, cache, tmp;

std::string setDir(std::string &slot, const std::string &dir) {
    std::error_code ec;
    fs::create_directories(dir, ec);
    std::lock_guard<std::mutex> lock(dirsMutex);
    return slot = dir;
}
} // namespace

std::string rootDir() {
    std::lock_guard<std::mutex> lock(dirsMutex);
    if (root.empty()) root = std::string(getenv("HOME") ? getenv("HOME") : "/tmp") + "/.cloud";
    return root;
}
std::string cacheDir() {
    std::string r = rootDir();
    std::lock_guard<std::mutex> lock(dirsMutex);
    return cache.empty() ? r + "/cache" : cache;
}
std::string tmpDir() {
    std::string r = rootDir();
    std::lock_guard<std::mutex> lock(dirsMutex);
    return tmp.empty() ? r + "/tmp" : tmp;
}
std::string rootFile(const std::string &name) { return rootDir() + "/" + name; }
std::string appDir() { return fs::path(appPath()).parent_path().string(); }

OP(Host, getRootDirectory) { return rootDir(); }
OP(Host, getCacheDirectory) { return cacheDir(); }
OP(Host, getTmpDirectory) { return tmpDir(); }
OP(Host, setRootDirectory) { return setDir(root, c.str(0)); }
OP(Host, setCacheDirectory) { return setDir(cache, c.str(0)); }
OP(Host, setTmpDirectory) { return setDir(tmp, c.str(0)); }
OP(Host, getAppPath) { return appPath(); }
OP(Host, getAppDirectory) { return appDir(); }

namespace {
std::mutex settingsMutex;
std::string appInfoAgent = "cloud/1", userAgentSet;
bool logOn = false;
} // namespace

std::string userAgent() {
    std::lock_guard<std::mutex> lock(settingsMutex);
    return userAgentSet.empty() ? appInfoAgent : userAgentSet;
}

void logLine(const std::string &line) {
    std::lock_guard<std::mutex> lock(settingsMutex);
    if (!logOn) return;
    std::string path = rootFile("log/cloud.log"), old;
    readFile(path, old);
    writeFile(path, old + std::to_string(now()) + " " + line + "\n");
}

std::string hostId() {
    std::string id;
    readFile(rootFile("hostid"), id);
    if (id.empty()) writeFile(rootFile("hostid"), id = uuid());
    return id;
}

OP(Host, getHostId) { return hostId(); }
OP(Host, setHostId) { return writeFile(rootFile("hostid"), c.str(0)); }
OP(Host, setAppInfo) {
    std::lock_guard<std::mutex> lock(settingsMutex);
    return appInfoAgent = c.str(0) + "/" + c.str(1);
}
OP(Host, getUserAgent) { return userAgent(); }
OP(Host, setUserAgent) {
    std::lock_guard<std::mutex> lock(settingsMutex);
    return userAgentSet = c.str(0);
}
OP(Host, enableLog) {
    std::lock_guard<std::mutex> lock(settingsMutex);
    return logOn = c[0].get<bool>();
}
OP(Host, checkPath) {
    std::error_code ec;
    if (!fs::exists(c.str(0), ec)) return "FOLDERNOTEXISTS";
    return fs::is_directory(c.str(0), ec) && access(c.str(0).c_str(), R_OK | W_OK) == 0 ? "FOLDEREXISTS" : "FOLDERNOTUSABLE";
}
OP(Host, isDesktopClient) { return false; }
OP(Host, glob2regex) { return glob2regex(c.str(0)); }
OP(Host, fileTotalSize) {
    std::error_code ec;
    int64_t total = 0;
    for (auto it = fs::recursive_directory_iterator(c.str(0), ec); !ec && it != fs::recursive_directory_iterator(); it.increment(ec))
        if (it->is_regular_file(ec)) total += (int64_t)it->file_size(ec);
    return total;
}
OP(Host, cleanCacheFiles) {
    std::error_code ec;
    for (auto &entry : fs::directory_iterator(cacheDir(), ec)) fs::remove_all(entry.path(), ec);
    return true;
}

std::string glob2regex(const std::string &glob) {
    std::string re = "^";
    for (size_t i = 0; i < glob.size(); i++) {
        char ch = glob[i];
        if (ch == '*' && i + 1 < glob.size() && glob[i + 1] == '*') re += ".*", i++;
        else if (ch == '*') re += "[^/]*";
        else if (ch == '?') re += "[^/]";
        else if (ch == '[' && glob.find(']', i + 1) != std::string::npos) {
            size_t end = glob.find(']', i + 1);
            re += glob.substr(i, end - i + 1);
            i = end;
        } else {
            if (strchr("\\^$.|+(){}[]", ch)) re += '\\';
            re += ch;
        }
    }
    return re + "$";
}
