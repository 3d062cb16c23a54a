package selnenor.vault.util;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockHelper {

    /**
     * The ticker when the asked type is the expected one, else null (as a block's getTicker
     * returns).
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <A extends BlockEntity, E extends BlockEntity> BlockEntityTicker<A> getTicker(
            BlockEntityType<A> type, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == type ? (BlockEntityTicker<A>) ticker : null;
    }
}
