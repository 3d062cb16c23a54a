// Stand-in for Minecraft 1.18.2: net.minecraft.server.packs.resources.Resource (only what the mod uses).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.Closeable;
import java.io.InputStream;

public interface Resource extends Closeable {
    /** getLocation */
    ResourceLocation m_7843_();

    /** getInputStream */
    InputStream m_6679_();

    /** getSourceName */
    String m_7816_();
}
