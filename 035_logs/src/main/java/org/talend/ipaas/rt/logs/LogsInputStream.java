/*
 * Presents an ordered, growing list of log files as one byte stream that can resume at a saved
 * file and byte offset. Whenever it needs a file it asks the supplier for the current list, so
 * files added later are picked up. At the end of one file it moves to the next in that list. At
 * the end of the last file it returns -1 but keeps the file open, so a later read sees bytes
 * appended in the meantime. getCurrentPath and getFileOffset give the position to save for a
 * resume.
 */
package org.talend.ipaas.rt.logs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsInputStream extends InputStream {

    private static final Logger LOG = LoggerFactory.getLogger(LogsInputStream.class);

    private final Supplier<List<Path>> pathsSupplier;
    private Path currentPath;
    /**
     * Bytes consumed from currentPath; reset to 0 whenever another file is opened.
     */
    private long fileOffset;
    private InputStream currentInputStream;

    public LogsInputStream(Supplier<List<Path>> pathsSupplier, Path currentPath, long fileOffset) {
        this.pathsSupplier = pathsSupplier;
        this.currentPath = currentPath;
        this.fileOffset = fileOffset;
    }

    public Path getCurrentPath() {
        return currentPath;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    private void openCurrentFile() throws IOException {
        List<Path> paths = pathsSupplier.get();
        // With no files the stream stays unopened, so read returns -1 and the next call tries
        // again.
        if (paths.isEmpty()) {
            return; // no files yet
        }
        if (currentPath == null) {
            currentPath = paths.get(0);
            fileOffset = 0;
        } else if (!paths.contains(currentPath)) {
            LOG.warn("Logs reading cannot be resumed at {} : file not found", currentPath);
            currentPath = paths.get(0);
            fileOffset = 0;
        }
        currentInputStream = new BufferedInputStream(Files.newInputStream(currentPath));
        if (fileOffset > 0) {
            long skipped = currentInputStream.skip(fileOffset);
            // skip may stop short at end of file; the shortfall is only logged, and fileOffset
            // keeps the requested value.
            if (skipped != fileOffset) {
                LOG.warn("Could not resume {}: offset {} instead of {}", currentPath, skipped, fileOffset);
            }
        }
    }

    private void switchToNextFile(Path nextPath) throws IOException {
        currentInputStream.close();
        currentInputStream = null;
        fileOffset = 0;

        currentPath = nextPath;
        currentInputStream = Files.newInputStream(currentPath);
    }

    private Path getNextPath() {
        List<Path> paths = pathsSupplier.get();
        int index = paths.indexOf(currentPath);
        // An unknown current path gives index -1, which becomes 0 below, so the first file is
        // returned as next.
        if (index == -1) {
            LOG.warn("Could not find {}, open {} as next file", currentPath, paths.get(0));
        }
        index += 1;
        return index < paths.size() ? paths.get(index) : null;
    }

    @Override
    public int read() throws IOException {
        if (currentInputStream == null) {
            openCurrentFile();
        }

        while (currentInputStream != null) {
            int b = currentInputStream.read();
            if (b != -1) {
                fileOffset++;
                return b;
            }

            Path nextPath = getNextPath();
            if (nextPath == null) {
                // At the last file -1 is returned but the stream stays open, so the next call
                // resumes at the same position.
                return -1;
            }
            // recheck the current file in case some logs were appended before switching
            b = currentInputStream.read();
            if (b != -1) {
                fileOffset++;
                return b;
            }
            switchToNextFile(nextPath);
        }

        return -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int len) throws IOException {
        if (currentInputStream == null) {
            openCurrentFile();
        }

        // Arguments are checked after the file is opened, following the InputStream contract; a
        // zero length returns 0 without reading.
        if (bytes == null) {
            throw new NullPointerException();
        } else if (offset < 0 || len < 0 || len > bytes.length - offset) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        while (currentInputStream != null) {
            int b = currentInputStream.read(bytes, offset, len);
            if (b != -1) {
                // b is the number of bytes read, which may be less than len.
                fileOffset += b;
                return b;
            }

            Path nextPath = getNextPath();
            if (nextPath == null) {
                return -1;
            }
            // recheck the current file in case some logs were appended before switching
            b = currentInputStream.read(bytes, offset, len);
            if (b != -1) {
                fileOffset += b;
                return b;
            }
            switchToNextFile(nextPath);
        }

        return -1;
    }

    @Override
    public void close() throws IOException {
        if (currentInputStream != null) {
            currentInputStream.close();
        }
    }

    /**
     * Reads bytes up to a line feed and drops carriage returns. The bytes are decoded as UTF-8
     * only once the line is complete, so a multi-byte character split across reads stays intact.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int c = read();
        while (c != 0x0A && c != -1) {
            if (c != 0x0D) {
                byteArrayOutputStream.write(c);
            }
            c = read();
            // At end of data in the middle of a line it sleeps 10 ms and reads once more, giving a
            // writer time to finish the line. If the result is still -1, the loop ends and the
            // partial line is returned.
            if (c == -1) {
                // wait a bit before retrying
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                c = read();
                // ok, now we give up...
            }
        }
        // Returns null only when end of data comes before any byte; an empty line returns an empty
        // string.
        if (c == -1 && byteArrayOutputStream.size() == 0) {
            return null;
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

}
