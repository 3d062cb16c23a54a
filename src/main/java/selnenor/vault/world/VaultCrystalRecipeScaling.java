/*
 * Defines four crystal recipe scaling levels, each pairing a lowercase serialized name with a
 * float multiplier, and a game rule value that holds one of them. The static block indexes every
 * constant by its m_7912_ name so that fromName can turn stored text back into a constant, falling
 * back to NORMAL. GameRuleValue keeps the chosen level in mode. Each path that changes mode from
 * outside (m_5614_ and both setMode overloads) calls m_46368_ with the server afterwards.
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

public enum VaultCrystalRecipeScaling implements StringRepresentable {
   SLOW("slow", 0.5F), NORMAL("normal", 1.0F), FAST("fast", 2.0F), EXTREME("extreme", 5.0F);

   private static final Map<String, VaultCrystalRecipeScaling> NAME_VALUES;
   private final String name;
   private final float multiplier;

   private VaultCrystalRecipeScaling(String name, float multiplier) {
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
    * Returns NORMAL for any name missing from NAME_VALUES. For example, "fast" gives FAST with
    * multiplier 2.0, but "Fast" or "turbo" gives NORMAL with 1.0.
    */
   public static VaultCrystalRecipeScaling fromName(String name) {
      return NAME_VALUES.getOrDefault(name, NORMAL);
   }

   static {
      // ImmutableMap.Builder.build throws on duplicate keys, so every constant must keep a
      // distinct serialized name or class initialization fails.
      ImmutableMap.Builder<String, VaultCrystalRecipeScaling> map = new ImmutableMap.Builder();
      VaultCrystalRecipeScaling[] allValues = values();
      int count = allValues.length;

      for (int index = 0; index < count; index++) {
         VaultCrystalRecipeScaling value = allValues[index];
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultCrystalRecipeScaling.GameRuleValue> {
      /**
       * Starts at NORMAL only when the one-argument constructor is used; create always passes its
       * own default instead.
       */
      private VaultCrystalRecipeScaling mode = VaultCrystalRecipeScaling.NORMAL;

      public GameRuleValue(Type<VaultCrystalRecipeScaling.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultCrystalRecipeScaling.GameRuleValue> type, VaultCrystalRecipeScaling mode) {
         super(type);
         this.mode = mode;
      }

      public static Type<VaultCrystalRecipeScaling.GameRuleValue> create(VaultCrystalRecipeScaling defaultValue) {
         // The argument supplier lets commands parse the enum through EnumArgument, and the
         // factory seeds each new value with defaultValue. The last two lambdas are empty, so
         // nothing extra runs beyond the value's own code.
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultCrystalRecipeScaling.class), type -> new VaultCrystalRecipeScaling.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         this.mode = context.getArgument(paramName, VaultCrystalRecipeScaling.class);
      }

      protected void m_7377_(String value) {
         // Unknown text silently becomes NORMAL rather than failing.
         this.mode = VaultCrystalRecipeScaling.fromName(value);
      }

      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultCrystalRecipeScaling.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultCrystalRecipeScaling.GameRuleValue m_5590_() {
         // The copy carries this value's f_46360_ and current mode.
         return new VaultCrystalRecipeScaling.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultCrystalRecipeScaling.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         this.mode = VaultCrystalRecipeScaling.fromName(value);
         this.m_46368_(server);
      }

      public void setMode(VaultCrystalRecipeScaling value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultCrystalRecipeScaling get() {
         return this.mode;
      }
   }
}
