// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerBossEvent (only what the mod uses): a boss bar and the players who see it.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void m_142711_(float progress) {
        super.m_142711_(Mth.m_14036_(progress, 0.0F, 1.0F));
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) {
        this.players.add(player);
    }

    /** removePlayer */
    public void m_6539_(ServerPlayer player) {
        this.players.remove(player);
    }

    /** setVisible */
    public void m_8321_(boolean visible) {
        this.visible = visible;
    }

}
