/*
 * Two restore choices, death and entry, each with a lowercase serialized name that fromName maps
 * back, defaulting to DEATH.
 */
package selnenor.vault.world;

import net.minecraft.util.StringRepresentable;

public enum VaultDeathRestore implements StringRepresentable {
   DEATH("death"),
   ENTRY("entry");

   private final String serializedName;

   private VaultDeathRestore(String serializedName) {
      this.serializedName = serializedName;
   }

   @Override
   public String m_7912_() {
      return this.serializedName;
   }

   /**
    * Linear scan by exact, case-sensitive match; null or unknown input, such as "Entry", returns
    * DEATH.
    */
   public static VaultDeathRestore fromName(String serializedName) {
      for (VaultDeathRestore restore : values()) {
         if (restore.serializedName.equals(serializedName)) {
            return restore;
         }
      }

      return DEATH;
   }
}
