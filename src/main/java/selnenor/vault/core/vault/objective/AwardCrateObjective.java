package selnenor.vault.core.vault.objective;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.LegacyLootTablesConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.data.compound.UUIDList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.CrateLootGenerator;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardDeckItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Pays each runner who reaches it (its parent hands the runner on once the goal is met) one
 * completion crate of its type, once. The crate's loot comes from LOOT_TABLE, with ITEM_QUANTITY
 * extra rolls, ADDITIONAL_ITEMS added as they are (a rune boss puts its sealed runes here) and,
 * with ADD_ARTIFACT, an artifact at ARTIFACT_CHANCE.
 */
public class AwardCrateObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("award_crate", Objective.class).with(Version.v1_0, AwardCrateObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<VaultCrateBlock.Type> TYPE = FieldKey.of("type", VaultCrateBlock.Type.class)
            .with(Version.v1_0, Adapters.ofEnum(VaultCrateBlock.Type.class, EnumAdapter.Mode.NAME), DISK.all())
            .register(FIELDS);
    public static final FieldKey<ResourceLocation> LOOT_TABLE = FieldKey.of("loot_table", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Float> ITEM_QUANTITY = FieldKey.of("item_quantity", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);
    public static final FieldKey<Void> ADD_ARTIFACT = FieldKey.of("add_artifact", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);
    public static final FieldKey<Float> ARTIFACT_CHANCE = FieldKey.of("artifact_chance", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);
    public static final FieldKey<ItemStackList> ADDITIONAL_ITEMS = FieldKey.of("additional_items", ItemStackList.class)
            .with(Version.v1_0, CompoundAdapter.of(ItemStackList::create), DISK.all())
            .register(FIELDS);
    public static final FieldKey<Integer> LEVEL = FieldKey.of("level", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all())
            .register(FIELDS);
    public static final FieldKey<UUIDList> AWARDED = FieldKey.of("awarded", UUIDList.class)
            .with(Version.v1_0, CompoundAdapter.of(UUIDList::create), DISK.all())
            .register(FIELDS);

    /** The chance of an artifact in a crate that may hold one. */
    public static final float DEFAULT_ARTIFACT_CHANCE = 0.02F;

    protected AwardCrateObjective() {
        this.set(AWARDED, UUIDList.create());
    }

    /**
     * A crate of the type whose loot table is the level's completion crate for the key (as the
     * loot table config names them), for example "bingo" at level 30 the "bingo" crate of the
     * level 25 entry. Without a config entry the table is completion_crate/KEY/lvlLEVEL.
     */
    public static AwardCrateObjective ofConfig(VaultCrateBlock.Type type, String key, int level, boolean addArtifact) {
        AwardCrateObjective objective = new AwardCrateObjective();
        LegacyLootTablesConfig.Level entry = ModConfigs.LOOT_TABLES == null ? null : ModConfigs.LOOT_TABLES.getForLevel(level);
        ResourceLocation table = entry == null ? null : entry.getCompletionCrate(key);

        if (table == null) {
            int minLevel = entry == null ? 0 : entry.MIN_LEVEL;
            table = VaultMod.id("completion_crate/" + key + "/lvl" + minLevel);
        }

        objective.set(TYPE, type);
        objective.set(LOOT_TABLE, table);
        objective.set(LEVEL, level);
        objective.set(ITEM_QUANTITY, 0.0F);
        objective.set(ARTIFACT_CHANCE, DEFAULT_ARTIFACT_CHANCE);

        if (addArtifact) {
            objective.set(ADD_ARTIFACT);
        }

        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (listener instanceof Runner runner && !this.get(AWARDED).contains(runner.getId())) {
            StatCollector stats = vault.get(Vault.STATS).get(runner);

            if (stats != null) {
                this.get(AWARDED).add(runner.getId());
                stats.get(StatCollector.REWARD).add(this.createCrate(vault, runner));
            }
        }

        super.tickListener(world, vault, listener);
    }

    private ItemStack createCrate(Vault vault, Runner runner) {
        // The crate's own extras, then what was collected for this runner's crate (card tasks, the royale boss).
        List<ItemStack> additional = new ArrayList<>(this.getOr(ADDITIONAL_ITEMS, ItemStackList.create()));
        additional.addAll(runner.getOr(Runner.ADDITIONAL_CRATE_ITEMS, ItemStackList.create()));
        CrateLootGenerator generator = new CrateLootGenerator(this.get(LOOT_TABLE), this.getOr(ITEM_QUANTITY, 0.0F),
                additional, this.has(ADD_ARTIFACT), this.getOr(ARTIFACT_CHANCE, DEFAULT_ARTIFACT_CHANCE));
        int level = vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : this.getOr(LEVEL, 0);
        NonNullList<ItemStack> loot = generator.createLootForCommand(JavaRandom.ofNanoTime(), level);
        // A worn Double Deck may make the crate's artifact two.
        runner.getPlayer().filter(player -> player.m_21187_().nextFloat() < CardDeckItem.wornPerk(player, DeckPerk.Kind.ARTIFACT_DOUBLE, null))
                .flatMap(player -> loot.stream().filter(stack -> stack.m_150930_(ModItems.UNIDENTIFIED_ARTIFACT)).findFirst())
                .ifPresent(stack -> stack.m_41769_(1));
        return VaultCrateBlock.getCrateWithLoot(this.get(TYPE), loot);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return false;
    }
}
