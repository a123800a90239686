// Shared pieces of libcloud: the JNI bridge's call interface, handles, status replies and the
// small file helpers every part uses.
#pragma once
#include <jni.h>
#include <functional>
#include <memory>
#include <mutex>
#include <string>
#include <vector>
#include <nlohmann/json.hpp>

using json = nlohmann::json;

// One native call as the bridge hands it on: every argument as json (records as objects keyed by
// their field names), and the raw Java references beside them for callbacks and byte arrays.
struct Call {
    JNIEnv *env;
    json args = json::array();
    std::vector<jobject> raw;
    const json &operator[](size_t i) const { return args.at(i); }
    std::string str(size_t i) const { return args.at(i).is_string() ? args.at(i).get<std::string>() : ""; }
};
using Handler = std::function<json(Call &)>;

// Registers the operation `Class.method` (CppProxy methods under their public name).
struct Op {
    Op(const char *key, Handler h);
};
#define CAT2(a, b) a##b
#define CAT(a, b) CAT2(a, b)
#define OP(cls, name)                                                                     \
    static json CAT(fn_, __LINE__)(Call &);                                                \
    static Op CAT(op_, __LINE__)(#cls "." #name, CAT(fn_, __LINE__));                      \
    static json CAT(fn_, __LINE__)([[maybe_unused]] Call & c)

// Native objects behind CppProxy handles.
struct Obj {
    virtual ~Obj() = default;
};
json newHandle(std::shared_ptr<Obj> o);
template <class T> std::shared_ptr<T> self(const Call &c) {
    auto p = std::dynamic_pointer_cast<T>(*reinterpret_cast<std::shared_ptr<Obj> *>(c[0].get<int64_t>()));
    if (!p) throw std::runtime_error("wrong native handle");
    return p;
}

// JNI access from any thread (worker threads attach once and detach when they end).
JNIEnv *jniEnv();
jobject toJava(JNIEnv *env, const json &j, const std::string &className);
json toJson(JNIEnv *env, jobject o);
jobject globalRef(jobject o);
void dropGlobalRef(jobject o);
// Calls a Java method on obj; arguments are converted from json by their declared types.
json callJava(jobject obj, const char *name, const json &args);
std::string base64(const std::string &bytes);
std::string unbase64(const std::string &text);

// Status replies: {"code":N,"message":"..."} plus extra fields.
enum Code { OK, NOTLOGGEDIN, NETWORK, LOCALMISSING, REMOTEMISSING, BADARG, STOPPED, OVERLIMIT, FILTERED, BADLOGIN, UNCHANGED };
json status(int code, json extra = json::object());
std::string translate(const std::string &s);

// Files and folders.
std::string rootDir();
std::string cacheDir();
std::string tmpDir();
std::string appDir();
std::string rootFile(const std::string &name);
bool readFile(const std::string &path, std::string &out);
bool writeFile(const std::string &path, const std::string &data);
json readJson(const std::string &path, json fallback = json());
bool writeJson(const std::string &path, const json &j);
std::string uuid();
int64_t now();
int64_t mtimeOf(const std::string &path);
void setMtime(const std::string &path, int64_t time);
std::string joinPath(const std::string &folder, const std::string &name);
std::string baseName(const std::string &path);
int64_t fileSize(const std::string &path);  // 0 when there is no such file
// path is folder or lies below it.
bool pathUnder(const std::string &folder, const std::string &path);
void logLine(const std::string &line);
std::string appPath();
std::string hostId();
std::string userAgent();
std::string glob2regex(const std::string &glob);
std::string saltedSha1(const std::string &salt, const std::string &data);
std::string saltedSha1File(const std::string &salt, const std::string &path, int64_t start = 0, int64_t length = -1);
// A name or hash in the server's filter list (filter.json).
bool isFiltered(const std::string &name, const std::string &hash);

void i18nInit();

// Sync tasks (config.json).
void initConfig();
json configCopy();
json syncTasks();
json taskById(const std::string &taskid);
void updateTask(const json &task);
bool saveConfig(bool force);

// HTTP to the cloud server (libcurl). Every request sends the user agent and, when given, the
// session; json bodies go as application/json.
struct Request {
    std::string method = "GET", server, path;
    json query = json::object();
    std::string session, body, range;
    FILE *sink = nullptr;                       // the reply's body goes here instead of into Response
    std::function<bool(int64_t)> progress;      // bytes so far; false aborts the transfer
};
struct Response {
    long status = 0;  // 0: no answer
    std::string body;
    json data() const;
    int code() const; // the status code of section 2 that the reply stands for
};
Response request(const Request &r);

// Users: a login kept in a file.
json loginFail(int code, const std::string &message);
