/*
 * Lists the ability categories with their pendant indices and maps ability keys onto them,
 * ignoring case.
 */
package selnenor.vault.skill.ability;

import java.util.Optional;

public enum AbilityType {
   UTILITY(5),
   OFFENSIVE(3),
   POWERUP(2),
   ULTIMATE(1);

   private int pendantIndex;

   private AbilityType(int pendantIndex) {
      this.pendantIndex = pendantIndex;
   }

   /**
    * Gives the same result as of(s).isPresent().
    */
   public static boolean matches(String s) {
      for (AbilityType type : values()) {
         if (type.name().equalsIgnoreCase(s)) {
            return true;
         }
      }

      return false;
   }

   public int getPendantIndex() {
      return this.pendantIndex;
   }

   public AbilityType liveGroup() {
      // ULTIMATE shares the OFFENSIVE group; every other type is its own group.
      return this == ULTIMATE ? OFFENSIVE : this;
   }

   public static String liveGroupNameOf(String abilityKey) {
      // A key naming no type comes back unchanged: "ultimate" gives "OFFENSIVE", "foo" gives
      // "foo".
      return of(abilityKey).<String>map(type -> type.liveGroup().name()).orElse(abilityKey);
   }

   public static Optional<AbilityType> of(String s) {
      for (AbilityType type : values()) {
         if (type.name().equalsIgnoreCase(s)) {
            return Optional.of(type);
         }
      }

      return Optional.empty();
   }
}
