/*
 * Copies an input stream into an install session's output stream, syncs it, and commits,
 * abandoning the session if any step before the commit fails. The input and the session are closed
 * by try-with-resources on every path. expectedSize is only passed to openWrite and is not
 * compared with the bytes copied.
 */
package com.pelnorex.app;

import java.io.InputStream;
import java.io.OutputStream;

final class UpdateInstallSession {
    interface Session extends AutoCloseable {
        OutputStream openWrite(long sizeBytes) throws Exception;

        void fsync(OutputStream output) throws Exception;

        void commit() throws Exception;

        void abandon() throws Exception;

        @Override
        void close() throws Exception;
    }

    static void writeAndCommit(InputStream input, long expectedSize, Session session)
        throws Exception {
        boolean committed = false;
        try {
            try (Session ownedSession = session) {
                try (InputStream ownedInput = input; OutputStream output = session.openWrite(expectedSize)) {
                    byte[] buffer = new byte[32 * 1024];
                    while (true) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        if (read > 0) {
                            output.write(buffer, 0, read);
                        }
                    }
                    // fsync runs while the output stream is still open, before the inner try
                    // closes it.
                    session.fsync(output);
                }
                // commit runs only after the output stream and input have been closed.
                session.commit();
                committed = true;
            }
        } catch (Exception error) {
            // A session that never reached commit is abandoned; a failing close after commit is not.
            if (!committed) {
                try {
                    session.abandon();
                } catch (Exception abandonError) {
                    error.addSuppressed(abandonError);
                }
            }
            throw error;
        }
    }
}
