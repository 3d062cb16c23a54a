/*
 * Runs a mana-draining toggle ability that, while active, sends out repeated area pulses around a
 * server-side player. Each pulse gathers living targets within an adjusted radius, broadcasts a
 * particle message and a sound, and then damages, knocks back and may stun each target. The on/off
 * state is mirrored by a toggle effect on the player. Active ticks end the ability once the effect
 * is gone, while inactive ticks, removal and mana depletion pass the effect to m_21195_. Pulse
 * timing is a countdown kept in the player's persistent data, and etchings can add echo pulses
 * between main pulses.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.LightningEtchings;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ClientboundBlastWaveParticleMessage;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.ToggleAbilityEffect;
import selnenor.vault.skill.ability.effect.spi.core.ToggleManaAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.type.LightningDamageTalent;
import selnenor.vault.skill.talent.type.LightningStunTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BlastWaveAbility extends ToggleManaAbility {

    /**
     * Key of the compound tag in the player's persistent data that holds the countdown. It is a
     * static constant, so the state is kept per player and shared by every instance of this
     * ability.
     */
    private static final String TAG_ABILITY_DATA = "the_vault:ability/_BlastWave";
    private static final String TAG_REMAINING_INTERVAL_TICKS = "remainingIntervalTicks";

    /**
     * Base radius, which getRadius passes through AreaOfEffectHelper for living attackers.
     */
    private float radius;
    /**
     * Ticks between main pulses and also the span over which extra shockwaves are spread. With 0,
     * the countdown resets to 0 and pulses on every active tick, and every extra shockwave lands
     * one tick later.
     */
    private int intervalTicks;
    /**
     * Lower bound passed to LightningDamageTalent.rollDamagePercent, with the max field as the
     * upper bound. The rolled percent is multiplied by ability power.
     */
    private float percentAbilityPowerDealtMin;
    private float percentAbilityPowerDealtMax;
    private int color;
    private float additionalManaPerBolt;
    /**
     * A value equal to 0 under Mth's float comparison makes knockback a no-op.
     */
    private float knockbackStrength;
    /**
     * Multiplies each unlocked LightningStunTalent's stun chance for targets hit by a pulse.
     */
    private float finesseChanceMultiplier;

    /**
     * Cooldown and mana cost per second go to the superclass, and the remaining values are stored
     * as given.
     */
    public BlastWaveAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks,
                            float manaCostPerSecond, float radius, int intervalTicks,
                            float percentAbilityPowerDealtMin, float percentAbilityPowerDealtMax,
                            int color, float additionalManaPerBolt, float knockbackStrength,
                            float finesseChanceMultiplier) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCostPerSecond);

        this.radius = radius;
        this.intervalTicks = intervalTicks;
        this.percentAbilityPowerDealtMin = percentAbilityPowerDealtMin;
        this.percentAbilityPowerDealtMax = percentAbilityPowerDealtMax;
        this.color = color;
        this.additionalManaPerBolt = additionalManaPerBolt;
        this.knockbackStrength = knockbackStrength;
        this.finesseChanceMultiplier = finesseChanceMultiplier;
    }

    /**
     * Leaves every field at its Java default until readBits, readNbt or readJson fills it.
     */
    public BlastWaveAbility() {}

    public float getUnmodifiedRadius() {
        return this.radius;
    }

    /**
     * Non-living attackers get the unmodified radius, and living ones get the area-of-effect
     * adjusted value.
     */
    public float getRadius(Entity attacker) {
        float realRadius = getUnmodifiedRadius();

        if (attacker instanceof LivingEntity livingEntity) {
            realRadius = AreaOfEffectHelper.adjustAreaOfEffect(livingEntity, this, realRadius);
        }

        return realRadius;
    }

    public int getIntervalTicks() {
        return this.intervalTicks;
    }

    public float getAbilityPowerPercentMin() {
        return this.percentAbilityPowerDealtMin;
    }

    public float getAbilityPowerPercentMax() {
        return this.percentAbilityPowerDealtMax;
    }

    public int getColor() {
        return this.color;
    }

    public float getAdditionalManaPerBolt() {
        return this.additionalManaPerBolt;
    }

    public float getKnockbackStrength() {
        return this.knockbackStrength;
    }

    public float getFinesseChanceMultiplier() {
        return this.finesseChanceMultiplier;
    }

    /**
     * doBlastWave runs damage inside runIfNotSet for this flag, nested within IS_AOE_ATTACKING and
     * IS_AP_ATTACKING.
     */
    public selnenor.vault.event.ActiveFlags getFlag() {
        return selnenor.vault.event.ActiveFlags.IS_SMITE_ATTACKING;
    }

    public ToggleAbilityEffect getEffect() {
        return ModEffects.SMITE_BLAST_WAVE;
    }

    /**
     * Non-player sources fail. A nearby suppressor shows a red message and fails before anything
     * changes. When isActive() is true, the effect is added and the countdown is zeroed, with the
     * cooldown deferred. Otherwise the effect goes to m_21195_ and the cooldown starts at once.
     */
    @Override
    protected Ability.ActionResult doToggle(SkillContext context) {
        return context.getSource().as(ServerPlayer.class)
                .map(sPlayer -> {
                    if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(sPlayer)) {
                        sPlayer.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                        return ActionResult.fail();
                    }

                    if (this.isActive()) {
                        this.getEffect().addTo(sPlayer, 0);
                        clearRemainingInterval(sPlayer);
                        return ActionResult.successCooldownDeferred();
                    }

                    sPlayer.m_21195_(this.getEffect());
                    return ActionResult.successCooldownImmediate();
                }).orElse(ActionResult.fail());
    }

    /**
     * Plays only when the ability is now active, once through the level at the player's position
     * and once through m_6330_ on the player, with the same volume and pitch.
     */
    @Override
    protected void doToggleSound(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(sPlayer -> {
            if (!this.isActive()) return;

            sPlayer.f_19853_.m_6263_(
                    null,
                    sPlayer.m_20185_(),
                    sPlayer.m_20186_(),
                    sPlayer.m_20189_(),
                    ModSounds.SMITE,
                    SoundSource.PLAYERS,
                    0.35F,
                    0.85F
            );

            sPlayer.m_6330_(
                    ModSounds.SMITE,
                    SoundSource.PLAYERS,
                    0.35F,
                    0.85F
            );
        });
    }

    @Override
    public TickResult doActiveTick(SkillContext context) {
        // The superclass tick runs first, and any result other than PASS is returned unchanged, so
        // no pulse happens on that tick.
        TickResult tickResult = super.doActiveTick(context);
        if (tickResult != TickResult.PASS) return tickResult;

        return context.getSource().as(ServerPlayer.class)
                .map(sPlayer -> {
                    // When m_5833_ is true, the tick passes without counting down, so the
                    // countdown pauses rather than firing late.
                    if (sPlayer.m_5833_()) return TickResult.PASS;

                    // Losing the effect while marked active switches the ability off and reports
                    // COOLDOWN.
                    if (!sPlayer.m_21023_(getEffect())) {
                        this.setActive(false);
                        return TickResult.COOLDOWN;
                    }

                    // Trace with intervalTicks 20 after activation: the stored 0 becomes -1, so it
                    // pulses and stores 20. Later ticks store 19 down to 1, and on the
                    // twenty-first tick 1 becomes 0 and it pulses again, giving one pulse every 20
                    // ticks.
                    if (decrementRemainingInterval(sPlayer, getIntervalTicks())) {
                        // Main pulses use the AbilityEtchings damage share, while scheduled extras
                        // use ECHO instead.
                        doBlastWave(sPlayer, EtchingHitShare.of(selnenor.vault.gear.etching.AbilityEtchings.damageShare(sPlayer, this)));
                        scheduleExtraShockwaves(sPlayer);
                    }

                    return TickResult.PASS;
                }).orElse(TickResult.PASS);
    }

    @Override
    public TickResult doInactiveTick(SkillContext context) {
        return context.getSource().as(ServerPlayer.class)
                .map(sPlayer -> {
                    if (sPlayer.m_21023_(getEffect())) {
                        sPlayer.m_21195_(getEffect());
                    }

                    return TickResult.PASS;
                }).orElse(TickResult.PASS);
    }

    @Override
    public void onRemove(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(sPlayer -> sPlayer.m_21195_(getEffect()));
    }

    @Override
    protected void doManaDepleted(SkillContext context) {
        context.getSource().as(ServerPlayer.class).ifPresent(sPlayer -> sPlayer.m_21195_(getEffect()));
    }

    /**
     * Gathers and filters targets, then always sends the particle message and sound, even with no
     * targets. Damage is rolled once and shared by every target of the pulse.
     */
    private void doBlastWave(ServerPlayer player, EtchingHitShare hitShare) {
        float radius = getRadius(player);
        Vec3 pos = player.m_20182_();
        ArrayList<LivingEntity> targets = new ArrayList<>();

        EntityHelper.getEntitiesInRange(player.f_19853_, pos, radius, createEntityPredicate(player), targets);
        DamageSource damageSource = DamageSource.m_19344_(player);
        // Drops the caster, pets, and any entity for which m_6673_ returns true for this damage
        // source, so the particle message lists only targets that will be processed.
        targets.removeIf(entity -> entity == player || entity instanceof PetEntity || entity.m_6673_(damageSource));

        int[] targetIds = targets.stream().mapToInt(e -> e.m_142049_()).toArray();
        // The particle origin sits 0.12 above the player's position, and the radius sent is the
        // adjusted one.
        ModNetwork.sendTrackingAndSelf(new ClientboundBlastWaveParticleMessage(pos.m_82520_(0.0, 0.12, 0.0),
                radius, targetIds), player);
        // nextFloat lies in [0, 1), so the pitch ranges from 0.68 up to just under 0.80.
        player.f_19853_.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                ModSounds.SMITE_BOLT,
                SoundSource.PLAYERS,
                0.09F,
                0.68F + player.m_21187_().nextFloat() * 0.12F
        );
        // With no targets, the damage roll and talent lookup are skipped entirely.
        if (targets.isEmpty()) {
            return;
        }

        // Rolled once per pulse. For example, ability power 100 with a rolled 0.5 gives 50 for
        // every target, before the hit share applies.
        float unetchedDamage = AbilityPowerHelper.getAbilityPower(player) * LightningDamageTalent.rollDamagePercent(
                player, getAbilityPowerPercentMin(), getAbilityPowerPercentMax());
        TalentTree talents = PlayerTalentsData.get(player.m_183503_()).getTalents(player);
        // Adds the oneWithTheStormShare to this pulse's share, whether main or ECHO, before
        // hitting anyone.
        EtchingHitShare stormHitShare = hitShare.plus(selnenor.vault.gear.etching.LightningEtchings.oneWithTheStormShare(player));

        for (LivingEntity target : targets) {
            // Damage goes through DamageUtil.shotgunAttack inside three nested runIfNotSet guards.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() -> ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> getFlag().runIfNotSet(() -> DamageUtil.shotgunAttack(target, entity -> stormHitShare.hurt(entity, damageSource, unetchedDamage)))));
            // Knockback and the stun roll run for each target regardless of how the damage call
            // turned out.
            knockback(player, target, pos);
            applyLightningFinesse(player, target, talents);
        }
    }

    /**
     * Called only right after a main pulse. It fires 1 + extraCount waves in total, so the loop
     * starts at 1 because the main pulse already counts as the first.
     */
    private void scheduleExtraShockwaves(ServerPlayer player) {
        int shockwavesThisPulse = 1 + selnenor.vault.gear.etching.AbilityEtchings.extraCount(player, selnenor.vault.gear.etching.AbilityEtchings.specIdOf(this));

        // Extra shockwaves are spread evenly across the interval until the next pulse
        for (int i = 1; i < shockwavesThisPulse; i++) {
            // Example: interval 20 with 3 waves gives delays of 20/3 = 6 and 40/3 = 13 ticks after
            // integer division. Math.max keeps each delay at least 1 tick.
            int delayTicks = Math.max(1, i * getIntervalTicks() / shockwavesThisPulse);
            ServerScheduler.INSTANCE.schedule(delayTicks, () -> {
                // Conditions may change during the delay, so the wave is dropped if the player is
                // not m_6084_, is m_146910_, is m_5833_, or has lost the effect.
                if (!player.m_6084_() || player.m_146910_() || player.m_5833_() || !player.m_21023_(getEffect())) {
                    return;
                }

                // Echo waves call doBlastWave directly and never schedule further waves, so they
                // cannot chain.
                doBlastWave(player, selnenor.vault.gear.etching.EtchingHitShare.ECHO);
            });
        }
    }

    /**
     * Players pass the first test only inside a PvP vault when m_7099_ returns true, while
     * non-players always pass it. Every target must then be a LivingEntity that is m_6084_, and
     * either be in a vault level or belong to the MONSTER category.
     */
    private Predicate<Entity> createEntityPredicate(Player player) {
        Level level = player.f_19853_;
        // Outside a vault, getVault is empty, so players are never targeted.
        boolean allowPlayers = VaultUtils.getVault(level).map(VaultUtils::isPvPVault).orElse(false);
        Predicate<Entity> attacker = input -> !(input instanceof Player) || allowPlayers && player.m_7099_((Player) input);
        return attacker.and(entity -> entity instanceof LivingEntity livingEntity && livingEntity.m_6084_() && (VaultUtils.isVaultLevel(entity.f_19853_) || entity.m_6095_().m_20674_() == MobCategory.MONSTER));
    }

    /**
     * Pushes each target through m_147240_ with the configured strength and the horizontal offset
     * from the target to the pulse origin.
     */
    private void knockback(ServerPlayer player, LivingEntity target, Vec3 pos) {
        if (Mth.m_14033_(this.knockbackStrength, 0.0F)) {
            return;
        }

        double dx = pos.f_82479_ - target.m_20185_();
        double dz = pos.f_82481_ - target.m_20189_();
        // A target within 0.01 blocks horizontally would give a near-zero direction, so a small
        // random offset in roughly ±0.01 is used instead.
        if (dx * dx + dz * dz < 0.0001) {
            dx = (player.m_21187_().nextDouble() - player.m_21187_().nextDouble()) * 0.01;
            dz = (player.m_21187_().nextDouble() - player.m_21187_().nextDouble()) * 0.01;
        }

        target.m_147240_(this.knockbackStrength, dx, dz);
    }

    /**
     * Each unlocked LightningStunTalent rolls on its own, so several can stun the same target. For
     * example, chance 0.4 × multiplier 0.5 gives 0.2, and a duration of 1.5 seconds becomes 30
     * ticks after truncation.
     */
    private void applyLightningFinesse(ServerPlayer player, LivingEntity target, TalentTree talents) {
        for (LightningStunTalent talent : talents.getAll(LightningStunTalent.class, Skill::isUnlocked)) {
            float chance = talent.getStunChance() * this.finesseChanceMultiplier;
            if (player.f_19853_.f_46441_.nextFloat() < chance) {
                target.m_7292_(EffectInstances.stunning((int) (talent.getStunDuration() * 20.0F), 0));
                // Fired once for every successful stun, including repeat stuns on the same target.
                CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, target));
            }
        }
    }

    /**
     * Writing the fetched compound back under the same key keeps the returned tag attached to
     * persistent data, so the countdown writes made on it last between ticks.
     */
    private static CompoundTag getAbilityData(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        CompoundTag abilityData = persistentData.m_128469_(TAG_ABILITY_DATA);
        persistentData.m_128365_(TAG_ABILITY_DATA, abilityData);
        return abilityData;
    }

    // Counts down the stored ticks; returns true and resets to the interval when a pulse is due
    private static boolean decrementRemainingInterval(ServerPlayer player, int intervalTicks) {
        CompoundTag abilityData = getAbilityData(player);
        int value = abilityData.m_128451_(TAG_REMAINING_INTERVAL_TICKS) - 1;
        boolean pulse = false;

        if (value <= 0) {
            pulse = true;
            value = intervalTicks;
        }

        abilityData.m_128405_(TAG_REMAINING_INTERVAL_TICKS, value);
        return pulse;
    }

    /**
     * Zero makes the next decrement yield -1, so the first active tick after toggling on pulses at
     * once.
     */
    private static void clearRemainingInterval(ServerPlayer player) {
        getAbilityData(player).m_128405_(TAG_REMAINING_INTERVAL_TICKS, 0);
    }

    /**
     * Toggle effect bound to BlastWaveAbility with a display color and an id. getEffect returns
     * the registered instance.
     */
    public static class BlastWaveEffect extends ToggleAbilityEffect {
        public BlastWaveEffect(int color, ResourceLocation resourceLocation) { super(BlastWaveAbility.class, color, resourceLocation); }
    }

    /**
     * The field order here must match readBits exactly. It differs from the NBT and JSON order,
     * which are keyed by name instead.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.radius, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.intervalTicks, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMin, buffer);
        Adapters.FLOAT.writeBits(this.percentAbilityPowerDealtMax, buffer);
        Adapters.FLOAT.writeBits(this.additionalManaPerBolt, buffer);
        Adapters.INT.writeBits(this.color, buffer);
        Adapters.FLOAT.writeBits(this.knockbackStrength, buffer);
        Adapters.FLOAT.writeBits(this.finesseChanceMultiplier, buffer);
    }

    /**
     * Each orElseThrow turns a missing value in the buffer into an exception rather than a
     * default.
     */
    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.radius = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.intervalTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.additionalManaPerBolt = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.color = Adapters.INT.readBits(buffer).orElseThrow();
        this.knockbackStrength = Adapters.FLOAT.readBits(buffer).orElseThrow();
        this.finesseChanceMultiplier = Adapters.FLOAT.readBits(buffer).orElseThrow();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Fields are added only when the superclass produced a tag, and an empty Optional stays
        // empty.
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
            Adapters.INT.writeNbt(Integer.valueOf(this.intervalTicks)).ifPresent(tag -> nbt.m_128365_("intervalTicks", tag));
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMin).ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealtMin", tag));
            Adapters.FLOAT.writeNbt(this.percentAbilityPowerDealtMax).ifPresent(tag -> nbt.m_128365_("percentAbilityPowerDealtMax", tag));
            Adapters.INT.writeNbt(Integer.valueOf(this.color)).ifPresent(tag -> nbt.m_128365_("color", tag));
            Adapters.FLOAT.writeNbt(this.additionalManaPerBolt).ifPresent(tag -> nbt.m_128365_("additionalManaPerBolt", tag));
            Adapters.FLOAT.writeNbt(this.knockbackStrength).ifPresent(tag -> nbt.m_128365_("knockbackStrength", tag));
            Adapters.FLOAT.writeNbt(this.finesseChanceMultiplier).ifPresent(tag -> nbt.m_128365_("finesseChanceMultiplier", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Missing keys fall back to 0, except knockbackStrength, which defaults to 1.0, and
        // finesseChanceMultiplier, which defaults to 0.5.
        super.readNbt(nbt);
        this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
        this.intervalTicks = Adapters.INT.readNbt(nbt.m_128423_("intervalTicks")).orElse(0);
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMin")).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealtMax")).orElse(0.0F);
        this.color = Adapters.INT.readNbt(nbt.m_128423_("color")).orElse(0);
        this.additionalManaPerBolt = Adapters.FLOAT.readNbt(nbt.m_128423_("additionalManaPerBolt")).orElse(0.0F);
        this.knockbackStrength = Adapters.FLOAT.readNbt(nbt.m_128423_("knockbackStrength")).orElse(1.0F);
        this.finesseChanceMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("finesseChanceMultiplier")).orElse(0.5F);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Uses the same keys as writeNbt, so a config can move between the two formats.
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
            Adapters.INT.writeJson(Integer.valueOf(this.intervalTicks)).ifPresent(element -> json.add("intervalTicks", element));
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMin).ifPresent(element -> json.add("percentAbilityPowerDealtMin", element));
            Adapters.FLOAT.writeJson(this.percentAbilityPowerDealtMax).ifPresent(element -> json.add("percentAbilityPowerDealtMax", element));
            Adapters.INT.writeJson(Integer.valueOf(this.color)).ifPresent(element -> json.add("color", element));
            Adapters.FLOAT.writeJson(this.additionalManaPerBolt).ifPresent(element -> json.add("additionalManaPerBolt", element));
            Adapters.FLOAT.writeJson(this.knockbackStrength).ifPresent(element -> json.add("knockbackStrength", element));
            Adapters.FLOAT.writeJson(this.finesseChanceMultiplier).ifPresent(element -> json.add("finesseChanceMultiplier", element));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        // Uses the same defaults as readNbt for any missing key.
        super.readJson(json);
        this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
        this.intervalTicks = Adapters.INT.readJson(json.get("intervalTicks")).orElse(0);
        this.percentAbilityPowerDealtMin = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMin")).orElse(0.0F);
        this.percentAbilityPowerDealtMax = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealtMax")).orElse(0.0F);
        this.color = Adapters.INT.readJson(json.get("color")).orElse(0);
        this.additionalManaPerBolt = Adapters.FLOAT.readJson(json.get("additionalManaPerBolt")).orElse(0.0F);
        this.knockbackStrength = Adapters.FLOAT.readJson(json.get("knockbackStrength")).orElse(1.0F);
        this.finesseChanceMultiplier = Adapters.FLOAT.readJson(json.get("finesseChanceMultiplier")).orElse(0.5F);
    }

    @Override
    protected boolean countsAsSpellCast() {
        return true;
    }
}
