/*
 * Generates loot from a configured loot table for the vault in this level and drops it at the
 * activation position, one stack per server tick. The player's item quantity feeds the generator,
 * or 0 when there is no player. The items then pass through vault loot initialization and, when a
 * player is present, scrap filtering, before each stack is scheduled to drop. Config holds the
 * loot table id and serializes it to NBT, JSON and bits, and each of the three reads throws when
 * the id is missing.
 */
package selnenor.vault.core.vault.pandora;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.gear.scrap.ScrapFilter;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.calc.ItemQuantityHelper;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class LootTablePandoraAction extends PandoraAction<LootTablePandoraAction.Config> {
    public LootTablePandoraAction() {
        super(new Config());
    }

    public LootTablePandoraAction(Config config) {
        super(config);
    }

    @Override
    public boolean onMerge(PandoraAction<?> action) {
        return false;
    }

    @Override
    public void onActivate(ServerLevel world, @Nullable ServerPlayer player, BlockPos pos, RandomSource random) {
        // Nothing happens when the level has no vault, but a missing player still produces loot.
        VaultUtils.getVault(world).ifPresent(vault -> {
            NonNullList<ItemStack> loot = NonNullList.m_122779_();

            LootTableGenerator generator = new LootTableGenerator(
                    vault.get(Vault.VERSION),
                    VaultRegistry.LOOT_TABLE.getKey(this.getConfig().lootTable),
                    player == null ? 0.0f : ItemQuantityHelper.getItemQuantity(player)
            );
            generator.generate(random);
            generator.getItems().forEachRemaining(loot::add);

            // Each stack is replaced by its initialized form, keeping the list's order.
            loot.replaceAll(item -> LootInitialization.initializeVaultLoot(item, vault, pos, random));

            // Scrap filtering works on the list itself, so it has to run before the scheduling
            // loop below captures each stack.
            if (player != null)
                ScrapFilter.judgeInPlace(player, loot);

            // Drop one stack per tick
            AtomicInteger tick = new AtomicInteger();
            loot.forEach(item -> {
                // getAndAdd returns the count before incrementing it, so stacks are scheduled at
                // delays 0, 1, 2 and so on; three stacks, for example, drop over three consecutive
                // ticks.
                ServerScheduler.INSTANCE.schedule(tick.getAndAdd(1), () -> {
                    Block.m_49840_(world, pos, item);
                });
            });
        });
    }

    public static class Config extends PandoraAction.Config {
        private ResourceLocation lootTable;

        public Config(ResourceLocation lootTable) {
            super();
            this.lootTable = lootTable;
        }

        /**
         * The no-argument form leaves lootTable null until one of the read methods fills it.
         */
        public Config() {
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(tag -> {
                Adapters.IDENTIFIER.writeNbt(lootTable).ifPresent(value -> tag.m_128365_("lootTable", value));
                return tag;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            lootTable = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("lootTable")).orElseThrow();
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.IDENTIFIER.writeJson(lootTable).ifPresent(tag -> json.add("lootTable", tag));
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            lootTable = Adapters.IDENTIFIER.readJson(json.get("lootTable")).orElseThrow();
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            // The base fields are written before the id, and readBits reads them back in that same
            // order.
            super.writeBits(buffer);
            Adapters.IDENTIFIER.writeBits(lootTable, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            lootTable = Adapters.IDENTIFIER.readBits(buffer).orElseThrow();
        }
    }
}
