// Stand-in for Forge 1.18.2: net.minecraftforge.fml.loading.moddiscovery.ModFile (a mod's resources folder or jar root).
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.locating.IModFile;

import java.nio.file.Path;

public class ModFile implements IModFile {
    private final Path root;

    public ModFile(Path root) {
        this.root = root;
    }

    @Override
    public Path getFilePath() {
        return this.root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path path = this.root;
        for (String part : pathName) {
            path = path.resolve(part);
        }
        return path;
    }

    @Override
    public String getFileName() {
        return this.root.getFileName() == null ? this.root.toString() : this.root.getFileName().toString();
    }
}
