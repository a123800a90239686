// The transfer queue and its worker, the progress hub, the transfer history and CloudApp's
// progress calls.
#include "transfer.h"
#include <chrono>
#include <map>

int Task::left() const {
    return (int)std::count_if(items.begin(), items.end(), [](const Item &i) { return i.state == QUEUED || i.state == RUNNING; });
}

std::string serverOf(const json &user, const std::string &hostname) {
    return hostname.empty() ? user.value("server", json::object()).value("url", "") : hostname;
}

Request userRequest(const json &user, const std::string &hostname, const std::string &method, const std::string &path,
                    const json &target, const std::string &remote) {
    Request r{method, serverOf(user, hostname), path};
    r.query = {{"gtype", target.value("gtype", 0)}, {"gpid", target.value("gpid", 0)}, {"path", remote}};
    r.session = user.value("session", "");
    return r;
}

int remoteOp(const json &user, const std::string &hostname, const json &target, int op, const std::string &from,
             const std::string &to) {
    Request r = userRequest(user, hostname, "POST", "/op", target, "");
    r.body = json{{"op", op}, {"from", from}, {"to", to}}.dump();
    return request(r).code();
}

// ---- history

static std::mutex historyFileMutex;

void History::add(const json &record) {
    std::lock_guard<std::mutex> lock(mutex);
    batch.push_back(record);
}

void History::flush() {
    std::lock_guard<std::mutex> lock(mutex);
    std::lock_guard<std::mutex> fileLock(historyFileMutex);
    json all = readJson(rootFile("transferhistory.json"), json::object());
    if (!all["items"].is_array()) all["items"] = json::array();
    for (auto &r : batch) all["items"].push_back(r);
    writeJson(rootFile("transferhistory.json"), all);
    batch = json::array();
}

json History::list() {
    std::lock_guard<std::mutex> lock(mutex);
    std::lock_guard<std::mutex> fileLock(historyFileMutex);
    json items = readJson(rootFile("transferhistory.json"), json::object()).value("items", json::array());
    for (auto &r : batch) items.push_back(r);
    return items;
}

json historyRecord(const std::string &path, int64_t size, const char *type, bool succeeded, int securitylevel) {
    return {{"filename", baseName(path)}, {"fullpath", path}, {"size", size}, {"type", type},
            {"createdat", now()}, {"succeeded", succeeded}, {"securitylevel", securitylevel}};
}

struct HistoryObj : Obj, History {};

OP(CloudTransferHistory, createTransfer) { return newHandle(std::make_shared<HistoryObj>()); }
OP(CloudTransferHistory, writeTransferHistory) {
    self<HistoryObj>(c)->add(c[1]);
    return status(OK);
}
OP(CloudTransferHistory, flushLastTransfer) {
    self<HistoryObj>(c)->flush();
    return status(OK);
}
OP(CloudTransferHistory, cleanLastTransferHist) {
    auto h = self<HistoryObj>(c);
    std::lock_guard<std::mutex> lock(h->mutex);
    h->batch = json::array();
    return status(OK);
}
OP(CloudTransferHistory, writeTransferHistoryList) {
    auto h = self<HistoryObj>(c);
    for (auto &r : c[1]["items"]) h->add(r);
    h->flush();
    return status(OK);
}
OP(CloudTransferHistory, getTransferHistoryList) { return {{"items", self<HistoryObj>(c)->list()}}; }

// ---- progress hub

namespace {
std::mutex hubMutex;
std::map<std::string, json> latest;
// Holds global refs, so it is never destroyed: the JVM may be gone when static destructors run.
auto &listeners = *new std::map<std::string, std::shared_ptr<_jobject>>;
} // namespace

void publishProgress(const json &progress) {
    std::vector<std::shared_ptr<_jobject>> to;
    {
        std::lock_guard<std::mutex> lock(hubMutex);
        latest[progress.value("taskid", "") + "\n" + progress.value("localfile", "") + "\n" + progress.value("remotefile", "")] = progress;
        for (auto &l : listeners) to.push_back(l.second);
    }
    for (auto &l : to) {
        try {
            callJava(l.get(), "onProgress", json::array({progress}));
        } catch (std::exception &e) {
            logLine(std::string("progress listener: ") + e.what());
        }
    }
}

OP(CloudApp, addProgressListener) {
    std::string key = uuid();
    std::lock_guard<std::mutex> lock(hubMutex);
    listeners[key] = std::shared_ptr<_jobject>(globalRef(c.raw[0]), dropGlobalRef);
    return key;
}
OP(CloudApp, removeProgressListener) {
    std::lock_guard<std::mutex> lock(hubMutex);
    return status(listeners.erase(c.str(0)) ? OK : BADARG);
}
OP(CloudApp, getProgresses) {
    std::lock_guard<std::mutex> lock(hubMutex);
    json out = json::array();
    for (auto &p : latest) out.push_back(p.second);
    return {{"progresses", out}};
}
OP(CloudApp, hasProgress) {
    std::lock_guard<std::mutex> lock(hubMutex);
    return std::any_of(latest.begin(), latest.end(), [](auto &p) {
        return p.second.value("status", "") == "waiting" || p.second.value("status", "") == "running";
    });
}
OP(CloudApp, onProgress) {
    publishProgress(c[0]);
    return status(OK);
}

// ---- queue

Queue::Queue(int op, Run r, std::function<void(Task &)> e, std::function<void(Item &)> rm)
    : optype(op), run(std::move(r)), ended(std::move(e)), removed(std::move(rm)) {}

Queue::~Queue() { shutdown(); }

static json progressOf(const Task &t, const Item &i, const char *status, int64_t loaded, int optype) {
    std::string name = baseName(optype ? i.remote : i.local);
    json file = {{"name", name}, {"fullpathutf8", i.local}, {"size", i.size}, {"remotepath", i.remote}, {"taskid", t.taskid},
                 {"origin", t.origin}, {"securitylevel", t.securitylevel}};
    return {{"status", status}, {"file", file}, {"loaded", loaded}, {"message", status == std::string("error") ? ::status(i.code)["message"] : ""},
            {"errorcode", i.code}, {"startor", t.startor}, {"target", t.target}, {"origin", t.origin}, {"taskid", t.taskid},
            {"operateid", t.operateid}, {"optype", optype}, {"remotefile", i.remote}, {"localfile", i.local}, {"count", t.left()}};
}

// The worker hands the queued events to the hub in the order they were queued; the lock is held
// on entry and on return.
void Queue::drain(std::unique_lock<std::mutex> &lock) {
    while (!events.empty()) {
        json e = std::move(events.front());
        events.pop_front();
        lock.unlock();
        publishProgress(e);
        lock.lock();
    }
}

json Queue::add(Task task) {
    if (task.taskid.empty()) task.taskid = uuid();
    if (task.operateid.empty()) task.operateid = uuid();
    json out;
    {
        std::lock_guard<std::mutex> lock(mutex);
        auto it = std::find_if(tasks.begin(), tasks.end(), [&](auto &t) { return t->taskid == task.taskid; });
        std::shared_ptr<Task> t = it == tasks.end() ? std::make_shared<Task>(task) : *it;
        if (it == tasks.end()) t->items.clear(), tasks.push_back(t);
        for (auto &i : task.items) t->items.push_back(i);
        for (auto &i : task.items) events.push_back(progressOf(*t, i, "waiting", 0, optype));
        out = status(OK, {{"taskid", t->taskid}, {"operateid", t->operateid}, {"count", t->left()}});
        if (!worker.joinable()) quit = false, worker = std::thread([this] { loop(); });
        wake.notify_all();
    }
    return out;
}

void Queue::loop() {
    std::unique_lock<std::mutex> lock(mutex);
    for (;;) {
        drain(lock);
        if (quit) break;
        std::shared_ptr<Task> task;
        size_t index = 0;
        for (auto &t : tasks) {
            for (index = 0; !paused && index < t->items.size() && t->items[index].state != QUEUED; index++) {}
            if (!paused && index < t->items.size()) {
                task = t;
                break;
            }
        }
        if (!task) {
            wake.wait(lock);
            continue;
        }
        Item &item = task->items[index];
        item.state = RUNNING;
        abortRunning = false;
        Task copy = *task;
        Item running = item;
        events.push_back(progressOf(*task, item, "running", 0, optype));
        drain(lock);
        lock.unlock();
        // bytes of the file held so far: a running event each 256 KiB
        auto started = std::chrono::steady_clock::now();
        int64_t held = 0, first = -1, shown = 0;
        auto onBytes = [&](int64_t loaded) {
            held = loaded;
            if (first < 0) first = shown = loaded;
            std::unique_lock<std::mutex> l(mutex);
            if (loaded - shown >= (1 << 18) && !abortRunning) {
                shown = loaded;
                double seconds = std::chrono::duration<double>(std::chrono::steady_clock::now() - started).count();
                json e = progressOf(copy, running, "running", loaded, optype);
                e["speed"] = (loaded - first) / std::max(seconds, 1e-3);
                e["timetotal"] = (int64_t)seconds;
                events.push_back(e);
            }
            drain(l);
            return !abortRunning;
        };
        int code = STOPPED;
        try {
            code = run(copy, running, onBytes);
        } catch (std::exception &e) {
            logLine(std::string("transfer: ") + e.what());
            code = NETWORK;
        }
        if (abortRunning) code = STOPPED;
        if (code != OK && code != STOPPED) logLine("transfer " + running.local + " <-> " + running.remote + ": error " + std::to_string(code));
        lock.lock();
        auto it = std::find_if(task->items.begin(), task->items.end(), [&](Item &i) { return i.state == RUNNING; });
        if (it == task->items.end()) continue;
        it->code = code;
        it->size = running.size;
        it->state = code == OK ? DONE : code == STOPPED ? HALTED : FAILED;
        events.push_back(progressOf(*task, *it, code == OK ? "done" : code == STOPPED ? "stopped" : "error", code == OK ? running.size : held, optype));
        if (it->deleted) removed(*it), task->items.erase(it);
        bool end = task->left() == 0;
        Task finished = *task;
        drain(lock);
        if (!end) continue;
        lock.unlock();
        ended(finished);
        lock.lock();
    }
}

json Queue::control(const std::string &op, const std::string &taskid, const std::string &local, int platformid,
                    int sharedid, bool fresh) {
    int matched = 0;
    {
        std::lock_guard<std::mutex> lock(mutex);
        if (op == "restart") paused = false;
        for (auto &t : tasks) {
            if (t->taskid != taskid || (platformid && t->platformid && platformid != t->platformid) ||
                (sharedid && t->sharedid && sharedid != t->sharedid))
                continue;
            for (auto it = t->items.begin(); it != t->items.end();) {
                if (!local.empty() && it->local != local) {
                    ++it;
                    continue;
                }
                matched++;
                if (op == "stop" && it->state == QUEUED) it->state = HALTED, events.push_back(progressOf(*t, *it, "stopped", 0, optype));
                if (op == "stop" && it->state == RUNNING) abortRunning = true;
                if (op == "restart" && (it->state == HALTED || it->state == FAILED))
                    it->state = QUEUED, it->code = OK, it->fresh = fresh, events.push_back(progressOf(*t, *it, "waiting", 0, optype));
                if (op == "delete" && it->state == RUNNING) it->deleted = true, abortRunning = true;
                if (op == "delete" && it->state != RUNNING) {
                    if (it->state == QUEUED) it->state = HALTED, events.push_back(progressOf(*t, *it, "stopped", 0, optype));
                    removed(*it);
                    it = t->items.erase(it);
                    continue;
                }
                ++it;
            }
        }
        if (op == "restart" && matched && !worker.joinable()) quit = false, worker = std::thread([this] { loop(); });
        wake.notify_all();
    }
    return status(matched ? OK : BADARG, {{"count", matched}});
}

void Queue::setPaused(bool p) {
    std::lock_guard<std::mutex> lock(mutex);
    paused = p;
    wake.notify_all();
}

void Queue::shutdown() {
    {
        std::lock_guard<std::mutex> lock(mutex);
        quit = true;
        abortRunning = true;
        for (auto &t : tasks)
            for (auto &i : t->items)
                if (i.state == QUEUED) i.state = HALTED, events.push_back(progressOf(*t, i, "stopped", 0, optype));
        wake.notify_all();
    }
    if (worker.joinable() && worker.get_id() != std::this_thread::get_id()) worker.join();
    else if (worker.joinable()) worker.detach();
}

bool Queue::busy(const std::string &key) {
    std::lock_guard<std::mutex> lock(mutex);
    for (auto &t : tasks)
        for (auto &i : t->items)
            if ((i.state == QUEUED || i.state == RUNNING) && (t->taskid == key || i.local == key)) return true;
    return false;
}

std::vector<Task> Queue::snapshot() {
    std::lock_guard<std::mutex> lock(mutex);
    std::vector<Task> out;
    for (auto &t : tasks) out.push_back(*t);
    return out;
}
