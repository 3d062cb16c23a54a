package selnenor.vault.gear.attribute.custom.loot;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.random.RandomSource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A gear attribute that does something when its wearer loots a tile of one group. The group is
 * named by an id, matched against the looted tile's block and block entity type; the display name
 * says what the group is ("Wooden Chest").
 */
public abstract class LootTriggerAttribute {
    private final ResourceLocation tileGroupId;
    private final String displayName;

    protected LootTriggerAttribute(ResourceLocation tileGroupId, String displayName) {
        this.tileGroupId = tileGroupId;
        this.displayName = displayName;
    }

    public ResourceLocation getTileGroupId() {
        return this.tileGroupId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** Whether looting this tile sets the attribute off: the tile belongs to the group. */
    public boolean shouldTrigger(BlockEntity tile) {
        return this.tileGroupId.equals(ForgeRegistries.BLOCKS.getKey(tile.m_58900_().m_60734_()))
                || this.tileGroupId.equals(ForgeRegistries.BLOCK_ENTITIES.getKey(tile.m_58903_()));
    }

    public abstract void trigger(BlockEntity tile, RandomSource random, ServerPlayer player);

    /** The group and its display name, as written in the gear configs. */
    public static class Config {
        @Expose
        private final ResourceLocation tileEntityGroupId;
        @Expose
        private final String displayName;

        public Config(ResourceLocation tileEntityGroupId, String displayName) {
            this.tileEntityGroupId = tileEntityGroupId;
            this.displayName = displayName;
        }

        public ResourceLocation getTileEntityGroupId() {
            return this.tileEntityGroupId;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }
}
