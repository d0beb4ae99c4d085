/*
 * Saves text to a file by writing a temporary file first and then moving it over the target. The
 * static writeUtf8 is the whole API, and the class cannot be instantiated.
 */
package com.branovo.veilcollector.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class AtomicFileWriter {
    private AtomicFileWriter() {
    }

    /**
     * Writes the text to the temporary file and then moves it over the target, so a failed write
     * leaves the existing target untouched. On failure the temporary file is removed.
     */
    public static void writeUtf8(Path target, Path temporary, String content) throws IOException {
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            try {
                // ATOMIC_MOVE makes the replacement a single step, so no reader of the target ever
                // sees a half-written file.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // Some file systems refuse atomic moves. There the target is still replaced, but
                // only after the full content is already on disk.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // A cleanup failure is attached to the original exception, which is rethrown.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException cleanupException) {
                exception.addSuppressed(cleanupException);
            }
            throw exception;
        }
    }
}
