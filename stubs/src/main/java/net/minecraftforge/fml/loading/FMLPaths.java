// Stand-in for Forge 1.18.2: net.minecraftforge.fml.loading.FMLPaths (folders under the working directory).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Forge fixes these paths once at launch; this stub re-reads forge.gameDir on each call.
        Path root = Paths.get(System.getProperty("forge.gameDir", ".")).toAbsolutePath().normalize();
        Path path = this.relative.isEmpty() ? root : root.resolve(this.relative);
        if (this != FMLCONFIG && !Files.isDirectory(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return path;
    }
}
