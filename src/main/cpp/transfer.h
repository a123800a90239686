// Transfers: a queue of upload or download tasks run by one worker thread, the process-wide
// progress hub and the transfer history.
#pragma once
#include "cloud.h"
#include <atomic>
#include <condition_variable>
#include <deque>
#include <thread>

enum ItemState { QUEUED, RUNNING, DONE, FAILED, HALTED };

struct Item {
    std::string local, remote;
    int state = QUEUED, code = OK;
    bool fresh = false;    // a download starts over instead of resuming
    bool deleted = false;  // deleted while running: dropped when its transfer ends
    int64_t size = 0;
};

struct Task {
    std::string taskid, operateid, synclocalfolder;
    int origin = 0, startor = 0, optype = 0, platformid = 0, sharedid = 0, securitylevel = 0;
    json target = json::object();
    std::vector<Item> items;
    int left() const;
};

using Progressor = std::function<bool(int64_t)>;

// The server a user's requests go to, and a request to it in the user's session.
std::string serverOf(const json &user, const std::string &hostname);
Request userRequest(const json &user, const std::string &hostname, const std::string &method, const std::string &path,
                    const json &target, const std::string &remote);

// POST /op: 0 delete, 1 move, 2 copy, 3 mkdir; the status code of the reply.
int remoteOp(const json &user, const std::string &hostname, const json &target, int op, const std::string &from,
             const std::string &to);

struct History {
    std::mutex mutex;
    json batch = json::array();
    void add(const json &record);
    void flush();
    json list();
};
json historyRecord(const std::string &path, int64_t size, const char *type, bool succeeded, int securitylevel);

class Queue {
  public:
    using Run = std::function<int(Task &, Item &, const Progressor &)>;
    Queue(int optype, Run run, std::function<void(Task &)> ended, std::function<void(Item &)> removed);
    ~Queue();
    json add(Task task);  // joins the task of the same id when there is one
    // op: stop, restart or delete; local "" for every file of the task.
    json control(const std::string &op, const std::string &taskid, const std::string &local, int platformid, int sharedid,
                 bool fresh = false);
    void setPaused(bool paused);
    void shutdown();
    bool busy(const std::string &taskidOrLocal);
    std::vector<Task> snapshot();

  private:
    void loop();
    void drain(std::unique_lock<std::mutex> &lock);
    int optype;
    Run run;
    std::function<void(Task &)> ended;
    std::function<void(Item &)> removed;
    std::mutex mutex;
    std::condition_variable wake;
    std::deque<std::shared_ptr<Task>> tasks;
    std::deque<json> events;  // progress not yet handed to the hub, in the order it happened
    bool quit = false, paused = false;
    std::atomic<bool> abortRunning{false};
    std::thread worker;
};

void publishProgress(const json &progress);

// CloudApp's transfers.
Queue &appUploads();
Queue &appDownloads();
History &appUploadHistory();
History &appDownloadHistory();

// The signed-in user's own space, for calls that name no target.
json ownSpace();

// One transfer done at once, on the calling thread, outside any queue.
int uploadNow(const json &user, Task &t, Item &item, const Progressor &progress);
int downloadNow(const json &user, Task &t, Item &item, const Progressor &progress);
