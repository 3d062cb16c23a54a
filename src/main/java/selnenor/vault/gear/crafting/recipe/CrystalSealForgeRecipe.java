/*
 * Declares a crystal seal forge recipe gated by two thresholds, a vault level and a greed tier.
 * canCraft checks both against the player, and the pair is written to and read from the network
 * buffer after the base recipe data.
 */
package selnenor.vault.gear.crafting.recipe;

import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.util.SidedHelper;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CrystalSealForgeRecipe extends VaultForgeRecipe {
    private int unlockLevel;
    private int unlockGreedTier;

    /**
     * This constructor leaves both thresholds at zero, so any non-negative level and greed tier
     * pass.
     */
    public CrystalSealForgeRecipe(ResourceLocation id, ItemStack output) {
        super(ForgeRecipeType.CRYSTAL_SEAL, id, output);
    }

    public CrystalSealForgeRecipe(ResourceLocation id, ItemStack output, List<ItemStack> inputs, int unlockLevel, int unlockGreedTier) {
        super(ForgeRecipeType.CRYSTAL_SEAL, id, output, inputs);
        this.unlockLevel = unlockLevel;
        this.unlockGreedTier = unlockGreedTier;
    }

    public int getUnlockLevel() {
        return unlockLevel;
    }

    public int getUnlockGreedTier() {
        return unlockGreedTier;
    }

    public boolean isUnlockedAt(int vaultLevel) {
        return vaultLevel >= unlockLevel;
    }

    public boolean isUnlockedAtGreedTier(int greedTier) {
        return greedTier >= unlockGreedTier;
    }

    @Override
    public boolean canCraft(Player player, int level) {
        if (player.m_7500_()) {
            return true;
        }

        // Both thresholds are inclusive: with unlockLevel 20, level 19 is refused and level 20
        // allowed, and the greed tier must also meet its own minimum.
        return isUnlockedAt(level) && isUnlockedAtGreedTier(SidedHelper.getGreedTier(player));
    }

    @Override
    protected void writeAdditional(FriendlyByteBuf buf) {
        super.writeAdditional(buf);
        buf.m_130130_(this.unlockLevel);
        buf.m_130130_(this.unlockGreedTier);
    }

    @Override
    protected void readAdditional(FriendlyByteBuf buf) {
        super.readAdditional(buf);
        // Reads must follow the write order in writeAdditional, level then greed tier, or the two
        // values swap.
        this.unlockLevel = buf.m_130242_();
        this.unlockGreedTier = buf.m_130242_();
    }
}
