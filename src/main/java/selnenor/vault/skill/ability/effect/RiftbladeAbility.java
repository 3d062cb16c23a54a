/*
 * Casts a server-side mana ability that drives a horizontal rift forward from the player, pulling
 * and damaging nearby targets as it travels. doAction checks for a suppressor, then createRift
 * fixes the start point, the range shortened by blocks, the radius, the damage and the mana siphon
 * once, and schedules one step per tick from 0 to travelTicks. Each step moves the rift center
 * along the line and calls tickRift. All steps of a cast share one set of hit entity ids and one
 * siphon counter, so each entity is damaged at most once per cast. The seven settings are written
 * and read in the same order, and under the same keys, by the bits, NBT and JSON methods.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModParticles;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RiftbladeAbility extends InstantManaAbility {
    /**
     * Most times one cast restores mana, counted over all hit targets across every rift step, so a
     * cast gives at most 6 restores of the siphon amount.
     */
    private static final int RIFT_SIPHON_TARGET_CAP = 6;

    /**
     * Multiplies the player's increased attack damage; see getAttackDamage.
     */
    private float percentAttackDamageDealt;
    /**
     * Multiplies ability power, and the product is added to the attack damage part.
     */
    private float percentAbilityPowerDealt;
    /**
     * Maximum travel distance in blocks from the start point; getBlockedRange shortens it when a
     * block collider is in the way.
     */
    private float range;
    private float radius;
    /**
     * Number of ticks the rift travels; createRift treats any value below 1 as 1.
     */
    private int travelTicks;
    /**
     * Horizontal speed added toward the rift center, scaled by distance in pullEntity.
     */
    private float pullStrength;
    /**
     * Most entities damaged per cast; zero or a negative value removes the limit.
     */
    private int maxTargets;

    public RiftbladeAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost,
            float percentAttackDamageDealt, float percentAbilityPowerDealt, float range, float radius, int travelTicks,
            float pullStrength, int maxTargets) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
        this.percentAttackDamageDealt = percentAttackDamageDealt;
        this.percentAbilityPowerDealt = percentAbilityPowerDealt;
        this.range = range;
        this.radius = radius;
        this.travelTicks = travelTicks;
        this.pullStrength = pullStrength;
        this.maxTargets = maxTargets;
    }

    public RiftbladeAbility() {
    }

    public float getPercentAttackDamageDealt() {
        return this.percentAttackDamageDealt;
    }

    public float getPercentAbilityPowerDealt() {
        return this.percentAbilityPowerDealt;
    }

    public float getRange() {
        return this.range;
    }

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * Only living attackers get the area-of-effect adjustment; any other entity gets the
     * configured radius unchanged.
     */
    public float getRadius(Entity attacker) {
        float radius = this.getUnmodifiedRadius();
        if (attacker instanceof LivingEntity living) {
            radius = AreaOfEffectHelper.adjustAreaOfEffect(living, this, radius);
        }

        return radius;
    }

    public int getTravelTicks() {
        return this.travelTicks;
    }

    public float getPullStrength() {
        return this.pullStrength;
    }

    public int getMaxTargets() {
        return this.maxTargets;
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a server player can cast; any other source yields a failed result.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // A nearby suppressor cancels the cast and shows the player a red notice instead.
            if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                return ActionResult.fail();
            } else {
                this.createRift(player);
                // The cooldown starts at once, even though the rift keeps acting over the
                // following ticks.
                return ActionResult.successCooldownImmediate();
            }
        }).orElse(ActionResult.fail());
    }

    private void createRift(ServerPlayer player) {
        Vec3 forward = horizontalForward(player);
        // The start point sits 1.05 blocks above the player's position and 1.2 blocks ahead along
        // the horizontal facing.
        Vec3 start = player.m_20182_().m_82520_(0.0D, 1.05D, 0.0D).m_82549_(forward.m_82490_(1.2D));
        // These values are fixed at cast time and captured by the scheduled steps, so gear or stat
        // changes during travel do not alter this rift.
        float range = this.getBlockedRange(player, start, forward);
        float radius = this.getRadius(player);
        float damage = this.getAttackDamage(player) + AbilityPowerHelper.getAbilityPower(player) * this.percentAbilityPowerDealt;
        float siphon = getRiftSiphon(player);
        // Shared by every scheduled step of this cast: the ids of entities already damaged, and
        // how many siphon restores have been counted.
        Set<Integer> damagedIds = new HashSet<>();
        AtomicInteger siphonedTargets = new AtomicInteger();
        spawnOpening(player.m_183503_(), start, forward);
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.7F, 1.35F);
        // The loop runs ticks+1 times: travelTicks 4 gives steps at delays 0 to 4 with progress 0,
        // 0.25, 0.5, 0.75 and 1.
        int ticks = Math.max(1, this.travelTicks);

        for(int tick = 0; tick <= ticks; ++tick) {
            int scheduledTick = tick;
            // Each step runs after a delay equal to its own index, so steps fire one tick apart.
            ServerScheduler.INSTANCE.schedule(scheduledTick, () -> {
                // A step does nothing once the player is no longer alive, so the rift stops
                // mid-travel if its caster dies and no closing effect plays.
                if (player.m_6084_() && !player.m_183503_().m_5776_()) {
                    float progress = (float)scheduledTick / (float)ticks;
                    // Linear position along the line: with range 8 and progress 0.5, the center is
                    // 4 blocks ahead of the start.
                    Vec3 center = start.m_82549_(forward.m_82490_(range * progress));
                    this.tickRift(player, center, forward, radius, damage, damagedIds, siphon, siphonedTargets);
                    // Only the last step, at full range, plays the closing particles and sound.
                    if (scheduledTick == ticks) {
                        spawnClosing(player.m_183503_(), center, radius);
                        player.f_19853_.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12377_, SoundSource.PLAYERS, 0.55F, 1.75F);
                    }

                }
            });
        }
    }

    private void tickRift(ServerPlayer player, Vec3 center, Vec3 forward, float radius, float damage, Set<Integer> damagedIds, float siphon, AtomicInteger siphonedTargets) {
        ServerLevel level = player.m_183503_();
        DamageSource source = DamageSource.m_19344_(player);
        spawnRiftParticles(level, center, forward, radius);
        // The hit area is a box reaching radius blocks horizontally in each direction and 2 blocks
        // up and down from the center, not a sphere.
        AABB area = (new AABB(center, center)).m_82377_((double)radius, 2.0D, (double)radius);
        // Starts from the count already damaged in earlier steps, so maxTargets limits the whole
        // cast rather than each step.
        int damaged = damagedIds.size();

        for(LivingEntity entity : level.m_6443_(LivingEntity.class, area, (other) -> {
            return canAffect(player, other);
        })) {
            // The pull applies to every affected entity on each step, including ones already
            // damaged or beyond the target limit.
            this.pullEntity(entity, center, radius);
            // Damage requires that the entity was not hit earlier in this cast, that
            // entity.m_6673_(source) is false, and that the target limit is not yet reached.
            if (!damagedIds.contains(entity.m_142049_()) && !entity.m_6673_(source) && (this.maxTargets <= 0 || damaged < this.maxTargets)) {
                damagedIds.add(entity.m_142049_());
                ++damaged;
                // The hit is dealt only if none of the three flags is already set; the entity is
                // recorded as damaged before this, so a skipped hit still uses its slot and can
                // still trigger siphon.
                ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> {
                    ActiveFlags.IS_EFFECT_ATTACKING.runIfNotSet(() -> {
                        ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> {
                            entity.m_6469_(source, damage);
                        });
                    });
                });
                // Mana is restored for at most a capped number of hit targets per cast
                if (siphon > 0.0F && siphonedTargets.getAndIncrement() < RIFT_SIPHON_TARGET_CAP) {
                    // Because the check uses getAndIncrement, the first six qualifying hits
                    // restore mana and later ones only raise the counter.
                    Mana.increase(player, ManaAction.PLAYER_ACTION, siphon);
                }
            }
        }

    }

    private float getAttackDamage(ServerPlayer player) {
        float base = (float)player.m_21133_(Attributes.f_22281_);
        float attackDamagePercentageIncrease = AttributeSnapshotHelper.getInstance().getSnapshot(player).getAttributeValue(ModGearAttributes.DAMAGE_INCREASE, VaultGearAttributeTypeMerger.floatSum()).floatValue();
        // Worked example: base attack 10 with a damage increase of 0.5 gives 15,
        // percentAttackDamageDealt 2 makes 30, and that is then scaled by the player damage
        // multiplier.
        base += base * attackDamagePercentageIncrease;
        float damage = base * this.percentAttackDamageDealt;
        return damage * PlayerDamageHelper.getDamageMultiplier(player, true, false);
    }

    private float getBlockedRange(ServerPlayer player, Vec3 start, Vec3 forward) {
        Level level = player.f_19853_;
        // Casts a ray from the start to the full-range point against block collision shapes only,
        // ignoring fluids.
        HitResult hit = level.m_45547_(new ClipContext(start, start.m_82549_(forward.m_82490_((double)this.range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss keeps the full range; a hit stops 0.25 short of the hit point but never below 1
        // block. For example, range 10 with a wall 6 blocks away gives 5.75, and a wall 1 block
        // away gives 1.
        return hit.m_6662_() == HitResult.Type.MISS ? this.range : Math.max(1.0F, (float)hit.m_82450_().m_82554_(start) - 0.25F);
    }

    private static boolean canAffect(ServerPlayer player, LivingEntity entity) {
        // Excludes the caster, pets, entities the player's attacks ignore, and dead entities.
        if (entity != player && !(entity instanceof PetEntity) && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(player, entity) && entity.m_6084_()) {
            // Other players count only when the current vault is a PvP vault, which is false
            // outside any vault; non-player entities count only if they are mobs.
            return entity instanceof ServerPlayer ? VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false) : entity instanceof Mob;
        } else {
            return false;
        }
    }

    private void pullEntity(LivingEntity entity, Vec3 center, float radius) {
        // The vertical difference is dropped, so the pull is purely horizontal.
        Vec3 toCenter = center.m_82546_(entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double distance = toCenter.m_82553_();
        // Skips entities almost exactly on the center, where the direction cannot be normalized.
        if (!(distance < 0.001D)) {
            // Farther entities are pulled harder. With radius 4, distance 2 gives 0.5, distance 1
            // gives 0.25 raised to 0.35, and distance 6 gives 1.5 lowered to 1.15; a radius below
            // 1 counts as 1.
            float distanceFactor = Mth.m_14036_((float)(distance / (double)Math.max(1.0F, radius)), 0.35F, 1.15F);
            Vec3 pull = toCenter.m_82541_().m_82490_((double)(this.pullStrength * distanceFactor));
            // Adds to the existing motion, with a small fixed upward push of 0.06.
            entity.m_5997_(pull.f_82479_, 0.06D, pull.f_82481_);
            entity.f_19864_ = true;
        }
    }

    private static float getRiftSiphon(ServerPlayer player) {
        // Uses the strongest rift siphon etching the player has; with no such etching the value is
        // 0, which turns siphon off in tickRift.
        return EtchingHelper.getBestEtching(player, EtchingGearAttributes.RIFT_SIPHON).map((stack) -> {
            return stack.getValue();
        }).orElse(0.0F);
    }

    private static Vec3 horizontalForward(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal part, so the facing is taken
        // from yaw instead.
        if (Math.abs(forward.f_82479_) < 1.0E-5D && Math.abs(forward.f_82481_) < 1.0E-5D) {
            // Converts degrees to radians; yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            float yaw = player.m_146908_() * 0.017453292F;
            forward = new Vec3((double)(-Mth.m_14031_(yaw)), 0.0D, (double)Mth.m_14089_(yaw));
        }

        return forward.m_82541_();
    }

    private static Vec3 rightOf(Vec3 forward) {
        // Gives the perpendicular horizontal direction: forward (0, 0, 1) yields (1, 0, 0).
        return (new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_)).m_82541_();
    }

    private static void spawnOpening(ServerLevel level, Vec3 center, Vec3 forward) {
        // Draws a 3.2-block slash across the facing at the start, with faster-moving particles
        // than the traveling slash uses.
        spawnSlash(level, center, forward, 1.6F, 0.22D);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 24, 0.35D, 0.4D, 0.35D, 0.04D);
    }

    private static void spawnClosing(ServerLevel level, Vec3 center, float radius) {
        // The particle count grows with radius at four per block, with a floor of 18: radius 6
        // gives 24 and radius 3 gives 18. The spread also scales with radius.
        level.m_8767_(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_, center.f_82481_, Math.max(18, (int)(radius * 4.0F)), (double)(radius * 0.18F), 0.35D, (double)(radius * 0.18F), 0.08D);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.15D, 0.2D, 0.15D, 0.015D);
    }

    private static void spawnRiftParticles(ServerLevel level, Vec3 center, Vec3 forward, float radius) {
        // The slash half-length follows the radius but is capped at 2.8.
        spawnSlash(level, center, forward, Math.min(radius, 2.8F), 0.02D);
        level.m_8767_(ModParticles.ARCANE_RAIL.get(), center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.02D, 0.02D, 0.02D, 0.0D);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 5, (double)(radius * 0.16F), 0.25D, (double)(radius * 0.16F), 0.03D);
    }

    private static void spawnSlash(ServerLevel level, Vec3 center, Vec3 forward, float halfLength, double speed) {
        Vec3 right = rightOf(forward);

        // Places one particle every 0.35 blocks along the perpendicular line through the center,
        // on both sides of it.
        for(double offset = (double)(-halfLength); offset <= (double)halfLength; offset += 0.35D) {
            Vec3 pos = center.m_82549_(right.m_82490_(offset));
            level.m_8767_(ModParticles.ARCANE.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.01D, 0.01D, 0.01D, speed);
            // Adds an extra particle only where the offset's magnitude in tenths, truncated, is a
            // multiple of 7, for example offsets near 0.7 or 1.4; an offset under 0.1 also
            // qualifies.
            if ((int)(Math.abs(offset) * 10.0D) % 7 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 0.02D, pos.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
            }
        }

    }

    @Override
    protected void doParticles(SkillContext context) {
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Fields follow the parent's data in this fixed order, and readBits must read them back in
        // the same order.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.percentAttackDamageDealt, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
        Adapters.FLOAT.writeBits(this.range, buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.INT.writeBits(this.travelTicks, buffer);
        Adapters.FLOAT.writeBits(this.pullStrength, buffer);
        Adapters.INT.writeBits(this.maxTargets, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Missing values become 0; a travelTicks of 0 still travels for one tick, and a maxTargets
        // of 0 means no target limit.
        this.percentAttackDamageDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.range = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.travelTicks = Adapters.INT.readBits(buffer).orElse(0);
        this.pullStrength = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
        this.maxTargets = Adapters.INT.readBits(buffer).orElse(0);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Entries are added only when the parent produces a tag, and the keys must match the ones
        // readNbt looks up.
        return super.writeNbt().map((nbt) -> {
            Adapters.FLOAT.writeNbt(this.percentAttackDamageDealt).ifPresent((tag) -> {
                nbt.m_128365_("percentAttackDamageDealt", tag);
            });
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealt).ifPresent((tag) -> {
                nbt.m_128365_("percentAbilityPowerDealt", tag);
            });
            Adapters.FLOAT.writeNbt(this.range).ifPresent((tag) -> {
                nbt.m_128365_("range", tag);
            });
            Adapters.FLOAT.writeNbt(this.radius).ifPresent((tag) -> {
                nbt.m_128365_("radius", tag);
            });
            Adapters.INT.writeNbt(this.travelTicks).ifPresent((tag) -> {
                nbt.m_128365_("travelTicks", tag);
            });
            Adapters.FLOAT.writeNbt(this.pullStrength).ifPresent((tag) -> {
                nbt.m_128365_("pullStrength", tag);
            });
            Adapters.INT.writeNbt(this.maxTargets).ifPresent((tag) -> {
                nbt.m_128365_("maxTargets", tag);
            });
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Absent keys fall back to 0, the same as in readBits.
        this.percentAttackDamageDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAttackDamageDealt")).orElse(0.0F);
        this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0F);
        this.range = Adapters.FLOAT.readNbt(nbt.m_128423_("range")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.travelTicks = Adapters.INT.readNbt(nbt.m_128423_("travelTicks")).orElse(0);
        this.pullStrength = Adapters.FLOAT.readNbt(nbt.m_128423_("pullStrength")).orElse(0.0F);
        this.maxTargets = Adapters.INT.readNbt(nbt.m_128423_("maxTargets")).orElse(0);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Uses the same keys as the NBT form; fields are added only when the parent yields a JSON
        // object.
        return super.writeJson().map((json) -> {
            Adapters.FLOAT.writeJson(this.percentAttackDamageDealt).ifPresent((element) -> {
                json.add("percentAttackDamageDealt", element);
            });
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealt).ifPresent((element) -> {
                json.add("percentAbilityPowerDealt", element);
            });
            Adapters.FLOAT.writeJson(this.range).ifPresent((element) -> {
                json.add("range", element);
            });
            Adapters.FLOAT.writeJson(this.radius).ifPresent((element) -> {
                json.add("radius", element);
            });
            Adapters.INT.writeJson(this.travelTicks).ifPresent((element) -> {
                json.add("travelTicks", element);
            });
            Adapters.FLOAT.writeJson(this.pullStrength).ifPresent((element) -> {
                json.add("pullStrength", element);
            });
            Adapters.INT.writeJson(this.maxTargets).ifPresent((element) -> {
                json.add("maxTargets", element);
            });
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // Absent keys fall back to 0, the same as in the other read methods.
        this.percentAttackDamageDealt = Adapters.FLOAT.readJson(json.get("percentAttackDamageDealt")).orElse(0.0F);
        this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0F);
        this.range = Adapters.FLOAT.readJson(json.get("range")).orElse(0.0F);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.travelTicks = Adapters.INT.readJson(json.get("travelTicks")).orElse(0);
        this.pullStrength = Adapters.FLOAT.readJson(json.get("pullStrength")).orElse(0.0F);
        this.maxTargets = Adapters.INT.readJson(json.get("maxTargets")).orElse(0);
    }
}
