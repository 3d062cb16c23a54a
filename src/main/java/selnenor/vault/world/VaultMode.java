/*
 * What a vault death costs, for the vaultMode game rule. CASUAL keeps items, NORMAL puts them in a
 * spirit, SURVIVAL (older worlds only, not offered any more) spawns a spirit holding the entry
 * inventory, HARDCORE voids them, ROYALE forces royale crystals, and MIXED lets each player pick
 * CASUAL, NORMAL or HARDCORE (see VaultModeRules). Unknown names fall back to NORMAL.
 */
package selnenor.vault.world;

import com.google.common.collect.ImmutableMap;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.network.chat.TextColor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.GameRules.Type;
import net.minecraft.world.level.GameRules.Value;
import net.minecraftforge.server.command.EnumArgument;

import org.jetbrains.annotations.Nullable;

public enum VaultMode implements StringRepresentable {
   CASUAL("casual", "Casual", 0x55FF55, true), NORMAL("normal", "Normal", 0xFFFFFF, true),
   SURVIVAL("survival", "Survival", 0xFFAA00, false), HARDCORE("hardcore", "Hardcore", 0xFF5555, true),
   MIXED("mixed", "Mixed", 0x55FFFF, true), ROYALE("royale", "Royale", 0xFFD700, true);

   private static final Map<String, VaultMode> NAME_VALUES;
   private final String name;
   private final String displayName;
   private final int color;
   private final boolean selectable;

   private VaultMode(String name, String displayName, int color, boolean selectable) {
      this.name = name;
      this.displayName = displayName;
      this.color = color;
      this.selectable = selectable;
   }

   @Override
   public String m_7912_() {
      return this.name;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public TextColor getColor() {
      return TextColor.m_131266_(this.color);
   }

   /**
    * False for modes kept only so old worlds still load; the rules screen leaves them out.
    */
   public boolean isSelectable() {
      return this.selectable;
   }

   public static VaultMode fromName(String name) {
      return NAME_VALUES.getOrDefault(name, NORMAL);
   }

   static {
      ImmutableMap.Builder<String, VaultMode> map = new ImmutableMap.Builder<>();

      for (VaultMode value : values()) {
         map.put(value.m_7912_(), value);
      }

      NAME_VALUES = map.build();
   }

   public static class GameRuleValue extends Value<VaultMode.GameRuleValue> {
      private VaultMode mode = VaultMode.NORMAL;

      public GameRuleValue(Type<VaultMode.GameRuleValue> type) {
         super(type);
      }

      public GameRuleValue(Type<VaultMode.GameRuleValue> type, VaultMode mode) {
         super(type);
         this.mode = mode;
      }

      public static Type<VaultMode.GameRuleValue> create(VaultMode defaultValue) {
         return new Type<>(
            () -> EnumArgument.enumArgument(VaultMode.class), type -> new VaultMode.GameRuleValue(type, defaultValue),
            (server, value) -> {
            }, (visitor, key, type) -> {
            }
         );
      }

      protected void m_5528_(CommandContext<CommandSourceStack> context, String paramName) {
         this.mode = context.getArgument(paramName, VaultMode.class);
      }

      protected void m_7377_(String value) {
         this.mode = VaultMode.fromName(value);
      }

      public String m_5831_() {
         return this.mode.m_7912_();
      }

      public int m_6855_() {
         return this.mode.m_7912_().hashCode();
      }

      @Override
      protected VaultMode.GameRuleValue m_5589_() {
         return this;
      }

      @Override
      protected VaultMode.GameRuleValue m_5590_() {
         return new VaultMode.GameRuleValue(this.f_46360_, this.mode);
      }

      @Override
      public void m_5614_(VaultMode.GameRuleValue source, @Nullable MinecraftServer server) {
         this.mode = source.mode;
         this.m_46368_(server);
      }

      public void setMode(String value, @Nullable MinecraftServer server) {
         // An unrecognized name falls back to NORMAL.
         this.mode = VaultMode.fromName(value);
         this.m_46368_(server);
      }

      public void setMode(VaultMode value, @Nullable MinecraftServer server) {
         this.mode = value;
         this.m_46368_(server);
      }

      public VaultMode get() {
         return this.mode;
      }
   }
}
