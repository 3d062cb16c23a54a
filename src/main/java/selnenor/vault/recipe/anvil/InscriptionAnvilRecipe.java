/*
 * Turns a vault crystal plus an inscription into a new crystal, but only when the craft is not at
 * an anvil block. onSimpleCraft reads CrystalData from the output stack and first charges the
 * inscription's size against the crystal's capacity through CatalystAnvilRecipe.fill. Only then
 * does it add the inscription's rooms, modifiers and time to that data and write it back to the
 * output. Because the capacity check runs first, a crystal without room is refused before its
 * layout is touched. The inputs are used up only through the take action, and the JEI hook
 * registers nothing.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.container.crystal.CrystalWorkbenchPreview;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.ArchitectCrystalLayout;
import selnenor.vault.item.crystal.layout.ClassicInfiniteCrystalLayout;
import selnenor.vault.item.crystal.layout.CompoundCrystalLayout;
import selnenor.vault.item.crystal.modifiers.CrystalModifiers;
import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.item.data.InscriptionData;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

/**
 * An inscription on the crystal workbench's list: its rooms go into the crystal's architect layout
 * (a crystal without one gets one), its modifiers onto the crystal and its time as Extended stacks
 * of a second each; its size fills the crystal's capacity like a catalyst's.
 */
public class InscriptionAnvilRecipe extends VanillaAnvilRecipe {
    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];
        // The recipe is refused when the context's block state is an AnvilBlock; an empty block
        // state counts as no anvil. It is also refused unless the primary is
        // ModItems.VAULT_CRYSTAL and the secondary's item is an InscriptionItem.
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)
                || primary.m_41720_() != ModItems.VAULT_CRYSTAL || !(secondary.m_41720_() instanceof InscriptionItem)) {
            return false;
        }
        ItemStack output = primary.m_41777_();
        CrystalData crystal = CrystalData.read(output);
        // When fill reports no room, the method returns before any output or take action is set,
        // so the context is left unchanged.
        if (!CatalystAnvilRecipe.fill(crystal, CrystalWorkbenchPreview.sizeOf(secondary))) {
            return false;
        }
        InscriptionData data = InscriptionData.from(secondary);
        ArchitectCrystalLayout found = CompoundCrystalLayout.get(crystal.getLayout(), ArchitectCrystalLayout.class);
        // An architect layout found inside the crystal's layout is reused. Otherwise a new one
        // gets the tunnel span of a classic infinite layout, or 1 for any other layout.
        ArchitectCrystalLayout layout = found != null ? found : new ArchitectCrystalLayout(
                crystal.getLayout() instanceof ClassicInfiniteCrystalLayout classic ? classic.getTunnelSpan() : 1);
        // Only a newly built layout has to be set. A found one is already part of the crystal's
        // layout, so the rooms added below land in it.
        if (found == null) {
            crystal.setLayout(layout);
        }
        data.getEntries().forEach(entry -> layout.add(entry.toRoomEntry()));
        // Ids missing from the registry are skipped without error, and every known id adds one
        // stack of its modifier.
        data.getModifiers().forEach(id -> VaultModifierRegistry.getOpt(id)
                .ifPresent(modifier -> crystal.getModifiers().add(VaultModifierStack.of(modifier))));
        // A time of null or below 20 adds nothing. Otherwise the count comes from integer
        // division: a time of 70 gives 70 / 20 = 3 stacks, and the remaining 10 is dropped.
        if (data.getTime() != null && data.getTime() >= 20) {
            VaultModifierRegistry.getOpt(CrystalModifiers.EXTENDED)
                    .ifPresent(modifier -> crystal.getModifiers().add(VaultModifierStack.of(modifier, data.getTime() / 20)));
        }
        crystal.write(output);
        context.setOutput(output);
        // m_41774_(1) is called on both inputs only inside the take action, which is appended to
        // whatever take action the context already holds.
        context.onTake(context.getTake().append(() -> {
            context.getInput()[0].m_41774_(1);
            context.getInput()[1].m_41774_(1);
        }));
        return true;
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) {
    }
}
