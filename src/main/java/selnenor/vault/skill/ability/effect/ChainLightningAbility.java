/*
 * Casts a lightning projectile from a server player and, when it lands on a living entity, damages
 * that entity and every other living entity within a chain radius of it. The ability builds a
 * ChainLightningProjectile, which copies the ability's damage range, chain range and travel
 * distance into synchronised entity data so later ticks and hits need no ability reference. On
 * impact the projectile rolls one damage value and reuses it for the direct hit, each chained
 * target and an optional delayed echo strike. Each strike adds etching damage shares, spawns a
 * smite bolt and rolls unlocked stun talents. A client-only renderer draws the arrow and leaves a
 * particle trail.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.LightningEtchings;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.spi.AbstractChainLightningAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.type.LightningDamageTalent;
import selnenor.vault.skill.talent.type.LightningStunTalent;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.util.EffectInstances;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

public class ChainLightningAbility extends AbstractChainLightningAbility {

    public ChainLightningAbility(
            int unlockLevel,
            int learnPointCost,
            int regretPointCost,
            int cooldownTicks,
            float manaCost,
            float percentAbilityPowerDealtMin,
            float percentAbilityPowerDealtMax,
            float throwPower,
            float distance,
            float chainRange
    ) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, percentAbilityPowerDealtMin, percentAbilityPowerDealtMax, throwPower, distance, chainRange);
    }

    public ChainLightningAbility() {
        super();
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a server player can cast; any other source falls through to the orElse and fails
        // without a cooldown.
        Optional<ServerPlayer> sourceOpt = context.getSource().as(ServerPlayer.class);
        return sourceOpt.map(player -> {
            // A nearby suppressor blocks the cast before anything is spawned, and the red message
            // goes to the player's action bar.
            if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
                player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
                return ActionResult.fail();
            }
            ChainLightningProjectile proj = new ChainLightningProjectile(player.f_19853_, player, this);
            // Aims along the player's current rotation with the ability's throw power as speed and
            // zero inaccuracy, so the shot flies straight where the player looks.
            proj.m_37251_(player, player.m_146909_(), player.m_146908_(), 0f, getThrowPower(), 0f);
            player.f_19853_.m_7967_(proj);
            player.f_19853_.m_6269_(null, player, SoundEvents.f_12520_, SoundSource.PLAYERS, 1f, 1f);
            // The cooldown starts as soon as the projectile is thrown, not when it hits.
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    public static class ChainLightningProjectile extends AbstractArrow {
        /**
         * Twenty ticks is one second at the server's normal tick rate.
         */
        private static final int LIGHTNING_ECHO_DELAY_TICKS = 20;

        /**
         * Every value the projectile needs after spawning lives in synched data, so server and
         * client read the same numbers through the same accessors.
         */
        private static final EntityDataAccessor<Float> DAMAGE_MIN = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Float> DAMAGE_MAX = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Float> CHAIN_RANGE = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Float> DISTANCE = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135028_);
        private static final EntityDataAccessor<Optional<UUID>> SHOOTER_UUID = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135041_);
        private static final EntityDataAccessor<Float> START_X = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Float> START_Y = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);
        private static final EntityDataAccessor<Float> START_Z = SynchedEntityData.m_135353_(ChainLightningProjectile.class, EntityDataSerializers.f_135029_);

        private Player cachedShooter;
        /**
         * Held only on this instance and not in the synched data, so a projectile built by the
         * two-argument constructor keeps the no-share default.
         */
        private EtchingHitShare castHitShare = EtchingHitShare.NO_ETCHING_SHARE;

        /**
         * Used when the entity type creates the projectile itself, such as on the client; ability
         * values then arrive through synched data rather than from this constructor.
         */
        public ChainLightningProjectile(EntityType<? extends AbstractArrow> type, Level level) {
            super(type, level);
            this.m_20242_(true);
            this.f_36705_ = Pickup.DISALLOWED;
        }

        public ChainLightningProjectile(Level level, LivingEntity shooter, AbstractChainLightningAbility ability) {
            super(ModEntities.CHAIN_LIGHTNING_PROJECTILE, shooter, level);
            Vec3 look = shooter.m_20154_();
            // Spawns one look-vector length ahead of the eyes so the projectile starts in front of
            // the caster.
            Vec3 start = shooter.m_146892_().m_82549_(look);
            this.m_146884_(start);
            this.m_20242_(true);
            this.f_36705_ = Pickup.DISALLOWED;
            if (shooter instanceof Player) {
                this.f_19804_.m_135381_(SHOOTER_UUID, Optional.of(((Player) shooter).m_142081_()));
                this.cachedShooter = (Player) shooter;
            }

            // The spawn point is stored so the tick can measure straight-line travel against
            // DISTANCE.
            this.f_19804_.m_135381_(START_X, (float) start.f_82479_);
            this.f_19804_.m_135381_(START_Y, (float) start.f_82480_);
            this.f_19804_.m_135381_(START_Z, (float) start.f_82481_);
            // The etching share is fixed at cast time from the shooter's gear and ability, so
            // later gear changes do not alter this flight.
            this.castHitShare = EtchingHitShare.of(AbilityEtchings.damageShare(shooter, ability));
            this.f_19804_.m_135381_(DAMAGE_MIN, ability.getPercentAbilityPowerDealtMin());
            this.f_19804_.m_135381_(DAMAGE_MAX, ability.getPercentAbilityPowerDealtMax());
            this.f_19804_.m_135381_(CHAIN_RANGE, ability.getChainRange());
            this.f_19804_.m_135381_(DISTANCE, ability.getDistance());
            this.f_19804_.m_135381_(AGE, 0);
        }

        @Override
        protected void m_8097_() {
            super.m_8097_();
            this.f_19804_.m_135372_(DAMAGE_MIN, 0f);
            this.f_19804_.m_135372_(DAMAGE_MAX, 0f);
            this.f_19804_.m_135372_(CHAIN_RANGE, 0f);
            this.f_19804_.m_135372_(DISTANCE, 0f);
            this.f_19804_.m_135372_(AGE, 0);
            this.f_19804_.m_135372_(SHOOTER_UUID, Optional.empty());
            this.f_19804_.m_135372_(START_X, 0f);
            this.f_19804_.m_135372_(START_Y, 0f);
            this.f_19804_.m_135372_(START_Z, 0f);
        }

        /**
         * Resolves the shooter again by UUID whenever the cached player is missing or removed,
         * which covers a client-side instance and a player who respawned; returns null if no
         * player with that UUID is in this level.
         */
        @Nullable
        private Player getShooter() {
            if (cachedShooter == null || cachedShooter.m_146910_()) {
                cachedShooter = this.f_19804_.m_135370_(SHOOTER_UUID)
                        .map(f_19853_::m_46003_)
                        .orElse(null);
            }
            return cachedShooter;
        }

        @Override
        protected void m_6532_(@Nullable HitResult result) {
            doChainDamage(result);
            this.m_146870_();
            if (result instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity living) {
                living.f_19853_.m_6269_(null, living, ModSounds.LIGHTING_BOLT, SoundSource.PLAYERS, 1f, 1f);
            }
        }

        /**
         * Needs both a shooter and a living direct hit; otherwise nothing is damaged, not even the
         * chain.
         */
        private void doChainDamage(@Nullable HitResult hitResult) {
            Player shooter = getShooter();
            if (shooter == null) return;

            LivingEntity directHit = null;
            if (hitResult instanceof EntityHitResult ehr && ehr.m_82443_() instanceof LivingEntity living)
                directHit = living;

            if (directHit == null) return;

            float ap = AbilityPowerHelper.getAbilityPower(shooter);
            float damageDealtPercent = LightningDamageTalent.rollDamagePercent(
                    shooter,
                    this.f_19804_.m_135370_(DAMAGE_MIN),
                    this.f_19804_.m_135370_(DAMAGE_MAX)
            );
            // One roll is shared by every target; for example 100 ability power and a rolled 0.5
            // give 50 to the direct hit and 50 to each chained entity.
            float unetchedDamageDealt = ap * damageDealtPercent;

            // A projectile that strikes its own shooter neither damages it nor schedules an echo,
            // but the chain still spreads from the shooter's position.
            if (directHit != shooter)
                applyLightningDamage(directHit, unetchedDamageDealt, shooter, castHitShare);

            // delayed echo strike on the direct target
            if (directHit != shooter)
                scheduleDelayedLightningStrike(directHit, unetchedDamageDealt, shooter);

            List<LivingEntity> nearby = new ArrayList<>();
            // Gathers living entities within CHAIN_RANGE of the direct hit's position, not of the
            // projectile or shooter.
            EntityHelper.getEntitiesInRange(
                    shooter.f_19853_,
                    directHit.m_20182_(),
                    this.f_19804_.m_135370_(CHAIN_RANGE),
                    e -> e instanceof LivingEntity && e != shooter,
                    nearby
            );

            // The direct hit is removed so it is not struck a second time by the chain loop.
            nearby.remove(directHit);
            nearby.remove(shooter);

            for (LivingEntity hit : nearby) {
                applyLightningDamage(hit, unetchedDamageDealt, shooter, castHitShare);
            }
        }

        /**
         * Runs only for server players, and only when the shooter's gear gives a lightning strike
         * delay etching value, which is used as the echo's damage fraction.
         */
        private void scheduleDelayedLightningStrike(LivingEntity target, float unetchedDamageDealt, Player shooter) {
            if (!(shooter instanceof ServerPlayer serverPlayer)) return;

            EtchingHelper.getBestEtchingValue(serverPlayer, EtchingGearAttributes.LIGHTNING_STRIKE_DELAY)
                    .ifPresent(echoDamageShare -> {
                        // After the delay the target and player are checked again because either
                        // may have died, left the level or been removed during that second.
                        ServerScheduler.INSTANCE.schedule(LIGHTNING_ECHO_DELAY_TICKS, () -> {
                            if (!serverPlayer.m_6084_() || serverPlayer.f_19853_ != target.f_19853_) return;
                            if (target.m_146910_() || !target.m_6084_()) return;

                            // With 50 unetched damage and an echo share of 0.3 the echo deals 15
                            // before any other share is added.
                            applyLightningDamage(
                                    target,
                                    unetchedDamageDealt * echoDamageShare,
                                    serverPlayer,
                                    EtchingHitShare.ECHO
                            );
                        });
                    });
        }

        /**
         * Handles every strike the same way, direct, chained or echo: combine shares, deal damage,
         * spawn a bolt, then roll stuns.
         */
        private void applyLightningDamage(LivingEntity target, float unetchedDamageDealt, Player shooter, EtchingHitShare hitShare) {
            // Stormbreaker depends on the target and one-with-the-storm on the shooter, so each
            // target can receive a different combined share.
            EtchingHitShare staggeredShare = hitShare
                    .plus(LightningEtchings.stormbreakerShare(shooter, target))
                    .plus(LightningEtchings.oneWithTheStormShare(shooter));

            // Damage is dealt only when neither the AP nor the AOE attacking flag is already set,
            // so a strike started inside another such attack deals no damage here but still spawns
            // a bolt and rolls stuns.
            ActiveFlags.IS_AP_ATTACKING.runIfNotSet(() ->
                    ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() ->
                            staggeredShare.hurt(target, DamageSource.m_19344_(shooter), unetchedDamageDealt)));

            // discharge static on non-echo strikes
            if (!hitShare.echo() && shooter instanceof ServerPlayer serverPlayer)
                LightningEtchings.dischargeStatic(serverPlayer, target);

            // spawn the smite bolt at the target
            Entity lightning = ModEntities.SMITE_ABILITY_BOLT.m_20615_(target.f_19853_);
            // The bolt is spawned at the target's position whether or not the damage call ran.
            if (lightning != null) {
                lightning.m_20219_(target.m_20182_());
                target.f_19853_.m_7967_(lightning);
            }

            // Talent lookups need a server player, so a non-server shooter stops after the bolt.
            if (!(shooter instanceof ServerPlayer serverPlayer)) return;

            PlayerTalentsData talentData = PlayerTalentsData.get(serverPlayer.m_183503_());
            TalentTree talents = talentData.getTalents(shooter);

            // Each unlocked stun talent rolls on its own, so several talents can each stun and
            // each fires its own stunned event.
            for (LightningStunTalent stunTalent : talents.getAll(LightningStunTalent.class, Skill::isUnlocked)) {
                if (shooter.f_19853_.f_46441_.nextFloat() < stunTalent.getStunChance()) {
                    // Stun duration is in seconds and converted to ticks; for example 1.5 becomes
                    // 30.
                    target.m_7292_(EffectInstances.stunning((int) (stunTalent.getStunDuration() * 20f), 0));
                    CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(shooter, target));
                }
            }
        }

        @Override
        public void m_8119_() {
            Player shooter = getShooter();
            // The projectile is dropped as soon as its shooter cannot be found or is dead, on both
            // sides.
            if (shooter == null || !shooter.m_6084_()) {
                this.m_146870_();
                return;
            }

            // Only the server advances AGE, and clients see the new value through synched data;
            // the projectile ends once the age read here exceeds 400 ticks, about twenty seconds.
            if (!f_19853_.f_46443_) {
                int age = this.f_19804_.m_135370_(AGE);
                this.f_19804_.m_135381_(AGE, age + 1);
                if (age > 20 * 20) {
                    this.m_146870_();
                    return;
                }
            }

            // Read again after the server update so both sides use the stored value for the range
            // check.
            int age = this.f_19804_.m_135370_(AGE);
            Vec3 start = new Vec3(this.f_19804_.m_135370_(START_X), this.f_19804_.m_135370_(START_Y), this.f_19804_.m_135370_(START_Z));

            // The range check waits for the first few ticks, then ends the flight once the
            // straight-line distance from the spawn point exceeds DISTANCE.
            if (age > 2 && start.m_82554_(this.m_20182_()) > this.f_19804_.m_135370_(DISTANCE)) {
                this.m_146870_();
                return;
            }

            // Normal arrow movement and hit detection run only when none of the checks above has
            // discarded the projectile.
            super.m_8119_();
        }

        @Override
        protected ItemStack m_7941_() {
            // The empty stack matches Pickup.DISALLOWED, so no item is recovered from this arrow.
            return ItemStack.f_41583_;
        }

        @Override
        public Packet<?> m_5654_() {
            // Forge's spawning packet is needed so clients can create this mod entity type.
            return NetworkHooks.getEntitySpawningPacket(this);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class LightningArrowRenderer extends ArrowRenderer<ChainLightningProjectile> {
        private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/warp_arrow.png");

        public LightningArrowRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Nonnull
        @Override
        public ResourceLocation m_5478_(@Nonnull ChainLightningProjectile entity) {
            return TEXTURE;
        }

        @Override
        public void m_7392_(ChainLightningProjectile entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
            super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
            // Interpolates between the previous and current position with partialTicks so the
            // trail stays smooth between ticks.
            double lerpX = Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_());
            double lerpY = Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_());
            double lerpZ = Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_());
            // One particle with zero velocity is spawned per rendered frame, so trail density
            // follows the frame rate.
            entity.f_19853_.m_7106_(ParticleTypes.f_175830_, lerpX, lerpY, lerpZ, 0, 0, 0);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Each serialisation method only delegates, since this ability adds no fields of its own
        // beyond its parent's settings.
        super.writeBits(buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt();
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson();
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
    }
}
