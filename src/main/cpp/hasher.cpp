// Hasher: SHA-1 (OpenSSL), XXH64 and XXH32 (libxxhash) over files, file windows and bytes; a salt,
// when set, goes in before the data.
#include "cloud.h"
#include <openssl/evp.h>
#include <xxhash.h>
#include <fstream>

enum Algo { SHA1, XXH64ALGO, XXH32ALGO };

namespace {
struct Digest {
    Algo algo;
    EVP_MD_CTX *sha = nullptr;
    XXH64_state_t *x64 = nullptr;
    XXH32_state_t *x32 = nullptr;
    Digest(Algo a, const std::string &salt) : algo(a) {
        if (a == SHA1) EVP_DigestInit_ex(sha = EVP_MD_CTX_new(), EVP_sha1(), nullptr);
        if (a == XXH64ALGO) XXH64_reset(x64 = XXH64_createState(), 0);
        if (a == XXH32ALGO) XXH32_reset(x32 = XXH32_createState(), 0);
        update(salt.data(), salt.size());
    }
    ~Digest() {
        EVP_MD_CTX_free(sha);
        XXH64_freeState(x64);
        XXH32_freeState(x32);
    }
    void update(const char *p, size_t n) {
        if (sha) EVP_DigestUpdate(sha, p, n);
        if (x64) XXH64_update(x64, p, n);
        if (x32) XXH32_update(x32, p, n);
    }
    std::string hex() {
        unsigned char md[EVP_MAX_MD_SIZE];
        unsigned int n = 0;
        char buf[EVP_MAX_MD_SIZE * 2 + 1];
        if (sha) EVP_DigestFinal_ex(sha, md, &n);
        if (x64) return snprintf(buf, sizeof buf, "%016llx", (unsigned long long)XXH64_digest(x64)), buf;
        if (x32) return snprintf(buf, sizeof buf, "%08x", (unsigned)XXH32_digest(x32)), buf;
        for (unsigned i = 0; i < n; i++) snprintf(buf + 2 * i, 3, "%02x", md[i]);
        return std::string(buf, 2 * n);
    }
};

struct Hasher : Obj {
    Algo algo;
    std::string salt;
    jobject listener = nullptr;
    std::unique_ptr<Digest> stream;
    bool opened = false;
    std::string openPath;
    int64_t openStart = 0, openLength = -1;
    explicit Hasher(Algo a) : algo(a) {}
    ~Hasher() override { dropGlobalRef(listener); }
};
} // namespace

// The digest of bytes start..start+length of the file (length < 0: to its end); "" when the file
// can't be read or the listener stops it.
std::string hashFile(Algo algo, const std::string &salt, const std::string &path, int64_t start, int64_t length,
                     jobject listener = nullptr) {
    std::ifstream in(path, std::ios::binary | std::ios::ate);
    if (!in) return "";
    int64_t size = in.tellg();
    start = std::min(std::max<int64_t>(start, 0), size);
    int64_t left = length < 0 ? size - start : std::min(length, size - start), total = left, done = 0;
    in.seekg(start);
    Digest d(algo, salt);
    std::vector<char> buf(1 << 20);
    do {
        int64_t n = std::min<int64_t>(left, (int64_t)buf.size());
        if (!in.read(buf.data(), n)) return "";
        d.update(buf.data(), n);
        done += n, left -= n;
        if (listener && !callJava(listener, "onProgress", {done, total ? (int)(done * 100 / total) : 100}).get<bool>())
            return "";
    } while (left > 0);
    return d.hex();
}

std::string saltedSha1(const std::string &salt, const std::string &data) {
    Digest d(SHA1, salt);
    d.update(data.data(), data.size());
    return d.hex();
}

std::string saltedSha1File(const std::string &salt, const std::string &path, int64_t start, int64_t length) {
    return hashFile(SHA1, salt, path, start, length);
}

static json hashPart(Hasher &h, const std::string &path, int64_t start, int64_t length) {
    return hashFile(h.algo, h.salt, path, start, length, h.listener);
}

json newHasher(Algo algo) { return newHandle(std::make_shared<Hasher>(algo)); }

OP(Host, sha1) { return newHasher(SHA1); }
OP(Host, xxhash) { return newHasher(XXH64ALGO); }
OP(Host, xxhash32) { return newHasher(XXH32ALGO); }
OP(Host, sha1file) {
    auto h = std::make_shared<Hasher>(SHA1);
    h->opened = true, h->openPath = c.str(0);
    return newHandle(h);
}

OP(Hasher, hash) { return hashPart(*self<Hasher>(c), c.str(1), 0, -1); }
OP(Hasher, hashPart) { return hashPart(*self<Hasher>(c), c.str(1), c[2], c[3]); }
OP(Hasher, open) {
    auto h = self<Hasher>(c);
    h->opened = true, h->openPath = c.str(1), h->openStart = c[2], h->openLength = c[3];
    return nullptr;
}
OP(Hasher, hashOpenned) {
    auto h = self<Hasher>(c);
    if (!h->opened) return "";
    int64_t start = c[1], length = c[2];
    if (h->openLength >= 0) length = std::min(length < 0 ? h->openLength : length, std::max<int64_t>(h->openLength - start, 0));
    return hashPart(*h, h->openPath, h->openStart + start, length);
}
OP(Hasher, close) {
    self<Hasher>(c)->opened = false;
    return nullptr;
}
OP(Hasher, hashBytes) {
    auto h = self<Hasher>(c);
    std::string bytes = unbase64(c.str(1));
    Digest d(h->algo, h->salt);
    d.update(bytes.data(), bytes.size());
    return d.hex();
}
OP(Hasher, hashStart) {
    auto h = self<Hasher>(c);
    h->stream = std::make_unique<Digest>(h->algo, h->salt);
    return nullptr;
}
OP(Hasher, hashUpdate) {
    auto h = self<Hasher>(c);
    if (!h->stream) h->stream = std::make_unique<Digest>(h->algo, h->salt);
    std::string bytes = unbase64(c.str(1));
    h->stream->update(bytes.data(), bytes.size());
    return nullptr;
}
OP(Hasher, hashFinish) {
    auto h = self<Hasher>(c);
    if (!h->stream) h->stream = std::make_unique<Digest>(h->algo, h->salt);
    std::string out = h->stream->hex();
    h->stream = std::make_unique<Digest>(h->algo, h->salt);
    return out;
}
OP(Hasher, setListener) {
    auto h = self<Hasher>(c);
    dropGlobalRef(h->listener);
    h->listener = globalRef(c.raw[1]);
    return nullptr;
}
OP(Hasher, setHashSalt) {
    self<Hasher>(c)->salt = c.str(1);
    return nullptr;
}
OP(Hasher, v32Hash) {
    int64_t size = c[2];
    return hashFile(XXH32ALGO, self<Hasher>(c)->salt, c.str(1), 0, size <= 0 ? -1 : size);
}
OP(Hasher, doHashPart) {
    auto h = self<Hasher>(c);
    json out = {{"hash", hashPart(*h, c.str(1), c[2], c[3])}};
    if (c[4].get<bool>()) out["v32"] = hashFile(XXH32ALGO, h->salt, c.str(1), c[2], c[3]);
    return out.dump();
}
