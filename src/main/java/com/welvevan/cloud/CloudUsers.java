/*
 * Bridges a native user and login manager into Java. A static native factory takes a path, and the
 * nested proxy forwards every abstract method, together with its stored handle, to a native
 * function. The methods cover saved-login handling (updateSaved, loadSaved, loginSaved,
 * cleanUser), live login and logout with a caller-supplied callback, and getters and updaters for
 * session, check range, host id, salt, url, token and upload limit. The proxy keeps only the
 * handle and a destroyed flag, and frees the native object once.
 */
package com.welvevan.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 用户登录管理
 */
public abstract class CloudUsers {
    /**
     * Compile-time constant, so Java compilers inline it into callers; it is separate from
     * getVersion, which asks the native object.
     */
    public static final int VERSION = 1;

    /**
     * 库的构造函数
     */
    public static native CloudUsers createCloudUsers(String path);

    /**
     * 保存用户信息
     */
    public abstract boolean updateSaved(LoginInfo user);

    /**
     * 清理用户操作
     */
    public abstract String cleanUser();

    /**
     * 加载保存的用户信息
     */
    public abstract LoginInfo loadSaved();

    /**
     * 使用保存的用户信息登录
     */
    public abstract boolean loginSaved(LoginCallback logincall);

    /**
     * 登录操作
     */
    public abstract boolean login(LoginInfo user, LoginCallback logincall);

    /**
     * 登出操作
     */
    public abstract void logout(UserInfo userinfo);

    /**
     * 更新session
     */
    public abstract boolean updateSession(String session);

    /**
     * 更新用户校验信息
     */
    public abstract boolean updateUserCheckInfo(int start, int size);

    /**
     * 更新用户长session
     */
    public abstract boolean updateUserLongSession(String session);

    /**
     * 获取用户信息
     */
    public abstract UserInfo getUserInfo();

    public abstract boolean updateFilterArray();

    /**
     * userid is an int here while getUserId returns a long, so ids beyond the int range cannot be
     * passed through this method.
     */
    public abstract boolean loginSaveUserid(int userid, String hashsalt, long uploadlimit);

    public abstract boolean isLogout();

    public abstract String getUrl();

    public abstract String getToken();

    /**
     * getUserId and getUserIdStr are two independent native calls; the proxy does not derive one
     * from the other.
     */
    public abstract long getUserId();

    public abstract String getUserIdStr();

    public abstract String getSession();

    /**
     * Read separately from getCheckStart. Both update methods that take a check range take start
     * first and size second.
     */
    public abstract int getCheckSize();
    public abstract int getCheckStart();

    public abstract String getHashSalt();

    public abstract String getHostId();

    /**
     * Returns a String, not the boolean the other update methods return; the proxy passes it
     * through unchanged.
     */
    public abstract String updateHostId(String hostid);

    public abstract boolean updateCheck(int checkstart, int checksize);

    public abstract long getUploadLimit();

    public abstract int getVersion();

    /**
     * Each override forwards to the like-named native method, so the Java side holds no cached
     * user data and every getter crosses into native code.
     */
    public static final class CppProxy extends CloudUsers
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Refusing zero means every forwarded call receives a non-zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap lets destroy and finalize both call release without freeing the
            // native object twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        private native void nativeDestroy(long _nativeRef);

        protected void finalize() throws Throwable
        {
            // finalize delegates to destroy, so objects never destroyed explicitly are still freed
            // when collected, if the JVM runs finalizers.
            destroy();
            super.finalize();
        }

        /**
         * Returns nothing, so the caller cannot learn from this call whether logout succeeded;
         * isLogout is a separate native query.
         */
        @Override
        public void logout(UserInfo userinfo)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_logout(this.nativeRef, userinfo);
        }
        private native void native_logout(long _nativeRef, UserInfo userinfo);

        /**
         * The callback object is passed to native code as is, and the boolean result comes
         * straight from the native login.
         */
        @Override
        public boolean login(LoginInfo user, LoginCallback logincall)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_login(this.nativeRef, user, logincall);
        }
        private native boolean native_login(long _nativeRef, LoginInfo user, LoginCallback logincall);

        /**
         * Takes only the callback; unlike login, no LoginInfo crosses the boundary.
         */
        @Override
        public boolean loginSaved(LoginCallback logincall)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loginSaved(this.nativeRef, logincall);
        }
        private native boolean native_loginSaved(long _nativeRef, LoginCallback logincall);

        @Override
        public LoginInfo loadSaved()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loadSaved(this.nativeRef);
        }
        private native LoginInfo native_loadSaved(long _nativeRef);

        /**
         * The parameter is named userinfo here but user in the abstract declaration, which Java
         * allows when overriding; its type is LoginInfo, not UserInfo.
         */
        @Override
        public boolean updateSaved(LoginInfo userinfo)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateSaved(this.nativeRef, userinfo);
        }
        private native boolean native_updateSaved(long _nativeRef, LoginInfo userinfo);

        /**
         * Returns a UserInfo built on the native side, the same type that logout accepts.
         */
        @Override
        public UserInfo getUserInfo()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUserInfo(this.nativeRef);
        }
        private native UserInfo native_getUserInfo(long _nativeRef);

        @Override
        public int getVersion()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getVersion(this.nativeRef);
        }
        private native int native_getVersion(long _nativeRef);

        @Override
        public boolean loginSaveUserid(int userid, String hashsalt, long uploadlimit)
        {
            // Only enabled with -ea; in normal runs no Java-side check prevents use after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_loginSaveUserid(this.nativeRef, userid, hashsalt, uploadlimit);
        }
        private native boolean native_loginSaveUserid(long _nativeRef, int userid, String hashsalt, long uploadlimit);

        @Override
        public boolean updateFilterArray()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateFilterArray(this.nativeRef);
        }
        private native boolean native_updateFilterArray(long _nativeRef);

        /**
         * updateSession and updateUserLongSession each forward a session string, but to separate
         * native functions.
         */
        @Override
        public boolean updateSession(String session)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateSession(this.nativeRef, session);
        }
        private native boolean native_updateSession(long _nativeRef, String session);

        /**
         * updateCheck and updateUserCheckInfo take the same pair of ints but have separate native
         * entry points; the proxy does not route one through the other.
         */
        @Override
        public boolean updateCheck(int checkstart, int checksize)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateCheck(this.nativeRef, checkstart, checksize);
        }
        private native boolean native_updateCheck(long _nativeRef, int checkstart, int checksize);

        @Override
        public String cleanUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_cleanUser(this.nativeRef);
        }
        private native String native_cleanUser(long _nativeRef);

        /**
         * Queries the native side on every call; nothing is cached in the proxy.
         */
        @Override
        public boolean isLogout()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLogout(this.nativeRef);
        }
        private native boolean native_isLogout(long _nativeRef);

        @Override
        public String getUrl()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUrl(this.nativeRef);
        }
        private native String native_getUrl(long _nativeRef);

        @Override
        public boolean updateUserLongSession(String session)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateUserLongSession(this.nativeRef, session);
        }
        private native boolean native_updateUserLongSession(long _nativeRef, String session);

        @Override
        public boolean updateUserCheckInfo(int start, int size)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateUserCheckInfo(this.nativeRef, start, size);
        }
        private native boolean native_updateUserCheckInfo(long _nativeRef, int start, int size);

        @Override
        public String getToken()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getToken(this.nativeRef);
        }
        private native String native_getToken(long _nativeRef);

        @Override
        public long getUserId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUserId(this.nativeRef);
        }
        private native long native_getUserId(long _nativeRef);

        @Override
        public String getUserIdStr()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUserIdStr(this.nativeRef);
        }
        private native String native_getUserIdStr(long _nativeRef);

        @Override
        public String getSession()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSession(this.nativeRef);
        }
        private native String native_getSession(long _nativeRef);

        @Override
        public int getCheckSize()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCheckSize(this.nativeRef);
        }
        private native int native_getCheckSize(long _nativeRef);

        @Override
        public int getCheckStart()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCheckStart(this.nativeRef);
        }
        private native int native_getCheckStart(long _nativeRef);

        @Override
        public String getHashSalt()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getHashSalt(this.nativeRef);
        }
        private native String native_getHashSalt(long _nativeRef);

        @Override
        public String getHostId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getHostId(this.nativeRef);
        }
        private native String native_getHostId(long _nativeRef);

        /**
         * hostid is forwarded as given, and the native String result is returned without checks.
         */
        @Override
        public String updateHostId(String hostid)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_updateHostId(this.nativeRef, hostid);
        }
        private native String native_updateHostId(long _nativeRef, String hostid);

        /**
         * Returns a long, matching the long uploadlimit accepted by loginSaveUserid.
         */
        @Override
        public long getUploadLimit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUploadLimit(this.nativeRef);
        }
        private native long native_getUploadLimit(long _nativeRef);
    }
}
