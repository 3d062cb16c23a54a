// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.BlockEntityType (only what the mod uses).
package net.minecraft.world.level.block.entity;

import com.google.common.collect.ImmutableSet;
import com.mojang.datafixers.types.Type;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;

import javax.annotation.Nullable;
import java.util.Set;

public class BlockEntityType<T extends BlockEntity> extends ForgeRegistryEntry<BlockEntityType<?>> {
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = vanilla("chest", (pos, state) -> new ChestBlockEntity(BlockEntityType.f_58918_, pos, state));
    public static final BlockEntityType<SpawnerBlockEntity> f_58928_ = vanilla("mob_spawner", SpawnerBlockEntity::new);
    public static final BlockEntityType<TheEndPortalBlockEntity> f_58926_ = vanilla("end_portal", TheEndPortalBlockEntity::new);
    public static final BlockEntityType<CommandBlockEntity> f_58920_ = vanilla("command_block", CommandBlockEntity::new);
    public static final BlockEntityType<SkullBlockEntity> f_58931_ = vanilla("skull", SkullBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    private static <T extends BlockEntity> BlockEntityType<T> vanilla(String name, BlockEntitySupplier<T> factory) {
        // Vanilla types here are built with an empty valid-block set, so m_155262_ returns false
        // for every state, unlike Minecraft, where the chest type, for instance, accepts the chest
        // blocks.
        BlockEntityType<T> type = new BlockEntityType<>(factory, ImmutableSet.of(), null);
        type.setRegistryName("minecraft", name);
        ForgeRegistries.BLOCK_ENTITIES.register(type);
        return type;
    }

    /**
     * The dataType argument is dropped in this stub, unlike Minecraft, which keeps it in the type.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Type<?> dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    @Nullable
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return type.getRegistryName();
    }

    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) {
        return this.factory.m_155267_(pos, state);
    }

    public boolean m_155262_(BlockState state) {
        return this.validBlocks.contains(state.m_60734_());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T m_58949_(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity != null && blockEntity.m_58903_() == this ? (T) blockEntity : null;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
            return new Builder<>(factory, ImmutableSet.copyOf(validBlocks));
        }

        public BlockEntityType<T> m_58966_(@Nullable Type<?> dataType) {
            return new BlockEntityType<>(this.factory, this.validBlocks, dataType);
        }
    }
}
