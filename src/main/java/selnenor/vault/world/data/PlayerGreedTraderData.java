/*
 * Keeps each player's greed trader stock as saved world data. For each player UUID it stores a
 * rolled list of item offers with coin costs, the offer slots that are sold out, the tier the list
 * was rolled at, and two penalty counters. getOffers rolls the list lazily from the greed trader
 * config and tops it up or rebuilds it whenever the player's tier differs. Entries are picked by
 * weight and built by type into plain items, XP meals, etchings, catalysts, inscriptions or
 * crystals. Reroll and reset replace the list but carry the counters over, and syncToClient packs
 * offers, sold-out slots, costs and coin count into one network message.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedTraderConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.world.generator.layout.ArchitectRoomEntry;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.modifiers.DefaultCrystalModifiers;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.network.message.ClientboundGreedTraderSyncMessage;
import selnenor.vault.util.LootInitialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerGreedTraderData extends SavedData {

    /**
     * Key under which the server's data storage saves and finds this object, so every caller of
     * get shares one instance.
     */
    protected static final String DATA_NAME = "the_vault_PlayerGreedTrader";

    /**
     * Per-player stock keyed by UUID. Entries are created on first getOffers or reroll and are
     * never removed here.
     */
    private final Map<UUID, PlayerOfferData> playerOffers = new HashMap<>();

    /**
     * Mutable state for one player. soldOutIndices holds positions into offers, so any change that
     * reorders or shortens offers must also clear or rebuild the sold-out set.
     */
    private static class PlayerOfferData {
        final List<TradeOffer> offers;
        final Set<Integer> soldOutIndices;
        /**
         * Tier the current list was rolled for. getOffers compares it with the live tier to decide
         * whether to append slots or regenerate.
         */
        int generatedAtTier;
        int resetCount;
        int questRerollCount;

        /**
         * A new record always starts with no sold-out slots and zero penalty counters; callers
         * that need the old counters copy them in afterwards.
         */
        PlayerOfferData(List<TradeOffer> offers, int generatedAtTier) {
            this.offers = offers;
            this.soldOutIndices = new HashSet<>();
            this.generatedAtTier = generatedAtTier;
            this.resetCount = 0;
            this.questRerollCount = 0;
        }
    }

    public record TradeOffer(ItemStack stack, int coinCost) {
        /**
         * Hands out a copy, so a buyer changing the returned stack does not change the stored
         * offer.
         */
        public ItemStack createItemStack() {
            return stack.m_41777_();
        }
    }

    // ==================== Offer Generation ====================

    public List<TradeOffer> getOffers(UUID playerUuid, int greedTier, int playerVaultLevel) {
        // A missing record and an empty list are treated the same. In both cases a brand-new
        // record replaces any old one, so its penalty counters start again at zero.
        PlayerOfferData data = playerOffers.get(playerUuid);
        if (data == null || data.offers.isEmpty()) {
            // First time: roll full tier offers
            int slotCount = calculateSlotCount(greedTier);
            List<TradeOffer> offers = rollOffers(greedTier, slotCount, playerVaultLevel);
            // The list is rolled for greedTier and tagged with that tier, so the next call with
            // the same tier returns it unchanged.
            playerOffers.put(playerUuid, new PlayerOfferData(offers, greedTier));
            this.m_77762_();
            return offers;
        }
        // On a tier drop, regenerating is needed because the existing slots may hold entries only
        // allowed at the higher tier. Sold-out flags are cleared since the indices no longer refer
        // to the same offers.
        if (greedTier < data.generatedAtTier) {
            // Tier dropped: full regeneration with new tier's slot count
            int slotCount = calculateSlotCount(greedTier);
            List<TradeOffer> newOffers = rollOffers(greedTier, slotCount, playerVaultLevel);
            data.offers.clear();
            data.soldOutIndices.clear();
            data.offers.addAll(newOffers);
            data.generatedAtTier = greedTier;
            this.m_77762_();
        } else if (greedTier > data.generatedAtTier) {
            // Tier increased: append new slots only
            int additionalSlots = greedTier - data.generatedAtTier;
            List<TradeOffer> additionalOffers = rollOffers(greedTier, additionalSlots, playerVaultLevel);
            data.offers.addAll(additionalOffers);
            data.generatedAtTier = greedTier;
            this.m_77762_();
        }
        return data.offers;
    }

    /**
     * Replaces the whole list for the player's current tier and vault level, then pushes the
     * result to the client. Sold-out slots reset because a new record is built.
     */
    public void rerollOffers(ServerPlayer player) {
        int greedTier = PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        int playerVaultLevel = statsData.getVaultStats(player).getVaultLevel();
        int slotCount = calculateSlotCount(greedTier);
        List<TradeOffer> newOffers = rollOffers(greedTier, slotCount, playerVaultLevel);
        // Preserve penalty counters
        PlayerOfferData existing = playerOffers.get(player.m_142081_());
        PlayerOfferData newData = new PlayerOfferData(newOffers, greedTier);
        // Counters are copied so a reroll cannot be used to clear the penalty costs.
        if (existing != null) {
            newData.resetCount = existing.resetCount;
            newData.questRerollCount = existing.questRerollCount;
        }
        playerOffers.put(player.m_142081_(), newData);
        this.m_77762_();
        syncToClient(player);
    }

    private int calculateSlotCount(int greedTier) {
        // Example: tier 0 gives 1 slot, tier 3 gives 4.
        return greedTier + 1;
    }

    /**
     * Returns fewer than count offers when a roll fails. With no config, no eligible entries or a
     * non-positive total weight it returns an empty list, and getOffers will then try again on its
     * next call.
     */
    private List<TradeOffer> rollOffers(int greedTier, int count, int playerVaultLevel) {
        List<TradeOffer> offers = new ArrayList<>();
        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        if (config == null) return offers;

        List<GreedTraderConfig.TradeEntry> availableEntries = config.getAvailableEntries(greedTier);
        if (availableEntries.isEmpty()) return offers;

        Random random = new Random();
        int totalWeight = availableEntries.stream()
                .mapToInt(GreedTraderConfig.TradeEntry::getWeight)
                .sum();
        if (totalWeight <= 0) return offers;

        for (int i = 0; i < count; i++) {
            // Cumulative-weight pick. With weights 5, 3, 2 (total 10), a roll of 6 passes 5 but
            // falls under 5+3=8, so the second entry is chosen. Entries with weight 0 can never be
            // chosen.
            int roll = random.nextInt(totalWeight);
            int cumulative = 0;
            GreedTraderConfig.TradeEntry chosen = null;
            for (GreedTraderConfig.TradeEntry entry : availableEntries) {
                cumulative += entry.getWeight();
                if (roll < cumulative) {
                    chosen = entry;
                    break;
                }
            }
            // Kept as a guard; a failed slot is skipped rather than retried, which leaves the list
            // short.
            if (chosen == null) continue;

            TradeOffer offer = rollSingleOffer(chosen, greedTier, config, random, playerVaultLevel);
            if (offer != null) {
                offers.add(offer);
            }
        }

        return offers;
    }

    @Nullable
    private TradeOffer rollSingleOffer(GreedTraderConfig.TradeEntry entry, int greedTier,
            GreedTraderConfig config, Random random, int playerVaultLevel) {

        // Dispatches on the entry's type string; any unknown type is treated as a plain item
        // template.
        return switch (entry.getType()) {
            case "random_etching" -> rollRandomEtching(entry, greedTier, config, random);
            case "pool" -> rollFromPool(entry, greedTier, config, random, playerVaultLevel);
            case "xp_burger" -> rollXpBurger(entry, config, random);
            default -> rollNormalItem(entry, config, random);
        };
    }

    @Nullable
    private TradeOffer rollNormalItem(GreedTraderConfig.TradeEntry entry,
            GreedTraderConfig config, Random random) {
        ItemStack templateStack = entry.getItemStack();
        // An entry without a usable template produces no offer instead of an empty stack.
        if (templateStack == null || templateStack.m_41619_()) return null;

        ItemStack offerStack = templateStack.m_41777_();

        // Roll amount
        int min = entry.getMinAmount();
        int max = entry.getMaxAmount();
        // The amount lies in the inclusive range min..max. Example: min 2, max 4 gives nextInt(3),
        // so 2, 3 or 4. If max is below min the bound becomes 1, nextInt returns 0, and the amount
        // is min.
        int amount = min + random.nextInt(Math.max(1, max - min + 1));
        offerStack.m_41764_(amount);

        // Roll coin cost
        int coinCost = config.rollCoinCost(entry, random);

        return new TradeOffer(offerStack, coinCost);
    }

    /**
     * NBT key holding the rolled XP amount on the meal stack. It is public so code that consumes
     * the item can read the same key.
     */
    public static final String XP_BURGER_TAG = "GreedXpBurger";

    @Nullable
    private TradeOffer rollXpBurger(GreedTraderConfig.TradeEntry entry,
            GreedTraderConfig config, Random random) {
        int minXp = entry.getMinAmount();
        int maxXp = entry.getMaxAmount();
        // Same inclusive range rule as item amounts, here giving the XP value stored on the stack
        // rather than the stack size.
        int xpAmount = minXp + random.nextInt(Math.max(1, maxXp - minXp + 1));

        ItemStack burgerStack = new ItemStack(ModItems.GREEDY_MEAL);
        burgerStack.m_41784_().m_128405_(XP_BURGER_TAG, xpAmount);

        int coinCost = config.rollCoinCost(entry, random);
        return new TradeOffer(burgerStack, coinCost);
    }

    @Nullable
    private TradeOffer rollRandomEtching(GreedTraderConfig.TradeEntry entry, int greedTier,
            GreedTraderConfig config, Random random) {
        if (ModConfigs.ETCHINGS == null) return null;

        // Collect eligible etchings based on min_greed_tier
        List<Map.Entry<ResourceLocation, VaultEtchingConfig.EtchingEntry>> eligible = new ArrayList<>();
        for (ResourceLocation etchingId : ModConfigs.ETCHINGS.getEtchingIds()) {
            VaultEtchingConfig.EtchingEntry etchingEntry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            if (etchingEntry == null) continue;
            // An etching qualifies when its minimum greed tier is at or below the player's tier,
            // so higher tiers see a superset of lower tiers' etchings.
            if (etchingEntry.getMinGreedTier() <= greedTier) {
                eligible.add(Map.entry(etchingId, etchingEntry));
            }
        }

        if (eligible.isEmpty()) return null;

        // Pick random etching
        Map.Entry<ResourceLocation, VaultEtchingConfig.EtchingEntry> chosen =
                eligible.get(random.nextInt(eligible.size()));

        // Create the etching stack for the current greed tier
        Optional<ItemStack> etchingStack = EtchingItem.create(
                chosen.getKey(), chosen.getValue(), random, greedTier);
        // EtchingItem.create may decline to build a stack, and that slot then yields no offer.
        if (etchingStack.isEmpty()) return null;

        int coinCost = config.rollCoinCost(entry, random);
        return new TradeOffer(etchingStack.get(), coinCost);
    }

    // ==================== Pool Item Rolling ====================

    @Nullable
    private TradeOffer rollFromPool(GreedTraderConfig.TradeEntry entry, int greedTier,
            GreedTraderConfig config, Random random, int playerVaultLevel) {
        String poolId = entry.getPoolId();
        if (poolId == null) return null;

        // Pool contents are filtered by the greed tier inside the config, so the same pool id can
        // offer different items at different tiers.
        List<GreedTraderConfig.PoolEntry> poolEntries = config.getPoolEntries(poolId, greedTier);
        if (poolEntries.isEmpty()) return null;

        // Weighted selection
        int totalWeight = poolEntries.stream().mapToInt(GreedTraderConfig.PoolEntry::getWeight).sum();
        if (totalWeight <= 0) return null;

        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        GreedTraderConfig.PoolEntry chosen = null;
        for (GreedTraderConfig.PoolEntry pe : poolEntries) {
            cumulative += pe.getWeight();
            if (roll < cumulative) {
                chosen = pe;
                break;
            }
        }
        if (chosen == null) return null;

        // Build the ItemStack based on pool entry type
        ItemStack stack = buildPoolEntryStack(chosen, random, playerVaultLevel);
        if (stack == null || stack.m_41619_()) return null;

        // Roll coin cost, passing the entry's rolled cost to the pool entry
        int coinCost = chosen.rollCoinCost(random, config.rollCoinCost(entry, random));

        // Initialize as vault loot for the player's vault level
        stack = LootInitialization.initializeVaultLoot(stack, playerVaultLevel);

        return new TradeOffer(stack, coinCost);
    }

    @Nullable
    private ItemStack buildPoolEntryStack(GreedTraderConfig.PoolEntry pe, Random random, int playerVaultLevel) {
        return switch (pe.getType()) {
            case "catalyst" -> buildCatalyst(pe.getCatalyst(), random);
            case "inscription" -> buildInscription(pe.getInscription(), random);
            case "random_crystal" -> buildCrystal(pe.getCrystal(), random, playerVaultLevel);
            default -> {
                ItemStack template = pe.getItemStack();
                // Plain pool items are copied so the config's template stack is never handed out
                // or changed.
                yield template != null ? template.m_41777_() : null;
            }
        };
    }

    @Nullable
    private ItemStack buildCatalyst(GreedTraderConfig.CatalystBuilder builder, Random random) {
        if (builder == null) return null;

        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        List<ResourceLocation> modifiers = new ArrayList<>();
        // Without a config or modifier pool the catalyst is created with no modifiers.
        if (config != null && builder.getModifierPool() != null) {
            List<String> modIds = config.rollModifiersFromPool(
                    builder.getModifierPool(), builder.getMinModifiers(), builder.getMaxModifiers(), random);
            modifiers = modIds.stream().map(ResourceLocation::new).collect(Collectors.toList());
        }

        // The RandomSource is seeded from the shared Random, so the size roll stays part of the
        // same random stream.
        RandomSource rng = JavaRandom.ofInternal(random.nextLong());
        ItemStack stack = InfusedCatalystItem.create(builder.rollSize(rng), modifiers);
        InfusedCatalystItem.setSuper(stack, builder.isSuper());
        InfusedCatalystItem.setGreedy(stack, builder.isGreedy());
        return stack;
    }

    @Nullable
    private ItemStack buildInscription(GreedTraderConfig.InscriptionBuilder builder, Random random) {
        if (builder == null) return null;

        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        ItemStack stack = new ItemStack(ModItems.INSCRIPTION);
        InscriptionData data = InscriptionData.empty();

        // Build room data
        int effectiveModel = 0;
        // Each room entry uses a direct pool id when given. Otherwise it uses a weighted pool
        // rolled for its room type, and as a last resort an architect room type of the same name
        // in upper case.
        for (GreedTraderConfig.RoomEntry room : builder.getRooms()) {
            if (room.getPool() != null) {
                // Direct pool reference
                data.add(new ResourceLocation(room.getPool()), room.getCount(), room.getColor());
            } else if (room.getRoomType() != null) {
                // Resolve weighted room pool for this type
                GreedTraderConfig.WeightedRoomPool wrp = config != null
                        ? config.rollWeightedRoomPool(room.getRoomType(), random) : null;
                if (wrp != null) {
                    data.add(new ResourceLocation(wrp.getPool()), room.getCount(), room.getColor());
                    // Keep the last non-zero rolled model
                    if (wrp.getModel() != 0) effectiveModel = wrp.getModel();
                } else {
                    // Fallback: try interpreting as an architect room type
                    try {
                        ArchitectRoomEntry.Type type = ArchitectRoomEntry.Type.valueOf(room.getRoomType().toUpperCase());
                        data.add(type, room.getCount(), room.getColor());
                    } catch (IllegalArgumentException ignored) {
                        // Unknown room type and no matching pool — skip
                    }
                }
            }
        }

        // Roll time using configurable range
        int minTime = builder.getMinTime();
        int maxTime = builder.getMaxTime();
        // With a positive max the time is uniform in min..max, for example 300..600. With max 0
        // and a positive min it is fixed at min. With both at 0 the time is left unset.
        if (maxTime > 0) {
            int range = Math.max(1, maxTime - minTime + 1);
            data.setTime(minTime + random.nextInt(range));
        } else if (minTime > 0) {
            data.setTime(minTime);
        }

        // Roll modifiers using configurable range
        if (builder.getModifierPool() != null) {
            List<String> modIds = config.rollModifiersFromPool(
                    builder.getModifierPool(), builder.getMinModifiers(), builder.getMaxModifiers(), random);
            List<ResourceLocation> modifiers = modIds.stream().map(ResourceLocation::new).collect(Collectors.toList());
            // An empty roll leaves the inscription's default modifiers untouched rather than
            // setting an empty list.
            if (!modifiers.isEmpty()) {
                data.setModifiers(modifiers);
            }
        }

        data.setSuper(builder.isSuper());
        data.setModel(effectiveModel);
        if (builder.getColor() != null) {
            data.setColor(builder.getColor());
        }

        // Nothing reaches the stack until this write, so all the fields above must be set first.
        data.write(stack);
        return stack;
    }

    @Nullable
    private ItemStack buildCrystal(GreedTraderConfig.CrystalBuilder builder, Random random, int playerVaultLevel) {
        if (builder == null) return null;

        GreedTraderConfig config = ModConfigs.GREED_TRADER;
        ItemStack stack = new ItemStack(ModItems.VAULT_CRYSTAL);

        // Set the level to the player's current vault level
        CrystalData crystal = CrystalData.read(stack);
        crystal.getProperties().setLevel(playerVaultLevel);

        // Roll modifiers from up to three pools
        if (config != null) {
            // All three pools add into one modifier collection. When config is null the crystal
            // keeps its default modifiers.
            DefaultCrystalModifiers modifiers = new DefaultCrystalModifiers();
            
            // First pool
            if (builder.getModifierPool() != null) {
                List<String> poolOne = config.rollModifiersFromPool(
                        builder.getModifierPool(), builder.getMinModifiers(), builder.getMaxModifiers(), random, true);
                for (String modId : poolOne) {
                    ResourceLocation loc = ResourceLocation.parse(modId);
                    // A rolled id with no registered modifier is skipped without error, so a pool
                    // can yield fewer modifiers than its minimum.
                    VaultModifierRegistry.getOpt(loc)
                            .ifPresent(mod -> modifiers.add(VaultModifierStack.of(mod)));
                }
            }
            
            // Second pool
            if (builder.getModifierPoolTwo() != null) {
                List<String> poolTwo = config.rollModifiersFromPool(
                        builder.getModifierPoolTwo(), builder.getMinModifiersTwo(), builder.getMaxModifiersTwo(), random, true);
                for (String modId : poolTwo) {
                    ResourceLocation loc = ResourceLocation.parse(modId);
                    VaultModifierRegistry.getOpt(loc)
                            .ifPresent(mod -> modifiers.add(VaultModifierStack.of(mod)));
                }
            }
            
            // Third pool
            if (builder.getModifierPoolThree() != null) {
                List<String> poolThree = config.rollModifiersFromPool(
                        builder.getModifierPoolThree(), builder.getMinModifiersThree(), builder.getMaxModifiersThree(), random, true);
                for (String modId : poolThree) {
                    ResourceLocation loc = ResourceLocation.parse(modId);
                    VaultModifierRegistry.getOpt(loc)
                            .ifPresent(mod -> modifiers.add(VaultModifierStack.of(mod)));
                }
            }
            
            crystal.setModifiers(modifiers);
        }

        // Like inscriptions, the crystal data only reaches the item once this write runs.
        crystal.write(stack);
        return stack;
    }

    // ==================== Sold-Out Tracking ====================

    public boolean isSoldOut(UUID playerUuid, int offerIndex) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        // A player without a record has nothing sold out.
        if (data == null) return false;
        return data.soldOutIndices.contains(offerIndex);
    }

    public void markSoldOut(UUID playerUuid, int offerIndex) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        // Sold-out marks for players without a record are ignored instead of creating one. Marking
        // an index again has no effect because it is a set.
        if (data != null) {
            data.soldOutIndices.add(offerIndex);
            this.m_77762_();
        }
    }

    public Set<Integer> getSoldOutIndices(UUID playerUuid) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        // A read-only view, so callers must go through markSoldOut to change the set.
        return data != null ? Collections.unmodifiableSet(data.soldOutIndices) : Collections.emptySet();
    }

    // ==================== Reset Penalty ====================

    public int getResetCount(UUID playerUuid) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        return data != null ? data.resetCount : 0;
    }

    public int getResetCost(UUID playerUuid) {
        // Cost grows by one per reset. Example: after two resets the next one costs 3 + 2 = 5.
        return 3 + getResetCount(playerUuid);
    }

    public void resetShop(ServerPlayer player) {
        // Increment penalty counter, then reroll (reroll preserves it)
        PlayerOfferData data = playerOffers.get(player.m_142081_());
        // The counter is raised before the reroll because rerollOffers copies counters from the
        // existing record. With no record yet there is nothing to raise, and the new record starts
        // at zero.
        if (data != null) {
            data.resetCount++;
        }
        rerollOffers(player);
        // rerollOffers already syncs to client
    }

    // ==================== Quest Reroll Penalty ====================

    public int getQuestRerollCount(UUID playerUuid) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        return data != null ? data.questRerollCount : 0;
    }

    public int getQuestRerollCost(UUID playerUuid) {
        // Example: after one quest reroll the next costs 5 + 1 = 6.
        return 5 + getQuestRerollCount(playerUuid);
    }

    public void incrementQuestRerollCount(UUID playerUuid) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        if (data != null) {
            data.questRerollCount++;
            this.m_77762_();
        }
    }

    // ==================== Tier-Up Penalty Reset ====================

    public void resetPenaltyOnTierUp(UUID playerUuid) {
        PlayerOfferData data = playerOffers.get(playerUuid);
        if (data != null) {
            // Both counters return to their base, so the costs go back to 3 and 5.
            data.resetCount = 0;
            data.questRerollCount = 0;
        }
    }

    // ==================== Network Serialization ====================

    public void writeOffers(UUID playerUuid, int greedTier, int playerVaultLevel, FriendlyByteBuf buf) {
        // Goes through getOffers, so writing can also roll or top up stock as a side effect. The
        // wire layout is a count, then for each offer its stack, cost and sold-out flag in list
        // order.
        List<TradeOffer> offers = getOffers(playerUuid, greedTier, playerVaultLevel);
        Set<Integer> soldOut = getSoldOutIndices(playerUuid);
        buf.writeInt(offers.size());
        for (int i = 0; i < offers.size(); i++) {
            TradeOffer offer = offers.get(i);
            buf.m_130055_(offer.stack());
            buf.writeInt(offer.coinCost());
            buf.writeBoolean(soldOut.contains(i));
        }
    }

    public void syncToClient(ServerPlayer player) {
        int greedTier = PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player);
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        int playerVaultLevel = statsData.getVaultStats(player).getVaultLevel();
        // Offers are fetched after the tier is read, so a tier change since the last sync is
        // applied to the stock before it is sent.
        List<TradeOffer> offers = getOffers(player.m_142081_(), greedTier, playerVaultLevel);
        Set<Integer> soldOut = getSoldOutIndices(player.m_142081_());
        int reputation = PlayerGreedTreeData.get(player.m_183503_()).getGreedReputation(player);
        int resetCost = getResetCost(player.m_142081_());
        int questRerollCost = getQuestRerollCost(player.m_142081_());
        int greedCoins = GreedTraderData.getGreedCoinCount(player);
        ModNetwork.sendTo(new ClientboundGreedTraderSyncMessage(offers, soldOut, reputation, resetCost, questRerollCost, greedCoins), player);
    }

    // ==================== Persistence ====================

    private static PlayerGreedTraderData create(CompoundTag tag) {
        // Factory used by the data storage when saved data already exists for DATA_NAME.
        PlayerGreedTraderData data = new PlayerGreedTraderData();
        data.load(tag);
        return data;
    }

    public void load(CompoundTag nbt) {
        // The map is cleared first, so loading replaces all players rather than merging with what
        // is there.
        this.playerOffers.clear();
        CompoundTag playersTag = nbt.m_128469_("Players");
        for (String uuidStr : playersTag.m_128431_()) {
            UUID uuid = UUID.fromString(uuidStr);
            CompoundTag playerTag = playersTag.m_128469_(uuidStr);
            int generatedAtTier = playerTag.m_128451_("GeneratedAtTier");
            // Reads the offer list as compound entries; a missing list gives an empty one, and
            // getOffers then rolls new stock later.
            ListTag offersTag = playerTag.m_128437_("Offers", 10);
            List<TradeOffer> offers = new ArrayList<>();
            for (int i = 0; i < offersTag.size(); i++) {
                CompoundTag offerTag = offersTag.m_128728_(i);
                ItemStack stack = ItemStack.m_41712_(offerTag.m_128469_("Stack"));
                int coinCost = offerTag.m_128451_("CoinCost");
                // Stacks that load as empty are left out of the list.
                if (!stack.m_41619_()) {
                    offers.add(new TradeOffer(stack, coinCost));
                }
            }
            PlayerOfferData data = new PlayerOfferData(offers, generatedAtTier);
            // Load sold-out indices
            if (playerTag.m_128441_("SoldOut")) {
                for (int idx : playerTag.m_128465_("SoldOut")) {
                    data.soldOutIndices.add(idx);
                }
            }
            // Load penalty counts
            data.resetCount = playerTag.m_128451_("ResetCount");
            data.questRerollCount = playerTag.m_128451_("QuestRerollCount");
            this.playerOffers.put(uuid, data);
        }
    }

    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag playersTag = new CompoundTag();
        this.playerOffers.forEach((uuid, data) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128405_("GeneratedAtTier", data.generatedAtTier);
            // Sold-out indices are saved as a plain int array, in no particular order.
            playerTag.m_128385_("SoldOut", data.soldOutIndices.stream().mapToInt(Integer::intValue).toArray());
            playerTag.m_128405_("ResetCount", data.resetCount);
            playerTag.m_128405_("QuestRerollCount", data.questRerollCount);
            ListTag offersTag = new ListTag();
            for (TradeOffer offer : data.offers) {
                CompoundTag offerTag = new CompoundTag();
                // Each offer keeps its full item tag, so rolled extras such as modifiers, XP
                // amount or etching data survive a restart.
                offerTag.m_128365_("Stack", offer.stack().m_41739_(new CompoundTag()));
                offerTag.m_128405_("CoinCost", offer.coinCost());
                offersTag.add(offerTag);
            }
            playerTag.m_128365_("Offers", offersTag);
            playersTag.m_128365_(uuid.toString(), playerTag);
        });
        nbt.m_128365_("Players", playersTag);
        return nbt;
    }

    public static PlayerGreedTraderData get(ServerLevel level) {
        // Level-based lookup goes to the server, so every dimension gets the same instance.
        return get(level.m_142572_());
    }

    public static PlayerGreedTraderData get(MinecraftServer server) {
        // Stored in the overworld's data storage: it is loaded with create when saved data exists,
        // or made empty with the constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(
                PlayerGreedTraderData::create,
                PlayerGreedTraderData::new,
                DATA_NAME
        );
    }
}
