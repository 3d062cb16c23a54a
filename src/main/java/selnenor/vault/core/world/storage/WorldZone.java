package selnenor.vault.core.world.storage;

import selnenor.vault.core.data.adapter.Adapters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A protected area of a world: the union of its cuboids. When modify is off, blocks inside may
 * not be placed or broken, except those in the allowed set or accepted by the allowed predicate.
 */
public class WorldZone {

    private final List<BlockCuboid> cuboids = new ArrayList<>();
    private boolean modify = true;
    private final Set<Block> allowedBlocks = new HashSet<>();
    @Nullable
    private Predicate<BlockState> allowedBlockPredicate;

    public WorldZone add(BlockCuboid cuboid) {
        this.cuboids.add(cuboid);
        return this;
    }

    public List<BlockCuboid> getCuboids() {
        return this.cuboids;
    }

    public WorldZone setModify(boolean modify) {
        this.modify = modify;
        return this;
    }

    public boolean canModify() {
        return this.modify;
    }

    public WorldZone setAllowedBlocks(Set<Block> blocks) {
        this.allowedBlocks.clear();
        this.allowedBlocks.addAll(blocks);
        return this;
    }

    /**
     * A null predicate removes the exception.
     */
    public WorldZone setAllowedBlockPredicate(@Nullable Predicate<BlockState> predicate) {
        this.allowedBlockPredicate = predicate;
        return this;
    }

    public boolean contains(BlockPos pos) {
        for (BlockCuboid cuboid : this.cuboids) {
            if (cuboid.contains(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the block at pos may be changed to or from the given state under this zone.
     */
    public boolean canModify(BlockPos pos, BlockState state) {
        if (this.modify || !this.contains(pos)) {
            return true;
        }

        if (this.allowedBlocks.contains(state.m_60734_())) {
            return true;
        }

        return this.allowedBlockPredicate != null && this.allowedBlockPredicate.test(state);
    }

    /**
     * Only the cuboids and the modify flag are saved; the allowed exceptions are set at runtime.
     */
    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        this.cuboids.forEach(cuboid -> Adapters.BLOCK_CUBOID.writeNbt(cuboid).ifPresent(list::add));
        nbt.m_128365_("cuboids", list);
        nbt.m_128379_("modify", this.modify);
        return nbt;
    }

    public static WorldZone readNbt(CompoundTag nbt) {
        WorldZone zone = new WorldZone();
        ListTag list = nbt.m_128437_("cuboids", 11);

        for (int i = 0; i < list.size(); i++) {
            Adapters.BLOCK_CUBOID.readNbt(list.get(i)).ifPresent(zone::add);
        }

        zone.modify = !nbt.m_128441_("modify") || nbt.m_128471_("modify");
        return zone;
    }
}
