/*
 * Lists the kinds of attack a vault boss can use.
 */
package selnenor.vault.entity.boss.attack;

public enum VaultBossAttackType {
   HEAVY_MELEE,
   LIGHT_MELEE,
   HEAVY_RANGED,
   LIGHT_RANGED,
   AOE_BUFF,
   AEO_EFFECT,
   ON_HIT_EFFECT,
   ATTRIBUTE;
}
