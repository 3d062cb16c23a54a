/*
 * Defines four vault loot levels, each pairing a serialized name with a float multiplier, and a
 * game rule value that stores one of them. Serialized names do not all follow the constant names:
 * LEGACY is stored and looked up as "scarce". fromName maps names through a table built at class
 * load and falls back to NORMAL. GameRuleValue converts between that name and its mode, and calls
 * m_46368_ with the server after m_5614_ or either setMode.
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

public enum VaultLoot implements StringRepresentable {
   /**
    * LEGACY carries the serialized name "scarce", so fromName("scarce") returns LEGACY with 0.5,
    * while fromName("legacy") returns NORMAL with 1.0.
    */
   LEGACY("scarce", 0.5F), NORMAL("normal", 1.0F), PLENTY("plenty", 2.0F), EXTREME("extreme", 3.0F);

   private static final Map<String, VaultLoot> NAME_VALUES;
   private final String name;
   private final float multiplier;

   private VaultLoot(String name, float multiplier) {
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

   public static VaultLoot fromName(String name) {
      return NAME_VALUES.getOrDefault(name, NORMAL);
   }

   static {
      // Keys come from m_7912_, hence "scarce" rather than "LEGACY"; build throws if two names
      // collide.
      ImmutableMap.Builder<String, VaultLoot> map = new ImmutableMap.Builder();
      VaultLoot[] allValues = values();
      int count = allValues.length;

      for (int index = 0; index < count; index++) {
         VaultLoot value = allValues[index];
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultLoot.GameRuleValue> {
      private VaultLoot mode = VaultLoot.NORMAL;

      public GameRuleValue(Type<VaultLoot.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultLoot.GameRuleValue> type, VaultLoot mode) {
         super(type);
         this.mode = mode;
      }

      public static Type<VaultLoot.GameRuleValue> create(VaultLoot defaultValue) {
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultLoot.class), type -> new VaultLoot.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         // Command input arrives as an already parsed VaultLoot and is not passed through
         // fromName.
         this.mode = context.getArgument(paramName, VaultLoot.class);
      }

      protected void m_7377_(String value) {
         this.mode = VaultLoot.fromName(value);
      }

      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultLoot.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultLoot.GameRuleValue m_5590_() {
         // The copy keeps the same f_46360_ and current mode.
         return new VaultLoot.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultLoot.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         // m_46368_ runs only after mode already holds the source's level.
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         // An unrecognized name falls back to NORMAL.
         this.mode = VaultLoot.fromName(value);
         this.m_46368_(server);
      }

      public void setMode(VaultLoot value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultLoot get() {
         return this.mode;
      }
   }
}
