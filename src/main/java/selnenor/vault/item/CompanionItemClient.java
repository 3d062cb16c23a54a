/*
 * Client-side helpers for companion items: they supply the item's stack renderer and geo model
 * locations, append tooltip lines for series, temporal modifier and relic modifiers, and scale a
 * duration by the local player's unlocked commander prestige powers. Each tooltip method reads the
 * stack through CompanionItem and appends to the caller's list, so the caller decides the order of
 * the sections. When isShiftDown is true, extra detail lines are added.
 */
package selnenor.vault.item;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.CompanionItemRenderer;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.CommanderPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import software.bernie.geckolib3.model.AnimatedGeoModel;

@OnlyIn(value = Dist.CLIENT)
public class CompanionItemClient
{
    /**
     * Gives the consumer a render-properties object whose item stack renderer is the shared
     * CompanionItemRenderer.INSTANCE, so the same renderer object is returned each time it is
     * asked.
     */
    public static void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer()
            {
                return CompanionItemRenderer.INSTANCE;
            }
        });
    }

    /**
     * The result is read afresh on every call and not cached, and the tooltip methods below call
     * it separately for each detail line.
     */
    public static boolean isShiftDown() {
        return Screen.m_96638_();
    }
    
    // Tooltip
    public static void addSeriesTooltip(ItemStack stack, java.util.List<Component> tooltip) {
        if (CompanionItem.hasCompanionData(stack)) {
            // The series enum name is lowercased and then capitalized, so LEGEND becomes "Legend".
            // In the detail view the pet type is appended in title case, giving "Legend (...)".
            String petSeries = capitalize(CompanionItem.getPetSeries(stack).name().toLowerCase());
            String petEntity = CompanionItem.getPetType(stack);

            if (isShiftDown()) petSeries += " (" + StringUtils.convertToTitleCase(petEntity) + ")";

            tooltip.add(new TextComponent("Series: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(petSeries).m_130948_(Style.f_131099_.m_178520_(0xB0C0FA))));

            // The skin line appears only for the LEGEND series and only in the detail view.
            if (isShiftDown() && CompanionItem.getPetSeries(stack).equals(CompanionSeries.LEGEND)) {
                tooltip.add(new TextComponent("Skin: ").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(new TextComponent(CompanionItem.getSkinName(stack)).m_130948_(Style.f_131099_.m_178520_(0xB0C0FA))));
            }
        }
    }

    public static void addTemporalModifierTooltip(ItemStack stack, java.util.List<Component> tooltip) {
        // Nothing is added when the stack has no temporal modifier or its id is not in
        // VaultModifierRegistry. Unknown ids are skipped silently here, whereas the relic tooltip
        // prints the raw id.
        CompanionItem.getTemporalModifier(stack).ifPresent(modifierId -> {
            VaultModifier<?> vaultModifier = VaultModifierRegistry.getOpt(modifierId).orElse(null);
            if (vaultModifier != null) {
                tooltip.add(new TextComponent("Temporal Modifier").m_130940_(ChatFormatting.AQUA));
                tooltip.add(new TextComponent("  " + vaultModifier.getDisplayName())
                        .m_130948_(Style.f_131099_.m_131148_(vaultModifier.getDisplayTextColor())));

                if (isShiftDown()) {
                    // The temporal modifier counts as a single stack, so its description is
                    // formatted for 1. An empty description adds no line.
                    String descriptionTxt = vaultModifier.getDisplayDescriptionFormatted(1);
                    if (!descriptionTxt.isEmpty()) {
                        Component description = new TextComponent("  " + descriptionTxt)
                                .m_130940_(ChatFormatting.DARK_GRAY);
                        tooltip.add(description);
                    }
                }
            }
        });
    }

    public static void addPassiveModifiersTooltip(ItemStack stack, java.util.List<Component> tooltip) {
        Map<Integer, Pair<Integer, List<ResourceLocation>>> relics = CompanionItem.getAllRelics(stack);
        Optional<Pair<Integer, List<ResourceLocation>>> ancientRelic = CompanionItem.getAncientRelic(stack);

        // The whole section, header included, is left out only when there are no relics and no
        // ancient relic.
        if (!relics.isEmpty() || ancientRelic.isPresent()) {

            tooltip.add(new TextComponent("Relics").m_130940_(ChatFormatting.GREEN));

            // Count all relic modifiers (the temporal modifier is not included)
            Map<ResourceLocation, Integer> modifierCounts = new HashMap<>();
            // Every occurrence of an id across all relics and the ancient relic adds one to its
            // count. For example, id X in two relics and in the ancient relic gives a count of 3,
            // shown once as "3x" with its name and description formatted for 3. Lines come out in
            // HashMap iteration order, not in relic order.
            relics.values().forEach(list -> list.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));
            ancientRelic.ifPresent(pair -> pair.getSecond().forEach(id -> modifierCounts.merge(id, 1, Integer::sum)));

            // Build tooltip
            modifierCounts.forEach((id, count) -> {
                VaultModifier<?> vaultModifier = VaultModifierRegistry.getOpt(id).orElse(null);

                if (vaultModifier != null) {
                    // Build out the modifier's display name
                    TextComponent modifierName = new TextComponent(vaultModifier.getDisplayNameFormatted(count));
                    modifierName.m_6270_(Style.f_131099_.m_131148_(vaultModifier.getDisplayTextColor()));

                    // Plural
                    if (count > 1) {
                        // A count of 1 shows the name alone. Higher counts get a gray prefix, for
                        // example "  2x Name".
                        Component stackSize = new TextComponent(String.format("%dx", count))
                                .m_130940_(ChatFormatting.GRAY);

                        tooltip.add(new TextComponent("  ").m_130940_(ChatFormatting.GRAY).m_7220_(stackSize).m_130946_(" ").m_7220_(modifierName));
                    } else {
                        tooltip.add(new TextComponent("  ").m_7220_(modifierName));
                    }

                    // Shift - description / stat info
                    if (isShiftDown()) {
                        String descriptionTxt = vaultModifier.getDisplayDescriptionFormatted(count);
                        if (!descriptionTxt.isEmpty()) {
                            Component description = new TextComponent("  " + descriptionTxt)
                                    .m_130940_(ChatFormatting.DARK_GRAY);
                            tooltip.add(description);
                        }
                    }
                } else {
                    // Fallback - for missing modifier id's / errors / etc
                    Component fallbackText = new TextComponent("  " + id.toString()).m_130940_(ChatFormatting.GRAY);
                    // Ids the registry cannot resolve still produce a line, showing the raw id in
                    // gray.
                    tooltip.add(fallbackText);
                }
            });
        }
    }

    private static String capitalize(String str)
    {
        // Null and empty input are returned unchanged; otherwise only the first character is
        // uppercased.
        if(str == null || str.isEmpty()) return str;

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    
    // Render
    @OnlyIn(Dist.CLIENT)
    public static class CompanionItemModel extends AnimatedGeoModel<CompanionItem> {
        /**
         * The same model file and texture are returned for every item, whatever its data.
         */
        @Override
        public ResourceLocation getModelLocation(CompanionItem object) {
            return VaultMod.id("geo/plushie.geo.json");
        }
        
        @Override
        public ResourceLocation getTextureLocation(CompanionItem object) {
            return  VaultMod.id("textures/item/companion/default.png");
        }

        @Override
        public ResourceLocation getAnimationFileLocation(CompanionItem animatable) {
            return null;
        }
    }

    /**
     * Multiplies the duration by each unlocked CommanderPrestigePower of the local player in turn,
     * rounding after every step. For example, 100 with two powers of 1.5 becomes 150 and then 225.
     * With no local player the duration is returned unchanged.
     */
    public static int applyPrestigeMultiplier(int duration) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (CommanderPrestigePower power : PrestigeHelper.getPrestige(player)
                    .getAll(CommanderPrestigePower.class, Skill::isUnlocked)) {
                duration = Math.round(duration * power.getDurationMultiplier());
            }
        }
        return duration;
    }
}
