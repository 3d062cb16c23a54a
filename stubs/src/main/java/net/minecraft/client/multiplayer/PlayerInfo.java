// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.PlayerInfo (only what the mod uses).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    @Nullable
    private Component tabListDisplayName;
    @Nullable
    private ResourceLocation skinLocation;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return this.profile;
    }

    @Nullable
    public GameType m_105325_() {
        return this.gameMode;
    }

    /** setGameMode, as the server's player-info message sets it */
    void m_105317_(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * skinLocation is never set here, so this is always false and m_105337_ always gives the
     * default skin; Minecraft's class starts loading the profile's skin on these calls.
     */
    public boolean m_105336_() {
        return this.skinLocation != null;
    }

    public ResourceLocation m_105337_() {
        return this.skinLocation == null ? DefaultPlayerSkin.m_118627_(this.profile.getId()) : this.skinLocation;
    }

    @Nullable
    public Component m_105342_() {
        return this.tabListDisplayName;
    }
}
