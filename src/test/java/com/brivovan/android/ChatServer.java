package com.brivovan.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import backend.Server;

/**
 * The app's chat server for the tests and the start command: Debian's prosody
 * (stubs/xmpp/prosody.sh) on a free loopback port, started once per JVM and stopped at its exit,
 * with an account for every user of the backend replacement and the app's chat password.
 */
final class ChatServer {

    static final String PORT_PROPERTY = "brivovan.chat.port";
    private static final String SCRIPT = "stubs/xmpp/prosody.sh";

    /** Call before Server.start, so that the seed users get their accounts too. */
    static synchronized void start() throws IOException {
        if (Server.onUserCreated != null) {
            return; // started by another sandbox of this JVM
        }
        String password = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8)
                .replaceFirst("(?s).*name=\"chat_password\"[^>]*>([^<]*)<.*", "$1");
        Path dir = Files.createTempDirectory("brivovan-chat");
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            run(SCRIPT, "stop", dir.toString());
            run("rm", "-rf", dir.toString());
        }));
        run(SCRIPT, "start", dir.toString(), String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        Set<Integer> registered = ConcurrentHashMap.newKeySet(); // each sandbox's backend counts ids from 1
        Server.onUserCreated = id -> {
            if (registered.add(id)) run(SCRIPT, "register", dir.toString(), String.valueOf(id), password);
        };
    }

    /** Runs the command, failing with its output. */
    private static void run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
