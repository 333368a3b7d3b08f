/*
 * Checks the order in which UpdateInstallSession.writeAndCommit drives a Session, with a fake that
 * records each step in steps and throws from the one named in failing. Written bytes land in
 * written; closing the input and the output is recorded but never fails.
 */
package com.pelnorex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpdateInstallSessionTest {
    private final List<String> steps = new ArrayList<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private String failing;

    /**
     * Records before throwing, so a failing step still shows in the list.
     */
    private void step(String name) throws IOException {
        steps.add(name);
        if (name.equals(failing)) {
            throw new IOException(name);
        }
    }

    private final UpdateInstallSession.Session session = new UpdateInstallSession.Session() {
        @Override
        public OutputStream openWrite(long sizeBytes) {
            steps.add("openWrite " + sizeBytes);
            return new OutputStream() {
                @Override
                public void write(int value) {}

                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    step("write");
                    written.write(bytes, offset, length);
                }

                @Override
                public void close() {
                    steps.add("close output");
                }
            };
        }

        @Override
        public void fsync(OutputStream output) throws IOException {
            step("fsync");
        }

        @Override
        public void commit() throws IOException {
            step("commit");
        }

        @Override
        public void abandon() {
            steps.add("abandon");
        }

        @Override
        public void close() throws IOException {
            step("close");
        }
    };

    private void writeAndCommit() throws Exception {
        // Three bytes with sizeBytes 3; close is overridden to record when writeAndCommit releases
        // the input.
        UpdateInstallSession.writeAndCommit(new ByteArrayInputStream("apk".getBytes(UTF_8)) {
            @Override
            public void close() {
                steps.add("close input");
            }
        }, 3, session);
    }

    @Test
    public void commitsOnlyAfterEveryByteIsWrittenSyncedAndClosed() throws Exception {
        writeAndCommit();
        assertEquals("apk", written.toString("UTF-8"));
        // Output and input are closed before commit, and the session is closed last.
        assertEquals(
            List.of("openWrite 3", "write", "fsync", "close output", "close input", "commit", "close"),
            steps
        );
    }

    @Test
    public void failingWriteOrFsyncAbandonsAndRethrows() {
        // For either failure the last three steps are closing the input, closing the session, then
        // abandoning, and commit never runs.
        for (String step : new String[] {"write", "fsync"}) {
            steps.clear();
            failing = step;
            assertEquals(step, assertThrows(IOException.class, this::writeAndCommit).getMessage());
            assertFalse(steps.contains("commit"));
            assertEquals(List.of("close input", "close", "abandon"), steps.subList(steps.size() - 3, steps.size()));
        }
    }

    @Test
    public void closeThatFailsAfterCommitDoesNotAbandon() {
        // A close failing after commit is rethrown without an abandon, and the steps match the
        // successful order.
        failing = "close";
        assertEquals("close", assertThrows(IOException.class, this::writeAndCommit).getMessage());
        assertEquals(
            List.of("openWrite 3", "write", "fsync", "close output", "close input", "commit", "close"),
            steps
        );
    }
}
