/*
 * Static helpers for the SDK's storage under the app's files directory in a sessions folder: text
 * read and write, session path building, Gson loading of cached objects and event lists, several
 * delete strategies, random strings and a storage check. hasEnoughStorage lazily creates one
 * shared SessionFolder, which caches the folder size through SdkSettings and refreshes it on a
 * background thread. That size is then compared with free bytes from StatFs. The session path
 * helpers and storage queries read ContextHolder.getContext(), so a context must be set before
 * they run. Most I/O failures are swallowed and surface as null, false or no effect.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.content.Context;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the file if needed and overwrites its contents using the default charset; any
     * IOException, such as one from a missing parent directory, is swallowed, so callers cannot
     * tell whether the write happened.
     */
    public static void writeFile(String content, String path) {
        File file = new File(path);
        FileOutputStream fileOutputStream = null;
        try {
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fileOutputStream);
            out.append(content);
            out.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the text with every line followed by \n, so line endings are normalized and a
     * non-empty file always ends with a newline; an empty file gives "" and any failure, including
     * a missing file, gives null.
     */
    public static String readFile(String path) {
        String content = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            StringBuilder stringBuilder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
                line = reader.readLine();
            }

            content = stringBuilder.toString();
            reader.close();
        } catch (Exception ignored) {
        } catch (Throwable throwable) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return content;
    }

    /**
     * Created on the first hasEnoughStorage call and reused afterwards, so its thread pool is made
     * once.
     */
    private static SessionFolder sessionFolder;

    /**
     * Builds <filesDir>/sessions/<sessionName><path> and creates every missing directory along it,
     * the last segment included; path is appended straight after sessionName, so it needs its own
     * leading slash, e.g. "/events" with "abc" gives .../sessions/abc/events.
     */
    public static String getSessionPath(String path, String sessionName) {
        String newPath = ContextHolder.getContext().getFilesDir() + "/sessions/" + sessionName + path;
        File f = new File(newPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return newPath;
    }

    /**
     * Compares the size of the sessions folder with the free storage.
     *
     * @return True if the sessions folder takes less than 40% of the free space
     */
    public static boolean hasEnoughStorage() {
        if (sessionFolder == null) {
            sessionFolder = new SessionFolder(ContextHolder.getContext());
        }

        long folderSize = sessionFolder.getFolderSize();
        long freeStorage = getFreeStorage();
        // Free bytes divided by 100 is the size of one percent, e.g. 200 MB used and 1000 MB free
        // gives 200 / 10 = 20%, under the 40% limit; with no free space the result is Infinity, or
        // NaN for an empty folder, and both compare false below.
        float percentageUsed = folderSize / (freeStorage / 100.f);

        boolean hasEnoughStorage = percentageUsed < 40.f;

        EventFormatter.logStorage(
                folderSize,
                freeStorage,
                percentageUsed,
                hasEnoughStorage
        );

        return hasEnoughStorage;
    }

    /**
     * Walks the tree breadth-first and returns total bytes; a null or missing file gives 0 and a
     * plain file gives its own length.
     */
    private static long getFolderSize(File f) {
        long size = 0;
        if (f == null || !f.exists()) {
            return 0;
        }
        if (!f.isDirectory()) {
            size = f.length();
        } else {
            // FIFO
            List<File> pending = new LinkedList<File>();
            pending.add(f);
            while (!pending.isEmpty()) {
                File file = pending.remove(0);
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File child : files) {
                            // Counts every entry with File.length, directories included, and
                            // queues subdirectories to be listed when they reach the head of the
                            // list.
                            size += child.length();
                            if (child.isDirectory()) {
                                pending.add(child);
                            }
                        }
                    }
                }
            }
        }
        return size;
    }

    public static long getTotalStorage() {
        File path = ContextHolder.getContext().getFilesDir();
        StatFs stat = new StatFs(path.toString());
        // Both factors are widened to long before multiplying, since e.g. 1,000,000 blocks of 4096
        // bytes is 4,096,000,000, past the int range.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize();
    }

    private static long getFreeStorage() {
        File path = ContextHolder.getContext().getFilesDir();
        StatFs stat = new StatFs(path.toString());
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static boolean sessionExists(String path, String sessionName) {
        String newPath = ContextHolder.getContext().getFilesDir() + "/sessions/" + sessionName + path;
        File f = new File(newPath);
        return f.exists();
    }

    public static boolean hasSessionFiles(String path, String sessionName) {
        String newPath = ContextHolder.getContext().getFilesDir() + "/sessions/" + sessionName + path;
        File f = new File(newPath);
        return f.exists() && f.listFiles().length > 0;
    }

    /**
     * Reads through getSessionPath, which also creates missing directories on that path, and
     * returns null when Gson throws while parsing.
     */
    public static <T> T loadObjectFromCache(String fileName, String sessionName, Class<T> type) {
        String fileContent = FileUtils.readFile(FileUtils.getSessionPath(fileName, sessionName));
        try {
            return new Gson().fromJson(fileContent, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<AnalyticsEvent> loadCachedEvents(String sessionName, String folderName) {
        ArrayList<AnalyticsEvent> cachedEvents = new ArrayList<>();
        File folder = new File(FileUtils.getSessionPath(folderName, sessionName));
        File[] files = folder.listFiles();
        if (files != null) {
            for (final File file : files) {
                String fileContent = FileUtils.readFile(file.getPath());
                if (fileContent != null) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic element type so Gson
                        // builds AnalyticsEvent items; each file must hold one JSON array, and a
                        // file that fails is skipped without losing events already collected.
                        ArrayList<AnalyticsEvent> events = new Gson().fromJson(fileContent, new TypeToken<ArrayList<AnalyticsEvent>>() {
                        }.getType());
                        cachedEvents.addAll(events);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return cachedEvents;
    }

    /**
     * Runs deleteTree and swallows any Exception it throws, so cleanup callers do not have to
     * handle one.
     */
    public static void deleteSafely(@NonNull String rootPath) {
        try {
            deleteTree(rootPath);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes a file or directory tree without recursion: directories are appended to the deque's
     * end and always taken from that end, so each directory's subdirectories are emptied and
     * removed before it is revisited and deleted.
     */
    public static void deleteTree(@NonNull String rootPath) {
        File root = new File(rootPath);
        if (!root.exists()) {
            return;
        }
        if (root.isFile()) {
            root.delete();
            return;
        }

        Deque<File> deque = new ArrayDeque<>();
        Set<File> expanded = new HashSet<>();
        deque.push(root);
        while (true) {
            root = deque.peekLast();
            if (root == null) {
                return;
            }

            // The first visit lists a directory and deletes its plain files; on the second visit
            // add returns false, files is null and the now empty directory is deleted. Example:
            // root holding dir a gives [root, a], then a is deleted, then root.
            File[] files = expanded.add(root) ? root.listFiles() : null;
            if (files == null || files.length == 0) {
                root.delete();
                deque.removeLast();
            } else {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deque.addLast(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes the directory's contents depth-first, then the directory itself; a path that is not
     * a directory is deleted directly since listFiles returns null for it.
     */
    public static void deleteDirectory(@NonNull String directoryPath) {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFileRecursively(file);
            }
        }
        deleteFile(directory);
    }

    /**
     * Post-order recursion: children go first so each directory is empty when delete is called;
     * recursion depth grows with the tree depth.
     */
    public static void deleteFileRecursively(@NonNull File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFileRecursively(child);
            }
        }
        deleteFile(fileOrDirectory);
    }

    public static void deleteFileOrDirectory(@NonNull String fileOrDirectoryPath) {
        File file = new File(fileOrDirectoryPath);
        if (file.isFile()) {
            deleteFile(file);
        } else {
            deleteFileRecursively(file);
        }
    }

    public static void deleteFiles(final File[] files) {
        if (files != null) {
            for (final File file : files) {
                deleteFile(file);
            }
        }
    }

    /**
     * Uses a single File.delete, so a directory at that path is removed only if it is already
     * empty.
     */
    public static void deleteSession(@NonNull String path, @NonNull String sessionName) {
        final String newPath = ContextHolder.getContext().getFilesDir() + "/sessions/" + sessionName + path;
        deleteFile(new File(newPath));
    }

    public static void deleteFile(@NonNull final File file) {
        file.delete();
    }

    /**
     * Builds a string of length characters, each picked uniformly from 36 upper-case letters and
     * digits; zero or negative length gives an empty string.
     */
    public static String randomUpperAlphanumeric(int length) {
        final String combination = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        StringBuilder string = new StringBuilder();
        Random random = new Random();
        while (string.length() < length) {
            // nextFloat is in [0, 1), so the index stays within 0 to 35, e.g. 0.5 gives 18.
            int index = (int) (random.nextFloat() * combination.length());
            string.append(combination.charAt(index));
        }

        return string.toString();
    }

    /**
     * Same scheme over a 64-symbol alphabet of letters, digits, '-' and '_', none of which need
     * escaping in URLs.
     */
    public static String randomUrlSafeString(int length) {
        final String combination = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz";

        StringBuilder string = new StringBuilder();
        Random random = new Random();
        while (string.length() < length) {
            int index = (int) (random.nextFloat() * combination.length());
            string.append(combination.charAt(index));
        }

        return string.toString();
    }

    /**
     * A folder size in bytes with the millisecond time it was measured; SessionFolder saves it
     * through SdkSettings and treats it as stale after 30 seconds.
     */
    final static class FolderSize implements Serializable {
        private long size;
        private long timestamp;

        FolderSize(long size, long timestamp) {
            this.size = size;
            this.timestamp = timestamp;
        }

        public final long getSize() {
            return size;
        }

        public final void setSize(long size) {
            this.size = size;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * The sessions directory as a File, holding the cached size logic and a background executor
     * that refreshes the cache.
     */
    private static final class SessionFolder extends File {

        private final static long cacheTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

        /**
         * transient keeps the task, future and executor out of File's serialization.
         */
        private transient Runnable folderSizeTask = createSizeTask();
        private transient Future pendingTask = null;
        private transient ExecutorService executor = Executors.newFixedThreadPool(2);

        private SessionFolder(Context context) {
            super(context.getFilesDir() + "/sessions/");
        }

        /**
         * A missing or expired cache is refreshed on the calling thread with a full walk and
         * saved, while a fresh cache is returned at once and a background walk is started to
         * update it for the next call.
         */
        public final long getFolderSize() {
            FolderSize folderSize = SdkSettings.loadFolderSize();
            if (isCacheExpired(folderSize)) {
                cancelPendingTask();
                long currentFolderSize = FileUtils.getFolderSize(this);
                SdkSettings.saveFolderSize(new FolderSize(currentFolderSize, System.currentTimeMillis()));
                Logger.log("[Slow] SDK folder size calculated: " + EventFormatter.formatBytes(currentFolderSize));
                return currentFolderSize;
            } else {
                long cachedFolderSize = folderSize.getSize();
                // Cancelling the previous refresh first keeps repeated calls from queuing up
                // several walks.
                cancelPendingTask();
                // Refresh the cached size in the background
                pendingTask = executor.submit(folderSizeTask);
                Logger.log("[Fast] SDK folder size loaded from cache: " + EventFormatter.formatBytes(cachedFolderSize));
                return cachedFolderSize;
            }
        }

        private void cancelPendingTask() {
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
        }

        private boolean isCacheExpired(FolderSize folderSize) {
            // Expired when more than 30,000 ms have passed, e.g. saved at 10,000 and checked at
            // 41,000 gives 31,000, which is expired.
            return folderSize == null || System.currentTimeMillis() - folderSize.getTimestamp() > cacheTimeoutMillis;
        }

        private Runnable createSizeTask() {
            return new Runnable() {
                @Override
                public final void run() {
                    // Runs on the executor and only updates the cache, so its result reaches
                    // callers on a later getFolderSize call.
                    long currentFolderSize = FileUtils.getFolderSize(SessionFolder.this);
                    SdkSettings.saveFolderSize(new FolderSize(currentFolderSize, System.currentTimeMillis()));
                }
            };
        }
    }
}
