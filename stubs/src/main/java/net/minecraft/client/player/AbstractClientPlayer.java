// Stand-in for Minecraft 1.18.2: net.minecraft.client.player.AbstractClientPlayer (only what the mod uses).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    @Nullable
    private PlayerInfo playerInfo;
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = this.m_108558_();
        return info != null && info.m_105325_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = this.m_108558_();
        return info != null && info.m_105325_() == GameType.CREATIVE;
    }

    @Nullable
    protected PlayerInfo m_108558_() {
        if (this.playerInfo == null && Minecraft.m_91087_().m_91403_() != null) {
            this.playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(this.m_142081_());
        }
        return this.playerInfo;
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = this.m_108558_();
        return info == null ? DefaultPlayerSkin.m_118627_(this.m_142081_()) : info.m_105337_();
    }

}
