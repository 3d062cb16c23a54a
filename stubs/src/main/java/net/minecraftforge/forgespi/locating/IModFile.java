// Stand-in for Forge 1.18.2: net.minecraftforge.forgespi.locating.IModFile.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    // Resolves a path inside the mod file's resources (it may not exist).
    Path findResource(String... pathName);

    String getFileName();
}
