// CloudApp: the app's own objects and its lifecycle.
#include "transfer.h"
#include "users.h"

#include <ctime>
#include <filesystem>

json startSync(const std::string &taskid);
void stopAllSyncs();

OP(CloudApp, initapp) {
    initConfig();
    i18nInit();
    appUsers();
    return status(OK);
}

// The saved login, then every autorun task (a period task only inside its period).
OP(CloudApp, start) {
    json user = appUsers()->loginSaved();
    std::time_t t = std::time(nullptr);
    std::tm local{};
    localtime_r(&t, &local);
    int minute = local.tm_hour * 60 + local.tm_min, started = 0;
    for (auto &task : syncTasks()) {
        json p = task.value("runperiod", json::object());
        int begin = p.value("beginhour", 0) * 60 + p.value("beginminutes", 0), end = p.value("endhour", 0) * 60 + p.value("endminutes", 0);
        if (!task.value("autorun", false) || (task.value("hasperiod", false) && (minute < begin || minute > end))) continue;
        started += startSync(task.value("taskid", "")).value("code", 1) == OK;
    }
    return status(user.value("errorcode", 0), {{"count", started}});
}

OP(CloudApp, stop) {
    stopAllSyncs();
    appUploads().shutdown();
    appDownloads().shutdown();
    appUploadHistory().flush();
    appDownloadHistory().flush();
    return status(saveConfig(true) ? OK : LOCALMISSING);
}

OP(CloudApp, exportHistoryStores) {
    if (c.str(0) != appUsers()->current().value("session", "")) return false;
    appUploadHistory().flush();
    appDownloadHistory().flush();
    return true;
}

OP(CloudApp, getCInnterVarible) {
    std::string name = c.str(0);
    json user = appUsers()->current();
    if (name == "rootdir") return rootDir();
    if (name == "cachedir") return cacheDir();
    if (name == "tmpdir") return tmpDir();
    if (name == "appdir") return appDir();
    if (name == "hostid") return hostId();
    if (name == "useragent") return userAgent();
    if (name == "userid") return user.contains("userid") ? std::to_string(user.value("userid", 0)) : "";
    if (name == "session") return user.value("session", "");
    if (name == "server") return user.value("server", json::object()).value("url", "");
    return "";
}

OP(CloudApp, getExistLocalPathList) {
    json out = json::array();
    for (auto &p : c[0].value("items", json::array()))
        if (std::filesystem::exists(p.get<std::string>())) out.push_back(p);
    return {{"items", out}};
}
OP(CloudApp, isLocalPathExist) { return std::filesystem::exists(c.str(0)); }
OP(CloudApp, crash) {
    abort();
    return 0;
}

// ---- transfer tasks: CloudApp's uploads and downloads


static json controlAll(const std::string &op, const std::string &tagid, const std::string &local, int platformid,
                       int sharedid, bool fresh = false) {
    int count = 0;
    for (Queue *q : {&appUploads(), &appDownloads()}) count += q->control(op, tagid, local, platformid, sharedid, fresh).value("count", 0);
    return status(count ? OK : BADARG, {{"count", count}});
}

OP(CloudApp, stopTask) { return controlAll("stop", c.str(0), "", c[1], c[2]); }
OP(CloudApp, restartTask) { return controlAll("restart", c.str(0), "", c[1], c[2]); }
OP(CloudApp, deleteTask) { return controlAll("delete", c.str(0), "", c[1], c[2]); }
OP(CloudApp, stopTaskFile) { return controlAll("stop", c.str(0), joinPath(c.str(1), c.str(2)), c[3], c[4]); }
OP(CloudApp, deleteTaskFile) { return controlAll("delete", c.str(0), joinPath(c.str(1), c.str(2)), c[3], c[4]); }
OP(CloudApp, restartTaskFile) {
    return controlAll("restart", c.str(0), joinPath(c.str(1), c.str(2)), c[4], c[5], c[7].get<int>() == 1);
}
