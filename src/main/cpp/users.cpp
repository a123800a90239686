// CloudUsers: signing in and out, and the login kept in a file; CloudApp's login calls use its own.
#include "users.h"
#include <cstdio>

namespace {
// What a saved login keeps: the LoginInfo, without the password.
json savedForm(const json &u) {
    json out = json::object();
    for (const char *k : {"server", "username", "remember", "token", "session", "cert", "userid", "hostid"})
        if (u.contains(k)) out[k] = u[k];
    return out;
}
} // namespace

json loginFail(int code, const std::string &message) {
    return {{"errorcode", code}, {"errormessage", translate(message)}};
}

json Users::login(const json &info) {
    std::string name = info.value("username", ""), password = info.value("password", ""), token = info.value("token", "");
    if (name.empty() || (password.empty() && token.empty())) return loginFail(BADARG, "empty or bad argument");
    std::string server = info.value("server", json::object()).value("url", "");
    json body = {{"username", name}, {"password", password}, {"token", token}, {"hostid", info.value("hostid", "")}};
    Response r = request({"POST", server, "/login", json::object(), "", body.dump()});
    if (r.code() != OK) return loginFail(r.code(), r.data().value("message", status(r.code())["message"].get<std::string>()));
    return signedIn(info, r.data());
}

json Users::signedIn(const json &info, const json &reply) {
    json u = reply;
    u.erase("code");
    u["server"] = info.value("server", json::object());
    u["password"] = info.value("password", "");
    u["remember"] = info.value("remember", 0);
    u["cert"] = info.value("cert", "");
    u["hostid"] = info.value("hostid", "").empty() ? hostId() : info.value("hostid", "");
    u["errorcode"] = 0;
    u["errormessage"] = "";
    std::lock_guard<std::mutex> lock(mutex);
    user = u;
    loggedOut = false;
    if (u["remember"] != 0) writeJson(path, savedForm(u));
    return u;
}

bool tell(const json &u, jobject callback) {
    if (u["errorcode"] != 0) return callJava(callback, "onFail", {u["errorcode"], u["errormessage"]}), false;
    callJava(callback, "onLogin", json::array({u}));
    return true;
}

json Users::loginSaved() {
    json saved = readJson(path);
    if (!saved.is_object() || saved.value("token", "").empty()) return loginFail(NOTLOGGEDIN, "not logged in");
    return login(saved);
}

json Users::current() {
    std::lock_guard<std::mutex> lock(mutex);
    return user.is_object() ? user : json::object();
}

bool Users::update(const json &changes) {
    std::lock_guard<std::mutex> lock(mutex);
    if (!user.is_object()) return false;
    user.update(changes);
    json saved = readJson(path);
    if (saved.is_object()) saved.update(savedForm(changes)), writeJson(path, saved);
    return true;
}

void Users::logout(const json &info) {
    json u = info.is_object() && !info.value("session", "").empty() ? info : current();
    request({"POST", u.value("server", json::object()).value("url", ""), "/logout", json::object(), u.value("session", "")});
    std::lock_guard<std::mutex> lock(mutex);
    loggedOut = true;
}

bool Users::updateFilterArray() {
    json u = current();
    Response r = request({"GET", u.value("server", json::object()).value("url", ""), "/filters", json::object(), u.value("session", "")});
    return r.code() == OK && writeJson(rootFile("filter.json"), r.data());
}

std::shared_ptr<Users> appUsers() {
    static std::mutex m;
    static std::shared_ptr<Users> users;
    std::lock_guard<std::mutex> lock(m);
    if (!users || users->path != rootFile("user.json")) users = std::make_shared<Users>(rootFile("user.json"));
    return users;
}

OP(CloudUsers, createCloudUsers) { return newHandle(std::make_shared<Users>(c.str(0))); }
OP(CloudUsers, login) { return tell(self<Users>(c)->login(c[1]), c.raw[2]); }
OP(CloudUsers, loginSaved) { return tell(self<Users>(c)->loginSaved(), c.raw[1]); }
OP(CloudUsers, loadSaved) { return readJson(self<Users>(c)->path, json::object()); }
OP(CloudUsers, updateSaved) { return writeJson(self<Users>(c)->path, savedForm(c[1])); }
OP(CloudUsers, cleanUser) {
    auto u = self<Users>(c);
    std::lock_guard<std::mutex> lock(u->mutex);
    std::remove(u->path.c_str());
    u->user = nullptr;
    return status(OK);
}
OP(CloudUsers, logout) {
    self<Users>(c)->logout(c[1]);
    return nullptr;
}
OP(CloudUsers, isLogout) {
    auto u = self<Users>(c);
    std::lock_guard<std::mutex> lock(u->mutex);
    return u->loggedOut;
}
OP(CloudUsers, updateSession) { return self<Users>(c)->update({{"session", c[1]}}); }
OP(CloudUsers, updateUserLongSession) { return self<Users>(c)->update({{"token", c[1]}}); }
OP(CloudUsers, updateUserCheckInfo) { return self<Users>(c)->update({{"checkstart", c[1]}, {"checksize", c[2]}}); }
OP(CloudUsers, updateCheck) { return self<Users>(c)->update({{"checkstart", c[1]}, {"checksize", c[2]}}); }
OP(CloudUsers, loginSaveUserid) {
    return self<Users>(c)->update({{"userid", c[1]}, {"hashsalt", c[2]}, {"uploadlimit", c[3]}});
}
OP(CloudUsers, updateHostId) { return status(self<Users>(c)->update({{"hostid", c[1]}}) ? OK : NOTLOGGEDIN); }
OP(CloudUsers, updateFilterArray) { return self<Users>(c)->updateFilterArray(); }
OP(CloudUsers, getUserInfo) { return self<Users>(c)->current(); }
OP(CloudUsers, getUrl) { return self<Users>(c)->current().value("server", json::object()).value("url", ""); }
OP(CloudUsers, getToken) { return self<Users>(c)->current().value("token", ""); }
OP(CloudUsers, getUserId) { return self<Users>(c)->current().value("userid", 0); }
OP(CloudUsers, getUserIdStr) { return std::to_string(self<Users>(c)->current().value("userid", 0)); }
OP(CloudUsers, getSession) { return self<Users>(c)->current().value("session", ""); }
OP(CloudUsers, getCheckSize) { return self<Users>(c)->current().value("checksize", 0); }
OP(CloudUsers, getCheckStart) { return self<Users>(c)->current().value("checkstart", 0); }
OP(CloudUsers, getHashSalt) { return self<Users>(c)->current().value("hashsalt", ""); }
OP(CloudUsers, getHostId) { return self<Users>(c)->current().value("hostid", ""); }
OP(CloudUsers, getUploadLimit) { return self<Users>(c)->current().value("uploadlimit", 0); }
OP(CloudUsers, getVersion) { return 1; }

OP(CloudApp, login) { return tell(appUsers()->login(c[0]), c.raw[1]); }
OP(CloudApp, loginSaved) { return tell(appUsers()->loginSaved(), c.raw[0]); }
OP(CloudApp, loginSync) { return appUsers()->login(c[0]); }
OP(CloudApp, loginSavedSync) { return appUsers()->loginSaved(); }
OP(CloudApp, logout) {
    appUsers()->logout(c[0]);
    return nullptr;
}
OP(CloudApp, loadSaved) { return readJson(appUsers()->path, json::object()); }
OP(CloudApp, updateSaved) { return writeJson(appUsers()->path, savedForm(c[0])); }
OP(CloudApp, updateUserSession) { return appUsers()->update({{"session", c[0]}}); }
OP(CloudApp, updateUserSessionAndLongSession) { return appUsers()->update({{"token", c[0]}, {"session", c[1]}}); }
OP(CloudApp, updateFileFilter) { return status(appUsers()->updateFilterArray() ? OK : NETWORK); }
OP(CloudApp, loginSaveUserid) {
    json saved = readJson(appUsers()->path, json::object());
    std::string server = saved.value("server", json::object()).value("url", "");
    json body = {{"platform", c[0]}, {"token", c[1]}, {"expiresin", c[2]}};
    Response r = request({"POST", server, "/oauth", json::object(), "", body.dump()});
    if (r.code() != OK) return false;
    saved["remember"] = 1;
    appUsers()->signedIn(saved, r.data());
    return true;
}
