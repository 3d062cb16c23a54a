package selnenor.vault.gear.etching;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * The etching share an ability hit carries, or the mark that it is an echo re-hit.
 *
 * <ul>
 * <li>{@link #hurt} deals a hit either as an ability hit carrying the share or as an echo.</li>
 * <li>{@link #damageOverTimePoolMultiplier} is the pool multiplier for damage over time; an echo
 *     gets 1.</li>
 * </ul>
 */
public record EtchingHitShare(float etchingShare, boolean echo) {
    /** No etching share and no echo. */
    public static final EtchingHitShare NO_ETCHING_SHARE = new EtchingHitShare(0.0F, false);
    /**
     * The share of 0 is never read, because every use checks echo first.
     */
    public static final EtchingHitShare ECHO = new EtchingHitShare(0.0F, true);

    /** A hit carrying the given etching share. */
    public static EtchingHitShare of(float share) {
        return new EtchingHitShare(share, false);
    }

    /** {@link #ECHO} for an echo cast, otherwise a hit carrying {@code etchingShare}. */
    public static EtchingHitShare ofCast(float etchingShare, boolean echo) {
        // For an echo cast, etchingShare is dropped.
        return echo ? ECHO : of(etchingShare);
    }

    /** Adds {@code extra} to the share; an echo stays unchanged. */
    public EtchingHitShare plus(float extra) {
        // An echo stays an echo: adding a share never turns it into a share-carrying hit.
        return this.echo ? this : of(this.etchingShare + extra);
    }

    /** Deals the hit as an echo, or as an ability hit carrying this share. */
    public boolean hurt(Entity target, DamageSource source, float unetchedDamage) {
        // Echo hits carry no share and are skipped by the pool; other hits carry etchingShare into
        // it.
        return this.echo
                ? EtchingDamagePool.hurtAsEcho(target, source, unetchedDamage)
                : EtchingDamagePool.hurtAsAbilityHit(target, source, unetchedDamage, this.etchingShare);
    }

    /** {@code unetchedDamage} scaled by {@link #damageOverTimePoolMultiplier}. */
    public float abilityPowerDamageOverTime(ServerPlayer caster, float unetchedDamage) {
        // For example, 4 damage with a multiplier of 1.35 gives 5.4.
        return unetchedDamage * this.damageOverTimePoolMultiplier(caster);
    }

    /** 1 for an echo, otherwise the caster's ability damage-over-time pool multiplier for this share. */
    public float damageOverTimePoolMultiplier(ServerPlayer caster) {
        // An echo gets exactly 1, with no etching, Spendthrift or Shrine share and no random roll.
        return this.echo
                ? 1.0F
                : EtchingDamageConditions.abilityPowerDamageOverTimePoolMultiplier(caster, this.etchingShare);
    }
}
