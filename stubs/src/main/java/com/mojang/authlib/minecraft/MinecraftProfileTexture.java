// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftProfileTexture (only what the mod uses).
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }

    private final String url;

    public MinecraftProfileTexture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
