/*
 * Runs the Earthquake ability on the server. doAction checks for a nearby suppressor, then fires
 * either a series of ground shocks at the cast point or, when the Focused Shake etching applies,
 * one rolling shake whose front expands from the centre. Each regular shock goes through
 * triggerShock, which calls triggerExplosion (a subclass may replace it) and sends a ripple
 * message to clients tracking that chunk. An optional aftershock is scheduled after either path.
 * Shock count and interval are extra settings that the bit, NBT and JSON methods write after the
 * parent's fields and read back in the same order.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.AttackAbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundEarthquakeRippleMessage;
import selnenor.vault.skill.ability.effect.spi.AbstractEarthquakeAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.ServerScheduler;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EarthquakeAbility extends AbstractEarthquakeAbility {
    /**
     * The aftershock is scheduled at cast time, so this delay counts from the cast rather than
     * from the last shock.
     */
    private static final int AFTERSHOCK_DELAY_TICKS = 20;
    /**
     * focusedShakeShare compares the parent skill's id with this value, and any other parent gets
     * no Focused Shake.
     */
    private static final String FOCUSED_SHAKE_SPEC_ID = "Earthquake_Base";
    /**
     * Also sets how long the front travels: a radius of 5 needs 25 ticks.
     */
    private static final float FOCUSED_SHAKE_BLOCKS_PER_TICK = 0.2F; // 4 blocks/s
    /**
     * Number of shocks per cast; doAction treats any value below 1 as 1.
     */
    private int shockCount;
    /**
     * Ticks between consecutive shocks; doAction treats any value below 1 as 1.
     */
    private int shockIntervalTicks;

    public EarthquakeAbility(
            int unlockLevel,
            int learnPointCost,
            int regretPointCost,
            int cooldownTicks,
            float manaCost,
            float radius,
            float percentAttackDamageDealt,
            float knockbackStrengthMultiplier,
            float blockDestructionChance,
            float blockReplacementChance
    ) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius,
                percentAttackDamageDealt, knockbackStrengthMultiplier, blockDestructionChance, blockReplacementChance);
        // These defaults match the fallbacks readNbt and readJson use when the keys are absent.
        this.shockCount = 1;
        this.shockIntervalTicks = 40;
    }

    public EarthquakeAbility(
            int unlockLevel,
            int learnPointCost,
            int regretPointCost,
            int cooldownTicks,
            float manaCost,
            float radius,
            float percentAttackDamageDealt,
            float knockbackStrengthMultiplier,
            int shockCount,
            int shockIntervalTicks,
            float blockDestructionChance,
            float blockReplacementChance
    ) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, radius,
                percentAttackDamageDealt, knockbackStrengthMultiplier, blockDestructionChance, blockReplacementChance);
        this.shockCount = shockCount;
        this.shockIntervalTicks = shockIntervalTicks;
    }

    /**
     * Leaves shockCount and shockIntervalTicks at 0 until a read method fills them; doAction would
     * still fire a single shock.
     */
    public EarthquakeAbility() {
    }

    public int getShockCount() {
        return this.shockCount;
    }

    public int getShockIntervalTicks() {
        return this.shockIntervalTicks;
    }

    @Override
    protected Ability.ActionResult doAction(SkillContext context) {
        // Only a server-player source can cast; any other source returns fail.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            // Check if player is near any active Ability Suppressor
            if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                // The message goes to the action bar (second argument true), and the cast fails
                // before any damage.
                player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                return ActionResult.fail();
            }

            // A position supplied by the source wins; otherwise the caster's own position is the
            // epicentre.
            Vec3 finalPos = context.getSource().getPos().orElse(player.m_20182_());
            int shocks = Math.max(1, this.shockCount);
            int intervalTicks = Math.max(1, this.shockIntervalTicks);
            // The ability's own share is combined with what AttackAbilityEtchings spends for this
            // cast, once per cast, and the same object is reused by every shock, so scheduled
            // shocks do not spend again.
            EtchingHitShare castHitShare = EarthquakeAbility.this.castHitShare(player)
                    .plus(AttackAbilityEtchings.spendCastShare(player));

            Optional<Float> focusedShake = focusedShakeShare(player);
            if (focusedShake.isPresent()) {
                // Focused shake replaces the separate ground shocks with a single rolling shake
                // carrying their combined damage.
                triggerFocusedShake(player, finalPos, shocks, castHitShare.plus(focusedShake.get()));
                // The aftershock index passed is the shock count, one past the last regular shock
                // index.
                scheduleAftershock(player, finalPos, shocks);
                // The cooldown start is delayed by the stored interval times the stored count,
                // e.g. 40 * 3 = 120 ticks.
                return ActionResult.successCooldownDelayed(this.shockIntervalTicks * this.shockCount);
            }

            // First shock is instant; the rest run on schedule
            triggerShock(player, finalPos, 0, true, 1f, castHitShare);
            // Example: 3 shocks with a 40-tick interval fire at ticks 0, 40 and 80 with indices 0,
            // 1 and 2.
            for (int i = 1; i < shocks; i++) {
                // Copy of the loop variable so the lambda captures an effectively final value.
                int shockIndex = i;
                // These use the plain schedule rather than scheduleForPlayer, unlike the
                // focused-shake and aftershock tasks.
                ServerScheduler.INSTANCE.schedule(i * intervalTicks, () ->
                        triggerShock(player, finalPos, shockIndex, true, 1f, castHitShare));
            }
            scheduleAftershock(player, finalPos, shocks);
            return ActionResult.successCooldownDelayed(this.shockIntervalTicks * this.shockCount);
        }).orElse(ActionResult.fail());
    }

    // Focused Shake etching: only applies to the base Earthquake. It turns the cast into a shake
    // that travels outward across the ground, hitting each target once as the front reaches it.
    private Optional<Float> focusedShakeShare(ServerPlayer player) {
        // A null parent also means no Focused Shake.
        if (this.getParent() == null || !FOCUSED_SHAKE_SPEC_ID.equals(this.getParent().getId())) {
            return Optional.empty();
        }
        // Returns the best Focused Shake value EtchingHelper finds on the player's gear, or empty
        // when there is none.
        return EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.FOCUSED_SHAKE);
    }

    private void triggerFocusedShake(ServerPlayer player, Vec3 pos, int shocks, EtchingHitShare hitShare) {
        float radius = this.getRadius(player);
        // Example: 3 shocks at 10 damage each give 30 as the base damage passed to hurtShockTarget
        // for each struck target.
        float attackDamage = this.getAttackDamage(player) * (float) shocks; // combined damage of all shocks
        // Ticks for the front to reach the edge, rounded up and at least 1: a radius of 5 gives 5
        // / 0.2 = 25 ticks.
        int travelTicks = Math.max(1, Mth.m_14167_(radius / FOCUSED_SHAKE_BLOCKS_PER_TICK));
        DamageSource damageSource = DamageSource.m_19344_(player);
        // Shared by every scheduled front task of this cast, so each entity is hit at most once
        // over the whole travel.
        Set<Integer> struckIds = new HashSet<>();

        // The ground is shaken once up front rather than at each front step.
        this.shakeGround(player, pos, radius, false);
        if (player.f_19853_ instanceof ServerLevel serverLevel) {
            // A single ripple message carrying travelTicks and the final true flag stands in for
            // the per-shock messages of the regular path.
            ModNetwork.sendTrackingChunk(new ClientboundEarthquakeRippleMessage(
                    pos, radius, 0, false, travelTicks, true
            ), serverLevel.m_46745_(new BlockPos(pos)));
        }

        // The inclusive loop schedules travelTicks + 1 tasks. The front radius is (tick + 1) *
        // 0.2, capped at radius, so with radius 5 tick 0 reaches 0.2, tick 24 reaches 5.0 and tick
        // 25 repeats 5.0.
        for (int tick = 0; tick <= travelTicks; tick++) {
            float frontRadius = Math.min(radius, (tick + 1) * FOCUSED_SHAKE_BLOCKS_PER_TICK);
            ServerScheduler.INSTANCE.scheduleForPlayer(player, tick, () ->
                    strikeFocusedFront(player, pos, radius, frontRadius, attackDamage, damageSource, hitShare, struckIds));
        }
    }

    private void strikeFocusedFront(ServerPlayer player, Vec3 pos, float radius, float frontRadius,
                                    float attackDamage, DamageSource damageSource, EtchingHitShare hitShare,
                                    Set<Integer> struckIds) {
        // Comparing squared values avoids a square root for each entity.
        double frontRadiusSquared = frontRadius * frontRadius;
        // Targets are queried again on every step, so entities that move into range later can
        // still be struck.
        for (LivingEntity entity : this.getTargetEntities(player.f_19853_, player, pos)) {
            // The entity's own Y replaces the centre's, so only horizontal distance decides
            // whether the front has arrived.
            if (entity.m_20275_(pos.f_82479_, entity.m_20186_(), pos.f_82481_) > frontRadiusSquared) {
                continue; // ripple hasn't reached this target yet
            }

            // Set.add returns false for an id already struck, which skips repeat hits.
            if (struckIds.add(entity.m_142049_())) {
                this.hurtShockTarget(entity, pos, radius, attackDamage, damageSource, hitShare, false);
            }
        }
    }

    private void scheduleAftershock(ServerPlayer player, Vec3 pos, int shockIndex) {
        // The etching value becomes a damage share through AbilityEtchings.shareOf; without the
        // etching there is no aftershock.
        Optional<Float> recastDelay = EtchingHelper.getBestEtchingValue(
                player, EtchingGearAttributes.EARTHQUAKE_RECAST_DELAY
        ).map(AbilityEtchings::shareOf);

        if (recastDelay.isEmpty()) {
            return;
        }

        // Repeats a shock at the same position with fullEffect false, the derived share and the
        // ECHO hit share in place of the cast's share.
        ServerScheduler.INSTANCE.scheduleForPlayer(player, AFTERSHOCK_DELAY_TICKS, () ->
                this.triggerShock(player, pos, shockIndex, false, recastDelay.get(), EtchingHitShare.ECHO));
    }

    private void triggerShock(ServerPlayer player, Vec3 pos, int shockIndex, boolean fullEffect, float damageShare,
                              EtchingHitShare hitShare) {
        // Damage and effects come from triggerExplosion, which subclasses such as the singularity
        // variant replace.
        this.triggerExplosion(player, pos, fullEffect, damageShare, hitShare);

        if (player.f_19853_ instanceof ServerLevel serverLevel) {
            float radius = this.getRadius(player);
            // Each regular shock's ripple uses a fixed 16-tick travel, its shock index and the
            // inward flag from isRippleInward.
            ModNetwork.sendTrackingChunk(new ClientboundEarthquakeRippleMessage(
                    pos, radius, shockIndex, this.isRippleInward(), 16, false
            ), serverLevel.m_46745_(new BlockPos(pos)));
        }
    }

    /**
     * Hook for subclasses; none of the classes here override it, so their ripples stay outward.
     */
    protected boolean isRippleInward() {
        return false;
    }

    @Override
    protected void doSound(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            Vec3 pos = context.getSource().getPos().orElse(player.m_20182_());
            // The world sound at the epicentre passes the caster as the excluded player, at half
            // volume and low pitch.
            player.f_19853_.m_6263_(player, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_12442_, SoundSource.PLAYERS, 0.5f, 0.5f);
            // The caster hears the same sound separately at full volume.
            player.m_6330_(SoundEvents.f_12442_, SoundSource.PLAYERS, 1f, 0.5f);
        });
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Field order must match readBits: parent fields, then shockCount, then
        // shockIntervalTicks.
        super.writeBits(buffer);
        Adapters.INT.writeBits(this.shockCount, buffer);
        Adapters.INT.writeBits(this.shockIntervalTicks, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Throws if the buffer lacks a value, because writeBits always writes both.
        this.shockCount = Adapters.INT.readBits(buffer).orElseThrow();
        this.shockIntervalTicks = Adapters.INT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.INT.writeNbt(this.shockCount).ifPresent(tag -> nbt.m_128365_("shockCount", tag));
            Adapters.INT.writeNbt(this.shockIntervalTicks).ifPresent(tag -> nbt.m_128365_("shockIntervalTicks", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        // Absent keys fall back to 1 shock every 40 ticks, the same as the shorter constructor.
        this.shockCount = Adapters.INT.readNbt(nbt.m_128423_("shockCount")).orElse(1);
        this.shockIntervalTicks = Adapters.INT.readNbt(nbt.m_128423_("shockIntervalTicks")).orElse(40);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.INT.writeJson(this.shockCount).ifPresent(element -> json.add("shockCount", element));
            Adapters.INT.writeJson(this.shockIntervalTicks).ifPresent(element -> json.add("shockIntervalTicks", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.shockCount = Adapters.INT.readJson(json.get("shockCount")).orElse(1);
        this.shockIntervalTicks = Adapters.INT.readJson(json.get("shockIntervalTicks")).orElse(40);
    }
}
