/*
 * Keeps every rune boss attack in a static registry keyed by id and fills it when the class first
 * loads. Lookups go through require(), which throws instead of returning null.
 */
package selnenor.vault.entity.boss.rune;

import selnenor.vault.entity.boss.fight.BossFightAttack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RuneBossAttacks {
   /**
    * LinkedHashMap keeps the registration order.
    */
   private static final Map<String, BossFightAttack<RuneBossFightHost, ?>> ATTACKS = new LinkedHashMap<>();

   private RuneBossAttacks() {
   }

   private static void register(BossFightAttack<RuneBossFightHost, ?> attack) {
      // A duplicate id fails at class load instead of silently replacing the earlier attack.
      if (ATTACKS.put(attack.getId(), attack) != null) {
         throw new IllegalStateException("Rune boss attack registered twice: " + attack.getId());
      }
   }

   public static BossFightAttack<RuneBossFightHost, ?> require(String id) {
      BossFightAttack<RuneBossFightHost, ?> attack = ATTACKS.get(id);
      if (attack == null) {
         throw new IllegalStateException("Unknown rune boss attack: " + id);
      } else {
         return attack;
      }
   }

   static {
      register(new GolemAttacks.GroundSlam());
      register(new GolemAttacks.BoulderThrow());
      register(new GolemAttacks.ClapFissure());
      register(
         new RuneMeleeFiller("golem_punch", "Punch", List.of("LeftPunch", "RightPunch"), 5, 12, RuneBossSoundCue.PUNCH)
      );
      register(new BoogiemanAttacks.Leap());
      register(new BoogiemanAttacks.ShadowStep());
      register(new BoogiemanAttacks.ShadowSlash());
      register(new RuneMeleeFiller("boogie_jab", "Jab", List.of("Jab"), 11, 19, RuneBossSoundCue.JAB));
   }
}
