package selnenor.vault.core.event.common;

import selnenor.vault.core.Version;
import selnenor.vault.core.event.Event;
import selnenor.vault.core.random.RandomSource;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fired twice while a lootable block (cardboard box, treasure container ...) rolls its loot: in PRE,
 * listeners may swap the loot table, version and random before the roll; in POST, loot holds the
 * rolled items and may be changed. The player may be null.
 */
public class LootableBlockGenerationEvent extends Event<LootableBlockGenerationEvent, LootableBlockGenerationEvent.Data> {

    public LootableBlockGenerationEvent() {
    }

    protected LootableBlockGenerationEvent(LootableBlockGenerationEvent parent) {
        super(parent);
    }

    @Override
    public LootableBlockGenerationEvent createChild() {
        return new LootableBlockGenerationEvent(this);
    }

    public Data invoke(Player player, BlockState state, BlockPos pos, ResourceLocation lootTable, BlockEntity tileEntity, List<ItemStack> loot, Version version, RandomSource random, Phase phase) {
        return this.invoke(new Data(player, state, pos, lootTable, tileEntity, loot, version, random, phase));
    }

    /**
     * Only data of the PRE phase, before the loot is rolled.
     */
    public LootableBlockGenerationEvent pre() {
        return this.filter(data -> data.getPhase() == Phase.PRE);
    }

    /**
     * Only data of the POST phase, with the rolled loot.
     */
    public LootableBlockGenerationEvent post() {
        return this.filter(data -> data.getPhase() == Phase.POST);
    }

    public enum Phase {
        PRE,
        POST
    }

    public static class Data {
        private final Player player;
        private final BlockState state;
        private final BlockPos pos;
        private ResourceLocation lootTable;
        private final BlockEntity tileEntity;
        private final List<ItemStack> loot;
        private Version version;
        private RandomSource random;
        private final Phase phase;

        public Data(Player player, BlockState state, BlockPos pos, ResourceLocation lootTable, BlockEntity tileEntity, List<ItemStack> loot, Version version, RandomSource random, Phase phase) {
            this.player = player;
            this.state = state;
            this.pos = pos;
            this.lootTable = lootTable;
            this.tileEntity = tileEntity;
            this.loot = loot;
            this.version = version;
            this.random = random;
            this.phase = phase;
        }

        /** Loot is generated on the server, where every player is a ServerPlayer (null when none opened it). */
        public ServerPlayer getPlayer() {
            return (ServerPlayer) this.player;
        }

        public BlockState getState() {
            return this.state;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public ResourceLocation getLootTable() {
            return this.lootTable;
        }

        public void setLootTable(ResourceLocation lootTable) {
            this.lootTable = lootTable;
        }

        public BlockEntity getTileEntity() {
            return this.tileEntity;
        }

        public List<ItemStack> getLoot() {
            return this.loot;
        }

        public Version getVersion() {
            return this.version;
        }

        public void setVersion(Version version) {
            this.version = version;
        }

        public RandomSource getRandom() {
            return this.random;
        }

        public void setRandom(RandomSource random) {
            this.random = random;
        }

        public Phase getPhase() {
            return this.phase;
        }
    }
}
