package selnenor.vault.block.base;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tile of a LootableBlock: it names a loot table (set by generation, saved as "LootTable") and
 * rolls its loot when the block is broken.
 */
public abstract class LootableTileEntity extends BlockEntity {
    private static final String LOOT_TABLE_KEY = "LootTable";

    @Nullable
    private ResourceLocation lootTable;

    protected LootableTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public ResourceLocation getLootTable() {
        return this.lootTable;
    }

    public void setLootTable(@Nullable ResourceLocation lootTable) {
        this.lootTable = lootTable;
        this.m_6596_();
    }

    /** The loot the block gives when broken by the player (null when no player broke it). */
    public abstract List<ItemStack> generateLoot(@Nullable ServerPlayer player);

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.lootTable = tag.m_128441_(LOOT_TABLE_KEY) ? new ResourceLocation(tag.m_128461_(LOOT_TABLE_KEY)) : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.lootTable != null) {
            tag.m_128359_(LOOT_TABLE_KEY, this.lootTable.toString());
        }
    }
}
