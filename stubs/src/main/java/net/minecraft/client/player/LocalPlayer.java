// Stand-in for Minecraft 1.18.2: net.minecraft.client.player.LocalPlayer (only what the mod uses; closing a menu closes
// it on the server as its packet would).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraftforge.server.ServerLifecycleHooks;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();
    protected final Minecraft f_108619_;
    private int permissionLevel;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_105144_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** setPermissionLevel */
    public void m_108648_(int level) {
        this.permissionLevel = level;
    }

    @Override
    public boolean m_20310_(int level) {
        return this.permissionLevel >= level;
    }

    // The server sends the operator level as entity event 24 + level.
    @Override
    public void m_7822_(byte event) {
        if (event >= 24 && event <= 28) {
            this.m_108648_(event - 24);
        } else {
            super.m_7822_(event);
        }
    }

    /** setExperienceValues, as the server's set experience packet sets them */
    public void m_108644_(float progress, int total, int level) {
        this.f_36080_ = progress;
        this.f_36079_ = total;
        this.f_36078_ = level;
    }

    public boolean m_108633_() {
        net.minecraft.world.entity.Entity vehicle = this.m_20202_();
        return this.m_20159_() && vehicle instanceof PlayerRideableJumping jumping && jumping.m_7132_();
    }

    @Override
    public boolean m_6144_() {
        return this.f_108618_ != null && this.f_108618_.f_108573_;
    }

    // respawn (the death screen's button): the server's player list respawns the dead player, as the client command
    // packet would.
    public void m_7583_() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null ? null : server.m_6846_().m_11259_(this.m_142081_());
        if (sender != null && sender.m_21223_() <= 0.0F) {
            server.m_6846_().m_11236_(sender, false);
        }
    }

    // closeContainer: the server's player closes the same menu, then the client's copy closes.
    @Override
    public void m_6915_() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = server == null ? null : server.m_6846_().m_11259_(this.m_142081_());
        if (sender != null && sender.f_36096_ != sender.f_36095_ && sender.f_36096_.f_38840_ == this.f_36096_.f_38840_) {
            sender.m_6915_();
        }
        super.m_6915_();
    }
}
