// Address books: the system one read from a vCard file, and books kept as JSON, locally or in the
// user's cloud space, with a three-way merge.
#include "transfer.h"
#include "users.h"
#include <algorithm>
#include <filesystem>
#include <sstream>

namespace fs = std::filesystem;

namespace {
std::vector<std::string> split(const std::string &s, const std::string &sep) {
    std::vector<std::string> out;
    for (size_t start = 0;;) {
        size_t end = s.find(sep, start);
        out.push_back(s.substr(start, end - start));
        if (end == std::string::npos) return out;
        start = end + sep.size();
    }
}

// A text value's parts, split at each unescaped sep, with the escapes \, \; \\ and \n undone.
std::vector<std::string> texts(const std::string &value, char sep = 0) {
    std::vector<std::string> out(1);
    for (size_t i = 0; i < value.size(); i++) {
        if (value[i] == '\\' && i + 1 < value.size()) out.back() += value[i + 1] == 'n' || value[i + 1] == 'N' ? '\n' : value[i + 1], i++;
        else if (value[i] == sep) out.emplace_back();
        else out.back() += value[i];
    }
    return out;
}

std::string lower(std::string s) {
    std::transform(s.begin(), s.end(), s.begin(), ::tolower);
    return s;
}

json book(const std::string &path, const json &people) { return {{"name", fs::path(path).stem().string()}, {"people", people}}; }

// One vCard property ("NAME;PARAMS:VALUE") added to the person.
void addProperty(json &p, const std::string &line) {
    size_t colon = line.find(':');
    if (colon == std::string::npos) return;
    std::string head = line.substr(0, colon), value = line.substr(colon + 1), name = lower(head.substr(0, head.find(';')));
    std::string params = lower(head);
    bool work = params.find("work") != std::string::npos, home = params.find("home") != std::string::npos,
         cell = params.find("cell") != std::string::npos;
    json noTags = json::array();
    if (name == "uid") p["puuid"] = value;
    else if (name == "fn") p["name"] = texts(value)[0];
    else if (name == "n" && p.value("name", "").empty()) {
        auto parts = texts(value, ';');
        p["name"] = parts.size() > 1 && !parts[1].empty() ? parts[1] + " " + parts[0] : parts[0];
    } else if (name == "tel")
        p["phones"].push_back({{"number", value},
                               {"type", cell ? (work ? "WORKMOBILE" : "HOMEMOBILE") : work ? "WORKPHONE" : home ? "HOMEPHONE" : "OTHERPHONE"},
                               {"tag", noTags}});
    else if (name == "email")
        p["emails"].push_back({{"email", value}, {"type", work ? "WORKEMAIL" : home ? "HOMEEMAIL" : "OTHEREMAIL"}, {"tag", noTags}});
    else if (name == "impp") {
        size_t scheme = value.find(':');
        p["ims"].push_back({{"account", scheme == std::string::npos ? value : value.substr(scheme + 1)},
                            {"type", scheme == std::string::npos ? "" : value.substr(0, scheme)}});
    } else if (name == "adr") {
        auto a = texts(value, ';');
        a.resize(7);
        p["addresses"].push_back({{"type", work ? "WORKADDRESS" : home ? "HOMEADDRESS" : "OTHERADDRESS"}, {"country", a[6]},
                                  {"state", a[4]}, {"city", a[3]}, {"address", a[2]}, {"postcode", a[5]}, {"notes", ""},
                                  {"tag", noTags}});
    } else if (name == "note") p["notes"] = texts(value)[0];
    else if (name == "categories")
        for (auto &g : texts(value, ',')) p["group"].push_back(g);
    else if (name == "photo") p["otherbinarys"].push_back({{"type", "PHOTO"}, {"info", ""}, {"data", value}, {"tag", noTags}});
}

json people(const std::string &text, const std::string &sep) {
    json out = json::array(), p;
    std::vector<std::string> lines;  // unfolded: a line that begins with a space or a tab goes on the one before
    for (std::string line : split(text, sep)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        if (!lines.empty() && !line.empty() && (line[0] == ' ' || line[0] == '\t')) lines.back() += line.substr(1);
        else lines.push_back(line);
    }
    for (auto &line : lines) {
        std::string l = lower(line);
        if (l == "begin:vcard") p = json::object();
        else if (l == "end:vcard" && p.is_object()) out.push_back(p), p = nullptr;
        else if (p.is_object()) addProperty(p, line);
    }
    return out;
}

bool fail(jobject callback, const std::string &message) {
    callJava(callback, "onFail", {"OTHERERROR", translate(message)});
    return false;
}

struct Loader : Obj {
    std::string sep;
    explicit Loader(std::string s) : sep(s.empty() ? "\n" : std::move(s)) {}
};
struct Manager : Obj {};

json byId(const json &b) {
    json out = json::object();
    for (auto &p : b.value("people", json::array())) out[p.value("puuid", "")] = p;
    return out;
}
} // namespace

OP(AddressBookLoader, createLoader) { return newHandle(std::make_shared<Loader>(c.str(0))); }
OP(AddressBookLoader, loadSystem) {
    std::string text;
    if (!readFile(c.str(1), text) || fs::is_directory(c.str(1))) return fail(c.raw[2], "local file missing or unusable"), book(c.str(1), json::array());
    json b = book(c.str(1), people(text, self<Loader>(c)->sep));
    callJava(c.raw[2], "onLoad", {c.str(1), b});
    return b;
}

OP(AddressBookManager, createManager) { return newHandle(std::make_shared<Manager>()); }
OP(AddressBookManager, save) { return writeJson(c.str(1), c[2]); }
OP(AddressBookManager, loadLocal) {
    json b = readJson(c.str(1));
    if (!b.is_object()) return fail(c.raw[2], "local file missing or unusable");
    callJava(c.raw[2], "onLoad", {c.str(1), b});
    return true;
}
OP(AddressBookManager, loadRemote) {
    json user = appUsers()->current();
    if (user.value("session", "").empty()) return fail(c.raw[2], "not logged in");
    Response r = request(userRequest(user, "", "GET", "/file", ownSpace(), c.str(1)));
    json b = json::parse(r.body, nullptr, false);
    if (r.code() != OK || !b.is_object()) return fail(c.raw[2], status(r.code() ? r.code() : BADARG)["message"]);
    callJava(c.raw[2], "onLoad", {c.str(1), b});
    return true;
}
// Three-way merge by puuid: a change or deletion on one side against the old book wins; when both
// sides changed, the local one does.
OP(AddressBookManager, merge) {
    json old = byId(c[1]), local = byId(c[2]), remote = byId(c[3]), out = json::array();
    std::vector<std::string> order;
    for (auto *side : {&c[3], &c[2]})
        for (auto &p : side->value("people", json::array()))
            if (std::find(order.begin(), order.end(), p.value("puuid", "")) == order.end()) order.push_back(p.value("puuid", ""));
    for (auto &id : order) {
        json o = old.value(id, json()), l = local.value(id, json()), r = remote.value(id, json());
        json pick = l != o ? l : r;
        if (!pick.is_null()) out.push_back(pick);
    }
    return {{"name", c[2].value("name", "")}, {"people", out}};
}
