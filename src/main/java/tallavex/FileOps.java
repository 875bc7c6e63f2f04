package tallavex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file layer on JSR-75 (FileConnection). Paths are written without the "file:///" prefix,
 * as the device names them: a root from the registry or Config.rootFsNames, then folders, for
 * example "c/Pictures/a.bmp" or "e:/a.bmp"; a bare drive such as "e:" stands for "e:/".
 * Open files are addressed by an int handle; each open file is one FileOps in the table.
 */
public class FileOps {

    /** 2 when the JSR-75 file API is present, 0 when no file API was found. */
    static int apiType;
    /** Number of roots the registry reported. */
    static int rootFSCount;
    /** The base disk: the root that program folders (Pictures, Fonts …) are made under. */
    static String rootPath = "";

    static String[] roots = new String[0];
    static Vector openFiles = new Vector();

    String url;
    FileConnection conn;
    InputStream in;
    OutputStream out;
    int pos;

    static String url(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith(":")) {
            path = path + "/";
        }
        return "file:///" + path;
    }

    static FileConnection connect(String path, int mode) throws IOException {
        return (FileConnection) Connector.open(url(path), mode);
    }

    /** Finds the file API and its roots; rootPath becomes the first root. */
    static void rootDetect() {
        rootFSCount = 0;
        // The class probe comes first. Where JSR-75 is absent the Throwable is caught, rootFSCount
        // stays 0 and apiType keeps its value.
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            roots = listRoots();
            apiType = 2;
            rootFSCount = roots.length;
            if (rootFSCount > 0) {
                rootPath = roots[0];
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Takes the base disk from Config.rootFsNames when one of its names is a root, so that the
     * stored settings (record 8, the index of rootPath in that table) find it again.
     */
    static void detectRootPath() {
        // Names are tried in the order of Config.rootFsNames, so an earlier name wins. With no
        // match, rootPath keeps its value.
        for (int i = 0; i < Config.rootFsNames.length; i++) {
            for (int j = 0; j < roots.length; j++) {
                if (Config.rootFsNames[i].equals(roots[j])) {
                    rootPath = Config.rootFsNames[i];
                    return;
                }
            }
        }
    }

    static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] names = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    static String[] listRoots() throws IOException {
        return toArray(FileSystemRegistry.listRoots());
    }

    /** Names in a folder; sub-folders end with "/". */
    static String[] list(String path) throws IOException {
        // The connection is closed in finally, also when list throws.
        FileConnection fc = connect(path, Connector.READ);
        try {
            return toArray(fc.list());
        } finally {
            fc.close();
        }
    }

    static boolean isDirectory(String path) throws IOException {
        FileConnection fc = connect(path, Connector.READ);
        try {
            return fc.isDirectory();
        } finally {
            fc.close();
        }
    }

    /** Size in bytes of a file, 0 for a folder, -1 when there is none. */
    static int exists(String path) {
        // Any failure, such as an unreachable root, counts as no file. An empty file also gives 0,
        // the same as a folder.
        try {
            FileConnection fc = connect(path, Connector.READ);
            try {
                if (!fc.exists()) {
                    return -1;
                }
                if (fc.isDirectory()) {
                    return 0;
                }
                return (int) fc.fileSize();
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    static void makeDirectory(String path) throws IOException {
        // A folder URL needs the trailing "/" for mkdir.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        FileConnection fc = connect(path, Connector.READ_WRITE);
        try {
            fc.mkdir();
        } finally {
            fc.close();
        }
    }

    static void delete(String path) throws IOException {
        FileConnection fc = connect(path, Connector.READ_WRITE);
        try {
            fc.delete();
        } finally {
            fc.close();
        }
    }

    /** Renames in place; only the name after the last "/" of newPath is used. */
    static void rename(String path, String newPath) throws IOException {
        FileConnection fc = connect(path, Connector.READ_WRITE);
        try {
            // FileConnection.rename takes a bare name, so a file cannot be moved to another folder
            // this way.
            fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
        } finally {
            fc.close();
        }
    }

    static void copyFile(String from, String to) throws IOException {
        int h = open(from);
        // The whole file is held in memory.
        byte[] data = new byte[size(h)];
        read(h, data, 0, data.length);
        close(h);
        // The target is deleted first so that no bytes of a longer old file remain after the copy.
        if (exists(to) >= 0) {
            delete(to);
        }
        h = open(to);
        write(h, data, 0, data.length);
        close(h);
    }

    /**
     * Opens a file for reading or writing and returns its handle. The connection is made by the
     * first read, seek or size (read only) or the first write (which creates the file).
     */
    static int open(String path) throws IOException {
        FileOps f = new FileOps();
        // No I/O is done here; a missing or unreadable file only fails at the first read, seek,
        // size or write.
        f.url = url(path);
        // The first freed slot is reused, so the number of a closed handle can come back for
        // another file.
        for (int h = 0; h < openFiles.size(); h++) {
            if (openFiles.elementAt(h) == null) {
                openFiles.setElementAt(f, h);
                return h;
            }
        }
        openFiles.addElement(f);
        return openFiles.size() - 1;
    }

    static FileOps file(int handle) throws IOException {
        // elementAt is reached only for an index in range, because || stops before it otherwise.
        if (handle < 0 | handle >= openFiles.size() || openFiles.elementAt(handle) == null) {
            throw new IOException("bad handle");
        }
        return (FileOps) openFiles.elementAt(handle);
    }

    void closeStreams() throws IOException {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } finally {
            in = null;
            out = null;
            // The fields are cleared in finally, so the file can still be reopened after a close
            // that failed.
            if (conn != null) {
                conn.close();
            }
            conn = null;
        }
    }

    void startReading() throws IOException {
        // Switching from writing to reading closes the output first, and reading starts again at
        // byte 0.
        if (in == null) {
            closeStreams();
            conn = (FileConnection) Connector.open(url, Connector.READ);
            in = conn.openInputStream();
            pos = 0;
        }
    }

    static int size(int handle) throws IOException {
        FileOps f = file(handle);
        // This reuses whatever connection is open, read or write, and leaves the read position as
        // it is.
        if (f.conn == null) {
            f.conn = (FileConnection) Connector.open(f.url, Connector.READ);
        }
        return (int) f.conn.fileSize();
    }

    /** Reads up to len bytes, as many as the file still has; -1 when it is at its end. */
    static int read(int handle, byte[] buf, int off, int len) throws IOException {
        FileOps f = file(handle);
        f.startReading();
        int total = 0;
        // InputStream.read may return fewer bytes than asked, so the loop runs until len is
        // reached or the file ends.
        while (total < len) {
            int n = f.in.read(buf, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        f.pos += total;
        // This gives -1 only when nothing could be read; len 0 gives 0.
        if (total == 0 && len > 0) {
            return -1;
        }
        return total;
    }

    /** Moves the read position to offset bytes from the start of the file. */
    static void seek(int handle, int offset) throws IOException {
        FileOps f = file(handle);
        f.startReading();
        // A stream cannot go back, so a backward seek reopens and skips from the start. For
        // example, moving from pos 100 to offset 40 reopens and skips 40.
        if (offset < f.pos) {
            f.closeStreams();
            f.startReading();
        }
        while (f.pos < offset) {
            long n = f.in.skip(offset - f.pos);
            // skip may return 0 before the end, so reading one byte tells the end apart. At the
            // end, pos stays below offset.
            if (n <= 0) {
                if (f.in.read() < 0) {
                    break;
                }
                n = 1;
            }
            f.pos += (int) n;
        }
    }

    static void write(int handle, byte[] buf, int off, int len) throws IOException {
        FileOps f = file(handle);
        // The first write reopens for writing and creates a missing file. Later writes continue on
        // the same stream.
        if (f.out == null) {
            f.closeStreams();
            f.conn = (FileConnection) Connector.open(f.url, Connector.READ_WRITE);
            if (!f.conn.exists()) {
                f.conn.create();
            }
            f.out = f.conn.openOutputStream();
        }
        f.out.write(buf, off, len);
    }

    static void close(int handle) throws IOException {
        FileOps f = file(handle);
        // The slot is freed before closing, so the handle is released even when closeStreams
        // throws.
        openFiles.setElementAt(null, handle);
        f.closeStreams();
    }
}
