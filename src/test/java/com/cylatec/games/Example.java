/*
 * Launches the app's launcher activity and prints its class, package, version code and requested
 * permissions, then acts out a game script against StreamingLoader and prints each result without
 * asserting anything. It writes a main and a patch OBB zip through StreamingLoaderTest.writeObb,
 * then reads an APK asset and an OBB entry, checks four names for existence, and expands one OBB
 * folder into the app's files directory. The loader calls come after the launch, as in
 * StreamingLoaderTest, where every test launches the activity first.
 */
package com.cylatec.games;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cylatec.games.activity.MainActivityTest;
import com.cylatec.streamingloader.StreamingLoader;
import com.cylatec.streamingloader.StreamingLoader.OBB_TYPE;
import com.cylatec.streamingloader.StreamingLoaderTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part, which can't be had here. Run it with
 * {@code mvn test -Dtest=Example}; plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void start() throws Exception {
        Activity activity = MainActivityTest.launch();
        System.out.println("Launched " + activity.getClass().getName() + " of " + activity.getPackageName()
                + ", versionCode " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        // A fresh launch has no storage permission granted, so the activity has made a request. If
        // both were granted beforehand, getLastRequestedPermission would return null here.
        System.out.println("Asked for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The store's part: a main and a patch OBB where GetObbPath says.
        StreamingLoaderTest.writeObb(OBB_TYPE.MAIN, "assets/levels.txt", "3 levels",
                "assets/Data/", "", "assets/Data/map.bin", "map", "assets/Data/tiles/", "", "assets/Data/tiles/grass.bin", "grass");
        // The main OBB above holds assets/levels.txt and an assets/Data/ tree, with directory
        // entries given empty content and a nested tiles/ folder. The patch OBB holds only
        // assets/fix.txt, so each lookup below shows which archive answered it.
        StreamingLoaderTest.writeObb(OBB_TYPE.PATCH, "assets/fix.txt", "fixed");
        System.out.println("Main OBB:  " + StreamingLoader.GetObbPath(OBB_TYPE.MAIN));
        // GetObbPath accepts the enum or its exact upper-case name; StreamingLoaderTest shows that
        // "main" in lower case throws IllegalArgumentException.
        System.out.println("Patch OBB: " + StreamingLoader.GetObbPath("PATCH"));

        // A game script's calls.
        System.out.print("read(hello.txt): " + new String(StreamingLoader.read("hello.txt"), UTF_8));
        // readObb takes the full entry path, including "assets/", and reads from the main OBB.
        System.out.println("readObb(assets/levels.txt): " + new String(StreamingLoader.readObb("assets/levels.txt"), UTF_8));
        // These names trace the lookup order of APK assets, then main OBB, then patch OBB:
        // hello.txt is found in the APK, levels.txt in the main OBB, fix.txt in the patch OBB, and
        // none.txt nowhere, which gives false.
        for (String path : new String[] {"hello.txt", "levels.txt", "fix.txt", "none.txt"}) {
            System.out.println("IsFileExistInStreamingAssets(" + path + "): " + StreamingLoader.IsFileExistInStreamingAssets(path));
        }
        File out = new File(activity.getFilesDir(), "Data");
        // The "assets/Data/" prefix is stripped from each written path, so map.bin lands at
        // Data/map.bin and grass.bin at Data/tiles/grass.bin. levels.txt lies outside the prefix
        // and is not written.
        System.out.println("ExpandObbFolder(assets/Data/): " + StreamingLoader.ExpandObbFolder("assets/Data/", out.getPath()));
        Files.walk(out.toPath()).filter(Files::isRegularFile).forEach(file -> System.out.println("  wrote " + file));
    }
}
