package com.briribex.echoes;

import host.Console;
import host.Launcher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the mod through the launcher in a fresh world and acts as the player would. */
abstract class HostTest {
    /**
     * A new directory per test gives each test a fresh world.
     */
    @TempDir
    Path dir;
    Launcher host;

    @BeforeEach
    void boot() {
        // Output is only captured, not printed.
        Console.setEcho(false);
        host = Launcher.boot(dir);
        // Drops the boot output so the first run returns only its own lines.
        Console.drain();
    }

    @AfterEach
    void shutDown() {
        // host is null when boot threw.
        if (host != null) host.run("stop");
    }

    /** Runs the actions and returns what they printed. */
    List<String> run(String... actions) {
        // Output of all the actions comes back together; draining clears it for the next call.
        for (String action : actions) host.run(action);
        return Console.drain();
    }

    /** Stops the server and starts it again over the same world. */
    void restart() {
        host.run("stop");
        // Booting over the same directory keeps saved data such as the opening's seen flag.
        host = Launcher.boot(dir);
        Console.drain();
    }

    /**
     * Substring match, case-sensitive, keeping the lines' order.
     */
    static List<String> matching(List<String> lines, String part) {
        List<String> out = new ArrayList<>();
        for (String line : lines) if (line.contains(part)) out.add(line);
        return out;
    }
}
