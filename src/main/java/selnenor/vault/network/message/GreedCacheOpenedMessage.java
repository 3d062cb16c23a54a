/*
 * Plays the effects of a greed cache being opened. On the server, sendToNearbyPlayers sends one
 * message to each player within range of the cache and plays a single sound there. On each
 * receiving client, playEffects spawns a particle burst at the sent position. For the player who
 * opened the cache, it also shows a banner with the tier and reputation. The jackpot flag makes
 * the burst larger and faster and picks a different sound.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class GreedCacheOpenedMessage {
    /**
     * This is the radius around the cache; players farther away get no message.
     */
    private static final double EFFECT_RANGE = 48.0D;
    /**
     * These are the base particle counts and speeds for normal and jackpot bursts.
     * GreedDripParticle scales the counts before use.
     */
    private static final int BURST_PIXEL_COUNT = 90;
    private static final int JACKPOT_BURST_PIXEL_COUNT = 300;
    private static final double BURST_SPEED = 0.22D;
    private static final double JACKPOT_BURST_SPEED = 0.40D;

    private final double x;
    private final double y;
    private final double z;
    private final int tier;
    private final int reputation;
    private final boolean jackpot;
    private final boolean greedChest;
    private final boolean showBanner;

    public GreedCacheOpenedMessage(double x, double y, double z, int tier, int reputation, boolean jackpot,
                                   boolean greedChest, boolean showBanner) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.tier = tier;
        this.reputation = reputation;
        this.jackpot = jackpot;
        this.greedChest = greedChest;
        this.showBanner = showBanner;
    }

    public static void sendToNearbyPlayers(ServerLevel level, BlockPos pos, int tier, int reputation,
                                           boolean jackpot, boolean greedChest, Player opener) {
        // All coordinates sent in the messages and used for the sound come from this one point,
        // not from pos directly.
        Vec3 center = Vec3.m_82512_(pos);

        for (ServerPlayer player : level.m_6907_()) {
            // The test compares against the squared range, 48 × 48 = 2304.
            if (player.m_20238_(center) > EFFECT_RANGE * EFFECT_RANGE) {
                continue;
            }

            // showBanner is true only for the opener, so every nearby player sees the burst but
            // only the opener gets the banner. An opener standing out of range gets no message at
            // all.
            ModNetwork.send(new GreedCacheOpenedMessage(center.f_82479_, center.f_82480_, center.f_82481_,
                    tier, reputation, jackpot, greedChest, player == opener), PacketDistributor.PLAYER.with(() -> player));
        }

        // The sound is played once on the level rather than once per player. Jackpots use a
        // different sound at pitch 1.0, while normal opens play at pitch 1.2.
        if (jackpot) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.2F);
        }
    }

    public static void encode(GreedCacheOpenedMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
        buffer.m_130130_(message.tier);
        buffer.m_130130_(message.reputation);
        buffer.writeBoolean(message.jackpot);
        buffer.writeBoolean(message.greedChest);
        buffer.writeBoolean(message.showBanner);
    }

    /**
     * Java evaluates the arguments left to right, which reproduces encode's order: three doubles,
     * tier, reputation, then jackpot, greedChest and showBanner.
     */
    public static GreedCacheOpenedMessage decode(FriendlyByteBuf buffer) {
        return new GreedCacheOpenedMessage(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean());
    }

    public static void handle(GreedCacheOpenedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> playEffects(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void playEffects(GreedCacheOpenedMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Messages that arrive while no client level exists are dropped without effects.
        if (level == null) {
            return;
        }

        // A jackpot uses a base of 300 particles at speed 0.40, and a normal open uses 90 at 0.22.
        // The count passes through scaleForParticleSetting before the burst is spawned.
        int pixelCount = GreedDripParticle.scaleForParticleSetting(
                message.jackpot ? JACKPOT_BURST_PIXEL_COUNT : BURST_PIXEL_COUNT);
        double speed = message.jackpot ? JACKPOT_BURST_SPEED : BURST_SPEED;
        GreedDripParticle.spawnBurst(level, message.x, message.y, message.z, pixelCount, speed);

        if (message.showBanner) {
            GreedBannerOverlay.showCacheOpened(message.tier, message.reputation, message.jackpot, message.greedChest);
        }
    }
}
