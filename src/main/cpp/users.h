// The signed-in user of a CloudUsers, and CloudApp's own one.
#pragma once
#include "cloud.h"

struct Users : Obj {
    std::string path;
    std::mutex mutex;
    json user;  // the current UserInfo, null when nobody is signed in
    bool loggedOut = false;
    explicit Users(std::string file) : path(std::move(file)) {}
    json login(const json &info);  // the UserInfo, with errorcode and errormessage on failure
    json loginSaved();
    json signedIn(const json &info, const json &reply);
    json current();
    bool update(const json &changes);  // changes the current user and the saved file
    void logout(const json &info);
    bool updateFilterArray();
};
// Tells a LoginCallback how a login went.
bool tell(const json &user, jobject callback);
std::shared_ptr<Users> appUsers();
