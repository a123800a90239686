// I18n: the message catalog and the UTF-8 conversions.
#include "cloud.h"

namespace {
std::mutex catalogMutex;
json catalog = json::object();
} // namespace

std::string gettext(const std::string &s) {
    std::lock_guard<std::mutex> lock(catalogMutex);
    auto it = catalog.find(s);
    return it != catalog.end() && it->is_string() ? it->get<std::string>() : s;
}
