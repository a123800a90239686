// HTTP requests to the cloud server, through libcurl.
#include "cloud.h"
#include <curl/curl.h>

namespace {
size_t collect(char *p, size_t size, size_t n, void *user) {
    auto *r = static_cast<std::pair<std::string *, FILE *> *>(user);
    if (r->second) return fwrite(p, size, n, r->second) * size;
    r->first->append(p, size * n);
    return size * n;
}

int onProgress(void *user, curl_off_t, curl_off_t down, curl_off_t, curl_off_t up) {
    auto *r = static_cast<const Request *>(user);
    return r->progress && !r->progress(up > 0 ? up : down);
}

std::string escape(CURL *curl, const std::string &s) {
    char *e = curl_easy_escape(curl, s.c_str(), (int)s.size());
    std::string out = e;
    curl_free(e);
    return out;
}
} // namespace

json Response::data() const {
    json j = json::parse(body, nullptr, false);
    return j.is_discarded() ? json::object() : j;
}

int Response::code() const {
    if (status == 0 || status >= 500) return NETWORK;
    if (status == 401) return BADLOGIN;
    if (status == 404) return REMOTEMISSING;
    if (status == 413 || status == 507) return OVERLIMIT;
    if (status >= 400) return data().value("code", (int)BADARG);
    return OK;
}

Response request(const Request &r) {
    static std::once_flag once;
    std::call_once(once, [] { curl_global_init(CURL_GLOBAL_DEFAULT); });
    Response out;
    CURL *curl = curl_easy_init();
    std::string url = r.server + r.path;
    char sep = '?';
    for (auto &[k, v] : r.query.items()) url += sep + k + "=" + escape(curl, v.is_string() ? v.get<std::string>() : v.dump()), sep = '&';
    curl_slist *headers = nullptr;
    if (!r.session.empty()) headers = curl_slist_append(headers, ("X-Session: " + r.session).c_str());
    headers = curl_slist_append(headers, "Content-Type: application/json");
    headers = curl_slist_append(headers, "Expect:");
    std::pair<std::string *, FILE *> sink{&out.body, r.sink};
    curl_easy_setopt(curl, CURLOPT_URL, url.c_str());
    curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, r.method.c_str());
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_USERAGENT, userAgent().c_str());
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 20L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &sink);
    curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, onProgress);
    curl_easy_setopt(curl, CURLOPT_XFERINFODATA, &r);
    if (r.method != "GET") {
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, r.body.data());
        curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t)r.body.size());
    }
    if (!r.range.empty()) curl_easy_setopt(curl, CURLOPT_RANGE, r.range.c_str());
    CURLcode rc = curl_easy_perform(curl);
    if (rc == CURLE_OK) curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &out.status);
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);
    logLine(r.method + " " + url + " " + std::to_string(out.status) + (rc == CURLE_OK ? "" : std::string(" ") + curl_easy_strerror(rc)));
    return out;
}
