// The JNI side of libcloud. JNI_OnLoad reads every native method of the Java faces by reflection
// and registers one trampoline for each; a call turns its arguments into json, runs the operation
// registered under `Class.method` and turns the result back into the declared Java type. Records
// are read and written field by field, by the Java field names.
//
// The trampolines take ten jlong parameters whatever the Java signature is: every native
// parameter here is an int, long, boolean or reference, and on the x86-64 System V and AArch64
// calling conventions each of those is passed in an integer register or an 8-byte stack slot, so
// each value is read from its slot and narrowed by its declared type.
#include "cloud.h"
#include <dlfcn.h>
#include <algorithm>
#include <array>
#include <map>
#include <utility>

namespace {
JavaVM *vm;

enum Kind { VOID, BOOL, INT, LONG, DOUBLE, STRING, BYTES, ENUM, LIST, MAP, RECORD, PROXY, BOXED, OTHER };
struct Type;
using TypeP = std::shared_ptr<Type>;
struct Field {
    std::string name;
    jfieldID id;
    TypeP type;
};
struct Type {
    Kind kind;
    std::string name;
    jclass cls = nullptr;
    TypeP elem;
    std::vector<Field> fields;
    jclass proxy = nullptr;
};
std::map<std::string, TypeP> types;
std::recursive_mutex typesMutex;

struct Slot {
    std::vector<TypeP> params;
    TypeP ret;
    Handler handler;
};
std::vector<Slot> slots;
std::map<std::string, size_t> staticSlots;  // the static operations invokeJson can call, by `Class.method`

std::map<std::string, Handler> &operations() {
    static std::map<std::string, Handler> ops;
    return ops;
}

jclass cString, cBytes, cList, cMap, cEnum, cNumber, cDouble, cBoolean, cLong, cInteger, cRuntime, cParamType, cArrayList,
    cHashMap, cClass;
jmethodID mEnumName, mListSize, mListGet, mListAdd, mArrayListInit, mHashMapInit, mMapPut, mMapGet, mMapKeySet, mSetToArray,
    mLongValue, mDoubleValue, mBooleanValue, mLongOf, mIntegerOf, mBooleanOf, mDoubleOf, mClassName, mToString;

jclass globalClass(JNIEnv *e, const char *name) {
    jclass c = e->FindClass(name);
    if (!c) throw std::runtime_error(std::string("class not found: ") + name);
    return (jclass)e->NewGlobalRef(c);
}

jobject callObj(JNIEnv *e, jobject o, jclass c, const char *name, const char *sig) {
    return e->CallObjectMethod(o, e->GetMethodID(c, name, sig));
}

std::string fromJString(JNIEnv *e, jstring s) {
    if (!s) return "";
    const jchar *p = e->GetStringChars(s, nullptr);
    jsize n = e->GetStringLength(s);
    std::string out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = p[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && p[i + 1] >= 0xDC00 && p[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (p[++i] - 0xDC00);
        else if (cp >= 0xD800 && cp < 0xE000)
            cp = 0xFFFD;
        if (cp < 0x80) out += (char)cp;
        else if (cp < 0x800) out += {(char)(0xC0 | cp >> 6), (char)(0x80 | (cp & 0x3F))};
        else if (cp < 0x10000) out += {(char)(0xE0 | cp >> 12), (char)(0x80 | (cp >> 6 & 0x3F)), (char)(0x80 | (cp & 0x3F))};
        else
            out += {(char)(0xF0 | cp >> 18), (char)(0x80 | (cp >> 12 & 0x3F)), (char)(0x80 | (cp >> 6 & 0x3F)),
                    (char)(0x80 | (cp & 0x3F))};
    }
    e->ReleaseStringChars(s, p);
    return out;
}

// UTF-8 to UTF-16; each malformed sequence becomes U+FFFD.
std::u16string utf16(const std::string &s) {
    std::u16string out;
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int n = b < 0x80 ? 0 : (b >> 5) == 6 ? 1 : (b >> 4) == 14 ? 2 : (b >> 3) == 30 ? 3 : -1;
        uint32_t cp = n == 0 ? b : n == 1 ? b & 0x1F : n == 2 ? b & 0x0F : b & 0x07;
        bool ok = n >= 0 && i + n < s.size() + (n == 0);
        for (int k = 1; ok && k <= n; k++) {
            unsigned char c = s[i + k];
            if ((c & 0xC0) != 0x80) ok = false;
            else cp = cp << 6 | (c & 0x3F);
        }
        if (ok && ((n == 1 && cp < 0x80) || (n == 2 && cp < 0x800) || (n == 3 && cp < 0x10000) || cp > 0x10FFFF ||
                   (cp >= 0xD800 && cp < 0xE000)))
            ok = false;
        if (!ok) {
            out += u'\uFFFD';
            i++;
            while (i < s.size() && (s[i] & 0xC0) == 0x80 && n > 0) i++, n--;
            continue;
        }
        if (cp >= 0x10000) out += {(char16_t)(0xD800 + ((cp - 0x10000) >> 10)), (char16_t)(0xDC00 + ((cp - 0x10000) & 0x3FF))};
        else out += (char16_t)cp;
        i += n + 1;
    }
    return out;
}

jstring toJString(JNIEnv *e, const std::string &s) {
    std::u16string u = utf16(s);
    return e->NewString((const jchar *)u.data(), (jsize)u.size());
}

std::string className(JNIEnv *e, jclass c) { return fromJString(e, (jstring)e->CallObjectMethod(c, mClassName)); }

std::string slashed(std::string n) {
    std::replace(n.begin(), n.end(), '.', '/');
    return n;
}

std::string signature(const std::string &n) {
    static const std::map<std::string, std::string> prim = {{"void", "V"}, {"boolean", "Z"}, {"int", "I"}, {"long", "J"},
                                                            {"double", "D"}, {"byte", "B"}, {"float", "F"}, {"short", "S"}};
    if (prim.count(n)) return prim.at(n);
    return n[0] == '[' ? slashed(n) : "L" + slashed(n) + ";";
}

TypeP typeOf(JNIEnv *e, jobject reflected);

TypeP typeOfClass(JNIEnv *e, jclass c) {
    std::lock_guard<std::recursive_mutex> lock(typesMutex);
    std::string n = className(e, c);
    static const std::map<std::string, Kind> simple = {
        {"void", VOID}, {"boolean", BOOL}, {"int", INT}, {"long", LONG}, {"double", DOUBLE}, {"[B", BYTES},
        {"java.lang.String", STRING}, {"java.util.ArrayList", LIST}, {"java.util.HashMap", MAP},
        {"java.lang.Long", BOXED}, {"java.lang.Integer", BOXED}, {"java.lang.Boolean", BOXED}, {"java.lang.Double", BOXED}};
    if (simple.count(n)) return std::make_shared<Type>(Type{simple.at(n), n});
    if (types.count(n)) return types[n];
    auto t = std::make_shared<Type>(Type{RECORD, n, (jclass)e->NewGlobalRef(c)});
    types[n] = t;
    jint mods = e->CallIntMethod(c, e->GetMethodID(cClass, "getModifiers", "()I"));
    if (e->CallBooleanMethod(c, e->GetMethodID(cClass, "isEnum", "()Z"))) {
        t->kind = ENUM;
    } else if (mods & 0x400) {
        t->kind = OTHER;
        jclass p = e->FindClass(slashed(n + "$CppProxy").c_str());
        if (p) t->kind = PROXY, t->proxy = (jclass)e->NewGlobalRef(p);
        e->ExceptionClear();
    } else {
        auto fields = (jobjectArray)callObj(e, c, cClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
        jclass cField = e->FindClass("java/lang/reflect/Field");
        for (jsize i = 0; i < e->GetArrayLength(fields); i++) {
            jobject f = e->GetObjectArrayElement(fields, i);
            if (e->CallIntMethod(f, e->GetMethodID(cField, "getModifiers", "()I")) & 0x8) continue;
            std::string fn = fromJString(e, (jstring)callObj(e, f, cField, "getName", "()Ljava/lang/String;"));
            auto fc = (jclass)callObj(e, f, cField, "getType", "()Ljava/lang/Class;");
            TypeP ft = typeOf(e, callObj(e, f, cField, "getGenericType", "()Ljava/lang/reflect/Type;"));
            t->fields.push_back({fn, e->GetFieldID(c, fn.c_str(), signature(className(e, fc)).c_str()), ft});
        }
    }
    return t;
}

TypeP typeOf(JNIEnv *e, jobject reflected) {
    if (!e->IsInstanceOf(reflected, cParamType)) return typeOfClass(e, (jclass)reflected);
    jclass pc = e->GetObjectClass(reflected);
    auto raw = (jclass)callObj(e, reflected, pc, "getRawType", "()Ljava/lang/reflect/Type;");
    auto targs = (jobjectArray)callObj(e, reflected, pc, "getActualTypeArguments", "()[Ljava/lang/reflect/Type;");
    auto t = std::make_shared<Type>(*typeOfClass(e, raw));
    t->elem = typeOf(e, e->GetObjectArrayElement(targs, e->GetArrayLength(targs) - 1));
    return t;
}

TypeP typeByName(JNIEnv *e, const std::string &n) {
    {
        std::lock_guard<std::recursive_mutex> lock(typesMutex);
        if (types.count(n)) return types[n];
    }
    return typeOfClass(e, e->FindClass(slashed(n).c_str()));
}

jobject toJavaT(JNIEnv *e, const json &j, const TypeP &t);

jobject boxed(JNIEnv *e, const json &j, const std::string &n) {
    if (n == "java.lang.Long") return e->CallStaticObjectMethod(cLong, mLongOf, (jlong)(j.is_number() ? j.get<int64_t>() : 0));
    if (n == "java.lang.Integer") return e->CallStaticObjectMethod(cInteger, mIntegerOf, (jint)(j.is_number() ? j.get<int64_t>() : 0));
    if (n == "java.lang.Double") return e->CallStaticObjectMethod(cDouble, mDoubleOf, (jdouble)(j.is_number() ? j.get<double>() : 0));
    return e->CallStaticObjectMethod(cBoolean, mBooleanOf, (jboolean)(j.is_boolean() && j.get<bool>()));
}

void setField(JNIEnv *e, jobject o, const Field &f, const json &v) {
    switch (f.type->kind) {
    case BOOL: e->SetBooleanField(o, f.id, v.is_boolean() ? v.get<bool>() : v.is_number() && v.get<int64_t>() != 0); break;
    case INT: e->SetIntField(o, f.id, v.is_number() ? (jint)v.get<int64_t>() : 0); break;
    case LONG: e->SetLongField(o, f.id, v.is_number() ? v.get<int64_t>() : 0); break;
    case DOUBLE: e->SetDoubleField(o, f.id, v.is_number() ? v.get<double>() : 0); break;
    default: {
        jobject x = toJavaT(e, v, f.type);
        e->SetObjectField(o, f.id, x);
        e->DeleteLocalRef(x);
    }
    }
}

jobject toJavaT(JNIEnv *e, const json &j, const TypeP &t) {
    static const json none;
    switch (t->kind) {
    case STRING: return toJString(e, j.is_string() ? j.get<std::string>() : j.is_null() ? "" : j.dump(-1, ' ', false, json::error_handler_t::replace));
    case BYTES: {
        std::string b = unbase64(j.is_string() ? j.get<std::string>() : "");
        jbyteArray a = e->NewByteArray((jsize)b.size());
        e->SetByteArrayRegion(a, 0, (jsize)b.size(), (const jbyte *)b.data());
        return a;
    }
    case ENUM: {
        if (j.is_string()) {
            jfieldID f = e->GetStaticFieldID(t->cls, j.get<std::string>().c_str(), signature(t->name).c_str());
            if (f) return e->GetStaticObjectField(t->cls, f);
            e->ExceptionClear();
        }
        auto all = (jobjectArray)callObj(e, t->cls, cClass, "getEnumConstants", "()[Ljava/lang/Object;");
        return e->GetObjectArrayElement(all, j.is_number() ? j.get<int>() : 0);
    }
    case LIST: {
        jobject l = e->NewObject(cArrayList, mArrayListInit);
        if (j.is_array())
            for (auto &x : j) {
                jobject v = toJavaT(e, x, t->elem);
                e->CallBooleanMethod(l, mListAdd, v);
                e->DeleteLocalRef(v);
            }
        return l;
    }
    case MAP: {
        jobject m = e->NewObject(cHashMap, mHashMapInit);
        if (j.is_object())
            for (auto &[k, x] : j.items()) {
                jobject key = toJString(e, k), v = toJavaT(e, x, t->elem);
                e->DeleteLocalRef(e->CallObjectMethod(m, mMapPut, key, v));
                e->DeleteLocalRef(key);
                e->DeleteLocalRef(v);
            }
        return m;
    }
    case BOXED: return boxed(e, j, t->name);
    case RECORD: {
        jobject o = e->AllocObject(t->cls);
        for (auto &f : t->fields) setField(e, o, f, j.is_object() && j.contains(f.name) ? j[f.name] : none);
        return o;
    }
    case PROXY:
        if (!j.is_number()) return nullptr;
        return e->NewObject(t->proxy, e->GetMethodID(t->proxy, "<init>", "(J)V"), (jlong)j.get<int64_t>());
    default: return nullptr;
    }
}

jvalue toValue(JNIEnv *e, const json &j, const TypeP &t, jobject raw = nullptr) {
    jvalue v{};
    switch (t->kind) {
    case BOOL: v.z = j.is_boolean() ? j.get<bool>() : j.is_number() && j.get<int64_t>() != 0; break;
    case INT: v.i = j.is_number() ? (jint)j.get<int64_t>() : 0; break;
    case LONG: v.j = j.is_number() ? j.get<int64_t>() : 0; break;
    case DOUBLE: v.d = j.is_number() ? j.get<double>() : 0; break;
    default: v.l = raw ? raw : toJavaT(e, j, t);
    }
    return v;
}

struct Method {
    jmethodID id;
    std::vector<TypeP> params;
    TypeP ret;
};

// The public method `name` of o's class, found by reflection.
Method findMethod(JNIEnv *e, jobject o, const std::string &name) {
    static std::map<std::string, Method> cache;
    jclass c = e->GetObjectClass(o);
    std::string key = className(e, c) + "." + name;
    std::lock_guard<std::recursive_mutex> lock(typesMutex);
    if (cache.count(key)) return cache[key];
    auto methods = (jobjectArray)callObj(e, c, cClass, "getMethods", "()[Ljava/lang/reflect/Method;");
    jclass cm = e->FindClass("java/lang/reflect/Method");
    for (jsize i = 0; i < e->GetArrayLength(methods); i++) {
        jobject m = e->GetObjectArrayElement(methods, i);
        if (fromJString(e, (jstring)callObj(e, m, cm, "getName", "()Ljava/lang/String;")) != name) continue;
        Method out{e->FromReflectedMethod(m)};
        auto ps = (jobjectArray)callObj(e, m, cm, "getGenericParameterTypes", "()[Ljava/lang/reflect/Type;");
        for (jsize k = 0; k < e->GetArrayLength(ps); k++) out.params.push_back(typeOf(e, e->GetObjectArrayElement(ps, k)));
        out.ret = typeOf(e, callObj(e, m, cm, "getGenericReturnType", "()Ljava/lang/reflect/Type;"));
        return cache[key] = out;
    }
    throw std::runtime_error("no method " + key);
}

jlong run(JNIEnv *e, int index, const jlong *r) {
    Slot &s = slots[index];
    Call c{e};
    for (size_t k = 0; k < s.params.size(); k++) {
        Kind kind = s.params[k]->kind;
        jobject o = kind == BOOL || kind == INT || kind == LONG ? nullptr : (jobject)(intptr_t)r[k];
        c.raw.push_back(o);
        if (kind == BOOL) c.args.push_back((r[k] & 0xff) != 0);
        else if (kind == INT) c.args.push_back((int32_t)r[k]);
        else if (kind == LONG) c.args.push_back((int64_t)r[k]);
        else c.args.push_back(kind == PROXY || kind == OTHER ? json() : toJson(e, o));
    }
    try {
        json out = s.handler(c);
        if (e->ExceptionCheck()) return 0;
        switch (s.ret->kind) {
        case VOID: return 0;
        case BOOL: return toValue(e, out, s.ret).z;
        case INT: return toValue(e, out, s.ret).i;
        case LONG: return toValue(e, out, s.ret).j;
        default: return (jlong)(intptr_t)toJavaT(e, out, s.ret);
        }
    } catch (std::exception &ex) {
        if (!e->ExceptionCheck()) e->ThrowNew(cRuntime, ex.what());
        return 0;
    }
}

template <int I>
jlong JNICALL trampoline(JNIEnv *e, jobject, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4, jlong a5, jlong a6, jlong a7,
                         jlong a8, jlong a9) {
    const jlong r[] = {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9};
    return run(e, I, r);
}
template <int... I> std::array<void *, sizeof...(I)> trampolines(std::integer_sequence<int, I...>) {
    return {(void *)&trampoline<I>...};
}
const auto table = trampolines(std::make_integer_sequence<int, 400>());

void registerClass(JNIEnv *e, const std::string &name, const std::string &face) {
    jclass c = e->FindClass(name.c_str());
    if (!c) {
        e->ExceptionClear();
        return;
    }
    auto methods = (jobjectArray)callObj(e, c, cClass, "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
    jclass cm = e->FindClass("java/lang/reflect/Method");
    for (jsize i = 0; i < e->GetArrayLength(methods); i++) {
        jobject m = e->GetObjectArrayElement(methods, i);
        if (!(e->CallIntMethod(m, e->GetMethodID(cm, "getModifiers", "()I")) & 0x100)) continue;
        std::string mn = fromJString(e, (jstring)callObj(e, m, cm, "getName", "()Ljava/lang/String;"));
        std::string key = face + "." + (mn.rfind("native_", 0) == 0 ? mn.substr(7) : mn);
        if (mn == "nativeDestroy") key = "Obj.destroy";
        if (!operations().count(key)) continue;
        Slot s{{}, nullptr, operations()[key]};
        std::string sig = "(";
        auto ps = (jobjectArray)callObj(e, m, cm, "getGenericParameterTypes", "()[Ljava/lang/reflect/Type;");
        auto pcs = (jobjectArray)callObj(e, m, cm, "getParameterTypes", "()[Ljava/lang/Class;");
        for (jsize k = 0; k < e->GetArrayLength(ps); k++) {
            s.params.push_back(typeOf(e, e->GetObjectArrayElement(ps, k)));
            sig += signature(className(e, (jclass)e->GetObjectArrayElement(pcs, k)));
        }
        s.ret = typeOf(e, callObj(e, m, cm, "getGenericReturnType", "()Ljava/lang/reflect/Type;"));
        sig += ")" + signature(className(e, (jclass)callObj(e, m, cm, "getReturnType", "()Ljava/lang/Class;")));
        if (slots.size() >= table.size()) throw std::runtime_error("too many native methods");
        if (name.find('$') == std::string::npos) staticSlots[key] = slots.size();
        JNINativeMethod nm{(char *)mn.c_str(), (char *)sig.c_str(), table[slots.size()]};
        slots.push_back(s);
        if (e->RegisterNatives(c, &nm, 1) != 0) throw std::runtime_error("cannot register " + key);
    }
}
bool fits(const json &j, Kind kind) {
    switch (kind) {
    case BOOL: return j.is_boolean();
    case INT:
    case LONG: return j.is_number_integer();
    case DOUBLE: return j.is_number();
    case STRING:
    case ENUM:
    case BYTES: return j.is_string();
    case LIST: return j.is_array();
    case MAP:
    case RECORD: return j.is_object();
    case BOXED: return j.is_number() || j.is_boolean();
    default: return false;
    }
}

// A static operation called by name with a Cordova JSON argument array: a String result as it
// is, anything else as JSON text; what takes a callback or returns a Hasher, unknown actions and
// bad arguments get code 5.
std::string invoke(JNIEnv *e, const std::string &face, const std::string &action, const std::string &rawArgs) {
    std::string bad = status(BADARG).dump();
    json args = json::parse(rawArgs, nullptr, false);
    auto it = staticSlots.find(face + "." + action);
    if (it == staticSlots.end() || action == "invokeJson" || !args.is_array()) return bad;
    Slot &s = slots[it->second];
    if (s.ret->kind == PROXY || args.size() != s.params.size()) return bad;
    Call c{e, args};
    for (size_t k = 0; k < args.size(); k++) {
        if (!fits(args[k], s.params[k]->kind)) return bad;
        c.raw.push_back(s.params[k]->kind == BYTES ? toJavaT(e, args[k], s.params[k]) : nullptr);
    }
    try {
        json out = s.ret->kind == VOID ? (s.handler(c), json()) : s.handler(c);
        return s.ret->kind == STRING && out.is_string() ? out.get<std::string>() : out.dump(-1, ' ', false, json::error_handler_t::replace);
    } catch (json::exception &) {
        return bad;
    }
}
} // namespace

OP(Host, invokeJson) { return invoke(c.env, "Host", c.str(0), c.str(1)); }
OP(I18n, invokeJson) { return invoke(c.env, "I18n", c.str(0), c.str(1)); }
OP(CloudApp, invokeJson) { return invoke(c.env, "CloudApp", c.str(0), c.str(1)); }

Op::Op(const char *key, Handler h) { operations()[key] = std::move(h); }

json toJson(JNIEnv *e, jobject o) {
    if (!o) return nullptr;
    if (e->IsInstanceOf(o, cString)) return fromJString(e, (jstring)o);
    if (e->IsInstanceOf(o, cBytes)) {
        auto a = (jbyteArray)o;
        std::string b(e->GetArrayLength(a), '\0');
        e->GetByteArrayRegion(a, 0, (jsize)b.size(), (jbyte *)b.data());
        return base64(b);
    }
    if (e->IsInstanceOf(o, cBoolean)) return (bool)e->CallBooleanMethod(o, mBooleanValue);
    if (e->IsInstanceOf(o, cDouble)) return e->CallDoubleMethod(o, mDoubleValue);
    if (e->IsInstanceOf(o, cNumber)) return (int64_t)e->CallLongMethod(o, mLongValue);
    if (e->IsInstanceOf(o, cEnum)) return fromJString(e, (jstring)e->CallObjectMethod(o, mEnumName));
    json out;
    if (e->IsInstanceOf(o, cList)) {
        out = json::array();
        for (jint i = 0, n = e->CallIntMethod(o, mListSize); i < n; i++) {
            jobject x = e->CallObjectMethod(o, mListGet, i);
            out.push_back(toJson(e, x));
            e->DeleteLocalRef(x);
        }
        return out;
    }
    if (e->IsInstanceOf(o, cMap)) {
        out = json::object();
        auto keys = (jobjectArray)e->CallObjectMethod(e->CallObjectMethod(o, mMapKeySet), mSetToArray);
        for (jsize i = 0; i < e->GetArrayLength(keys); i++) {
            jobject k = e->GetObjectArrayElement(keys, i), v = e->CallObjectMethod(o, mMapGet, k);
            out[fromJString(e, (jstring)e->CallObjectMethod(k, mToString))] = toJson(e, v);
            e->DeleteLocalRef(k);
            e->DeleteLocalRef(v);
        }
        return out;
    }
    TypeP t = typeOfClass(e, e->GetObjectClass(o));
    if (t->kind != RECORD) return nullptr;
    out = json::object();
    for (auto &f : t->fields) {
        switch (f.type->kind) {
        case BOOL: out[f.name] = (bool)e->GetBooleanField(o, f.id); break;
        case INT: out[f.name] = e->GetIntField(o, f.id); break;
        case LONG: out[f.name] = (int64_t)e->GetLongField(o, f.id); break;
        case DOUBLE: out[f.name] = e->GetDoubleField(o, f.id); break;
        default: {
            jobject x = e->GetObjectField(o, f.id);
            out[f.name] = toJson(e, x);
            e->DeleteLocalRef(x);
        }
        }
    }
    return out;
}

jobject toJava(JNIEnv *e, const json &j, const std::string &name) { return toJavaT(e, j, typeByName(e, name)); }

JNIEnv *jniEnv() {
    JNIEnv *e = nullptr;
    if (vm->GetEnv((void **)&e, JNI_VERSION_1_6) == JNI_OK) return e;
    struct Detach {
        ~Detach() { vm->DetachCurrentThread(); }
    };
    thread_local Detach detach;
    vm->AttachCurrentThreadAsDaemon((void **)&e, nullptr);
    return e;
}

jobject globalRef(jobject o) { return o ? jniEnv()->NewGlobalRef(o) : nullptr; }
void dropGlobalRef(jobject o) {
    if (o) jniEnv()->DeleteGlobalRef(o);
}

json callJava(jobject obj, const char *name, const json &args) {
    JNIEnv *e = jniEnv();
    if (!obj) return nullptr;
    e->PushLocalFrame(64);
    json out;
    try {
        Method m = findMethod(e, obj, name);
        std::vector<jvalue> v;
        for (size_t i = 0; i < m.params.size(); i++) v.push_back(toValue(e, i < args.size() ? args[i] : json(), m.params[i]));
        switch (m.ret->kind) {
        case VOID: e->CallVoidMethodA(obj, m.id, v.data()); break;
        case BOOL: out = (bool)e->CallBooleanMethodA(obj, m.id, v.data()); break;
        case INT: out = e->CallIntMethodA(obj, m.id, v.data()); break;
        case LONG: out = (int64_t)e->CallLongMethodA(obj, m.id, v.data()); break;
        default: out = toJson(e, e->CallObjectMethodA(obj, m.id, v.data()));
        }
    } catch (...) {
        e->PopLocalFrame(nullptr);
        throw;
    }
    if (e->ExceptionCheck()) {
        jthrowable ex = e->ExceptionOccurred();
        e->ExceptionClear();
        std::string msg = fromJString(e, (jstring)e->CallObjectMethod(ex, mToString));
        e->PopLocalFrame(nullptr);
        throw std::runtime_error(msg);
    }
    e->PopLocalFrame(nullptr);
    return out;
}

json newHandle(std::shared_ptr<Obj> o) { return (int64_t)(intptr_t) new std::shared_ptr<Obj>(std::move(o)); }

OP(Obj, destroy) {
    delete reinterpret_cast<std::shared_ptr<Obj> *>(c[0].get<int64_t>());
    return nullptr;
}

std::string appPath() {
    Dl_info info{};
    dladdr((void *)&newHandle, &info);
    return info.dli_fname ? info.dli_fname : "";
}

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *) {
    vm = jvm;
    JNIEnv *e = jniEnv();
    try {
        cString = globalClass(e, "java/lang/String");
        cBytes = globalClass(e, "[B");
        cList = globalClass(e, "java/util/List");
        cMap = globalClass(e, "java/util/Map");
        cEnum = globalClass(e, "java/lang/Enum");
        cNumber = globalClass(e, "java/lang/Number");
        cDouble = globalClass(e, "java/lang/Double");
        cBoolean = globalClass(e, "java/lang/Boolean");
        cLong = globalClass(e, "java/lang/Long");
        cInteger = globalClass(e, "java/lang/Integer");
        cRuntime = globalClass(e, "java/lang/RuntimeException");
        cParamType = globalClass(e, "java/lang/reflect/ParameterizedType");
        cArrayList = globalClass(e, "java/util/ArrayList");
        cHashMap = globalClass(e, "java/util/HashMap");
        cClass = globalClass(e, "java/lang/Class");
        jclass cSet = e->FindClass("java/util/Set"), cObject = e->FindClass("java/lang/Object");
        mEnumName = e->GetMethodID(cEnum, "name", "()Ljava/lang/String;");
        mListSize = e->GetMethodID(cList, "size", "()I");
        mListGet = e->GetMethodID(cList, "get", "(I)Ljava/lang/Object;");
        mListAdd = e->GetMethodID(cList, "add", "(Ljava/lang/Object;)Z");
        mArrayListInit = e->GetMethodID(cArrayList, "<init>", "()V");
        mHashMapInit = e->GetMethodID(cHashMap, "<init>", "()V");
        mMapPut = e->GetMethodID(cMap, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        mMapGet = e->GetMethodID(cMap, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        mMapKeySet = e->GetMethodID(cMap, "keySet", "()Ljava/util/Set;");
        mSetToArray = e->GetMethodID(cSet, "toArray", "()[Ljava/lang/Object;");
        mLongValue = e->GetMethodID(cNumber, "longValue", "()J");
        mDoubleValue = e->GetMethodID(cNumber, "doubleValue", "()D");
        mBooleanValue = e->GetMethodID(cBoolean, "booleanValue", "()Z");
        mLongOf = e->GetStaticMethodID(cLong, "valueOf", "(J)Ljava/lang/Long;");
        mIntegerOf = e->GetStaticMethodID(cInteger, "valueOf", "(I)Ljava/lang/Integer;");
        mBooleanOf = e->GetStaticMethodID(cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
        mDoubleOf = e->GetStaticMethodID(cDouble, "valueOf", "(D)Ljava/lang/Double;");
        mClassName = e->GetMethodID(cClass, "getName", "()Ljava/lang/String;");
        mToString = e->GetMethodID(cObject, "toString", "()Ljava/lang/String;");
        for (const char *face : {"Host", "I18n", "CloudApp", "CloudUsers", "Hasher", "CloudUploader", "CloudDownloader",
                                 "CloudSyncer", "CloudEditor", "CloudTransferHistory", "CompareStatus",
                                 "DownloadFileControlHandle", "AddressBookLoader", "AddressBookManager"}) {
            std::string name = std::string("com/welvevan/cloud/") + face;
            registerClass(e, name, face);
            registerClass(e, name + "$CppProxy", face);
        }
    } catch (std::exception &ex) {
        e->ExceptionClear();
        e->ThrowNew(e->FindClass("java/lang/UnsatisfiedLinkError"), ex.what());
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
