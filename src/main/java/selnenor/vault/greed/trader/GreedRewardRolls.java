/*
 * Turns a greed trader trade entry into an item stack through static roll helpers. rollRewardStack
 * picks a path by the entry's type string: a tier-eligible random etching, a weighted pool, a
 * GREEDY_MEAL carrying a rolled XP amount, or the entry's own item with a rolled count. The pool
 * path builds catalysts, inscriptions or crystals from config builders, then passes the stack to
 * LootInitialization with the vault level. Inner helpers signal no result with null, which only
 * rollRewardStack turns into an empty stack; all draws come from one Random, so roll order decides
 * outcomes for a seeded generator.
 */
package selnenor.vault.greed.trader;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedTraderConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.modifiers.DefaultCrystalModifiers;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.util.LootInitialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Item-roll logic for greed trader trade entries.
 */
public final class GreedRewardRolls {

    /** NBT key used by the XP burger item. */
    public static final String XP_BURGER_TAG = "GreedXpBurger";

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private GreedRewardRolls() {
    }

    // ========== TOP-LEVEL ROLL ==========

    /**
     * Rolls the item reward for a single trade entry.
     *
     * @param entry         the trade entry to roll from
     * @param greedTier     the greed tier, threaded into pool/etching rolls
     * @param vaultLevel    the player's vault level, used to finalize rolled loot
     * @param rng           randomness source
     * @return the rolled stack, or an empty stack if the entry rolled nothing
     */
    public static ItemStack rollRewardStack(GreedTraderConfig.TradeEntry entry, int greedTier, int vaultLevel,
                                            Random rng) {
        // The pool and builder paths read ModConfigs.GREED_TRADER with no check of their own, so a
        // null config ends the roll here.
        if (entry == null || ModConfigs.GREED_TRADER == null) {
            return ItemStack.f_41583_;
        }

        ItemStack stack;
        // Any type other than the three named ones, including an unknown one, is handled as a
        // plain item entry.
        switch (entry.getType()) {
            case "random_etching":
                stack = rollRandomEtching(greedTier, rng);
                break;
            case "pool":
                stack = rollFromPool(entry, greedTier, rng, vaultLevel);
                break;
            case "xp_burger":
                stack = rollXpBurger(entry, rng);
                break;
            default:
                stack = rollNormalItem(entry, rng);
                break;
        }
        return stack != null ? stack : ItemStack.f_41583_;
    }

    // ========== NORMAL ITEM ==========

    private static ItemStack rollNormalItem(GreedTraderConfig.TradeEntry entry, Random rng) {
        ItemStack base = entry.getItemStack();
        // A base that is null or fails this check yields null, which the caller turns into its
        // empty result.
        if (base == null || base.m_41619_()) {
            return null;
        }
        ItemStack copy = base.m_41777_();
        // For min 1 and max 3 the amount applied is one of 1, 2 or 3.
        copy.m_41764_(rollAmount(entry.getMinAmount(), entry.getMaxAmount(), rng));
        return copy;
    }

    // ========== XP BURGER ==========

    private static ItemStack rollXpBurger(GreedTraderConfig.TradeEntry entry, Random rng) {
        int amount = rollAmount(entry.getMinAmount(), entry.getMaxAmount(), rng);
        ItemStack stack = new ItemStack(ModItems.GREEDY_MEAL);
        // The rolled amount is stored under XP_BURGER_TAG rather than as the count, so the result
        // is one meal carrying that value.
        stack.m_41784_().m_128405_(XP_BURGER_TAG, amount);
        return stack;
    }

    // ========== HELPERS ==========

    /**
     * Rolls an amount between min and max inclusive; a non-positive span yields {@code min}.
     */
    private static int rollAmount(int min, int max, Random rng) {
        // Worked example: min 2 and max 5 give nextInt(4), so 2 to 5; min 5 and max 3 give a span
        // of -1, raised to 1, so nextInt(1) returns 0 and the result is 5.
        return min + rng.nextInt(Math.max(1, max - min + 1));
    }

    // ========== RANDOM ETCHING ==========

    public static ItemStack rollRandomEtching(int greedTier, Random rng) {
        if (ModConfigs.ETCHINGS == null) {
            return null;
        }

        List<Map.Entry<ResourceLocation, VaultEtchingConfig.EtchingEntry>> eligible = new ArrayList<>();
        for (ResourceLocation etchingId : ModConfigs.ETCHINGS.getEtchingIds()) {
            VaultEtchingConfig.EtchingEntry etchingEntry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            // An etching qualifies when its minimum greed tier is at or below the given tier; ids
            // with no config entry are skipped.
            if (etchingEntry != null && etchingEntry.getMinGreedTier() <= greedTier) {
                eligible.add(Map.entry(etchingId, etchingEntry));
            }
        }

        if (eligible.isEmpty()) {
            return null;
        }

        // The pick is uniform over eligible etchings: with minimum tiers 0, 2 and 5 and greedTier
        // 2, the first two each have a one in two chance.
        Map.Entry<ResourceLocation, VaultEtchingConfig.EtchingEntry> chosen =
                eligible.get(rng.nextInt(eligible.size()));
        // An empty result from EtchingItem.create also ends as null.
        Optional<ItemStack> etchingStack = EtchingItem.create(chosen.getKey(), chosen.getValue(), rng, greedTier);
        return etchingStack.orElse(null);
    }

    // ========== POOL-BASED REWARDS ==========

    private static ItemStack rollFromPool(GreedTraderConfig.TradeEntry entry, int greedTier, Random rng,
                                          int vaultLevel) {
        String poolRef = entry.getPoolId();
        // An entry of type pool with no pool id rolls nothing.
        if (poolRef == null) {
            return null;
        }
        return rollPool(poolRef, greedTier, rng, vaultLevel);
    }

    /**
     * Rolls a single item from a weighted reward pool for the given greed tier.
     */
    public static ItemStack rollPool(String poolRef, int greedTier, Random rng, int vaultLevel) {
        WeightedList<GreedTraderConfig.PoolEntry> weightedList = new WeightedList<>();
        // Entries are looked up by pool id and greed tier, and each is added with its own weight.
        ModConfigs.GREED_TRADER.getPoolEntries(poolRef, greedTier)
                .forEach(poolEntry -> weightedList.add(poolEntry, poolEntry.getWeight()));

        // Optional.map turns a null from buildPoolEntryStack into an empty Optional, so a failed
        // build and a stack rejected by the filter both end as null, and only stacks that pass
        // reach LootInitialization. Callers other than rollRewardStack must have
        // ModConfigs.GREED_TRADER loaded first.
        return weightedList.getRandom(rng)
                .map(poolEntry -> buildPoolEntryStack(poolEntry, rng, vaultLevel))
                .filter(stack -> !stack.m_41619_())
                .map(stack -> LootInitialization.initializeVaultLoot(stack, vaultLevel))
                .orElse(null);
    }

    private static ItemStack buildPoolEntryStack(GreedTraderConfig.PoolEntry poolEntry, Random rng, int vaultLevel) {
        switch (poolEntry.getType()) {
            case "catalyst":
                return buildCatalyst(poolEntry.getCatalyst(), rng);
            case "inscription":
                return buildInscription(poolEntry.getInscription(), rng);
            case "random_crystal":
                return buildCrystal(poolEntry.getCrystal(), rng, vaultLevel);
            default:
                // Any other type copies the entry's configured stack, or gives null when none is
                // set.
                return poolEntry.getItemStack() != null ? poolEntry.getItemStack().m_41777_() : null;
        }
    }

    // ========== BUILDER METHODS ==========

    public static ItemStack buildCatalyst(GreedTraderConfig.CatalystBuilder builder, Random rng) {
        if (builder == null) {
            return null;
        }

        List<ResourceLocation> mods = new ArrayList<>();
        if (builder.getModifierPool() != null) {
            // Modifier ids come back as strings and are parsed into ResourceLocations; with no
            // pool the catalyst gets an empty list.
            List<String> selectedMods = ModConfigs.GREED_TRADER.rollModifiersFromPool(
                    builder.getModifierPool(), builder.getMinModifiers(), builder.getMaxModifiers(), rng);
            mods = selectedMods.stream().map(ResourceLocation::parse).toList();
        }

        // The size roll uses its own RandomSource seeded by one long drawn from rng after the
        // modifier roll, so a seeded rng gives the same catalyst, and moving this draw shifts
        // every later roll.
        RandomSource internalRng = JavaRandom.ofInternal(rng.nextLong());
        int size = builder.rollSize(internalRng);

        ItemStack stack = InfusedCatalystItem.create(size, mods);
        InfusedCatalystItem.setSuper(stack, builder.isSuper());
        return stack;
    }

    public static ItemStack buildInscription(GreedTraderConfig.InscriptionBuilder builder, Random rng) {
        if (builder == null) {
            return null;
        }

        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        ItemStack stack = new ItemStack(ModItems.INSCRIPTION);
        InscriptionData data = InscriptionData.empty();
        int model = 0;

        // For each room an explicit pool wins; otherwise the room type is first rolled as a
        // weighted pool from config and, when that yields none, read as an ArchitectRoomEntry.Type
        // name in upper case.
        for (GreedTraderConfig.RoomEntry room : builder.getRooms()) {
            if (room.getPool() != null) {
                data.add(ResourceLocation.parse(room.getPool()), room.getCount(), room.getColor());
            } else if (room.getRoomType() != null) {
                GreedTraderConfig.WeightedRoomPool rolledPool =
                        config.rollWeightedRoomPool(room.getRoomType(), rng);
                if (rolledPool != null) {
                    data.add(ResourceLocation.parse(rolledPool.getPool()), room.getCount(), room.getColor());
                    // The last rolled pool with a non-zero model sets the model, so rolls giving 3
                    // then 0 keep 3, and with none the model stays 0.
                    if (rolledPool.getModel() != 0) {
                        model = rolledPool.getModel();
                    }
                } else {
                    try {
                        // valueOf throws for an unknown name, so such a room is left out without
                        // error.
                        ArchitectRoomEntry.Type roomType =
                                ArchitectRoomEntry.Type.valueOf(room.getRoomType().toUpperCase());
                        data.add(roomType, room.getCount(), room.getColor());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        int minTime = builder.getMinTime();
        int maxTime = builder.getMaxTime();
        // With maxTime above 0 the time is rolled from minTime to maxTime; otherwise a positive
        // minTime is used as is, and with both at 0 or below no time is set.
        if (maxTime > 0) {
            data.setTime(rollAmount(minTime, maxTime, rng));
        } else if (minTime > 0) {
            data.setTime(minTime);
        }

        if (builder.getModifierPool() != null) {
            List<String> selectedMods = config.rollModifiersFromPool(
                    builder.getModifierPool(), builder.getMinModifiers(), builder.getMaxModifiers(), rng);
            // An empty roll leaves the modifiers untouched instead of setting an empty list.
            if (!selectedMods.isEmpty()) {
                data.setModifiers(selectedMods.stream().map(ResourceLocation::parse).toList());
            }
        }

        data.setSuper(builder.isSuper());
        data.setModel(model);
        if (builder.getColor() != null) {
            data.setColor(builder.getColor());
        }

        // Writing comes last so every setting above is in the data put on the stack.
        data.write(stack);
        return stack;
    }

    private static ItemStack buildCrystal(GreedTraderConfig.CrystalBuilder builder, Random rng, int vaultLevel) {
        if (builder == null) {
            return null;
        }

        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        ItemStack stack = new ItemStack(ModItems.VAULT_CRYSTAL);
        // Data is read from a fresh crystal stack, so it starts from what a new crystal holds
        // before the level is set to the vault level.
        CrystalData data = CrystalData.read(stack);
        data.getProperties().setLevel(vaultLevel);

        DefaultCrystalModifiers modifiers = new DefaultCrystalModifiers();
        // Up to three separate pools feed one modifier collection, in the order one, two, three; a
        // pool left null adds nothing.
        addRolledCrystalModifiers(modifiers, config, builder.getModifierPool(),
                builder.getMinModifiers(), builder.getMaxModifiers(), rng);
        addRolledCrystalModifiers(modifiers, config, builder.getModifierPoolTwo(),
                builder.getMinModifiersTwo(), builder.getMaxModifiersTwo(), rng);
        addRolledCrystalModifiers(modifiers, config, builder.getModifierPoolThree(),
                builder.getMinModifiersThree(), builder.getMaxModifiersThree(), rng);

        data.setModifiers(modifiers);
        data.write(stack);
        return stack;
    }

    private static void addRolledCrystalModifiers(DefaultCrystalModifiers modifiers, GreedTraderConfig config,
                                                  String pool, int min, int max, Random rng) {
        if (pool == null) return;
        for (String modId : config.rollModifiersFromPool(pool, min, max, rng, true)) {
            // Ids with no registered modifier are skipped, and each one found is added as a stack
            // made by VaultModifierStack.of.
            VaultModifierRegistry.getOpt(ResourceLocation.parse(modId))
                    .ifPresent(modifier -> modifiers.add(VaultModifierStack.of(modifier)));
        }
    }
}
