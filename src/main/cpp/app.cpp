// CloudApp: the app's own objects and its lifecycle.
#include "transfer.h"
#include "users.h"

OP(CloudApp, initapp) {
    initConfig();
    i18nInit();
    appUsers();
    return status(OK);
}

// ---- transfer tasks: CloudApp's uploads and downloads

Queue &appUploads();
Queue &appDownloads();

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
