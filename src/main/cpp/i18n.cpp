// I18n: the message catalog and the UTF-8 conversions.
#include "cloud.h"

namespace {
std::mutex catalogMutex;
json catalog = json::object();
} // namespace

std::string translate(const std::string &s) {
    std::lock_guard<std::mutex> lock(catalogMutex);
    auto it = catalog.find(s);
    return it != catalog.end() && it->is_string() ? it->get<std::string>() : s;
}

void i18nInit() {
    std::string lang;
    for (const char *name : {"LANGUAGE", "LC_ALL", "LC_MESSAGES", "LANG"})
        if (getenv(name) && *getenv(name)) {
            lang = getenv(name);
            break;
        }
    lang = lang.substr(0, lang.find_first_of(":.@"));
    json loaded = json::object();
    for (const std::string &name : {lang, lang.substr(0, lang.find('_'))}) {
        loaded = name.empty() ? json() : readJson(appDir() + "/i18n/" + name + ".json");
        if (loaded.is_object()) break;
    }
    std::lock_guard<std::mutex> lock(catalogMutex);
    catalog = loaded.is_object() ? loaded : json::object();
}

OP(I18n, init) {
    i18nInit();
    return nullptr;
}
OP(I18n, gettext) { return translate(c.str(0)); }
// One char for each UTF-8 byte: the bytes' Latin-1 reading, itself written in UTF-8.
OP(I18n, toUtf8) {
    std::string out;
    for (unsigned char b : c.str(0)) out += b < 0x80 ? std::string(1, (char)b) : std::string{(char)(0xC0 | b >> 6), (char)(0x80 | (b & 0x3F))};
    return out;
}
// The reverse: each char (0-255) is one byte; the bridge reads the bytes as UTF-8, with U+FFFD for
// each malformed sequence.
OP(I18n, fromUtf8) {
    std::string in = c.str(0), out;
    for (size_t i = 0; i < in.size(); i++) {
        unsigned char b = in[i];
        out += (b & 0xE0) == 0xC0 && i + 1 < in.size() ? (char)((b & 0x1F) << 6 | (in[++i] & 0x3F)) : (char)b;
    }
    return out;
}
