/*
 * Answers whether item stacks, block states and blocks fall under two configured id lists, one for
 * items and one for blocks, which reset fills with defaults.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * General vault rules: the items and blocks that cannot be used or placed inside a vault.
 */
public class VaultGeneralConfig extends Config {

    @Expose
    private List<ResourceLocation> itemBlacklist;
    @Expose
    private List<ResourceLocation> blockBlacklist;

    @Override
    public String getName() {
        return "vault_general";
    }

    @Override
    protected void reset() {
        this.itemBlacklist = new ArrayList<>();
        this.itemBlacklist.add(new ResourceLocation("minecraft:ender_chest"));
        this.itemBlacklist.add(new ResourceLocation("minecraft:enderman_spawn_egg"));
        this.blockBlacklist = new ArrayList<>();
        this.blockBlacklist.add(new ResourceLocation("minecraft:ender_chest"));
    }

    /** Whether the stack's item, or the block a block item places, is blacklisted. */
    public boolean isBlacklisted(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // The item list is checked first, so an entry there blocks the item even when the block it
        // places is allowed.
        if (this.itemBlacklist.contains(stack.m_41720_().getRegistryName())) {
            return true;
        }
        // Block items also fall through to the block list, so the ender chest, which is listed in
        // both, is caught either way.
        return stack.m_41720_() instanceof BlockItem blockItem
            && this.blockBlacklist.contains(blockItem.m_40614_().getRegistryName());
    }

    public boolean isBlacklisted(BlockState state) {
        // Defers to the block overload, so every state of one block gets the same answer.
        return this.isBlacklisted(state.m_60734_());
    }

    public boolean isBlacklisted(net.minecraft.world.level.block.Block block) {
        // Only the block list counts here, so item entries such as the spawn egg play no part in
        // block checks.
        return this.blockBlacklist.contains(block.getRegistryName());
    }
}
