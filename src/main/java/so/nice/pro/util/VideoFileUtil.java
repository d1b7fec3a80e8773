package so.nice.pro.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of downloaded videos: downloadDir/name/source/item holds "local.m3u8" with its segments, or
 * one merged or plain "local.*" file.
 */
public class VideoFileUtil {
    public interface MergeCallback {
        void onResult(String message);
    }

    /** The download folder, as DownloadService chooses it: the "downloadPath" setting when writing is allowed. */
    private static File downloadDir(Context context) {
        File dir = context.getExternalFilesDir("下载");
        // Below Android M, or without the permission, the app's own external folder is used and
        // the setting is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            dir = new File(context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("downloadPath", dir.getAbsolutePath()));
        }
        return dir;
    }

    /** "file://" and the path of the downloaded episode's local.* file, or null when it has none. */
    public static String findLocalFile(Context context, String name, String source, String item) {
        // listFiles gives null when the folder is missing or is not a folder.
        File[] files = new File(downloadDir(context), name + File.separator + source + File.separator + item).listFiles();
        if (files == null) return null;
        for (File file : files) {
            // listFiles has no defined order, so with several local.* files any one of them may be
            // returned.
            if (file.getName().startsWith("local.")) return "file://" + file.getAbsolutePath();
        }
        return null;
    }

    /** Moves every file and folder in from into the folder to (made when missing). */
    public static void moveFiles(File from, File to) {
        File[] files = from.listFiles();
        // When from is missing, nothing is made, not even to.
        if (files == null) return;
        to.mkdirs();
        for (File file : files) {
            File target = new File(to, file.getName());
            // renameTo can fail, across file systems for instance; the entry is then copied and
            // the source deleted.
            if (!file.renameTo(target)) {
                if (file.isDirectory()) copyDirectory(file, target);
                else copyFile(file, target);
                deleteRecursively(file);
            }
        }
    }

    /** Copies the folder's files and subfolders into to (made when missing). */
    public static void copyDirectory(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) copyDirectory(file, target);
            else copyFile(file, target);
        }
    }

    private static void copyFile(File from, File to) {
        // FileOutputStream truncates an existing target. Errors are only printed, so a failed file
        // stays partial and the walk goes on.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    public static void deleteRecursively(File file) {
        // listFiles is null for a plain file, which is then deleted directly.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) deleteRecursively(child);
        }
        // Children go first, since File.delete fails on a folder that is not empty. The result is
        // not checked.
        file.delete();
    }

    /**
     * Joins the segments that from/local.m3u8 lists, in their order, into to/local.mp4, then deletes
     * the segments and the list. The callback (may be null) is told the outcome.
     */
    public static void mergeTs(File from, File to, MergeCallback callback) {
        File list = new File(from, "local.m3u8");
        List<File> segments = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and # tags are skipped. Every other line names a file relative to
                // from, such as "rename0.ts".
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) segments.add(new File(from, line));
            }
            // to may be from itself, and local.mp4 then sits beside the segments until they are
            // deleted.
            to.mkdirs();
            // A list with no segment lines gives an empty local.mp4 and still reports done.
            try (OutputStream out = new FileOutputStream(new File(to, "local.mp4"))) {
                for (File segment : segments) {
                    // A missing segment throws here and fails the whole merge.
                    try (InputStream in = new FileInputStream(segment)) {
                        copy(in, out);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The partial output is removed, but the segments and list stay, so the merge can run
            // again.
            new File(to, "local.mp4").delete();
            if (callback != null) callback.onResult("合并失败：" + e.getMessage());
            return;
        }
        // The sources are deleted only after every segment was written.
        for (File segment : segments) segment.delete();
        list.delete();
        if (callback != null) callback.onResult("合并完成");
    }
}
