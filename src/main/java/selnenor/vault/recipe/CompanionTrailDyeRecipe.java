/*
 * Recolours a companion particle trail by mixing it with dyes in a crafting grid. matches accepts
 * exactly one trail plus one to eight dyes and nothing else. assemble averages the trail's colour
 * with each dye's colour channel by channel. It then rescales so that the result's brightest
 * channel equals the brightest channel among all inputs. The m_5818_ and m_5874_ overrides hand
 * off to matches and assemble.
 */
package selnenor.vault.recipe;

import selnenor.vault.init.ModRecipes;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.util.DyeColor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class CompanionTrailDyeRecipe extends CustomRecipe {

    public CompanionTrailDyeRecipe(ResourceLocation id) {
        super(id);
    }

    public boolean matches(CraftingContainer inv, Level world) {
        int trailCount = 0;
        int dyeCount = 0;
        int otherCount = 0;

        // Slots where m_41619_ is true are ignored; every other stack counts as a trail, a dye or
        // another item.
        for (int i = 0; i < inv.m_6643_(); ++i) {
            ItemStack stack = inv.m_8020_(i);

            if (stack.m_41619_()) {
                continue;
            }

            if (stack.m_41720_() instanceof CompanionParticleTrailItem) {
                ++trailCount;
            } else if (stack.m_41720_() instanceof DyeItem) {
                ++dyeCount;
            } else {
                ++otherCount;
            }
        }

        // A second trail, any other item, or a ninth dye rejects the grid.
        return trailCount == 1 && dyeCount >= 1 && dyeCount <= 8 && otherCount == 0;
    }

    public ItemStack assemble(CraftingContainer inv) {
        ItemStack trailStack = ItemStack.f_41583_;
        List<DyeItem> dyes = new ArrayList<>();

        for (int i = 0; i < inv.m_6643_(); ++i) {
            ItemStack stack = inv.m_8020_(i);

            if (stack.m_41619_()) {
                continue;
            }

            if (stack.m_41720_() instanceof CompanionParticleTrailItem) {
                // The stack from m_41777_ is the one that gets recoloured and returned.
                trailStack = stack.m_41777_();
            } else if (stack.m_41720_() instanceof DyeItem dyeItem) {
                dyes.add(dyeItem);
            }
        }

        if (trailStack.m_41619_() || dyes.isEmpty()) {
            return ItemStack.f_41583_;
        }

        // Get existing color
        int existingColor = CompanionParticleTrailItem.getColour(trailStack);
        // Channels come from bits 16–23, 8–15 and 0–7. Anything above bit 23 is dropped and is not
        // written back into newColor.
        int existingR = (existingColor >> 16) & 0xFF;
        int existingG = (existingColor >> 8) & 0xFF;
        int existingB = existingColor & 0xFF;

        // Start with existing color
        int totalR = existingR;
        int totalG = existingG;
        int totalB = existingB;
        // The existing colour counts as one entry in the average, so n dyes give a divisor of n +
        // 1, which is never zero here.
        int colorCount = 1;

        // Calculate the input max color component (starting with existing)
        float maxComponent = Math.max(existingR, Math.max(existingG, existingB));

        // Add all dyed colors
        for (DyeItem dye : dyes) {
            int dyeRgb = DyeColor.getColorByIndex(dye.m_41089_().m_41060_());
            int dr = (dyeRgb >> 16) & 0xFF;
            int dg = (dyeRgb >> 8) & 0xFF;
            int db = dyeRgb & 0xFF;
            totalR += dr;
            totalG += dg;
            totalB += db;
            ++colorCount;
            maxComponent = Math.max(maxComponent, Math.max(dr, Math.max(dg, db)));
        }

        // Calculate average
        int avgR = totalR / colorCount;
        int avgG = totalG / colorCount;
        int avgB = totalB / colorCount;

        // Calculate the max color component of the averaged output
        float avgMax = Math.max(avgR, Math.max(avgG, avgB));

        // Scale so the max component matches the input's max component (brightness preservation)
        if (avgMax > 0) {
            float scale = maxComponent / avgMax;
            avgR = Math.min(255, Math.round(avgR * scale));
            avgG = Math.min(255, Math.round(avgG * scale));
            avgB = Math.min(255, Math.round(avgB * scale));
        }

        // Combine back to RGB int
        int newColor = (avgR << 16) | (avgG << 8) | avgB;
        CompanionParticleTrailItem.setColour(trailStack, newColor);

        return trailStack;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least two slots can hold the trail plus one dye.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.Serializer.COMPANION_TRAIL_DYE;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container) {
        return assemble(container);
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        return matches(container, level);
    }
}
