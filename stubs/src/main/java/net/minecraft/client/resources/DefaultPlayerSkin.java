// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.DefaultPlayerSkin (only what the mod uses).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE_SKIN_LOCATION = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation ALEX_SKIN_LOCATION = new ResourceLocation("textures/entity/alex.png");

    public static ResourceLocation m_118626_() {
        return STEVE_SKIN_LOCATION;
    }

    public static ResourceLocation m_118627_(UUID uuid) {
        return isAlexDefault(uuid) ? ALEX_SKIN_LOCATION : STEVE_SKIN_LOCATION;
    }

    public static String m_118629_(UUID uuid) {
        return isAlexDefault(uuid) ? "slim" : "default";
    }

    private static boolean isAlexDefault(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }
}
