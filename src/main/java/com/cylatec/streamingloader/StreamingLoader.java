/*
 * Static helpers that let Unity code read bytes from and test for files in either the APK's assets
 * or the expansion OBB zip files under external storage, and unpack a folder of the main OBB to
 * disk. All access goes through UnityPlayer.currentActivity, so a live Unity activity is needed.
 * GetObbPath builds each OBB file path from the package name and its current version code;
 * readObb, IsFileExistInObb and ExpandObbFolder reopen that zip with ZipFile on every call.
 */
package com.cylatec.streamingloader;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StreamingLoader {

    public static byte[] read(String relativePath) {
        return read(relativePath, 4096);
    }
    
    /**
     * Reads a whole APK asset into memory by copying bufferSize-byte chunks into a growing array;
     * returns null for a null or empty path or when the asset cannot be opened or read. bufferSize
     * must be positive: with zero, read returns 0 and the loop stops at once, giving an empty
     * array.
     */
    public static byte[] read(String relativePath, int bufferSize) {
        if (relativePath == null || relativePath.equals("")) {
            return null;
        }

        try {
            InputStream inStream = UnityPlayer.currentActivity.getAssets().open(relativePath);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            byte[] data = outStream.toByteArray();

            outStream.close();
            inStream.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    

    public static byte[] readObb(String relativePath) {
        return readObb(relativePath, 4096);
    }

    /**
     * Same chunked copy as read, but from the entry named exactly relativePath in the main OBB
     * only; the patch OBB is never searched, and a missing entry or unreadable zip gives null.
     */
    public static byte[] readObb(String relativePath, int bufferSize) {
        if (relativePath == null || relativePath.equals("")) {
            return null;
        }

        try {
            ZipFile zipFile = new ZipFile(GetObbPath(OBB_TYPE.MAIN));

            ZipEntry entry = zipFile.getEntry(relativePath);
            if (entry == null) {
                zipFile.close();
                return null;
            }
            InputStream inStream = zipFile.getInputStream(entry);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufferSize];
            int length = -1;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            byte[] data = outStream.toByteArray();

            outStream.close();
            inStream.close();
            zipFile.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public enum OBB_TYPE {
        MAIN,
        PATCH
    }

    /**
     * Accepts only the exact constant names "MAIN" or "PATCH"; any other string, including lower
     * case, makes valueOf throw IllegalArgumentException.
     */
    public static String GetObbPath(String type) {
        return GetObbPath(OBB_TYPE.valueOf(type));
    }

    public static String GetObbPath(OBB_TYPE type) {
        try {
            String obbPath = Environment.getExternalStorageDirectory().toString();
            String bundleID = UnityPlayer.currentActivity.getPackageName();

            // For package com.example.game at version code 12 and type MAIN this yields <external
            // storage>/Android/obb/com.example.game/main.12.com.example.game.obb; any type other
            // than MAIN gets the patch. prefix.
            obbPath += "/Android/obb/" + bundleID  + ((type == OBB_TYPE.MAIN) ? "/main." : "/patch.") +
                    UnityPlayer.currentActivity.getPackageManager().getPackageInfo(bundleID, 0).versionCode +
                    "." + bundleID + ".obb";
            return obbPath;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails.
        return "";
    }

    public static boolean IsFileExistInObb(String relativePath, OBB_TYPE type) {
        String obbPath = GetObbPath(type);
        if (obbPath == null) {
            return false;
        }
        boolean result = false;
        try {
            ZipFile zipFile = new ZipFile(obbPath);

            // Scans every entry name for an exact match rather than calling getEntry; an absent or
            // unreadable OBB is logged and reported as false.
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while (e.hasMoreElements())
            {
                if (e.nextElement().getName().equals(relativePath)) {
                    result = true;
                    break;
                }
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean IsFileExistInStreamingAssets(String relativePath) {
        boolean result = false;
        try {
            // A successful open is the existence test; any exception leaves result false and falls
            // through to the OBB checks.
            InputStream inStream = UnityPlayer.currentActivity.getResources().getAssets().open(relativePath);
            result = true;
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        if (!result) {
            // OBB entries are looked up under an assets/ prefix, so "x.bundle" is searched as
            // "assets/x.bundle", first in the main and then in the patch OBB.
            relativePath = "assets/" + relativePath;
            result = IsFileExistInObb(relativePath, OBB_TYPE.MAIN);
        }

        if (!result) {
            result = IsFileExistInObb(relativePath, OBB_TYPE.PATCH);
        }
        return result;
    }

    /**
     * Extracts OBB entries whose names start with targetFolder into outPath. Returns false for a
     * null or empty targetFolder and for any error, which is logged.
     */
    public static boolean ExpandObbFolder(String targetFolder, String outPath) {
        Log.d("Unity", targetFolder);
        Log.d("Unity", outPath);

        String obbPath = GetObbPath(OBB_TYPE.MAIN);
        if (obbPath == null) {
            return true;
        }

        try {
            if (targetFolder == null || targetFolder.isEmpty()) {
                return false;
            }

            ZipFile zipFile = new ZipFile(obbPath);
            Enumeration<? extends ZipEntry> e = zipFile.entries();

            while(e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // Matching is a plain string prefix, so a targetFolder of "assets/Data" also
                // matches "assets/Data2/..."; a trailing slash limits it to that folder.
                if (name.startsWith(targetFolder)) {
                    Log.d("Unity", name);
                    // With targetFolder "assets/Data/", the entry "assets/Data/a/b.bin" becomes
                    // a/b.bin and is written to outPath/a/b.bin.
                    String entryName = name.substring(targetFolder.length());
                    File baseDir = new File(outPath, "");
                    // An entry whose canonical destination leaves outPath, such as one containing
                    // "../", aborts the whole extraction with false; files already written stay on
                    // disk.
                    if (!isInsideFolder(baseDir, new File(outPath, entryName))) {
                        throw new Exception("Entry is outside of the target directory: " + name);
                    }
                    if (entry.isDirectory()) {
                        File destFile = new File(outPath, entryName);
                        if (!destFile.exists()) {
                            // mkdirs also creates parent directories that have no entry of their own.
                            if (!destFile.mkdirs()) {
                                throw new Exception("Unable to create directory on file system " + destFile.getAbsolutePath());
                            }
                        }
                    } else {
                        File destFile = new File(outPath, entryName);
                        // Needed for files whose folders have no directory entry of their own or
                        // whose directory entry comes later in the zip.
                        destFile.getParentFile().mkdirs();
                        InputStream inputStream = zipFile.getInputStream(entry);
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
                        copyInputStream(inputStream, outputStream);
                        // Marks each extracted file executable for its owner only.
                        destFile.setExecutable(true, true);
                    }
                }
            }
            zipFile.close();
        } catch (Exception exp) {
            Log.d("Unity", "error!!!");
            exp.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        // The separator is appended so a sibling such as /data/out2/x does not pass as inside
        // /data/out; the canonical paths have already resolved .. and symbolic links.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Copies until end of stream, then closes both streams, also after an error, so callers must
     * not reuse them.
     */
    public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        try {
            // read returns -1 only at end of stream, so a zero-length read writes nothing and the
            // loop continues.
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
        } finally {
            in.close();
            out.close();
        }
    }
}
