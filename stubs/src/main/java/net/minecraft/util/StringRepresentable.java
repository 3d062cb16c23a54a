// Stand-in for Minecraft 1.18.2: net.minecraft.util.StringRepresentable (only what the mod uses).
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
