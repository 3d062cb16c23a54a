/*
 * Builds a hollow cube of mana barrier blocks around the caster's block position and records which
 * positions were actually set, so one scheduled task can later clear just those. Each placement
 * and removal runs through IZonedWorld.runWithBypass. Each is then followed by
 * sendBlockUpdatesToClient, which resyncs the affected chunk for its tracking players in a queued
 * task. If the player has the barrier-damage etching, damage surges are scheduled every 20 ticks
 * around the cast center for the barrier's duration. The cast reports success with a cooldown
 * delayed by durationTicks.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModSounds;
import selnenor.vault.mixin.AccessorChunkMap;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.apache.commons.lang3.mutable.MutableObject;

public class ManaBarrierAbility extends InstantManaAbility {
    /**
     * Spacing of surge ticks; a 100-tick duration gives surges at 0, 20, 40, 60 and 80.
     */
    private static final int BARRIER_SURGE_INTERVAL_TICKS = 20;

    /**
     * Configured shell half-width in blocks, before the area-of-effect adjustment.
     */
    private int radius;
    private int durationTicks;

    public ManaBarrierAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int radius, int durationTicks) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.radius = radius;
        this.durationTicks = durationTicks;
    }

    public ManaBarrierAbility() {
    }

    public int getUnmodifiedRadius() {
        return radius;
    }

    /**
     * Only living entities get the area-of-effect adjustment, whose float result goes back to an
     * int through Mth.m_14143_. Any other entity gets the raw radius.
     */
    public int getRadius(Entity entity) {
        int realRadius = this.radius;

        if (entity instanceof LivingEntity livingEntity) {
            realRadius = Mth.m_14143_(AreaOfEffectHelper.adjustAreaOfEffect(livingEntity, this, realRadius));
        }

        return realRadius;
    }

    public int getDurationTicks() {
        return durationTicks;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        return context.getSource()
                .as(ServerPlayer.class)
                .map(player -> {
                    ServerLevel level = player.m_183503_();
                    BlockPos center = player.m_142538_();
                    BlockState state = ModBlocks.MANA_BARRIER.m_49966_();
                    // Collects only positions where the block was set, so the removal task never
                    // touches blocks this cast did not place.
                    List<BlockPos> placed = new ArrayList<>();

                    int r = getRadius(player);

                    // Walks the (2r+1)³ cube but keeps only its surface, where some offset equals
                    // ±r. Example: r = 2 gives 125 positions minus the 27-block interior, leaving
                    // 98 shell spots. r = 0 gives only the center, and a negative r places
                    // nothing.
                    for (int x = -r; x <= r; ++x) {
                        for (int y = -r; y <= r; ++y) {
                            for (int z = -r; z <= r; ++z) {
                                if (Math.abs(x) == r || Math.abs(y) == r || Math.abs(z) == r) {
                                    BlockPos pos = center.m_142082_(x, y, z);

                                    // A position is overwritten only if either block-state check
                                    // on it passes.
                                    if (level.m_46859_(pos) || level.m_8055_(pos).m_60767_().m_76336_()) {
                                        IZonedWorld.runWithBypass(level, true, () -> {
                                            if (level.m_46597_(pos, state)) {
                                                placed.add(pos.m_7949_());
                                                sendBlockUpdatesToClient(level, pos);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    // No removal task is scheduled when nothing was placed.
                    if (!placed.isEmpty()) {
                        // Runs once after durationTicks and goes through schedule, not
                        // scheduleForPlayer.
                        ServerScheduler.INSTANCE.schedule(this.durationTicks, () -> {
                            for (BlockPos pos : placed) {
                                // Skips positions whose block is no longer a mana barrier, so
                                // anything placed there in the meantime stays.
                                if (level.m_8055_(pos).m_60713_(ModBlocks.MANA_BARRIER)) {
                                    IZonedWorld.runWithBypass(level, true, () -> {
                                        level.m_7471_(pos, false);
                                        sendBlockUpdatesToClient(level, pos);
                                    });
                                }
                            }

                        });
                    }

                    // With the barrier etching, enemies within the barrier radius take AP-based damage
                    // on an interval for the barrier's lifetime.
                    scheduleBarrierSurge(player, level, Vec3.m_82512_(center), r);

                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.MANA_SHIELD, SoundSource.PLAYERS, 0.2F, 1.0F);
                    player.m_6330_(ModSounds.MANA_SHIELD, SoundSource.PLAYERS, 0.2F, 1.0F);

                    // The cooldown is delayed by durationTicks, which ties it to the barrier's
                    // lifetime.
                    return ActionResult.successCooldownDelayed(this.durationTicks);
                })
                .orElse(ActionResult.fail());
    }

    /** One damage surge per interval for the barrier's duration, if the barrier etching is equipped. */
    private void scheduleBarrierSurge(ServerPlayer player, ServerLevel level, Vec3 barrierCenter, int barrierRadius) {
        // Without the etching nothing is scheduled. With it, the etching value is the share of
        // ability power dealt per surge.
        EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.MANA_BARRIER_AP_DAMAGE)
                .ifPresent(shareOfAbilityPower -> {
                    // The first surge is scheduled with delay 0, and a duration of 0 or less
                    // schedules none. Center and radius are fixed at cast time, so the surges stay
                    // put if the player moves.
                    for (int surgeTick = 0; surgeTick < this.durationTicks; surgeTick += BARRIER_SURGE_INTERVAL_TICKS) {
                        ServerScheduler.INSTANCE.scheduleForPlayer(player, surgeTick, () ->
                                surge(player, level, barrierCenter, barrierRadius, shareOfAbilityPower));
                    }
                });
    }

    /** Damages every valid target within the barrier radius of the fixed center. */
    private static void surge(ServerPlayer player, ServerLevel level, Vec3 barrierCenter, int barrierRadius, float shareOfAbilityPower) {
        // Ability power is read again at each surge, so changes during the barrier's life affect
        // later hits. For example, 50 power at a 0.3 share deals 15.
        float damage = AbilityPowerHelper.getAbilityPower(player) * shareOfAbilityPower;
        DamageSource damageSource = DamageSource.m_19344_(player);
        List<LivingEntity> targets = new ArrayList<>();
        // Fills targets with living entities within barrierRadius of the fixed center that pass
        // VAULT_TARGET_SELECTOR.
        EntityHelper.getEntitiesInRange(level, barrierCenter, barrierRadius, EntityHelper.VAULT_TARGET_SELECTOR, targets);
        for (LivingEntity target : targets) {
            // Each hit runs inside runIfNotSet for both IS_AP_ATTACKING and IS_AOE_ATTACKING, with
            // the damage call innermost.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() ->
                    ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> target.m_6469_(damageSource, damage)));
        }
    }

    private static void sendBlockUpdatesToClient(ServerLevel serverLevel, BlockPos placePos) {
        // Queues a TickTask stamped one past the server's m_129921_() count instead of resyncing
        // inline. For each player the chunk map returns for this chunk, the chunk is requested at
        // ChunkStatus.f_62326_ and callUpdateChunkTracking runs through the AccessorChunkMap
        // mixin. After that, m_8450_ is called for the position itself.
        ChunkPos chunkPos = new ChunkPos(placePos);
        serverLevel.m_142572_()
                .m_6937_(new TickTask(serverLevel.m_142572_().m_129921_() + 1, () -> {
                    serverLevel.m_7726_().f_8325_.m_183262_(chunkPos, false).forEach(player -> {
                        serverLevel.m_6522_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);
                        ((AccessorChunkMap) serverLevel.m_7726_().f_8325_)
                                .callUpdateChunkTracking(player, chunkPos, new MutableObject(), false, true);
                    });
                    serverLevel.m_7726_().m_8450_(placePos);
                }));
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // readBits reads radius and then duration, so this order must not change; missing values
        // read back as 0.
        Adapters.INT.writeBits(radius, buffer);
        Adapters.INT.writeBits(durationTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // A radius of 0 yields a one-block barrier at the player's position. A duration of 0
        // schedules removal with no delay and schedules no surges.
        radius = Adapters.INT.readBits(buffer).orElse(0);
        durationTicks = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.INT.writeNbt(durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        radius = Adapters.INT.readNbt(nbt.m_128423_("radius")).orElse(0);
        durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(radius).ifPresent(e -> json.add("radius", e));
            Adapters.INT.writeJson(durationTicks).ifPresent(e -> json.add("durationTicks", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        radius = Adapters.INT.readJson(json.get("radius")).orElse(0);
        durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
    }
}
