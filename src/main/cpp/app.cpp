// CloudApp: the app's own objects and its lifecycle.
#include "users.h"

OP(CloudApp, initapp) {
    initConfig();
    i18nInit();
    appUsers();
    return status(OK);
}
