/*
 * Describes one line of a raid card as a kind, a text component, a colour and an optional icon,
 * built through small factories and carried as NBT. write and read are inverse: the kind travels
 * as its lowercase enum name, the text as serialized JSON and the icon only when present, so a
 * line written by write comes back with the same kind, colour and icon.
 */
package selnenor.vault.core.vault.objective.raid;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public record RaidCardLine(RaidCardLine.Kind kind, Component text, int rgb, @Nullable ResourceLocation icon) {
   private static final String KIND = "kind";
   private static final String TEXT = "text";
   private static final String RGB = "rgb";
   private static final String ICON = "icon";

   /**
    * Plain, icon, hint and look lines all carry colour 0; only shimmering and rule take a
    * caller-chosen colour.
    */
   public static RaidCardLine text(Component text) {
      return new RaidCardLine(RaidCardLine.Kind.TEXT, text, 0, null);
   }

   public static RaidCardLine withIcon(Component text, ResourceLocation icon) {
      return new RaidCardLine(RaidCardLine.Kind.TEXT, text, 0, icon);
   }

   public static RaidCardLine hint(Component text) {
      return new RaidCardLine(RaidCardLine.Kind.HINT, text, 0, null);
   }

   public static RaidCardLine onLook(Component text) {
      return new RaidCardLine(RaidCardLine.Kind.ON_LOOK, text, 0, null);
   }

   public static RaidCardLine shimmering(RaidCardLine.Kind kind, Component text, int rgb) {
      return new RaidCardLine(kind, text, rgb, null);
   }

   public static RaidCardLine rule(int rgb) {
      return new RaidCardLine(RaidCardLine.Kind.RULE, TextComponent.f_131282_, rgb, null);
   }

   public CompoundTag write() {
      CompoundTag nbt = new CompoundTag();
      // Locale.ROOT on both sides keeps the round trip independent of the default locale, whose
      // case mapping of letters such as i can differ.
      nbt.m_128359_("kind", this.kind.name().toLowerCase(Locale.ROOT));
      nbt.m_128359_("text", Component.Serializer.m_130703_(this.text));
      nbt.m_128405_("rgb", this.rgb);
      if (this.icon != null) {
         nbt.m_128359_("icon", this.icon.toString());
      }

      return nbt;
   }

   public static RaidCardLine read(CompoundTag nbt) {
      // An unrecognised kind string makes valueOf throw IllegalArgumentException, and a missing
      // text falls back to the same constant component that rule uses.
      RaidCardLine.Kind kind = RaidCardLine.Kind.valueOf(nbt.m_128461_("kind").toUpperCase(Locale.ROOT));
      Component text = Component.Serializer.m_130701_(nbt.m_128461_("text"));
      ResourceLocation icon = nbt.m_128441_("icon") ? ResourceLocation.m_135820_(nbt.m_128461_("icon")) : null;
      return new RaidCardLine(kind, text == null ? TextComponent.f_131282_ : text, nbt.m_128451_("rgb"), icon);
   }

   public static enum Kind {
      TEXT,
      ON_LOOK,
      LEGENDARY,
      UNIQUE,
      GOLD,
      RULE,
      HINT;
   }
}
