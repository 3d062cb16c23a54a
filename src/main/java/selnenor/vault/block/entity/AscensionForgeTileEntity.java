package selnenor.vault.block.entity;

import selnenor.vault.container.oversized.OverSizedInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ascension forge's block entity. The forge's menu keeps its crystal and result per player, so
 * the entity only keeps what older forges stored inside them (a crystal and a forged result); the
 * menu hands those back to the next player who opens it.
 */
public class AscensionForgeTileEntity extends BlockEntity {
    private static final int STORED_SLOTS = 2;

    private final OverSizedInventory internalInventory = new OverSizedInventory(STORED_SLOTS, this);

    public AscensionForgeTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public OverSizedInventory getInternalInventory() {
        return this.internalInventory;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.internalInventory.load(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        this.internalInventory.save(tag);
    }
}
