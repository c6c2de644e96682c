/*
 * Robolectric tests for StreamingLoader, covering APK asset reads, OBB file naming, entry reads
 * and existence checks in the main and patch OBB zips, and extraction of one OBB folder. Each test
 * launches MainActivity first, so every loader call follows that launch. writeObb builds zips at
 * the path GetObbPath gives, and Example also uses it to set up its archives. A TemporaryFolder
 * gives each extraction test a fresh output folder.
 */
package com.cylatec.streamingloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cylatec.games.activity.MainActivity;
import com.cylatec.streamingloader.StreamingLoader.OBB_TYPE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingLoaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void launchGame() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Places an OBB where GetObbPath says, as the store does; entries are name, content pairs. */
    public static void writeObb(OBB_TYPE type, String... entries) throws IOException {
        File file = new File(StreamingLoader.GetObbPath(type));
        // The Android/obb/<package>/ folder under external storage does not exist on a fresh run,
        // so it is created before the zip is opened.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates, so each call replaces any earlier OBB of the same type.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are read in pairs. For example, ("d/", "", "d/a.txt", "a") writes a
            // directory entry with no bytes, then a file holding "a".
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
            }
        }
    }

    @Test
    public void readGivesAssetBytes() throws IOException {
        // The expected bytes come from the file on disk, so the test keeps matching whatever that
        // asset holds.
        byte[] expected = Files.readAllBytes(Paths.get("src/test/assets/hello.txt"));
        assertArrayEquals(expected, StreamingLoader.read("hello.txt"));
        // read with a second argument of 3 returns the same full bytes as read alone.
        assertArrayEquals(expected, StreamingLoader.read("hello.txt", 3));
        // Null, empty and missing names each return null instead of throwing.
        assertNull(StreamingLoader.read(null));
        assertNull(StreamingLoader.read(""));
        assertNull(StreamingLoader.read("missing.txt"));
    }

    @Test
    public void readObbGivesMainEntryBytes() throws IOException {
        writeObb(OBB_TYPE.MAIN, "data/level.txt", "level one");
        assertEquals("level one", new String(StreamingLoader.readObb("data/level.txt"), UTF_8));
        assertNull(StreamingLoader.readObb("data/none.txt"));
    }

    @Test
    public void obbPathNamesPackageAndVersionCode() {
        String folder = Environment.getExternalStorageDirectory() + "/Android/obb/com.cylatec.games/";
        // The expected name is the type in lower case, then version code 12, then the package
        // name, with ".obb" at the end.
        assertEquals(folder + "main.12.com.cylatec.games.obb", StreamingLoader.GetObbPath(OBB_TYPE.MAIN));
        assertEquals(folder + "patch.12.com.cylatec.games.obb", StreamingLoader.GetObbPath("PATCH"));
        // The name lookup is case-sensitive, as Enum.valueOf is, so "main" is rejected.
        assertThrows(IllegalArgumentException.class, () -> StreamingLoader.GetObbPath("main"));
    }

    @Test
    public void isFileExistInObbLooksInTheGivenObb() throws IOException {
        writeObb(OBB_TYPE.PATCH, "a.txt", "a");
        assertTrue(StreamingLoader.IsFileExistInObb("a.txt", OBB_TYPE.PATCH));
        assertFalse(StreamingLoader.IsFileExistInObb("b.txt", OBB_TYPE.PATCH));
        // Only the named OBB is checked. a.txt exists only in the patch OBB, and the main OBB was
        // never written here.
        assertFalse(StreamingLoader.IsFileExistInObb("a.txt", OBB_TYPE.MAIN));
    }

    @Test
    public void streamingAssetsAreFoundInApkThenMainThenPatchObb() throws IOException {
        writeObb(OBB_TYPE.MAIN, "assets/main.txt", "m");
        writeObb(OBB_TYPE.PATCH, "assets/patch.txt", "p");
        // Names are given without "assets/". hello.txt comes from the APK, while main.txt and
        // patch.txt exist only under assets/ in their respective OBBs.
        assertTrue(StreamingLoader.IsFileExistInStreamingAssets("hello.txt"));
        assertTrue(StreamingLoader.IsFileExistInStreamingAssets("main.txt"));
        assertTrue(StreamingLoader.IsFileExistInStreamingAssets("patch.txt"));
        assertFalse(StreamingLoader.IsFileExistInStreamingAssets("none.txt"));
    }

    @Test
    public void expandObbFolderExtractsOnlyThatFolder() throws IOException {
        File out = temp.newFolder();
        // Before any OBB exists, expansion reports false.
        assertFalse(StreamingLoader.ExpandObbFolder("data/", out.getPath()));
        writeObb(OBB_TYPE.MAIN, "data/", "", "data/a.txt", "a", "data/sub/", "", "data/sub/b.txt", "b", "c.txt", "c",
                "data/deep/er/d.txt", "d", "data/empty/dir/", "");
        // An empty folder prefix also gives false, even though the OBB now exists.
        assertFalse(StreamingLoader.ExpandObbFolder("", out.getPath()));
        // The prefix is stripped: "data/a.txt" becomes out/a.txt. Parent folders such as deep/er
        // are created even without their own directory entries, and c.txt lies outside "data/" so
        // it is skipped.
        assertTrue(StreamingLoader.ExpandObbFolder("data/", out.getPath()));
        assertEquals("a", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), UTF_8));
        assertEquals("b", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), UTF_8));
        assertEquals("d", new String(Files.readAllBytes(new File(out, "deep/er/d.txt").toPath()), UTF_8));
        assertTrue(new File(out, "empty/dir").isDirectory());
        // Extracted files are also made executable.
        assertTrue(new File(out, "a.txt").canExecute());
        assertFalse(new File(out, "c.txt").exists());
    }

    @Test
    public void expandObbFolderStopsAtEntryOutsideOutPath() throws IOException {
        // "data/../evil.txt" starts with "data/" but resolves to a path above out. The assertions
        // below show that expansion returns false and writes neither this entry nor the one after
        // it.
        writeObb(OBB_TYPE.MAIN, "data/../evil.txt", "x", "data/after.txt", "y");
        File out = temp.newFolder("out");
        assertFalse(StreamingLoader.ExpandObbFolder("data/", out.getPath()));
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        assertFalse(new File(out, "after.txt").exists());
    }
}
