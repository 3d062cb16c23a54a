/*
 * Collects the overlay icons for a vault-gear stack from its cached gear data and draws them onto
 * its slot. of() walks the affix categories in their declared order, keeps each one that has an
 * icon and that the gear has a modifier of, then adds the legendary icon for unidentified gear
 * carrying the legendary attribute. draw() takes its list from of(), so what is listed and what is
 * drawn always match. Every icon goes on the same 16x16 square at (x, y), so icons later in the
 * list are drawn over earlier ones.
 */
package selnenor.vault.client.gui.helper;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The icons drawn over a vault-gear item slot - one per affix category the gear has a modifier of,
 * plus the legendary mark on unidentified gear that is legendary.
 */
@OnlyIn(Dist.CLIENT)
public final class GearOverlayIcons {
    private static final int ICON_SIZE = 16;

    private GearOverlayIcons() {
    }

    /**
     * The icons {@link #draw} would place on the stack; empty when it takes no overlay.
     */
    public static List<ResourceLocation> of(ItemStack stack) {
        // Every category check and the state and attribute checks below read this one cache for
        // the stack.
        GearDataCache cache = GearDataCache.of(stack);

        List<ResourceLocation> icons = new ArrayList<>();

        // The enum's declaration order fixes the list order and so the draw order: a later
        // category's icon covers an earlier one's.
        for (VaultGearModifier.AffixCategory category : VaultGearModifier.AffixCategory.values()) {
            // A category with no icon adds nothing, even when the gear has a modifier of it.
            if (category.getOverlayIcon() == null) {
                continue;
            }

            if (cache.hasModifierOfCategory(category)) {
                icons.add(category.getOverlayIcon());
            }
        }

        // This mark depends on the legendary attribute and the unidentified state, not on which
        // modifiers the cache reports.
        if (cache.getState() == VaultGearState.UNIDENTIFIED && cache.hasAttribute(ModGearAttributes.IS_LEGENDARY)) {
            icons.add(VaultGearModifier.AffixCategory.LEGENDARY.getOverlayIcon());
        }

        return icons;
    }

    /**
     * Draws {@link #of} the stack as 16x16 quads at (x, y), alpha-blended by {@code opacity},
     * with depth testing off.
     */
    public static void draw(ItemStack stack, int x, int y, float opacity) {
        List<ResourceLocation> icons = of(stack);
        // Returning here leaves the render state untouched when the stack has no overlay.
        if (icons.isEmpty()) {
            return;
        }

        for (ResourceLocation icon : icons) {
            RenderSystem.m_157456_(0, icon);
            RenderSystem.m_69478_();
            // Source-alpha blending is what lets the opacity set next fade the icon into the slot
            // behind it.
            RenderSystem.m_69408_(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            RenderSystem.m_157429_(1F, 1F, 1F, opacity);
            RenderSystem.m_69465_();

            // A fresh PoseStack has no transforms, so (x, y) are used as given and the caller's
            // pose stack has no effect on where the icon lands.
            ScreenDrawHelper.drawTexturedQuads(buffer -> ScreenDrawHelper.rect(buffer, new PoseStack())
                    .at(x, y)
                    .dim(ICON_SIZE, ICON_SIZE)
                    .draw());

            RenderSystem.m_69482_();
            RenderSystem.m_69461_();
        }

        // Without this reset, the last icon's opacity would carry over to whatever is drawn after
        // the overlay.
        RenderSystem.m_157429_(1F, 1F, 1F, 1F); // Color reset
    }
}
