// Stand-in for Minecraft 1.18.2: net.minecraft.client.resources.SkinManager (only what the mod uses).
package net.minecraft.client.resources;

import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import java.io.File;
import java.util.Map;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private final TextureManager textureManager;
    private final File skinsDirectory;
    private final MinecraftSessionService sessionService;

    public SkinManager(TextureManager textureManager, File skinsDirectory, MinecraftSessionService sessionService) {
        this.textureManager = textureManager;
        this.skinsDirectory = skinsDirectory;
        this.sessionService = sessionService;
    }

    public ResourceLocation m_118825_(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        String hash = Hashing.sha1().hashUnencodedChars(texture.getUrl()).toString();
        ResourceLocation location = new ResourceLocation("skins/" + hash);
        // Only a SimpleTexture is registered: unlike Minecraft, nothing is downloaded or saved to
        // the skins directory.
        if (this.textureManager.m_174786_(location, null) == null) {
            this.textureManager.m_118495_(location, new SimpleTexture(location));
        }
        return location;
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        if (this.sessionService == null) {
            return Maps.newHashMap();
        }
        return this.sessionService.getTextures(profile, false);
    }
}
