/*
 * Generates the loot of a cardboard box by wrapping a loot table roll between the PRE and POST
 * phases of the lootable-block generation event. The PRE phase can change the table, version and
 * random that the roll uses, and both phases share one mutable loot list. Inside a vault the items
 * are then initialized for that vault and, when a player is known, passed through the scrap
 * filter.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.base.LootableTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.LootableBlockGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.gear.scrap.ScrapFilter;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.calc.ItemQuantityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CardboardBoxTileEntity extends LootableTileEntity {
    public CardboardBoxTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.CARDBOARD_BOX_TILE_ENTITY, pPos, pBlockState);
    }

    @Override
    public List<ItemStack> generateLoot(@Nullable ServerPlayer player) {
        // With no level or no loot table the result is an empty list, and no event fires.
        if (this.f_58857_ == null) {
            return List.of();
        }

        ResourceLocation lootTable = this.getLootTable();
        if (lootTable == null) {
            return List.of();
        }

        // Vault lookup needs a server level; on any other level the box is treated as outside a
        // vault.
        ServerLevel serverLevel = this.f_58857_ instanceof ServerLevel sl ? sl : null;
        Optional<Vault> vault = serverLevel == null ? Optional.empty() : VaultUtils.getVault(serverLevel);
        // Outside a vault this falls back to the latest version and a nano-time random; inside, it
        // uses the vault's version and a random seeded from the vault seed and the box position.
        Version version = vault.map(v -> v.get(Vault.VERSION)).orElse(Version.latest());
        RandomSource random = vault.map(v -> (RandomSource) JavaRandom.ofInternal(v.get(Vault.SEED) ^ this.m_58899_().m_121878_())).orElse(JavaRandom.ofNanoTime());

        // This list goes to the PRE listeners, so anything they add comes before the rolled items,
        // which are appended below.
        List<ItemStack> loot = new ArrayList<>();
        LootableBlockGenerationEvent.Data data = CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.invoke(
                player,
                this.m_58900_(),
                this.m_58899_(),
                lootTable,
                this,
                loot,
                version,
                random,
                LootableBlockGenerationEvent.Phase.PRE
        );

        // The table is taken from the event data, so a PRE listener's replacement wins; if it has
        // no registered key nothing is rolled, but the later steps still run on the list.
        LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(data.getLootTable());
        if (key != null) {
            LootTableGenerator generator = new LootTableGenerator(
                    data.getVersion(),
                    key,
                    player == null ? 0.0F : ItemQuantityHelper.getItemQuantity(player)*0.8F
            );
            generator.setSource(player);
            generator.generate(data.getRandom());
            generator.getItems().forEachRemaining(loot::add);
        }

        // Each stack is replaced by its vault-initialized form using the event's random, so
        // initialization continues the same seeded sequence as the roll.
        vault.ifPresent(v -> loot.replaceAll(itemStack -> LootInitialization.initializeVaultLoot(itemStack, v, this.m_58899_(), data.getRandom())));

        CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.invoke(
                player,
                this.m_58900_(),
                this.m_58899_(),
                data.getLootTable(),
                this,
                loot,
                data.getVersion(),
                data.getRandom(),
                LootableBlockGenerationEvent.Phase.POST
        );

        // Outside a vault, or without a player, the list is returned unfiltered.
        return player != null && vault.isPresent() ? ScrapFilter.judge(player, loot) : loot;
    }
}
