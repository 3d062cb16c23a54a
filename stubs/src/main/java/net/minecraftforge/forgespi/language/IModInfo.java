// Stand-in for Forge 1.18.2: net.minecraftforge.forgespi.language.IModInfo.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    IModFileInfo getOwningFile();

    String getModId();

    String getDisplayName();

    String getDescription();

    ArtifactVersion getVersion();

    String getNamespace();
}
