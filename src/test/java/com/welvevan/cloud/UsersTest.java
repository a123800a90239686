/*
 * Checks sign-in through CloudUsers and CloudApp: login, the saved user file and what it holds,
 * session and salt updates, logout and clean-up. It also covers refusal codes, the request log,
 * the file filter and the saved-id and token calls. The callback below records each outcome as
 * "login name" or "fail code", so the tests can compare the exact sequence.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class UsersTest extends CloudTestBase {
    final List<String> told = new ArrayList<>();
    final LoginCallback callback = new LoginCallback() {
        @Override public boolean onLogin(UserInfo userinfo) {
            told.add("login " + userinfo.getUsername());
            return true;
        }
        @Override public boolean onFail(int code, String errmsg) {
            told.add("fail " + code);
            return true;
        }
    };

    @Test
    public void signInSaveAndSignOut() throws Exception {
        serve();
        File saved = new File(root, "alice.json");
        CloudUsers users = CloudUsers.createCloudUsers(saved.getPath());
        // The login must reach the callback once and fill in the user id, id string, check size
        // and the friends list.
        assertTrue(users.login(info("alice", "pw-a", 1), callback));
        assertEquals(List.of("login alice"), told);
        assertEquals(1, users.getUserId());
        assertEquals("1", users.getUserIdStr());
        assertEquals(4096, users.getCheckSize());
        assertEquals("bob", users.getUserInfo().getFriends().get(0).getUsername());
        assertTrue(new HashSet<>(List.of(users.getUserInfo().getServer())).contains(info("alice", "pw-a", 1).getServer()));
        // The saved file must not contain the password text.
        assertFalse(Files.readString(saved.toPath()).contains("pw-a"));

        CloudUsers again = CloudUsers.createCloudUsers(saved.getPath());
        assertEquals("alice", again.loadSaved().getUsername());
        assertTrue(again.loginSaved(callback));
        // A saved login gets a new session of 36 characters, the length of a canonical UUID
        // string.
        assertEquals(36, again.getSession().length());

        // updateSession must change the session both in memory and in the saved file.
        assertTrue(again.updateSession("s2"));
        assertEquals("s2", again.getSession());
        assertEquals("s2", again.loadSaved().getSession());
        // The user id, salt and limit given here must show through the getters afterwards.
        assertTrue(again.loginSaveUserid(7, "salt", 100));
        assertEquals(100, again.getUploadLimit());
        assertEquals("salt", again.getHashSalt());

        users.logout(users.getUserInfo());
        assertTrue(users.isLogout());
        // The first login, the saved login and the logout are the only requests expected.
        assertEquals(List.of("POST /login", "POST /login", "POST /logout"), server.requests);

        // cleanUser deletes the saved file, so a later saved login fails with code 1.
        users.cleanUser();
        assertFalse(saved.exists());
        assertFalse(CloudUsers.createCloudUsers(saved.getPath()).loginSaved(callback));
        assertEquals("fail 1", told.get(told.size() - 1));
    }

    @Test
    public void wrongPasswordAndEmptyName() throws Exception {
        serve();
        CloudUsers users = CloudUsers.createCloudUsers(new File(root, "u.json").getPath());
        // An empty name fails with code 5 before any request is made. A wrong password then gets
        // code 9, and no user file is written.
        assertFalse(users.login(info("", "pw-a", 0), callback));
        assertTrue(server.requests.isEmpty());
        assertFalse(users.login(info("alice", "wrong", 0), callback));
        assertEquals(List.of("fail 5", "fail 9"), told);
        assertFalse(new File(root, "u.json").exists());
    }

    @Test
    public void appSignInFiltersOAuthAndLog() throws Exception {
        serve("--filter", "*.tmp");
        Host.enableLog(true);
        UserInfo alice = signIn();
        Host.enableLog(false);
        assertEquals(0, alice.getErrorcode());
        // Expected codes: 9 for a wrong password, 5 for an empty one, and 2 for a server address
        // at port 1 that the test expects to be unreachable.
        assertEquals(9, CloudApp.loginSync(info("bob", "nope", 0)).getErrorcode());
        assertEquals(5, CloudApp.loginSync(info("bob", "", 0)).getErrorcode());
        assertEquals(2, CloudApp.loginSync(new LoginInfo(new ConnectionInfo("http://127.0.0.1:1", SystemEnum.LINUX,
                new java.util.HashMap<>()), "bob", "pw-b", 0, "", "", "", 0, "")).getErrorcode());
        // Logging was on during signIn, so the log must hold the login request with status 200.
        assertTrue(Files.readString(new File(root, "log/cloud.log").toPath()).contains("POST http://127.0.0.1:" + server.port() + "/login 200"));

        assertTrue(CloudApp.updateFileFilter().contains("\"code\":0"));
        assertTrue(Files.readString(new File(root, "filter.json").toPath()).contains("*.tmp"));

        // For user 1, "oauth-a" is accepted and "forged" is refused.
        assertTrue(CloudApp.loginSaveUserid(1, "oauth-a", 3600));
        assertFalse(CloudApp.loginSaveUserid(1, "forged", 3600));
        assertEquals("alice", CloudApp.loginSavedSync().getUsername());
        // The first argument must become the saved token.
        assertTrue(CloudApp.updateUserSessionAndLongSession("long", "short"));
        assertEquals("long", CloudApp.loadSaved().getToken());
        CloudApp.logout(CloudApp.loginSavedSync());
        assertEquals(9, CloudApp.loginSavedSync().getErrorcode()); // the saved token was replaced by "long"
    }
}
