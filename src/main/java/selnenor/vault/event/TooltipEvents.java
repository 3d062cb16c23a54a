/*
 * Client-only handlers that add to or rewrite item tooltips as they are built. The LOWEST-priority
 * handlers append lines after other listeners have run: a disabled-in-vault notice, a full count
 * for very large stacks, and stash stock for players for whom StationStash.readsStash holds. The
 * default-priority handlers work on the first line, which they treat as the item name: one copies
 * its color for an identify hint, and the other replaces it for etchings and greedy charms. Each
 * handler checks its own conditions and leaves the tooltip untouched otherwise.
 */
package selnenor.vault.event;

import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.player.DisabledInVault;
import selnenor.vault.gear.etching.EtchingTooltipLines;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.stash.StashCatalogue;
import selnenor.vault.stash.StationStash;
import selnenor.vault.stash.StationStashMirror;
import selnenor.vault.util.TextUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class TooltipEvents {

    private static final String IDENTIFY_HINT = "Right Click to identify";
    // White fallback when the first tooltip line has no color.
    private static final int IDENTIFY_HINT_PLAIN_RGB = 16777215;
    /**
     * Passed to liftTowardWhite to derive the shimmer's second color from the name color.
     */
    private static final float IDENTIFY_HINT_SHIMMER_LIFT = 0.65F;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addBlacklistOnTooltip(ItemTooltipEvent event) {
        if (DisabledInVault.isDisabled(event.getItemStack())) {
            List<Component> toolTip = event.getToolTip();
            // An empty line separates the notice from the lines above it.
            toolTip.add(new TextComponent(""));
            toolTip.add(DisabledInVault.disabledText());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void showFullCountOfCompactedStack(ItemTooltipEvent event) {
        int count = event.getItemStack().m_41613_();
        // The int count widens to long for the comparison; a count of 9999 adds nothing, while
        // 10000 adds a dark gray full-count line.
        if (count >= 10000L) {
            event.getToolTip().add(new TextComponent("Count: " + TextUtil.fullNumber(count)).m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void showStashStockAtStations(ItemTooltipEvent event) {
        Player player = event.getPlayer();
        if (player == null || !StationStash.readsStash(player)) {
            return;
        }

        // Items with no form in the catalogue get no line; own and team stock are read separately
        // from the mirrored stash for the form's base key.
        StashCatalogue.get().formOf(event.getItemStack()).ifPresent(form -> {
            long own = form.availableFrom(StationStashMirror.own(form.baseKey()));
            long team = form.availableFrom(StationStashMirror.team(form.baseKey()));
            // The line appears if either count is positive, so own 0 with team 5 still shows You 0
            // followed by Team 5.
            if (own <= 0 && team <= 0) {
                return;
            }

            MutableComponent line = new TextComponent("Stash: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent("You " + TextUtil.fullNumber(own)).m_130940_(ChatFormatting.WHITE));

            // The team part is added only when there is team stock.
            if (team > 0) {
                line.m_7220_(new TextComponent(" · ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(new TextComponent("Team " + TextUtil.fullNumber(team)).m_130940_(ChatFormatting.AQUA));
            }

            event.getToolTip().add(line);
        });
    }

    @SubscribeEvent
    public static void addIdentifyHint(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> toolTip = event.getToolTip();
        // Needs a first line to read the color from, and only stacks waiting for a right click get
        // the hint.
        if (toolTip.isEmpty() || !GearIdentify.waitsForRightClick(stack)) {
            return;
        }

        // The hint takes the color of the item name line and shimmers when tooltip motion is enabled.
        int nameRgb = Optional.ofNullable(toolTip.get(0).m_7383_().m_131135_())
                .map(TextColor::m_131265_)
                .orElse(IDENTIFY_HINT_PLAIN_RGB);
        // A separator line sets the hint apart from the lines above.
        toolTip.add(new TooltipSeparator());
        toolTip.add(GuiMotion.tooltipsMove()
                ? ShimmerText.shimmer(IDENTIFY_HINT, nameRgb, ColorUtil.liftTowardWhite(nameRgb, IDENTIFY_HINT_SHIMMER_LIFT))
                : new TextComponent(IDENTIFY_HINT).m_130948_(Style.f_131099_.m_178520_(nameRgb)));
    }

    @SubscribeEvent
    public static void shimmerItemName(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> toolTip = event.getToolTip();
        if (toolTip.isEmpty()) {
            return;
        }
        // Etching names are replaced whether or not tooltip motion is on, but only when an etching
        // entry is found; otherwise the first line stays as built.
        if (stack.m_41720_() instanceof EtchingItem) {
            EtchingItem.findEtchingEntry(stack).ifPresent(entry -> {
                toolTip.set(0, EtchingTooltipLines.name(entry, stack));
            });
        } else if (stack.m_41720_() instanceof GreedyCharmItem && GuiMotion.tooltipsMove()) {
            // Greedy charm names shimmer between two fixed colors only when tooltip motion is
            // enabled; the name text is kept, but its original style is not.
            toolTip.set(0, ShimmerText.shimmer(stack.m_41786_().getString(), 0xffc530, 0xfff8e0));
        }
    }
}
