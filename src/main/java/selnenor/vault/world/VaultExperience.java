/*
 * Defines five vault experience levels, each pairing a lowercase serialized name with a float
 * multiplier from 0.1 to 3.0, plus a game rule value that holds one level. A lookup table built
 * from the serialized names at class load backs fromName, which maps stored text back to a level
 * or to NORMAL. The nested GameRuleValue reads its level from a command argument or a saved string
 * and writes it back as the serialized name. It calls m_46368_ with the server after each outside
 * change.
 */
package selnenor.vault.world;

import com.google.common.collect.ImmutableMap;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.GameRules.Type;
import net.minecraft.world.level.GameRules.Value;
import net.minecraftforge.server.command.EnumArgument;

import org.jetbrains.annotations.Nullable;

public enum VaultExperience implements StringRepresentable {
   POOR("poor", 0.1F), HALF("half", 0.5F), NORMAL("normal", 1.0F), DOUBLE("double", 2.0F), TRIPLE("triple", 3.0F);

   /**
    * Keyed by serialized name and built once in the static block below.
    */
   private static final Map<String, VaultExperience> NAME_VALUES;
   private final String name;
   private final float multiplier;

   private VaultExperience(String name, float multiplier) {
      this.name = name;
      this.multiplier = multiplier;
   }

   @Override
   public String m_7912_() {
      return this.name;
   }

   public float getMultiplier() {
      return this.multiplier;
   }

   /**
    * For example, "double" gives DOUBLE with multiplier 2.0, while "DOUBLE" or an unknown name
    * gives NORMAL with 1.0.
    */
   public static VaultExperience fromName(String name) {
      return NAME_VALUES.getOrDefault(name, NORMAL);
   }

   static {
      // Duplicate serialized names would make build throw during class initialization.
      ImmutableMap.Builder<String, VaultExperience> map = new ImmutableMap.Builder();
      VaultExperience[] allValues = values();
      int count = allValues.length;

      for (int index = 0; index < count; index++) {
         VaultExperience value = allValues[index];
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultExperience.GameRuleValue> {
      private VaultExperience mode = VaultExperience.NORMAL;

      public GameRuleValue(Type<VaultExperience.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultExperience.GameRuleValue> type, VaultExperience mode) {
         super(type);
         this.mode = mode;
      }

      public static Type<VaultExperience.GameRuleValue> create(VaultExperience defaultValue) {
         // Commands parse the value through EnumArgument, and new instances start from
         // defaultValue. The change and visitor lambdas are empty.
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultExperience.class), type -> new VaultExperience.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         this.mode = context.getArgument(paramName, VaultExperience.class);
      }

      protected void m_7377_(String value) {
         this.mode = VaultExperience.fromName(value);
      }

      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         // Hashes the same serialized name that m_5831_ returns.
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultExperience.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultExperience.GameRuleValue m_5590_() {
         // The copy keeps the same f_46360_ and mode.
         return new VaultExperience.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultExperience.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         // Unknown text sets NORMAL rather than leaving the old level in place.
         this.mode = VaultExperience.fromName(value);
         this.m_46368_(server);
      }

      public void setMode(VaultExperience value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultExperience get() {
         return this.mode;
      }
   }
}
