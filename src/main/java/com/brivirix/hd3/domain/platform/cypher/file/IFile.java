/*
 * Lets callers read and write one file through streams without knowing where it lives, and copyTo
 * streams one IFile into another.
 */
package com.brivirix.hd3.domain.platform.cypher.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file the app can read or write: on disk, in memory or behind a content URI.
 */
public interface IFile {
    boolean exists();

    long length();

    boolean delete();

    boolean createNewFile() throws IOException;

    InputStream newBufferedInputStream() throws IOException;

    OutputStream newBufferedOutputStream() throws IOException;

    /**
     * The URI the file is known by, as a string; it is the key of an upload.
     */
    String getContentUri();

    static void copyTo(IFile src, IFile dst) throws IOException {
        // The destination opens only after the source does, so a source that cannot open throws
        // before anything is written, and try-with-resources closes both streams even when the
        // copy fails.
        try (InputStream in = src.newBufferedInputStream(); OutputStream out = dst.newBufferedOutputStream()) {
            in.transferTo(out);
        }
    }
}
