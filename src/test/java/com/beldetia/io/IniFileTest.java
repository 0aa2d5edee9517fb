/*
 * Tests IniFile: parsing lines into sections, lookups with defaults, clearing, and a save and load
 * round trip through a temporary folder.
 */
package com.beldetia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IniFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsSectionsKeysAndValues() {
        IniFile ini = new IniFile();
        // Lines before any section go to section ""; lines starting with ';' or '#' are skipped;
        // keys and values are trimmed; only the first '=' splits, so the Address value keeps its
        // own '=' signs.
        ini.fromStringLines(Arrays.asList(
                "Top=1", "; comment", "[XHawk-0]", " Address = VID=0x1F3B,PID=0x0,DID=0 ",
                "Tracker Height=1.7", "# comment", "Empty=", "[DK4]", "Tracker Height=2"));
        assertEquals("1", ini.getItem("", "Top", null));
        assertEquals("VID=0x1F3B,PID=0x0,DID=0", ini.getItem("XHawk-0", "Address", null));
        assertEquals("1.7", ini.getItem("XHawk-0", "Tracker Height", null));
        // The same key in two sections stays separate.
        assertEquals("2", ini.getItem("DK4", "Tracker Height", null));
        // A key with an empty value returns "", not the default.
        assertEquals("", ini.getItem("XHawk-0", "Empty", "none"));
        // A lookup in a section doesn't fall back to the top-level keys.
        assertEquals("none", ini.getItem("XHawk-0", "Top", "none"));
        assertEquals("none", ini.getItem("Missing", "Top", "none"));
        ini.clear();
        assertEquals("none", ini.getItem("", "Top", "none"));
    }

    @Test
    public void savesAndLoadsWithKeysOutsideSectionsFirst() throws Exception {
        IniFile ini = new IniFile();
        ini.setItem("Section", "Key", "a=b");
        ini.setItem("", "Top", "x");
        String path = new File(folder.getRoot(), "sub/dir/file.ini").getPath();
        // save succeeds although sub/dir doesn't exist yet, so it creates parent directories.
        assertTrue(ini.save(path));

        IniFile read = new IniFile();
        // Stale proves load replaces earlier contents instead of merging.
        read.setItem("", "Stale", "1");
        assertTrue(read.load(path));
        assertEquals("x", read.getItem("", "Top", null));
        assertEquals("a=b", read.getItem("Section", "Key", null));
        assertEquals("gone", read.getItem("", "Stale", "gone"));
        // A missing file makes load return false.
        assertFalse(read.load(new File(folder.getRoot(), "missing.ini").getPath()));
    }
}
