package selnenor.vault;

import net.minecraftforge.host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The one host all tests share (the mod loads once per JVM): started on first use, it runs typed commands as its
 * player and hands back what they printed.
 */
public final class TestHost {

    private static final Path GAME_DIR = Paths.get("target/host-test");

    private static HostExample host;

    private TestHost() {
    }

    public static synchronized HostExample get() {
        if (host == null) {
            System.setProperty("forge.gameDir", "target/host-test");
            try (Stream<Path> old = Files.exists(GAME_DIR) ? Files.walk(GAME_DIR) : Stream.empty()) {
                // Each run starts from a fresh world and fresh configs.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            try {
                host = new HostExample();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Whether a test has started the host yet. */
    public static synchronized boolean isStarted() {
        return host != null;
    }

    /** Runs one command line as the host's player and returns what it printed (feedback and errors). */
    public static String run(String line) {
        HostExample started = get();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            started.run(line);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
