// Stand-in for Minecraft 1.18.2: net.minecraft.Util (only what the mod uses).
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Util {
    /** NIL_UUID */
    public static final UUID f_137441_ = new UUID(0L, 0L);
    /**
     * An unbounded cached pool whose threads all share one name, unlike Minecraft's sized
     * fork-join pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    /** getMillis */
    public static long m_137550_() {
        return System.nanoTime() / 1000000L;
    }

    /** getEpochMillis */
    public static long m_137574_() {
        return System.currentTimeMillis();
    }

    /** backgroundExecutor */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    /** safeReplaceFile: current goes to backup, the new file takes its place, the backup is dropped */
    public static void m_137462_(java.io.File current, java.io.File latest, java.io.File backup) {
        java.nio.file.Path currentPath = current.toPath();
        java.nio.file.Path latestPath = latest.toPath();
        java.nio.file.Path backupPath = backup.toPath();
        try {
            java.nio.file.Files.deleteIfExists(backupPath);
            if (java.nio.file.Files.exists(currentPath)) {
                java.nio.file.Files.move(currentPath, backupPath);
            }
            java.nio.file.Files.move(latestPath, currentPath);
            java.nio.file.Files.deleteIfExists(backupPath);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** getPlatform */
    public static OS m_137581_() {
        String name = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        // Never gives SOLARIS, which Minecraft returns for Solaris and SunOS names.
        return name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** openUri: no desktop here, so the link is only shown */
        public void m_137646_(String uri) {
            // Only prints the link; Minecraft launches it with the platform's opener.
            System.out.println("[open link] " + uri);
        }
    }

    /** make(T, Consumer) */
    public static <T> T m_137469_(T object, Consumer<T> consumer) {
        consumer.accept(object);
        return object;
    }
}
