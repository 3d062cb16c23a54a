// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftProfileTexture (only what the mod uses).
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }

    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url) {
        this(url, null);
    }

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    // A metadata value of the texture (for a skin, "model" is "slim" for the slim arms), or null.
    public String getMetadata(String key) {
        return this.metadata == null ? null : this.metadata.get(key);
    }

    public String getUrl() {
        return this.url;
    }
}
