// Stand-in for Forge 1.18.2: net.minecraftforge.fml.loading.moddiscovery.ModInfo.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModInfo implements IModInfo {
    private final ModFileInfo owningFile;
    private final String modId;
    private final String displayName;
    private final String description;
    private final ArtifactVersion version;

    public ModInfo(ModFileInfo owningFile, String modId, String displayName, String description, String version) {
        this.owningFile = owningFile;
        this.modId = modId;
        this.displayName = displayName;
        this.description = description;
        this.version = new DefaultArtifactVersion(version);
        if (owningFile != null) {
            owningFile.getMods().add(this);
        }
    }

    @Override
    public IModFileInfo getOwningFile() {
        return this.owningFile;
    }

    @Override
    public String getModId() {
        return this.modId;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public ArtifactVersion getVersion() {
        return this.version;
    }

    @Override
    public String getNamespace() {
        // Always the mod id here; Forge reads an optional namespace from the mod's metadata,
        // defaulting to the id.
        return this.modId;
    }
}
