/*
 * Links Inferno to the shared Burning effect. burnShareOfBlast reads the caster's strongest
 * Inferno roll. setBurning hands a target, its caster and a per-second share to Burning.ignite,
 * with a duration computed once from BURN_SECONDS.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.effect.Burning;
import selnenor.vault.init.ModGearAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Inferno</b>.
 * <blockquote>Blasted foes burn for 4 seconds, taking a rolled share of the blast damage each
 * second.</blockquote>
 */
public final class Inferno {

  /** How many seconds the burn lasts. */
  public static final int BURN_SECONDS = 4;

  /** Burn duration for the 4-second Inferno window. */
  private static final int BURN_TICKS = Burning.ticksForBurns(BURN_SECONDS);

  private Inferno() {}

  /**
   * The fraction of a blast a burning mob keeps taking each second afterward.
   *
   * @param caster The player behind the blast.
   * @return The share to burn each second, {@code 0} unless the caster carries an Inferno copy.
   */
  public static float burnShareOfBlast(ServerPlayer caster) {
    // Returns 0 when no copy is carried, which callers can test before igniting anything.
    return StrongestCopy.of(caster, ModGearAttributes.INFERNO);
  }

  /**
   * Sets a blast burn on a target.
   *
   * @param blasted     The mob the blast hit, now burning for four seconds.
   * @param caster      Credited for the kills.
   * @param burnEverySecond The damage dealt each second of burn, the blast damage times {@link #burnShareOfBlast}.
   */
  public static void setBurning(LivingEntity blasted, ServerPlayer caster, float burnEverySecond) {
    // Every ignite uses the same precomputed BURN_TICKS. The caster is passed along so the burn is
    // tied to them.
    Burning.ignite(blasted, caster, burnEverySecond, BURN_TICKS);
  }
}
