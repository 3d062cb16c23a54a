// Stand-in for Forge 1.18.2: net.minecraftforge.forgespi.language.IModFileInfo.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();
}
