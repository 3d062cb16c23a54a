/*
 * Defines an item whose tooltip previews its own effect: it builds a blank crystal, applies this
 * stack to it through the configured objective-modifier logic, and lists the modifiers that
 * result. Nothing is shown before the configs load or when the application is refused.
 */
package selnenor.vault.item;

import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

public class ObjectiveModifierItem extends Item {

    /**
     * Uses a default maximum stack size of 64.
     */
    public ObjectiveModifierItem(ResourceLocation id) {
        this(id, 64);
    }

    public ObjectiveModifierItem(ResourceLocation id, int maxStackSize) {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(maxStackSize));
        this.setRegistryName(id);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level world, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The preview reads ModConfigs.VAULT_CRYSTAL, so it is skipped until the configs are
        // initialized.
        if (!ModConfigs.isInitialized()) return;
        // Apply this modifier to a blank crystal to preview the resulting modifiers
        CrystalData crystal = CrystalData.empty();
        crystal.getProperties().setLevel(0);
        crystal.setObjective(new BingoCrystalObjective(1.0F));
        // A false result means this stack does not apply to the crystal, so the tooltip gets no
        // extra lines.
        if (!ModConfigs.VAULT_CRYSTAL.applyObjectiveModifier(new ItemStack(ModItems.VAULT_CRYSTAL), stack, new ItemStack(ModItems.VAULT_CRYSTAL), crystal)) {
            return;
        }
        // The modifier lines are inserted at tooltip.size(), which places them after every line
        // already in the tooltip.
        crystal.getModifiers().addText(tooltip, tooltip.size(), flag, ClientScheduler.INSTANCE.getTick(), 0);
    }
}
