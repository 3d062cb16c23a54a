package selnenor.vault.integration;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps Refined Storage blocks (importers, external storages and the like) from reaching into
 * the mod's inventories that must only be filled by hand.
 */
public class IntegrationRefinedStorage {
    private static final String NAMESPACE = "refinedstorage";

    private IntegrationRefinedStorage() {
    }

    /** Whether the block on that side of the position is a Refined Storage block. */
    public static boolean shouldPreventImportingCapability(@Nullable Level level, BlockPos pos, @Nullable Direction side) {
        if (level == null || side == null) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos.m_142300_(side)).m_60734_());
        return id != null && NAMESPACE.equals(id.m_135827_());
    }
}
