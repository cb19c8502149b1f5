package com.zalneren.callsautoresponder;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts stubs/server.py (the stand-in for the app's servers) on port 80 of this machine once per
 * test JVM; surefire maps the URLs' host collector.example to 127.0.0.1 (stubs/hosts).
 */
public final class StubServer {
    public static final File LOG = new File("target/stub-server-received.log");
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        if (process == null && !isUp()) {
            process = new ProcessBuilder("python3", "stubs/server.py", "--port", "80", "--log", LOG.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.out")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 100 && !isUp(); i++) {
                Thread.sleep(100);
            }
        }
    }

    private static boolean isUp() {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The POSTs the server recorded so far, one JSON line each. */
    public static List<String> received() throws Exception {
        return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }
}
