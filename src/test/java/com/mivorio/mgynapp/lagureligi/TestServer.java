/*
 * Keeps one MediaServer on port 8000 for the whole run, serving a temporary folder that is
 * refilled from stubs/mediaserver/files on every start(). Tests change what it serves through
 * setList or stop it with stop(), and a later start() restores both the files and the server.
 */
package com.mivorio.mgynapp.lagureligi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mediaserver.MediaServer;

/**
 * The media server that the shipped track arrays name (localhost:8000), serving a copy of
 * stubs/mediaserver/files that a test may change. One per test run.
 */
final class TestServer {
    static File folder;
    private static MediaServer server;

    private TestServer() {
    }

    /** Starts it if it isn't running, serving the shipped files again. */
    static synchronized void start() throws IOException {
        if (folder == null) {
            // Created once and reused, so a restarted server is given the same folder.
            folder = Files.createTempDirectory("media").toFile();
        }
        for (File file : new File("stubs/mediaserver/files").listFiles()) {
            // REPLACE_EXISTING overwrites a list.m3u that setList changed.
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (server == null) {
            server = new MediaServer(8000, folder);
            server.start();
        }
    }

    static synchronized void stop() {
        server.stop();
        server = null;
    }

    /** Serves that m3u list from now on. */
    static void setList(String m3u) throws IOException {
        Files.write(new File(folder, "list.m3u").toPath(), m3u.getBytes("UTF-8"));
    }
}
