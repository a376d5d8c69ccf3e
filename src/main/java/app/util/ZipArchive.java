package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A settings backup: a zip whose entries are the files found directly in the given folders, named
 * by their path under the first folder and marked with Constants.BACKUP_SIGNATURE as their
 * comment. The zip is opened for reading once and stays open until extractTo, so it can still be
 * read after its own file was deleted (a restore empties the folders, which may hold it).
 */
public class ZipArchive {
    private final File file;
    private ZipFile zip = null;

    public ZipArchive(String path) {
        this(new File(path));
    }

    public ZipArchive(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /** Writes the archive; a folder's sub-folders are left out, and so is the archive itself. */
    public void compress(String[] paths) throws IOException {
        String base = new File(paths[0]).getAbsolutePath() + File.separator;
        File self = file.getCanonicalFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String path : paths) {
                File[] files = new File(path).listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (!f.isFile() || f.getCanonicalFile().equals(self)) continue;
                    ZipEntry entry = new ZipEntry(f.getAbsolutePath().substring(base.length()));
                    entry.setComment(Constants.BACKUP_SIGNATURE);
                    out.putNextEntry(entry);
                    try (InputStream in = new FileInputStream(f)) {
                        FileUtils.copyStream(in, out);
                    }
                    out.closeEntry();
                }
            }
        }
    }

    /** True when the archive holds entry name marked with signature; false for any other file. */
    public boolean checkEntry(String name, String signature) {
        try {
            ZipEntry entry = open().getEntry(name);
            return entry != null && signature.equals(entry.getComment());
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes every entry under dir (made as needed, world-readable for the hook) and closes the archive. */
    public void extractTo(String dir) throws IOException {
        ZipFile zip = open();
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File target = new File(dir, entry.getName());
                // An entry naming a place outside dir is skipped.
                if (entry.isDirectory() || !target.getCanonicalPath().startsWith(base)) continue;
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    FileUtils.copyStream(in, out);
                }
                target.setReadable(true, false);
            }
        } finally {
            zip.close();
            this.zip = null;
        }
    }

    private ZipFile open() throws IOException {
        return zip != null ? zip : (zip = new ZipFile(file));
    }
}
