// Host: the library's folders and settings.
#include "cloud.h"
#include <filesystem>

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
