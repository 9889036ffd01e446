/*
 * Keeps fixed-size data files in the app's files directory. create makes a zero-filled file once,
 * and the two open methods return buffered streams that start at a byte offset inside that file.
 */
package jp.ralrerel.musashi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

class FileStore {
    private static File file(String name) {
        return new File(GameView.appContext.getFilesDir(), name);
    }

    static void create(String name, int size) {
        File f = file(name);
        // An existing file keeps whatever size it has; only a missing file is written.
        if (f.exists()) return;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        } catch (IOException e) {
        }
    }

    static DataOutputStream openOutput(String name, int offset) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file(name), "rw");
        // Writes overwrite bytes in place from offset without truncating the file, and the stream
        // is buffered, so callers must flush or close it.
        f.seek(offset);
        return new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(f.getChannel())));
    }

    static DataInputStream openInput(String name, int offset) throws IOException {
        FileInputStream in = new FileInputStream(file(name));
        in.skip(offset);
        return new DataInputStream(new BufferedInputStream(in));
    }

    static void commit() {
    }
}
