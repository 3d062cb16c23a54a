/*
 * Defines the three gear cloud kinds, each pairing a tooltip name, color and look with an effect
 * applied each second: healing the owner's party, damaging enemies with poison, or chilling them.
 * GearClouds uses chanceAttribute and entropyStat to roll procs for a trigger, and getRadius and
 * getDurationTicks as base sizes it then scales per owner. The effects and the describe text read
 * the same static constants, so the tooltip numbers track the tuning.
 */
package selnenor.vault.gear.cloud;

import selnenor.vault.effect.PoisonKnockbackHandler;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.EffectCloudEntity;
import selnenor.vault.entity.entity.EffectCloudLook;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.etching.DefenceEtchings;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.ability.effect.NovaDotAbility;
import selnenor.vault.util.Entropy;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.world.data.VaultPartyData;

import java.text.DecimalFormat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public enum GearCloudKind {
    HEALING("Healing Cloud", 0xF670DB, EffectCloudLook.HEAL) {
        @Override
        public void applyEverySecond(EffectCloudEntity cloud, ServerPlayer owner) {
            for (LivingEntity entity : cloud.getLivingEntitiesInsideGearCloud()) {
                // Only living players who are the owner or in the owner's party are healed; mobs
                // and pets in the cloud get nothing.
                if (entity instanceof Player player
                        && player.m_6084_()
                        && isOwnerOrPartyMember(owner, player)) {
                    // Heals 2% of the player's max health per call, for example 0.4 at 20 max
                    // health.
                    player.m_5634_(player.m_21233_() * HEALING_MAX_HEALTH_SHARE_PER_SECOND);
                    DefenceEtchings.grantHavenInHealingCloud(owner, player);
                }
            }
        }

        @Override
        protected String describeEffect() {
            return "you and your party heal " + formatPercent(HEALING_MAX_HEALTH_SHARE_PER_SECOND) + " max health per second";
        }
    },
    POISON("Poison Cloud", 0x6CC24A, EffectCloudLook.TOXIC) {
        @Override
        public void applyEverySecond(EffectCloudEntity cloud, ServerPlayer owner) {
            // With no poison cloud damage etching, the share is 0, so only the 10% part below
            // applies.
            float miasmaShare = EtchingHelper.getBestEtchingValue(owner, EtchingGearAttributes.POISON_CLOUD_DAMAGE).orElse(0.0F);
            // Example: hit damage 50, unetched hit damage 40 and an etching share of 0.25 give 5 +
            // 10 = 15 per second.
            float damage = cloud.getGearCloudHitDamage() * POISON_HIT_DAMAGE_SHARE_PER_SECOND
                    + cloud.getGearCloudUnetchedHitDamage() * miasmaShare;
            // Returning here skips the flag pushes below, so no flag is left unbalanced.
            if (damage <= 0.0F) {
                return;
            }

            // One owner-attributed damage source is built per second and reused for every target.
            var ownerSource = DamageSource.m_19344_(owner);
            // The flags are pushed in this order and popped in reverse inside finally, so they are
            // restored even if a damage call throws.
            ActiveFlags.IS_DOT_ATTACKING.push();
            ActiveFlags.IS_AOE_ATTACKING.push();
            ActiveFlags.IS_POISON_CLOUD_ATTACKING.push();
            try {
                for (LivingEntity entity : cloud.getLivingEntitiesInsideGearCloud()) {
                    if (isEnemyOf(owner, entity)) {
                        // Each enemy is marked before it is damaged.
                        markPoisoned(entity);
                        PoisonKnockbackHandler.runWithoutKnockback(entity, () -> DamageUtil.shotgunAttack(entity, e -> e.m_6469_(ownerSource, damage)));
                    }
                }
            } finally {
                ActiveFlags.IS_POISON_CLOUD_ATTACKING.pop();
                ActiveFlags.IS_AOE_ATTACKING.pop();
                ActiveFlags.IS_DOT_ATTACKING.pop();
            }
        }

        @Override
        protected String describeEffect() {
            return "mobs inside take " + formatPercent(POISON_HIT_DAMAGE_SHARE_PER_SECOND) + " of the hit per second";
        }
    },
    CHILLING("Chilling Cloud", 0x2FE1FA, EffectCloudLook.FROST) {
        @Override
        public void applyEverySecond(EffectCloudEntity cloud, ServerPlayer owner) {
            for (LivingEntity entity : cloud.getLivingEntitiesInsideGearCloud()) {
                if (isEnemyOf(owner, entity)) {
                    // 140 ticks equals CHILL_TICKS_AFTER_LEAVING; reapplying it each second keeps
                    // the chill running while inside and for 7s after the last application.
                    entity.m_7292_(new MobEffectInstance(ModEffects.CHILLED, 7 * 20, CHILLED_AMPLIFIER, false, false, true));
                }
            }
        }

        @Override
        protected String describeEffect() {
            // The slow percentage is read from the chilled effect itself, so this text follows any
            // change to that effect.
            return "mobs inside " + formatPercent(chilledSlowShare(CHILLED_AMPLIFIER))
                    + " slower, chilled " + formatSeconds(CHILL_TICKS_AFTER_LEAVING) + " after leaving";
        }
    };

    /**
     * Base radius; GearClouds scales it with AreaOfEffectHelper before spawning.
     */
    private static final float RADIUS = 4.0F;
    /**
     * Base duration of 120 ticks, scaled per owner by EffectDurationHelper.
     */
    private static final int DURATION_TICKS = 6 * 20;
    private static final float HEALING_MAX_HEALTH_SHARE_PER_SECOND = 0.02F;
    private static final float POISON_HIT_DAMAGE_SHARE_PER_SECOND = 0.10F;
    private static final int CHILLED_AMPLIFIER = 1;
    private static final int CHILL_TICKS_AFTER_LEAVING = 7 * 20;
    /**
     * 60 ticks; see markPoisoned for when it is refreshed.
     */
    private static final int POISONED_MARK_TICKS = 3 * 20;
    // the poisoned mark is only reapplied once its remaining duration drops to this
    private static final int POISONED_MARK_REFRESH_BELOW_TICKS = 1 * 20;
    /**
     * At most one decimal, so 2.0 prints "2" and 1.5 prints "1.5".
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.#");
    private static final float TICKS_PER_SECOND = 20.0F;

    private final String displayName;
    private final int tooltipColor;
    private final EffectCloudLook look;
    private final Entropy.Stat onHitEntropyStat;
    private final Entropy.Stat whenHitEntropyStat;

    GearCloudKind(String displayName, int tooltipColor, EffectCloudLook look) {
        this.displayName = displayName;
        this.tooltipColor = tooltipColor;
        this.look = look;
        // Stats are keyed by the constant's name, for example "POISON_on_hit", and built once so
        // entropyStat returns the same instance each call.
        this.onHitEntropyStat = Entropy.Stat.gearCloud(name() + "_on_hit");
        this.whenHitEntropyStat = Entropy.Stat.gearCloud(name() + "_when_hit");
    }

    /** Applies this kind's effect to the entities inside the cloud; called once per second. */
    public abstract void applyEverySecond(EffectCloudEntity cloud, ServerPlayer owner);

    /** The once-per-second effect as a short clause. */
    protected abstract String describeEffect();

    public String getDisplayName() {
        return this.displayName;
    }

    public int getTooltipColor() {
        return this.tooltipColor;
    }

    public EffectCloudLook getLook() {
        return this.look;
    }

    public float getRadius() {
        return RADIUS;
    }

    public int getDurationTicks() {
        return DURATION_TICKS;
    }

    /**
     * Both switches list every constant with no default, so adding a kind or trigger will not
     * compile until a chance attribute is mapped here.
     */
    public VaultGearAttribute<Float> chanceAttribute(GearCloudTrigger trigger) {
        return switch (trigger) {
            case ON_HIT -> switch (this) {
                case HEALING -> ModGearAttributes.HEALING_CLOUD_CHANCE;
                case POISON -> ModGearAttributes.POISON_CLOUD_CHANCE;
                case CHILLING -> ModGearAttributes.CHILLING_CLOUD_CHANCE;
            };
            case WHEN_HIT -> switch (this) {
                case HEALING -> ModGearAttributes.HEALING_CLOUD_WHEN_HIT_CHANCE;
                case POISON -> ModGearAttributes.POISON_CLOUD_WHEN_HIT_CHANCE;
                case CHILLING -> ModGearAttributes.CHILLING_CLOUD_WHEN_HIT_CHANCE;
            };
        };
    }

    public Entropy.Stat entropyStat(GearCloudTrigger trigger) {
        // Any trigger other than ON_HIT gets the when-hit stat.
        return trigger == GearCloudTrigger.ON_HIT ? this.onHitEntropyStat : this.whenHitEntropyStat;
    }

    /** Radius, duration and effect of the cloud in one line. */
    public String describe() {
        // For HEALING this yields "4 blocks, 6s, you and your party heal 2% max health per
        // second".
        return NUMBER_FORMAT.format(getRadius()) + " blocks, " + formatSeconds(getDurationTicks())
                + ", " + describeEffect();
    }

    private static boolean isOwnerOrPartyMember(ServerPlayer owner, Player other) {
        // Compares UUIDs through the owner's level party data, which counts the owner as a match.
        return VaultPartyData.get(owner.m_183503_()).isSelfOrPartyMember(owner.m_142081_(), other.m_142081_());
    }

    /** Living non-players that are not pets, not the owner's tames and not ignored by the owner's attacks. */
    private static boolean isEnemyOf(ServerPlayer owner, LivingEntity entity) {
        // Dead entities, players and pets are never enemies, whoever owns them.
        if (!entity.m_6084_() || entity instanceof Player || entity instanceof PetEntity) {
            return false;
        }
        // Only tames owned by this owner are spared; other players' tames still count as enemies.
        if (entity instanceof TamableAnimal tame && owner.m_142081_().equals(tame.m_142504_())) {
            return false;
        }
        return !IPlayerAttackIgnore.isIgnoredByPlayerAttack(owner, entity);
    }

    /** Marks the entity as poisoned when it has no mark or the current one is about to run out. */
    private static void markPoisoned(LivingEntity entity) {
        MobEffectInstance dot = entity.m_21124_(ModEffects.NOVA_DOT);
        // Called each second on a fresh 60-tick mark, the remaining time goes 60, 40, then 20,
        // which is at or below the threshold, so the mark is reapplied. A longer NOVA_DOT already
        // present is left alone.
        if (dot == null || dot.m_19557_() <= POISONED_MARK_REFRESH_BELOW_TICKS) {
            NovaDotAbility.markPoisoned(entity, POISONED_MARK_TICKS);
        }
    }

    /** Slow share read from the chilled effect's own movement speed modifier; 0 when it has none. */
    private static double chilledSlowShare(int amplifier) {
        AttributeModifier slow = ModEffects.CHILLED.m_19485_().get(Attributes.f_22279_);
        // Negating turns a slowing (negative) amount into a positive share; without the modifier
        // the text shows 0%.
        return slow == null ? 0.0 : -ModEffects.CHILLED.m_7048_(amplifier, slow);
    }

    private static String formatPercent(double share) {
        // A share of 0.1 becomes "10%".
        return NUMBER_FORMAT.format(share * 100.0) + "%";
    }

    private static String formatSeconds(int ticks) {
        // Divides by 20 ticks per second: 140 gives "7s" and 30 gives "1.5s".
        return NUMBER_FORMAT.format(ticks / TICKS_PER_SECOND) + "s";
    }
}
