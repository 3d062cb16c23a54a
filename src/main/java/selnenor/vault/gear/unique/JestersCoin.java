/*
 * Changes a Fatal Strike's damage with a coin flip when the attacker carries a Jester's Coin copy.
 * The flip uses the level's random source, and VaultDamageHelper records a tails marker on the
 * target.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.VaultDamageHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Jester's Coin</b>.
 * <blockquote>On Fatal Strike, flip the coin: heads raises the Fatal Strike damage by the rolled
 * share, tails cancels it and shows a tails marker on the target.</blockquote>
 */
public final class JestersCoin {

  private JestersCoin() {}

  /**
   * Flips Jester's Coin as a Fatal Strike applies.
   *
   * @param attacker The player whose Fatal Strike landed. Supplies the coin.
   * @param target    The mob it struck, where the tails marker shows.
   * @param fatalStrikeDamage The applied Fatal Strike damage, before the coin flip.
   * @return The applied Fatal Strike damage after the coin flip: the boosted hit on heads, {@code 0} on tails.
   */
  public static float flipFatalStrike(
      ServerPlayer attacker, LivingEntity target, float fatalStrikeDamage) {
    float headsShare = StrongestCopy.of(attacker, ModGearAttributes.JESTERS_COIN);
    // With no copy the share is 0, so the damage passes through unchanged and no flip or marker
    // happens.
    if (headsShare <= 0.0F) {
      return fatalStrikeDamage;
    }

    // Even odds from the attacker's level random source.
    boolean heads = attacker.m_183503_().m_5822_().nextBoolean();
    if (heads) {
      // Example: 20 damage with share 0.3 becomes 26.
      return fatalStrikeDamage * (1.0F + headsShare);
    }

    // Tails records a word hit on the target and then zeroes the Fatal Strike.
    VaultDamageHelper.recordWordHit(
        target, attacker, VaultDamageNumberEntity.DamageType.COIN_TAILS);
    return 0.0F;
  }
}
