/*
 * Covers three areas: editing a remote file through a local cache copy and uploading the changes,
 * loading contacts from a vCard file, and the address book manager's three-way merge with saving
 * and loading from disk and from the server. The shared callback appends one line to told for each
 * load or failure, so the tests assert on the order of callbacks. person and book build minimal
 * records whose lists are all empty.
 */
package com.welvevan.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class EditAndAddressBookTest extends CloudTestBase {
    /**
     * JUnit makes a new instance for each test, so told always starts empty.
     */
    final List<String> told = new ArrayList<>();
    final AddressBookCallback callback = new AddressBookCallback() {
        @Override public boolean onFail(ErrorEnum errcode, String errstring) {
            told.add("fail " + errcode);
            return true;
        }
        @Override public boolean onLoad(String path, AddressBook addressbook) {
            told.add("load " + addressbook.getName() + " " + addressbook.getPeople().size());
            return true;
        }
    };

    @Test
    public void editRoundTrip() throws Exception {
        serve();
        UserInfo alice = signIn();
        write(onServer("docs"), "note.txt", "first");
        CloudEditor editor = CloudEditor.createCloudEditor(alice, "");
        // The reply gives the local path of the cached copy and the cache id that uploads refer
        // to.
        JSONObject started = new JSONObject(editor.startEdit("/docs/note.txt", space, "", "", 0, 0));
        File cached = new File(started.getString("local"));
        assertEquals("first", Files.readString(cached.toPath()));
        // editInit counts the one cached edit.
        assertTrue(editor.editInit().contains("\"count\":1"));
        // Upload codes: 10 while the cached copy is unchanged, 0 after a change is sent, 10 again
        // once the server matches, and 3 for an unknown cache id; startEdit on a missing file
        // answers 4.
        assertEquals(10, editor.uploadEdit(started.getString("cacheid")));
        Files.writeString(cached.toPath(), "second");
        assertEquals(0, editor.uploadEdit(started.getString("cacheid")));
        assertEquals("second", Files.readString(onServer("docs/note.txt").toPath()));
        assertEquals(10, editor.uploadEdit(started.getString("cacheid")));
        assertEquals(3, editor.uploadEdit("unknown"));
        assertEquals(4, new JSONObject(editor.startEdit("/docs/none.txt", space, "", "", 0, 0)).getInt("code"));

        // editFile takes the folder and the file name separately; the cache is then keyed by the
        // joined remote path.
        String cacheid = new JSONObject(CloudApp.editFile("/docs", space, "", "note.txt", 0, 0)).getString("cacheid");
        assertTrue(CloudApp.isCacheExist("/docs/note.txt"));
        assertEquals(10, CloudApp.uploadEditFile(cacheid));
        // Cleaning the cache for that remote path removes the entry, so isCacheExist turns false.
        assertTrue(CloudApp.cleanSyncCaches("", "/docs/note.txt", space));
        assertFalse(CloudApp.isCacheExist("/docs/note.txt"));
    }

    @Test
    public void vCardWithTwoContacts() throws Exception {
        // CRLF is the vCard line break, and the same separator is given to the loader.
        String sep = "\r\n";
        String card = String.join(sep, "BEGIN:VCARD", "VERSION:3.0", "UID:p1", "FN:Ann Lee", "TEL;TYPE=work,cell:111",
                "TEL;TYPE=HOME:222", "EMAIL;TYPE=work:ann@work.example", "ADR;TYPE=home:;;1 Main St;Springfield;IL;62701;USA",
                "CATEGORIES:friends,chess", "PHOTO;ENCODING=b:3q2+", " 7w==", "END:VCARD", "BEGIN:VCARD", "UID:p2", "N:Smith;Bob;;;",
                "TEL:333", "EMAIL:bob@example.com", "IMPP:xmpp:bob@example.com", "NOTE:tea\\, not coffee", "END:VCARD", "");
        File vcf = write(root, "contacts.vcf", card);
        // The book is named after the file without its extension, and onLoad reports that name
        // with the count of people.
        AddressBook book = AddressBookLoader.createLoader(sep).loadSystem(vcf.getPath(), callback);
        assertEquals(List.of("load contacts 2"), told);
        Person ann = book.getPeople().get(0), bob = book.getPeople().get(1);
        assertEquals("Ann Lee", ann.getName());
        // TYPE=work,cell maps to WORKMOBILE and HOME maps to HOMEPHONE; a TEL with no type becomes
        // OTHERPHONE.
        assertEquals(PhoneType.WORKMOBILE, ann.getPhones().get(0).getType());
        assertEquals(PhoneType.HOMEPHONE, ann.getPhones().get(1).getType());
        assertEquals(EmailType.WORKEMAIL, ann.getEmails().get(0).getType());
        assertEquals("Springfield", ann.getAddresses().get(0).getCity());
        assertEquals(AddressType.HOMEADDRESS, ann.getAddresses().get(0).getType());
        assertEquals(List.of("friends", "chess"), ann.getGroup());
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, ann.getOtherbinarys().get(0).getData()); // folded
        assertEquals("tea, not coffee", bob.getNotes());
        // With no FN line, the name is built from N as the given name followed by the family name.
        assertEquals("Bob Smith", bob.getName());
        assertEquals(PhoneType.OTHERPHONE, bob.getPhones().get(0).getType());
        // The xmpp: scheme is stripped from the IM account.
        assertEquals("bob@example.com", bob.getIms().get(0).getAccount());

        // A missing file reports OTHERERROR and still returns an empty book, not null.
        AddressBook none = AddressBookLoader.createLoader("").loadSystem(new File(root, "none.vcf").getPath(), callback);
        assertEquals("fail OTHERERROR", told.get(1));
        assertTrue(none.getPeople().isEmpty());
    }

    static Person person(String id, String name) {
        return new Person(id, name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "",
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    static AddressBook book(Person... people) {
        return new AddressBook("book", new ArrayList<>(List.of(people)));
    }

    @Test
    public void threeWayMergeAndKeptBooks() throws Exception {
        AddressBookManager manager = AddressBookManager.createManager();
        // Compared with old, local edited a and added d, while remote edited b and dropped c. The
        // merge keeps both edits, keeps d, and drops c, which only one side removed while the
        // other left it unchanged.
        AddressBook old = book(person("a", "A"), person("b", "B"), person("c", "C"));
        AddressBook local = book(person("a", "A local"), person("b", "B"), person("c", "C"), person("d", "D new"));
        AddressBook remote = book(person("a", "A"), person("b", "B remote"));
        AddressBook merged = manager.merge(old, local, remote);
        List<String> names = new ArrayList<>();
        for (Person p : merged.getPeople()) names.add(p.getName());
        assertEquals(List.of("A local", "B remote", "D new"), names);

        File saved = new File(root, "book.json");
        assertTrue(manager.save(saved.getPath(), merged));
        // loadLocal returns true and calls onLoad for the saved file; for a missing file it
        // returns false and calls onFail.
        assertTrue(manager.loadLocal(saved.getPath(), callback));
        assertFalse(manager.loadLocal(new File(root, "none.json").getPath(), callback));
        assertEquals(List.of("load book 3", "fail OTHERERROR"), told);

        serve();
        signIn();
        // write creates the server file and its folder, then the saved book is copied over it.
        Files.copy(saved.toPath(), write(onServer(""), "book.json", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // loadRemote reads a path in alice's space and follows the same callback pattern as
        // loadLocal.
        assertTrue(manager.loadRemote("/book.json", callback));
        assertFalse(manager.loadRemote("/none.json", callback));
        assertEquals(List.of("load book 3", "fail OTHERERROR", "load book 3", "fail OTHERERROR"), told);
    }
}
