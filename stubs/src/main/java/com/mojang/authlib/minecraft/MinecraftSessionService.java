// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftSessionService (only what the mod uses).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Map;

public interface MinecraftSessionService {
    /** the textures a profile shows; none are fetched here */
    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);

    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);
}
