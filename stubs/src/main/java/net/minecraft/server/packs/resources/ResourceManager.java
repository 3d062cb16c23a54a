// Stand-in for Minecraft 1.18.2: net.minecraft.server.packs.resources.ResourceManager (only what the mod uses).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public interface ResourceManager {
    /** getNamespaces */
    Set<String> m_7187_();

    /** getResource */
    Resource m_142591_(ResourceLocation location) throws IOException;

    /** hasResource */
    boolean m_7165_(ResourceLocation location);

    /** getResources: every pack's copy */
    List<Resource> m_7396_(ResourceLocation location) throws IOException;

    /** listResources: ids under a folder whose file name passes the filter */
    Collection<ResourceLocation> m_6540_(String path, Predicate<String> filter);
}
