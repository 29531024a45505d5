package com.pelnenix.bearing.client.util.file;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's downloaded files: where the asset folder is, and copying, unzipping and deleting
 * files there. Unzipping reports its progress (by entries done) to the delegate it is given.
 */
public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created lazily under the class lock. The instance holds no state; reportProgress uses it as
     * the sender of progress.
     */
    private static FileManager instance;

    private FileManager() {
    }

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * @return the folder all downloaded assets go to, ending with "/": "assets/" in the app's
     * external files folder, or in its internal one when there is no external storage
     */
    public static String getAssetAbsolutePath() {
        Context context = ApplicationDelegate.getContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        // The path ends with a separator so callers can append names directly, for example
        // "<external files>/assets/". It does not make the folder.
        return new File(root, "assets").getAbsolutePath() + File.separator;
    }

    /**
     * @return the folder of one event's own assets, "events/<oid>/" in the asset folder
     */
    public static String getEventAssetAbsolutePath(String eventOid) {
        // For example, oid "e1" gives "<asset folder>events/e1/". The folder is not made here.
        return getAssetAbsolutePath() + "events" + File.separator + eventOid + File.separator;
    }

    /**
     * Copies source to destination, making the destination's folder when needed and replacing
     * an existing file.
     *
     * @return the number of bytes copied
     */
    public static long copy(File source, File destination) throws IOException {
        makeParentFolder(destination);
        // FileOutputStream truncates an existing destination before the copy writes to it.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            return copy(in, out);
        }
    }

    /**
     * Deletes the folder and everything in it. A missing folder is left alone.
     */
    public void deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }
        // listFiles returns null for a plain file or on an I/O error. In that case only the path
        // itself is deleted, so passing a file deletes that file.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // If a child cannot be deleted, its parent's delete fails too. Failures are
                    // logged, never thrown.
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    CCLogger.warn(TAG, "deleteDirectory", "failed to delete " + child);
                }
            }
        }
        if (!directory.delete()) {
            CCLogger.warn(TAG, "deleteDirectory", "failed to delete " + directory);
        }
    }

    /**
     * Makes the folders that the file at path goes in.
     */
    public void ensureDirectoryExistsForFile(String path) {
        File folder = new File(path).getParentFile();
        // A failure is only logged. Writing the file afterwards will then fail on its own.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            CCLogger.warn(TAG, "ensureDirectoryExistsForFile", "failed to make " + folder);
        }
    }

    /**
     * Unzips every entry of the archive into the destination folder, keeping the archive's
     * folder structure. With overwrite false, files already there are kept.
     *
     * @return the destination folder, or null when the archive could not be unzipped
     */
    public File unzipZipArchiveFromPathToPath(String archivePath, String destinationPath, boolean overwrite,
                                              ILongRunningProcessDelegate delegate) {
        File destination = new File(destinationPath);
        try (ZipFile zip = new ZipFile(archivePath)) {
            // The canonical path plus a trailing separator means a sibling such as
            // "/data/dest-other" does not pass the prefix test for "/data/dest".
            String destinationRoot = destination.getCanonicalPath() + File.separator;
            // The count includes folder entries. An archive with no entries never reaches the
            // division, because the loop does not run.
            int total = zip.size();
            int done = 0;
            reportProgress(delegate, 0);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destination, entry.getName());
                // An entry naming a place outside the destination ("../x") is refused.
                if (!target.getCanonicalPath().startsWith(destinationRoot)) {
                    // One refused entry fails the whole unzip and returns null. Entries written
                    // before it stay on disk.
                    throw new IOException("archive entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.exists() && !target.mkdirs()) {
                        throw new IOException("cannot make folder " + target);
                    }
                } else if (overwrite || !target.exists()) {
                    writeEntry(zip, entry, target);
                }
                done++;
                // Integer percent of entries: 3 of 8 gives 37, and the last entry gives 100.
                reportProgress(delegate, done * 100 / total);
            }
            if (DEBUG) {
                CCLogger.log(TAG, "unzipZipArchiveFromPathToPath", String.format("unzipped %s entries of %s into %s", total, archivePath, destinationPath));
            }
            return destination;
        } catch (IOException e) {
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPath", String.format("failed to unzip %s into %s", archivePath, destinationPath), e);
            // Files written before the failure are left in place.
            return null;
        }
    }

    /**
     * Unzips the first file of the archive into the destination folder under targetFilename
     * (an archive holding one database file, whatever its name there). With overwrite false, a
     * file already there is kept.
     *
     * @return the file written, or null when the archive holds no file or could not be unzipped
     */
    public File unzipZipArchiveFromPathToPathWithTargetFilename(String archivePath, String destinationFolder, String targetFilename,
                                                                boolean overwrite, ILongRunningProcessDelegate delegate) {
        File target = new File(destinationFolder, targetFilename);
        try (ZipFile zip = new ZipFile(archivePath)) {
            reportProgress(delegate, 0);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only the first non-folder entry in archive order is used, and its name is
                // ignored, so the target always stays inside destinationFolder.
                if (!entry.isDirectory()) {
                    if (overwrite || !target.exists()) {
                        writeEntry(zip, entry, target);
                    }
                    // The delegate gets 100 even when overwrite is false and the existing file was
                    // kept.
                    reportProgress(delegate, 100);
                    return target;
                }
            }
            // With no file in the archive, progress stays at 0.
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPathWithTargetFilename", "no file in archive " + archivePath);
        } catch (IOException e) {
            CCLogger.error(TAG, "unzipZipArchiveFromPathToPathWithTargetFilename", String.format("failed to unzip %s into %s", archivePath, target), e);
        }
        return null;
    }

    private static void writeEntry(ZipFile zip, ZipEntry entry, File target) throws IOException {
        makeParentFolder(target);
        try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * Makes the folder the file goes in when it is missing.
     *
     * @throws IOException when the folder cannot be made
     */
    private static void makeParentFolder(File file) throws IOException {
        File folder = file.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot make folder " + folder);
        }
    }

    /**
     * This does not close or flush the streams; the callers' try-with-resources blocks close them.
     */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    private static void reportProgress(ILongRunningProcessDelegate delegate, int percent) {
        if (delegate != null) {
            // The sender passed to the delegate is always the FileManager singleton, whoever
            // called the unzip.
            delegate.processDidUpdateToPercentComplete(FileManager.getInstance(), percent);
        }
    }
}
