/*
 * Immutable set of options for rendering the shared gear tooltip lines, with CLASSIC as the plain
 * default and withChange appending a modifier's change display to its line.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * Options for rendering the shared gear tooltip lines. {@link #CLASSIC} is the plain tooltip.
 *
 * @param equipped whether the piece is worn
 * @param compactHeader whether the header is drawn compactly
 * @param implicitLines implicit lines to show, or null
 * @param combinedAffixLines combined affix lines, or null
 * @param gapLine supplies the blank line between sections
 * @param changes change display per modifier, appended by {@link #withChange}
 * @param compareLines comparison lines
 */
public record GearTooltipStyle(
   boolean equipped,
   boolean compactHeader,
   @Nullable List<Component> implicitLines,
   @Nullable List<Component> combinedAffixLines,
   Supplier<Component> gapLine,
   Map<VaultGearModifier<?>, Component> changes,
   List<Component> compareLines
) {
   /**
    * Not equipped, full header, no implicit or combined affix lines, an empty component as the
    * gap, and empty immutable maps and lists for changes and compare lines.
    */
   public static final GearTooltipStyle CLASSIC = new GearTooltipStyle(
      false, false, null, null, () -> TextComponent.f_131282_, Map.of(), List.of()
   );

   /**
    * {@code display} followed by the modifier's change display, if it has one.
    */
   public Component withChange(VaultGearModifier<?> modifier, Component display) {
      // Looked up by the modifier itself as the map key; with no entry the display is returned as
      // it is, otherwise both are appended under a fresh empty root.
      Component change = this.changes.get(modifier);
      return change == null ? display : new TextComponent("").m_7220_(display).m_7220_(change);
   }
}
