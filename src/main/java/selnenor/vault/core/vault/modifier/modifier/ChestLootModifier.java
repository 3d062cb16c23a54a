/*
 * Adds extra loot from a configured loot table when a whitelisted vault chest generates its loot.
 * Each stack of this modifier registers a listener on the chest-loot event. Every listener rejects
 * chests in other worlds and players the stack doesn't target. Only the stack whose entry comes
 * first among the matching entries goes on to act. It rolls the chances of all matching stacks
 * summed together, so the roll happens once per event however many stacks exist. The loot table
 * comes from the vault's level, and a missing level or loot table means nothing is added.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

public class ChestLootModifier extends VaultModifier<ChestLootModifier.Properties> {

    public ChestLootModifier(ResourceLocation id, Properties properties, VaultModifier.Display display) {
        super(id, properties, display);
        // The description gets the chance times the third argument as a whole percentage; for
        // example, chance 0.25 and an argument of 2 give 50.
        this.setDescriptionFormatter((t, p, s) -> t.formatted((int) Math.abs(p.getChance() * s * 100)));
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        CommonEvents.CHEST_LOOT_GENERATION.post().register(context.getUUID(), data -> {
            if (data.getTileEntity().m_58904_() != world) {
                return;
            }

            if (context.hasTarget() && !context.getTarget().equals(data.getPlayer().m_142081_())) {
                return;
            }

            // Each stack has its own listener, so without this check every stack would apply the
            // summed chance and multiply the extra loot.
            if (!this.isPrimaryStack(vault, context, data.getPlayer())) {
                return;
            }

            Block block = data.getState().m_60734_();
            if (!(block instanceof VaultChestBlock chest)) {
                return;
            }

            // A null whitelist matches no chest type.
            if (this.properties.whitelist == null || !this.properties.whitelist.contains(chest.getType())) {
                return;
            }

            LootTableKey lootTable = this.resolveLootTable(vault);
            if (lootTable == null) {
                return;
            }

            // With a summed chance of 2.3, the passes run at 2.3, 1.3 and 0.3. nextFloat is below
            // 1, so the first two passes always generate, and the third generates 30% of the time.
            // At -0.7 the loop stops. A total of zero or less generates nothing.
            float roll = this.getTotalChance(vault, data.getPlayer());
            while (roll > 0) {
                if (!(data.getRandom().nextFloat() >= roll)) {
                    // A new generator is built on each successful pass, so each pass rolls the
                    // table on its own with the event's random.
                    LootTableGenerator generator = new LootTableGenerator(data.getVersion(), lootTable, 0.0F);
                    generator.setSource(data.getPlayer());
                    generator.generate(data.getRandom());
                    generator.getItems().forEachRemaining(stack -> {
                        if (stack.m_41619_()) {
                            return;
                        }

                        data.getLoot().add(stack.m_41777_());
                    });
                }

                --roll;
            }
        }, 1);
    }

    /**
     * Compares this context's UUID with the context of the first matching entry in the vault's
     * modifier order. It returns false when no entry matches.
     */
    private boolean isPrimaryStack(Vault vault, ModifierContext context, ServerPlayer player) {
        return this.getModifierEntries(vault)
                .filter(entry -> this.isMatchingStack(entry, player))
                .map(Modifiers.Entry::getContext)
                .map(ModifierContext::getUUID)
                .findFirst()
                .map(context.getUUID()::equals)
                .orElse(false);
    }

    /**
     * Adds up the chance of every matching entry whose modifier is present; for example, two
     * stacks at 0.4 give 0.8.
     */
    private float getTotalChance(Vault vault, ServerPlayer player) {
        return this.getModifierEntries(vault)
                .filter(entry -> this.isMatchingStack(entry, player))
                .map(Modifiers.Entry::getModifier)
                .flatMap(Optional::stream)
                .filter(modifier -> modifier instanceof ChestLootModifier)
                .map(modifier -> (ChestLootModifier) modifier)
                .map(VaultModifier::properties)
                .map(Properties::getChance)
                .reduce(0.0F, Float::sum);
    }

    /**
     * An entry matches when it hasn't expired, its context has no target or targets this player,
     * and its modifier has this modifier's id.
     */
    private boolean isMatchingStack(Modifiers.Entry entry, ServerPlayer player) {
        if (entry.hasExpired()) {
            return false;
        }

        ModifierContext context = entry.getContext();
        if (context.hasTarget() && !context.getTarget().equals(player.m_142081_())) {
            return false;
        }

        return entry.getModifier()
                .map(modifier -> this.getId().equals(modifier.getId()))
                .orElse(false);
    }

    private Stream<Modifiers.Entry> getModifierEntries(Vault vault) {
        return vault.get(Vault.MODIFIERS).getEntries().stream();
    }

    /**
     * Returns null when the vault has no level or no loot-table list is configured. It also
     * returns null when the list has no entry for the level or the registry yields no key.
     */
    private LootTableKey resolveLootTable(Vault vault) {
        if (!vault.has(Vault.LEVEL) || this.properties.lootTable == null) {
            return null;
        }

        return this.properties.lootTable.getForLevel(vault.get(Vault.LEVEL).get())
                .map(LevelLootTable::getLootTable)
                .map(VaultRegistry.LOOT_TABLE::getKey)
                .orElse(null);
    }

    /**
     * A loot-table id paired with the level it applies to, for lookup through LevelEntryList.
     */
    public static class LevelLootTable implements LevelEntryList.ILevelEntry {
        @Expose private int level;
        @Expose private ResourceLocation lootTable;

        public LevelLootTable(int level, ResourceLocation lootTable) {
            this.level = level;
            this.lootTable = lootTable;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        public ResourceLocation getLootTable() {
            return this.lootTable;
        }
    }

    public static class Properties {
        @Expose private float chance;
        @Expose private LevelEntryList<LevelLootTable> lootTable;
        @Expose private List<VaultChestType> whitelist;

        public Properties(float chance, LevelEntryList<LevelLootTable> lootTable, List<VaultChestType> whitelist) {
            this.chance = chance;
            this.lootTable = lootTable;
            this.whitelist = whitelist;
        }

        public float getChance() {
            return this.chance;
        }

        public LevelEntryList<LevelLootTable> getLootTable() {
            return this.lootTable;
        }

        public List<VaultChestType> getWhitelist() {
            return this.whitelist;
        }
    }
}
