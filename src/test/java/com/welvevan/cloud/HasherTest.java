/*
 * Checks the hashers that Host hands out against known digests: whole files, byte arrays,
 * incremental updates, salted hashes, byte ranges of a file, a window opened on a file, and a
 * progress listener that can cancel. Each factory call returns a hasher with its own state, so a
 * salt set on one leaves a new one unsalted.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class HasherTest extends CloudTestBase {
    /**
     * The standard SHA-1 digest of the text abc, used as the reference value.
     */
    static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Test
    public void digestsOfFilesBytesAndStreams() throws Exception {
        File abc = write(root, "abc.txt", "abc");
        Hasher sha = Host.sha1();
        assertEquals(SHA1_ABC, sha.hash(abc.getPath()));
        assertEquals(SHA1_ABC, sha.hashBytes("abc".getBytes()));
        sha.hashStart();
        sha.hashUpdate("a".getBytes());
        sha.hashUpdate("bc".getBytes());
        assertEquals(SHA1_ABC, sha.hashFinish());
        // A missing file yields an empty string rather than an exception.
        assertEquals("", sha.hash(new File(root, "missing").getPath()));
        assertEquals("44bc2cf5ad770999", Host.xxhash().hashBytes("abc".getBytes()));
        assertEquals("32d153ff", Host.xxhash32().hashBytes("abc".getBytes()));
        assertEquals(SHA1_ABC, Host.sha1file(abc.getPath()).hashOpenned(0, -1));

        sha.setHashSalt("salt");
        // The salt is put in front of the data, so the salted digest of abc equals the plain
        // digest of saltabc.
        assertEquals(Host.sha1().hashBytes("saltabc".getBytes()), sha.hash(abc.getPath()));
        assertNotEquals(SHA1_ABC, sha.hashBytes("abc".getBytes()));
    }

    @Test
    public void partsAndWindows() throws Exception {
        File f = write(root, "f.txt", "0123456789");
        Hasher sha = Host.sha1();
        String mid = sha.hashBytes("2345".getBytes());
        // The arguments are an offset and a length: offset 2 with length 4 covers 2345, a length
        // past the end stops at the end, and -1 means up to the end.
        assertEquals(mid, sha.hashPart(f.getPath(), 2, 4));
        assertEquals(sha.hashBytes("89".getBytes()), sha.hashPart(f.getPath(), 8, 100));
        assertEquals(sha.hashBytes("6789".getBytes()), sha.hashPart(f.getPath(), 6, -1));

        // Offsets passed to hashOpenned count from the window's start, so offset 2 in 234567
        // points at 4; a length past the window stops at its end.
        sha.open(f.getPath(), 2, 6); // "234567"
        assertEquals(sha.hashBytes("45".getBytes()), sha.hashOpenned(2, 2));
        assertEquals(sha.hashBytes("67".getBytes()), sha.hashOpenned(4, 10));
        sha.close();
        // After close, hashOpenned answers an empty string.
        assertEquals("", sha.hashOpenned(0, 2));

        Hasher xx = Host.xxhash();
        assertEquals(Host.xxhash32().hashBytes("0123".getBytes()), xx.v32Hash(f.getPath(), 4));
        // With true, the part JSON also carries a v32 digest of the same range.
        JSONObject part = new JSONObject(xx.doHashPart(f.getPath(), 2, 4, true));
        assertEquals(xx.hashBytes("2345".getBytes()), part.getString("hash"));
        assertEquals(Host.xxhash32().hashBytes("2345".getBytes()), part.getString("v32"));
        assertTrue(new JSONObject(xx.doHashPart(f.getPath(), 2, 4, false)).has("hash"));
    }

    @Test
    public void listenerSeesProgressAndCanStop() throws Exception {
        File big = new File(root, "big.bin");
        // Three MiB of zeros, so the listener sees steps of one third: 33, then 66 percent.
        java.nio.file.Files.write(big.toPath(), new byte[3 << 20]);
        List<Integer> percents = new ArrayList<>();
        Hasher sha = Host.sha1();
        sha.setListener(new SimpleProgressListener() {
            @Override public boolean onProgress(long loaded, int percentage) {
                percents.add(percentage);
                // Returning false cancels the hash: at 66 the listener refuses, so hash gives an
                // empty string and no 100 is ever reported.
                return percentage < 50;
            }
        });
        assertEquals("", sha.hash(big.getPath()));
        assertEquals(List.of(33, 66), percents);
    }
}
