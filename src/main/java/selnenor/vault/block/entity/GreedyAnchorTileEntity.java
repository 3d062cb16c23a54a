/*
 * Block entity that runs a timed summoning ritual and then spawns a GreedTraderEntity above
 * itself, remembering who owns the anchor and which trader it spawned. Callers set the owner and
 * then call startSummoning. The static tick then advances summoningTicks on the server, drawing a
 * shrinking gold ring and playing timed sounds, and after 60 ticks spawns the trader, passing it
 * this position and the owner, before clearing the summoning state. The trader's UUID is kept so
 * despawnTrader can remove it, and tick drops it once the entity is gone. State is saved to NBT
 * under fixed keys and sent to clients through the update tag and packet.
 */
package selnenor.vault.block.entity;

import com.mojang.math.Vector3f;

import selnenor.vault.entity.entity.GreedTraderEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;

import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GreedyAnchorTileEntity extends BlockEntity {

    /**
     * Gold-coloured dust (RGB 1, 0.84, 0) at scale 1.5, used for the summoning ring.
     */
    private static final DustParticleOptions GOLD_PARTICLES =
            new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.0F), 1.5F);
    /**
     * Ritual length in ticks; also the divisor that turns summoningTicks into the 0..1 progress
     * that drives ring shape and sound pitch.
     */
    private static final int SUMMONING_DURATION = 60;

    @Getter private UUID ownerUuid;
    @Getter private UUID traderUuid;
    @Getter private boolean summoning;
    @Getter private int summoningTicks;

    public GreedyAnchorTileEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.GREEDY_ANCHOR_TILE_ENTITY, pos, blockState);
    }

    public void setOwnerUuid(UUID uuid) {
        this.ownerUuid = uuid;
        this.m_6596_();
    }

    public boolean isOwner(Player player) {
        return this.ownerUuid != null && this.ownerUuid.equals(player.m_142081_());
    }

    /**
     * Resetting the counter means a repeated call restarts the ritual from zero; sendUpdates
     * pushes the new state out.
     */
    public void startSummoning() {
        this.summoning = true;
        this.summoningTicks = 0;
        this.sendUpdates();
    }

    /**
     * Only acts on a server world; if the stored UUID no longer resolves to a GreedTraderEntity,
     * no effects play, but the UUID is still cleared.
     */
    public void despawnTrader() {
        if (!(this.f_58857_ instanceof ServerLevel sw)) {
            return;
        }
        if (this.traderUuid != null) {
            var entity = sw.m_8791_(this.traderUuid);
            if (entity instanceof GreedTraderEntity trader) {
                sw.m_8767_(ParticleTypes.f_123767_, trader.m_20185_(), trader.m_20186_() + 1.0,
                        trader.m_20189_(), 30, 0.3, 0.8, 0.3, 0.15);
                sw.m_5594_(null, trader.m_142538_(), SoundEvents.f_11852_,
                        SoundSource.NEUTRAL, 1.0f, 0.8f);
                trader.m_146870_();
            }
            this.traderUuid = null;
            this.m_6596_();
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GreedyAnchorTileEntity te) {
        if (level.m_5776_()) {
            return;
        }
        if (!(level instanceof ServerLevel sw)) {
            return;
        }

        if (te.summoning) {
            te.summoningTicks++;

            // A particle burst on every 4th tick, which gives 15 bursts over the 60-tick ritual.
            if (te.summoningTicks % 4 == 0) {
                spawnSummoningParticles(sw, pos, te.summoningTicks);
            }

            // Three chimes with rising pitch: 0.8 + t/60*0.6 gives 0.95, 1.1 and 1.25 at ticks 15,
            // 30 and 45.
            if (te.summoningTicks == 15 || te.summoningTicks == 30 || te.summoningTicks == 45) {
                sw.m_5594_(null, pos, SoundEvents.f_11736_,
                        SoundSource.BLOCKS, 0.5f, 0.8f + (te.summoningTicks / (float) SUMMONING_DURATION) * 0.6f);
            }

            // Using >= means a counter already past 60, for example one read from NBT, still
            // finishes on the next tick instead of never matching.
            if (te.summoningTicks >= SUMMONING_DURATION) {
                te.spawnTrader(sw, pos);
                te.summoning = false;
                te.summoningTicks = 0;
                te.sendUpdates();
            }
        }

        // Periodically forget a trader that no longer exists.
        if (te.traderUuid != null && level.m_46467_() % 40 == 0) {
            // Checked only when m_46467_() is a multiple of 40; a UUID that no longer resolves to
            // a GreedTraderEntity is dropped and the entity is marked changed.
            var entity = sw.m_8791_(te.traderUuid);
            if (!(entity instanceof GreedTraderEntity)) {
                te.traderUuid = null;
                te.m_6596_();
            }
        }
    }

    private static void spawnSummoningParticles(ServerLevel sw, BlockPos pos, int tick) {
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 1.0;
        double cz = pos.m_123343_() + 0.5;
        float progress = tick / (float) SUMMONING_DURATION;

        // The ring shrinks and gains points as progress rises: at tick 12 (progress 0.2) the
        // radius is 2.0 with 10 points, and at tick 48 (0.8) it is 0.5 with 22 points.
        double radius = 2.5 * (1.0 - progress);
        int points = (int) (6 + 20 * progress);
        for (int i = 0; i < points; i++) {
            // Points are spaced evenly around the circle and the ring turns 0.15 radians per tick;
            // height rises up to 2 blocks above cy with a per-point sine wobble of up to 0.2.
            double angle = 2.0 * Math.PI * i / points + tick * 0.15;
            double px = cx + Math.cos(angle) * radius;
            double pz = cz + Math.sin(angle) * radius;
            double py = cy + progress * 2.0 + Math.sin(tick * 0.25 + i) * 0.2;
            sw.m_8767_(GOLD_PARTICLES, px, py, pz, 1, 0.01, 0.01, 0.01, 0.0);
        }

        // Extra particles above the centre after 40% progress; (int)(3*progress) is 1 from tick
        // 28, 2 from tick 40 and 3 at tick 60.
        if (progress > 0.4) {
            sw.m_8767_(ParticleTypes.f_123744_, cx, cy + 1.0, cz,
                    (int) (3 * progress), 0.15, 0.4, 0.15, 0.01);
        }
    }

    private void spawnTrader(ServerLevel sw, BlockPos pos) {
        // If creation returns null nothing spawns, but tick still clears the summoning state, so
        // the ritual ends without a trader.
        GreedTraderEntity trader = ModEntities.GREED_TRADER.m_20615_(sw);
        if (trader == null) {
            return;
        }

        trader.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5, 0.0f, 0.0f);
        trader.m_21530_();
        trader.setAnchorPos(pos);
        trader.setOwnerUuid(this.ownerUuid);

        sw.m_7967_(trader);
        // The UUID is recorded after the trader is added to the world so that despawnTrader and
        // the periodic check in tick can find it.
        this.traderUuid = trader.m_142081_();
        this.m_6596_();

        sw.m_8767_(ParticleTypes.f_123767_, pos.m_123341_() + 0.5,
                pos.m_123342_() + 2.0, pos.m_123343_() + 0.5, 60, 0.5, 1.2, 0.5, 0.25);
        sw.m_5594_(null, pos, SoundEvents.f_12513_,
                SoundSource.BLOCKS, 1.0f, 1.2f);
    }

    private void sendUpdates() {
        // Does nothing while the entity has no level.
        if (this.f_58857_ == null) {
            return;
        }
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
        this.m_6596_();
    }

    /**
     * The UUIDs are written only when set, and loading treats a missing key as null, so a null
     * owner or trader survives a save and load.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Summoning", this.summoning);
        tag.m_128405_("SummoningTicks", this.summoningTicks);
        if (this.ownerUuid != null) {
            tag.m_128362_("OwnerUuid", this.ownerUuid);
        }
        if (this.traderUuid != null) {
            tag.m_128362_("TraderUuid", this.traderUuid);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.summoning = tag.m_128471_("Summoning");
        this.summoningTicks = tag.m_128451_("SummoningTicks");
        this.ownerUuid = tag.m_128403_("OwnerUuid") ? tag.m_128342_("OwnerUuid") : null;
        this.traderUuid = tag.m_128403_("TraderUuid") ? tag.m_128342_("TraderUuid") : null;
    }

    /**
     * The update tag is the result of m_187482_(), and the packet is built from this entity, so
     * the summoning fields reach clients after sendUpdates.
     */
    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
