/*
 * Replaces a vault crystal's objective with the one tied to a seal item, only away from anvil
 * blocks. SEALS maps each seal item to a supplier, so every craft builds a fresh objective rather
 * than sharing one instance between crystals. The bingo-style seals go through board, which fills
 * in the board size and gateway chance through the objective's readNbt. Map.ofEntries refuses
 * duplicate keys when the class loads, so each seal has exactly one objective. Both inputs are
 * spent only in the take action, and the JEI hook registers nothing.
 */
package selnenor.vault.recipe.anvil;

import selnenor.vault.item.crystal.recipe.AnvilContext;
import selnenor.vault.item.crystal.recipe.VanillaAnvilRecipe;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.BingoCrystalObjective;
import selnenor.vault.item.crystal.objective.CakeCrystalObjective;
import selnenor.vault.item.crystal.objective.ChaosCrystalObjective;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.item.crystal.objective.RaidCrystalObjective;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerBingoCrystalObjective;
import selnenor.vault.item.crystal.objective.ScavengerCrystalObjective;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;

import java.util.Map;
import java.util.function.Supplier;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;

/**
 * A seal sets the crystal's objective, the one its look (ObjectiveSealLook, client-side) shows.
 */
public class SealAnvilRecipe
        extends VanillaAnvilRecipe
{
    /** The objective each seal gives, with the board side of the bingo seals. */
    private static final Map<Item, Supplier<CrystalObjective>> SEALS = Map.ofEntries(
            Map.entry(ModItems.CRYSTAL_SEAL_SAGE, ElixirCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_SCOUT, MonolithCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_HUNTER, ScavengerCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_CHAOS, ChaosCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_EXECUTIONER, VaultRuneBossCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_PROPHET, () -> board(new BingoCrystalObjective(), 4)),
            Map.entry(ModItems.CRYSTAL_SEAL_BIG_PROPHET, () -> board(new BingoCrystalObjective(), 5)),
            Map.entry(ModItems.CRYSTAL_SEAL_COLLECTOR, () -> board(new ScavengerBingoCrystalObjective(), 4)),
            Map.entry(ModItems.CRYSTAL_SEAL_BIG_COLLECTOR, () -> board(new ScavengerBingoCrystalObjective(), 5)),
            Map.entry(ModItems.CRYSTAL_SEAL_VESSEL, () -> new RebirthCrystalObjective(true)),
            Map.entry(ModItems.CRYSTAL_SEAL_CAKE, CakeCrystalObjective::new),
            Map.entry(ModItems.CRYSTAL_SEAL_RAID, RaidCrystalObjective::new));

    @Override
    public boolean onSimpleCraft(AnvilContext context) {
        // As with sigils, the workbench is the place for seals: an anvil block refuses them.
        if (context.getBlockState().map(state -> state.m_60734_() instanceof AnvilBlock).orElse(false)) {
            return false;
        }

        ItemStack primary = context.getInput()[0];
        ItemStack secondary = context.getInput()[1];

        // Any secondary item that is not a key of SEALS refuses the craft, as does a primary that
        // is not a vault crystal.
        if (primary.m_41720_() != ModItems.VAULT_CRYSTAL || !SEALS.containsKey(secondary.m_41720_())) return false;

        CrystalData data = CrystalData.read(primary);
        // Only unmodifiable or levelless crystals are refused. The current objective is not
        // checked, so any objective, including one from an earlier seal, is replaced.
        if (data.getProperties().isUnmodifiable() || data.getProperties().getLevel().isEmpty()) return false;

        ItemStack output = primary.m_41777_();
        CrystalData dataOutput = CrystalData.read(output);
        // The supplier runs once per craft, so each output crystal gets its own objective object.
        dataOutput.setObjective(SEALS.get(secondary.m_41720_()).get());
        dataOutput.write(output);

        context.setOutput(output);
        // Each input loses one item through m_41774_(1) only when the take action runs, after
        // whatever take action the context already held.
        context.onTake(context.getTake()
                .append(() -> {
                    context.getInput()[0].m_41774_(1);
                    context.getInput()[1].m_41774_(1);
                }));

        return true;
    }

    /** A bingo objective on a board of the given side, its gateway sure to be placed (as the bingo modifier's). */
    private static CrystalObjective board(CrystalObjective objective, int size) {
        // These keys are what the objective's readNbt is given, in place of saved data.
        CompoundTag tag = new CompoundTag();
        // The probability is 1.0 and width equals height. The Prophet and Collector seals pass 4
        // for a 4 by 4 board of 16 cells, and their big versions pass 5 for 25 cells.
        tag.m_128350_("objective_probability", 1.0F);
        tag.m_128405_("width", size);
        tag.m_128405_("height", size);
        // The same object it was handed is returned, now configured from the tag.
        objective.readNbt(tag);
        return objective;
    }

    @Override
    public void onRegisterJEI(IRecipeRegistration registry) { }
}
