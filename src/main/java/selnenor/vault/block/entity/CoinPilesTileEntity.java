package selnenor.vault.block.entity;

import selnenor.vault.block.CoinPileBlock;
import selnenor.vault.block.base.LootableTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.CoinStacksGenerationEvent;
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

/**
 * The tile of a coin pile. Each layer broken rolls the pile's loot table once, through the coin
 * stack generation event, whose listeners (scavenger tasks, greed rush, find-item tasks ...) count
 * or add to the coins.
 */
public class CoinPilesTileEntity extends LootableTileEntity {
    public CoinPilesTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.COIN_PILE_TILE_ENTITY, pPos, pBlockState);
    }

    /**
     * Runs the PRE event, the loot table (when the pile names one) and vault initialization, then
     * the POST event. Returns an empty list when there is no level.
     */
    @Override
    public List<ItemStack> generateLoot(@Nullable ServerPlayer player) {
        if (this.f_58857_ == null) {
            return List.of();
        }

        ResourceLocation lootTable = this.getLootTable();
        ServerLevel serverLevel = this.f_58857_ instanceof ServerLevel sl ? sl : null;
        Optional<Vault> vault = serverLevel == null ? Optional.empty() : VaultUtils.getVault(serverLevel);
        // Outside a vault this falls back to the latest version and a nano-time random; inside, it
        // uses the vault's version and a random seeded from the vault seed, the pile's position and
        // the layer being broken (spread by a large odd factor, so each layer rolls its own loot).
        Version version = vault.map(v -> v.get(Vault.VERSION)).orElse(Version.latest());
        long layer = this.m_58900_().m_61143_(CoinPileBlock.SIZE);
        RandomSource random = vault.map(v -> (RandomSource) JavaRandom.ofInternal(v.get(Vault.SEED) ^ this.m_58899_().m_121878_() ^ layer * 0x9E3779B97F4A7C15L)).orElse(JavaRandom.ofNanoTime());

        List<ItemStack> loot = new ArrayList<>();
        CommonEvents.COIN_STACK_LOOT_GENERATION.invoke(player, this.m_58900_(), this.m_58899_(), loot, random, CoinStacksGenerationEvent.Phase.PRE);

        // A pile without a table, or with an unregistered one, rolls no coins, but POST still runs.
        LootTableKey key = lootTable == null ? null : VaultRegistry.LOOT_TABLE.getKey(lootTable);
        if (key != null) {
            LootTableGenerator generator = new LootTableGenerator(
                    version,
                    key,
                    player == null ? 0.0F : ItemQuantityHelper.getItemQuantity(player)*0.8F
            );
            generator.setSource(player);
            generator.generate(random);
            generator.getItems().forEachRemaining(loot::add);
        }

        vault.ifPresent(v -> loot.replaceAll(itemStack -> LootInitialization.initializeVaultLoot(itemStack, v, this.m_58899_(), random)));

        CommonEvents.COIN_STACK_LOOT_GENERATION.invoke(player, this.m_58900_(), this.m_58899_(), loot, random, CoinStacksGenerationEvent.Phase.POST);

        // Scrap filtering applies only when both a player and a vault are present.
        return player != null && vault.isPresent() ? ScrapFilter.judge(player, loot) : loot;
    }
}
