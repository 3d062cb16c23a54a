/*
 * Crystal cost levels for the vaultCrystalMode game rule (or a player's own setting in
 * WorldSettings): each pairs a serialized name with the multiplier applied to the crystal recipe.
 * INFINITY makes ordinary crystals free while greed crystals still cost vault materials;
 * INFINITY_ALL frees greed crystals too. Unknown names fall back to NORMAL.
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

/**
 * Constant order sets the order values() returns. INFINITY and INFINITY_ALL share a multiplier of
 * 0, so getMultiplier can't tell them apart; makesGreedCrystalsFree does.
 */
public enum VaultCrystalMode implements StringRepresentable {
   INFINITY("infinity", 0.0F), INFINITY_ALL("infinity_all", 0.0F), HALF("half", 0.5F), NORMAL("normal", 1.0F),
   DOUBLE("double", 2.0F), GRINDY("grindy", 5.0F), EXTREME("extreme", 10.0F);

   /**
    * Keys are the lowercase serialized names and matching is exact, so "INFINITY" is not found and
    * falls back to NORMAL.
    */
   private static final Map<String, VaultCrystalMode> NAME_VALUES;
   private final String name;
   private final float multiplier;

   private VaultCrystalMode(String name, float multiplier) {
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
    * Only INFINITY_ALL; plain INFINITY leaves greed crystals at their cost.
    */
   public boolean makesGreedCrystalsFree() {
      return this == INFINITY_ALL;
   }

   public static VaultCrystalMode fromName(String name) {
      return NAME_VALUES.getOrDefault(name, NORMAL);
   }

   static {
      // Builder.build rejects duplicate keys, so each constant needs its own serialized name or
      // class loading fails.
      ImmutableMap.Builder<String, VaultCrystalMode> map = new ImmutableMap.Builder<>();

      for (VaultCrystalMode value : values()) {
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultCrystalMode.GameRuleValue> {
      /**
       * Starts at NORMAL for the one-argument constructor; the factory's constructor passes the
       * rule's default instead.
       */
      private VaultCrystalMode mode = VaultCrystalMode.NORMAL;

      public GameRuleValue(Type<VaultCrystalMode.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultCrystalMode.GameRuleValue> type, VaultCrystalMode mode) {
         super(type);
         this.mode = mode;
      }

      /**
       * Commands parse through EnumArgument over this enum. New values start at the given default.
       * The change callback and the visitor do nothing.
       */
      public static Type<VaultCrystalMode.GameRuleValue> create(VaultCrystalMode defaultValue) {
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultCrystalMode.class), type -> new VaultCrystalMode.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      /**
       * The command path stores the parsed constant directly, without fromName.
       */
      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         this.mode = context.getArgument(paramName, VaultCrystalMode.class);
      }

      /**
       * The string path goes through fromName, so an unknown string becomes NORMAL rather than
       * failing.
       */
      protected void m_7377_(String value) {
         this.mode = VaultCrystalMode.fromName(value);
      }

      /**
       * Gives the serialized name, which fromName maps back to the same constant.
       */
      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultCrystalMode.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultCrystalMode.GameRuleValue m_5590_() {
         // The copy has its own mode field, so later setMode calls on either value leave the other
         // unchanged.
         return new VaultCrystalMode.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultCrystalMode.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         // An unrecognized name falls back to NORMAL.
         this.mode = VaultCrystalMode.fromName(value);
         this.m_46368_(server);
      }

      /**
       * Like the string setter, but with no name lookup, so the constant is stored as given.
       */
      public void setMode(VaultCrystalMode value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultCrystalMode get() {
         return this.mode;
      }
   }
}
