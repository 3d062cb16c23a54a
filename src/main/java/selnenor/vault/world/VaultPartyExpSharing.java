/*
 * How a party shares the vault XP its members earned in one vault, for the vaultPartyExpSharing
 * game rule: DISABLED keeps each player's own XP; HIGHEST, LOWEST and AVERAGE give everyone the
 * highest, lowest or average XP of the members who earned any (see VaultPartyExpData).
 * Unknown names fall back to DISABLED.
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
 * Each constant carries a lowercase serialized name, and the nested GameRuleValue holds one
 * constant as a game rule, stored as that name.
 */
public enum VaultPartyExpSharing implements StringRepresentable {
   DISABLED("disabled"), HIGHEST("highest"), LOWEST("lowest"), AVERAGE("average");

   /**
    * Maps each serialized name to its constant and is filled once by the static block; lookups are
    * case-sensitive, so "Highest" matches nothing.
    */
   private static final Map<String, VaultPartyExpSharing> NAME_VALUES;
   private final String name;

   private VaultPartyExpSharing(String name) {
      this.name = name;
   }

   @Override
   public String m_7912_() {
      return this.name;
   }

   public static VaultPartyExpSharing fromName(String name) {
      // Any name missing from NAME_VALUES, such as "Highest", gives DISABLED rather than an error.
      return NAME_VALUES.getOrDefault(name, DISABLED);
   }

   static {
      // This runs after every constant is constructed, so values() is complete, and the builder
      // throws on a repeated name, so each constant's name must be distinct.
      ImmutableMap.Builder<String, VaultPartyExpSharing> map = new ImmutableMap.Builder<>();

      for (VaultPartyExpSharing value : values()) {
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultPartyExpSharing.GameRuleValue> {
      /**
       * The mode starts at DISABLED when the value is built with only a type.
       */
      private VaultPartyExpSharing mode = VaultPartyExpSharing.DISABLED;

      public GameRuleValue(Type<VaultPartyExpSharing.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultPartyExpSharing.GameRuleValue> type, VaultPartyExpSharing mode) {
         super(type);
         this.mode = mode;
      }

      public static Type<VaultPartyExpSharing.GameRuleValue> create(VaultPartyExpSharing defaultValue) {
         // Each value this type makes starts with defaultValue, and command input is parsed as an
         // enum argument over the constants.
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultPartyExpSharing.class), type -> new VaultPartyExpSharing.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         // Takes the constant that the command argument of that name has already parsed.
         this.mode = context.getArgument(paramName, VaultPartyExpSharing.class);
      }

      protected void m_7377_(String value) {
         // A stored string that names no mode becomes DISABLED, the same fallback that fromName
         // uses.
         this.mode = VaultPartyExpSharing.fromName(value);
      }

      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         // The name's string hash is used, so equal modes always give the same number.
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultPartyExpSharing.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultPartyExpSharing.GameRuleValue m_5590_() {
         // The copy shares this value's type and mode but is a separate object, so a later setMode
         // on one leaves the other unchanged.
         return new VaultPartyExpSharing.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultPartyExpSharing.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         // The mode is taken from source before m_46368_ runs, so that call sees the new mode.
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         // An unrecognized name falls back to DISABLED.
         this.mode = VaultPartyExpSharing.fromName(value);
         this.m_46368_(server);
      }

      public void setMode(VaultPartyExpSharing value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultPartyExpSharing get() {
         return this.mode;
      }
   }
}
