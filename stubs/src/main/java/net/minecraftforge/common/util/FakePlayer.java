// Stand-in for Forge 1.18.2: net.minecraftforge.common.util.FakePlayer (a server player no client stands behind).
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_142572_(), level, name);
    }
}
