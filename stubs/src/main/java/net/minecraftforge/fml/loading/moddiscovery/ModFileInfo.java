// Stand-in for Forge 1.18.2: net.minecraftforge.fml.loading.moddiscovery.ModFileInfo.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import java.util.ArrayList;
import java.util.List;

public class ModFileInfo implements IModFileInfo {
    private final IModFile file;
    private final List<IModInfo> mods = new ArrayList<>();

    public ModFileInfo(IModFile file) {
        this.file = file;
    }

    @Override
    public List<IModInfo> getMods() {
        return this.mods;
    }

    @Override
    public IModFile getFile() {
        return this.file;
    }
}
