// Helpers every part of libcloud uses: status replies, base64, files, ids, time and the log.
#include "cloud.h"
#include <chrono>
#include <filesystem>
#include <fstream>
#include <random>
#include <cstring>
#include <sstream>
#include <sys/stat.h>
#include <utime.h>

namespace fs = std::filesystem;

json status(int code, json extra) {
    static const char *messages[] = {"ok", "not logged in", "network or server error", "local file missing or unusable",
                                     "remote file missing", "empty or bad argument", "stopped",
                                     "over the upload limit or quota", "filtered", "wrong user name, password or session",
                                     "unchanged"};
    json out = {{"code", code}, {"message", translate(code >= 0 && code <= UNCHANGED ? messages[code] : "error")}};
    out.update(extra);
    return out;
}

std::string base64(const std::string &bytes) {
    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string out;
    for (size_t i = 0; i < bytes.size(); i += 3) {
        uint32_t n = (unsigned char)bytes[i] << 16;
        if (i + 1 < bytes.size()) n |= (unsigned char)bytes[i + 1] << 8;
        if (i + 2 < bytes.size()) n |= (unsigned char)bytes[i + 2];
        out += abc[n >> 18 & 63];
        out += abc[n >> 12 & 63];
        out += i + 1 < bytes.size() ? abc[n >> 6 & 63] : '=';
        out += i + 2 < bytes.size() ? abc[n & 63] : '=';
    }
    return out;
}

std::string unbase64(const std::string &text) {
    std::string out;
    uint32_t n = 0;
    int bits = 0;
    for (char ch : text) {
        const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        const char *p = ch ? strchr(abc, ch) : nullptr;
        if (!p) continue;
        n = n << 6 | (uint32_t)(p - abc);
        if ((bits += 6) >= 8) out += (char)(n >> (bits -= 8) & 0xFF);
    }
    return out;
}

bool readFile(const std::string &path, std::string &out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::ostringstream s;
    s << in.rdbuf();
    out = s.str();
    return true;
}

bool writeFile(const std::string &path, const std::string &data) {
    std::error_code ec;
    fs::create_directories(fs::path(path).parent_path(), ec);
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    return out && out.write(data.data(), (std::streamsize)data.size()) && out.flush();
}

json readJson(const std::string &path, json fallback) {
    std::string text;
    if (!readFile(path, text)) return fallback;
    json j = json::parse(text, nullptr, false);
    return j.is_discarded() ? fallback : j;
}

bool writeJson(const std::string &path, const json &j) {
    return writeFile(path, j.dump(1, '\t', false, json::error_handler_t::replace));
}

std::string uuid() {
    static std::mutex m;
    static std::mt19937_64 rng{std::random_device{}()};
    std::lock_guard<std::mutex> lock(m);
    char buf[40];
    uint64_t a = rng(), b = rng();
    snprintf(buf, sizeof buf, "%08x-%04x-4%03x-%04x-%012llx", (unsigned)(a >> 32), (unsigned)(a >> 16 & 0xFFFF),
             (unsigned)(a & 0xFFF), (unsigned)(0x8000 | (b >> 48 & 0x3FFF)), (unsigned long long)(b & 0xFFFFFFFFFFFFULL));
    return buf;
}

int64_t now() {
    return std::chrono::duration_cast<std::chrono::seconds>(std::chrono::system_clock::now().time_since_epoch()).count();
}

int64_t mtimeOf(const std::string &path) {
    struct stat st {};
    return stat(path.c_str(), &st) == 0 ? (int64_t)st.st_mtime : 0;
}

void setMtime(const std::string &path, int64_t time) {
    utimbuf t{(time_t)time, (time_t)time};
    utime(path.c_str(), &t);
}

std::string joinPath(const std::string &folder, const std::string &name) {
    if (name.empty()) return folder;
    if (folder.empty()) return name;
    return (folder.back() == '/' ? folder : folder + "/") + (name[0] == '/' ? name.substr(1) : name);
}

bool pathUnder(const std::string &folder, const std::string &path) {
    if (folder.empty()) return false;
    std::string rel = fs::path(path).lexically_normal().lexically_relative(fs::path(folder).lexically_normal()).generic_string();
    return !rel.empty() && rel.rfind("..", 0) != 0;
}

std::string baseName(const std::string &path) { return path.substr(path.find_last_of('/') + 1); }

int64_t fileSize(const std::string &path) {
    std::error_code ec;
    auto n = fs::file_size(path, ec);
    return ec ? 0 : (int64_t)n;
}
