/*
 * Lays out gear effect blocks in a tooltip in two modes: a live client view with separators, gaps
 * and wrapped descriptions, and a snapshot that uses empty lines and unwrapped text. addBlocks
 * walks the blocks, giving the first one a separator through addSeparator and later ones a gap or
 * empty line, then writes each one through addBlock. Outranked blocks are redrawn in dark gray
 * from plain text and end with a "Not active" note. isOutrankedByAnotherWornCopy supplies that
 * flag by comparing ranks across the player's equipment slots, using the caller's rank function
 * and reference identity to find the gear's own slot.
 */
package selnenor.vault.gear.tooltip;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.util.TextUtil;

import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shared tooltip layout for gear effect blocks, rendered either as a live client view or as a
 * snapshot, and the check whether a worn copy of an effect is outranked by another worn copy.
 */
public final class EffectBlockLines {
   /**
    * Word-wrap width for effect descriptions in the live tooltip.
    */
   public static final int DESCRIPTION_WRAP_WIDTH = 200;

   private EffectBlockLines() {
   }

   /**
    * A gear effect as the tooltip renders it.
    *
    * <p>The live client view shows {@link EffectBlock#liveName}, a snapshot shows
    * {@link EffectBlock#snapshotName}. An outranked block is drawn dimmed.
    */
   public record EffectBlock(
      String plainName,
      Supplier<Component> liveName,
      Component snapshotName,
      OptionalInt separatorRgb,
      @Nullable Component shiftLine,
      /** The description with its colour tags intact, ready for {@link #describe}. */
      String taggedDescription,
      Style descriptionStyle,
      boolean outranked
   ) {
   }

   /**
    * Emits gear effect blocks.
    *
    * <p>Live: the first block is preceded by a separator, later blocks by a {@link TooltipSeparator}
    * gap, and the description is wrapped to the tooltip width. Snapshot: blocks are preceded by empty
    * lines.</p>
    */
   public static void addBlocks(List<Component> tooltip, List<EffectBlock> blocks, boolean liveClientView) {
      // Each block gets exactly one leading element: the first from addSeparator, later ones a gap
      // in the live view or an empty line in a snapshot.
      for (int index = 0; index < blocks.size(); index++) {
         EffectBlock block = blocks.get(index);
         if (index == 0) {
            addSeparator(tooltip, block, liveClientView);
         } else if (liveClientView) {
            tooltip.add(TooltipSeparator.gap());
         } else {
            tooltip.add(TextComponent.f_131282_);
         }
         addBlock(tooltip, block, liveClientView);
      }
   }

   /**
    * The description with its colour tags applied, wrapped to tooltip lines.
    */
   public static List<Component> wrappedDescription(String taggedDescription, Style descriptionStyle) {
      // The same styled component as describe, split into lines at DESCRIPTION_WRAP_WIDTH.
      return UIHelper.wrapToTooltipLines(describe(taggedDescription, descriptionStyle), DESCRIPTION_WRAP_WIDTH);
   }

   /**
    * The whole description as one component in {@code descriptionStyle}, with the colour tags applied.
    */
   public static MutableComponent describe(String taggedDescription, Style descriptionStyle) {
      // The empty root carries the base style, so appended colour-tagged parts inherit it wherever
      // they set nothing themselves.
      return new TextComponent("").m_130948_(descriptionStyle).m_7220_(TextUtil.applyColorTags(taggedDescription));
   }

   /**
    * The text with its colour tags stripped.
    */
   public static String withoutColorTags(String taggedText) {
      // Removes every match of TextUtil.COLOR_TAG_PATTERN; outranked blocks use this because they
      // are drawn in one flat colour.
      return TextUtil.COLOR_TAG_PATTERN.matcher(taggedText).replaceAll("");
   }

   /**
    * Whether a worn copy's effect is outranked by an equal-or-better effect on another worn item.
    * False when there is no player or the gear is not worn.
    *
    * <p>On equal rank the copy in the earlier equipment slot is the active one and the later copy is
    * outranked.</p>
    *
    * @param rankOfSameEffect empty when that item doesn't have this effect, otherwise its rank
    */
   public static boolean isOutrankedByAnotherWornCopy(
      ItemStack gear, @Nullable Player player, Function<ItemStack, OptionalDouble> rankOfSameEffect
   ) {
      // Checking worn first also guarantees that the slot scan below meets the gear's own slot.
      if (player == null || !isWorn(player, gear)) {
         return false;
      }
      OptionalDouble ownRank = rankOfSameEffect.apply(gear);
      if (ownRank.isEmpty()) {
         return false;
      }
      // passedOwnSlot flips once the scan reaches the gear's own slot; an equal rank outranks the
      // gear only while it is still false, meaning from a slot earlier in EquipmentSlot order.
      boolean passedOwnSlot = false;
      for (EquipmentSlot slot : EquipmentSlot.values()) {
         ItemStack worn = player.m_6844_(slot);
         if (worn == gear) {
            passedOwnSlot = true; // reference identity
         } else if (!worn.m_41619_()) {
            OptionalDouble wornRank = rankOfSameEffect.apply(worn);
            // Example with own rank 2.0: a later slot with 3.0 outranks it, a later slot with 2.0
            // does not, and an earlier slot with 2.0 does.
            if (wornRank.isPresent() && (wornRank.getAsDouble() > ownRank.getAsDouble()
               || !passedOwnSlot && wornRank.getAsDouble() == ownRank.getAsDouble())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Compares by reference, so an equal but distinct stack does not count as worn.
    */
   private static boolean isWorn(Player player, ItemStack gear) {
      for (EquipmentSlot slot : EquipmentSlot.values()) {
         if (player.m_6844_(slot) == gear) {
            return true;
         }
      }
      return false;
   }

   /**
    * A snapshot always gets an empty line; the live view gets a coloured separator, dimmed to dark
    * gray when outranked, or a plain TooltipSeparator when no colour is given.
    */
   private static void addSeparator(List<Component> tooltip, EffectBlock block, boolean liveClientView) {
      if (!liveClientView) {
         tooltip.add(TextComponent.f_131282_);
      } else if (block.separatorRgb().isPresent()) {
         tooltip.add(TooltipSeparator.coloured(
            block.outranked() ? ChatFormatting.DARK_GRAY.m_126665_() : block.separatorRgb().getAsInt()
         ));
      } else {
         tooltip.add(new TooltipSeparator());
      }
   }

   private static void addBlock(List<Component> tooltip, EffectBlock block, boolean liveClientView) {
      if (block.outranked()) {
         // Outranked blocks use the plain name rather than either supplied name component, so that
         // component's own styling is dropped.
         tooltip.add(new TextComponent(block.plainName()).m_130940_(ChatFormatting.DARK_GRAY));
      } else {
         tooltip.add(liveClientView ? block.liveName().get() : block.snapshotName());
      }
      if (block.shiftLine() != null) {
         // getString flattens the shift line, so only the dark gray applies.
         tooltip.add(block.outranked()
            ? new TextComponent(block.shiftLine().getString()).m_130940_(ChatFormatting.DARK_GRAY)
            : block.shiftLine());
      }
      Component description = block.outranked()
         ? new TextComponent(withoutColorTags(block.taggedDescription())).m_130940_(ChatFormatting.DARK_GRAY)
         : describe(block.taggedDescription(), block.descriptionStyle());
      // Only the live view wraps; a snapshot keeps the description as a single component.
      if (liveClientView) {
         tooltip.addAll(UIHelper.wrapToTooltipLines(description, DESCRIPTION_WRAP_WIDTH));
      } else {
         tooltip.add(description);
      }
      // The note closes an outranked block, after its description.
      if (block.outranked()) {
         tooltip.add(new TextComponent("Not active: a better " + block.plainName() + " is equipped")
            .m_130940_(ChatFormatting.GRAY));
      }
   }
}
