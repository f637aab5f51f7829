/*
 * Runs GameServer as a separate java process that tests can restart and whose data they can
 * change. start picks a free port once and keeps it for every later start, so the jackpot.api
 * property stays valid across restarts. stop ends the process, which drops every token it gave
 * out. write changes the files the server reads at each request.
 */
package com.cocos.game;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The game-server stand-in (stubs/server/GameServer.java) as the tests run it: one process on a
 * free port of this machine, the app pointed at it through jackpot.api, data in target/server-data.
 */
final class StubServer {
    private static final Path DATA = Paths.get("target", "server-data");
    /**
     * 0 means no port has been chosen yet. Once chosen, the port is kept for the rest of the JVM.
     */
    private static int port;
    private static Process process;

    private StubServer() {}

    static synchronized void start() throws Exception {
        // Does nothing while a server runs, so every @Before can call it.
        if (process != null) return;
        if (port == 0) {
            // Binding port 0 lets the system pick a free port. The socket is closed again so the
            // server process can bind that port.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            System.setProperty("jackpot.api", "http://127.0.0.1:" + port + "/t2api");
            // Ends a still-running server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (process != null) process.destroy();
            }));
        }
        // The data directory must exist before write puts files in it.
        Files.createDirectories(DATA);
        // Runs the source file straight with this JVM's java launcher, passing the port and data
        // directory as arguments. The path is taken relative to the working directory, and
        // inheritIO sends the server's output to the test output.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/GameServer.java", String.valueOf(port), DATA.toString()).inheritIO().start();
        // Waits until a connection is accepted, trying up to 300 times 100 ms apart, which is
        // about 30 s.
        for (int i = 0; i < 300; i++) {
            try (Socket up = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the game server stand-in did not start");
    }

    /** Stops the server; it forgets the tokens it gave. */
    static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        // Waits for the process to end, so the port is free before the next start.
        process.waitFor();
        process = null;
    }

    /** Writes a data file, or removes it for null. */
    static void write(String file, String json) throws IOException {
        // A removed file makes the server answer {"data":{}} for that call.
        if (json == null) Files.deleteIfExists(DATA.resolve(file));
        else Files.writeString(DATA.resolve(file), json);
    }
}
