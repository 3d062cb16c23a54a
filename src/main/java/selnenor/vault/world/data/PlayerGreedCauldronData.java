package selnenor.vault.world.data;

import selnenor.vault.block.entity.GreedCauldronTileEntity;
import selnenor.vault.config.greed.GreedCauldronConfig;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * SavedData that tracks Greed Cauldron state per player.
 *
 * Each player has one shared demand for specific items.
 * All cauldrons placed by the player sync from this data.
 */
public class PlayerGreedCauldronData extends SavedData {

    protected static final String DATA_NAME = "the_vault_PlayerGreedCauldron";

    private final Map<UUID, CauldronState> playerStates = new HashMap<>();

    /**
     * Represents the state of a player's greed cauldron.
     */
    private static class CauldronState {
        Item demandedItem;
        int remainingAmount;
        int completionCount;
        int lastTranscendLevel;
        double multiplier = 1.0;
        final List<BlockPos> cauldronPositions = new ArrayList<>();
    }

    /**
     * Get or create the greed cauldron data for a level.
     */
    public static PlayerGreedCauldronData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    /**
     * Get or create the greed cauldron data for a server.
     * The data is stored on the overworld.
     */
    public static PlayerGreedCauldronData get(MinecraftServer server) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        return storage.m_164861_(PlayerGreedCauldronData::create, PlayerGreedCauldronData::new, DATA_NAME);
    }

    private static PlayerGreedCauldronData create(CompoundTag nbt) {
        PlayerGreedCauldronData data = new PlayerGreedCauldronData();
        data.load(nbt);
        return data;
    }

    /**
     * Add a cauldron position for a player.
     */
    public void addCauldron(UUID playerUuid, BlockPos pos) {
        CauldronState state = getOrCreateState(playerUuid);
        // Duplicates are not checked, so adding the same position twice stores it twice.
        state.cauldronPositions.add(pos);
        this.m_77762_();
    }

    /**
     * Remove a cauldron position for a player.
     */
    public void removeCauldron(UUID playerUuid, BlockPos pos) {
        CauldronState state = playerStates.get(playerUuid);
        if (state != null) {
            // Removes only the first matching entry.
            state.cauldronPositions.remove(pos);
            this.m_77762_();
        }
    }

    /**
     * Get the currently demanded item for a player.
     */
    public Item getDemandedItem(UUID playerUuid) {
        CauldronState state = getOrCreateState(playerUuid);
        return state.demandedItem;
    }

    /**
     * Get the remaining amount needed for the current demand.
     */
    public int getRemainingAmount(UUID playerUuid) {
        CauldronState state = getOrCreateState(playerUuid);
        return state.remainingAmount;
    }

    /**
     * Consume items from the demand, never going below 0.
     *
     * @return true if the demand is now complete (remainingAmount hit 0)
     */
    public boolean consumeItems(UUID playerUuid, int amount) {
        // Reading through getOrCreateState means an unknown player first gets a freshly rolled
        // demand, which this call then reduces.
        CauldronState state = getOrCreateState(playerUuid);
        // A negative amount raises the remaining count; only the lower bound of 0 is enforced.
        state.remainingAmount -= amount;
        if (state.remainingAmount < 0) {
            state.remainingAmount = 0;
        }
        this.m_77762_();
        // Also returns true when the demand was already at 0, even for an amount of 0.
        return state.remainingAmount == 0;
    }

    /**
     * Get the current multiplier for a player's demand.
     */
    public double getMultiplier(UUID playerUuid) {
        CauldronState state = getOrCreateState(playerUuid);
        return state.multiplier;
    }

    /**
     * Roll a new demand for the player.
     * Also resets completion count if Greed tier increased.
     */
    public void rollNewDemand(UUID playerUuid, int transcendLevel) {
        CauldronState state = getOrCreateState(playerUuid);

        // Reset completion count if Greed tier increased
        if (transcendLevel > state.lastTranscendLevel) {
            state.completionCount = 0;
            state.lastTranscendLevel = transcendLevel;
        }

        // Increment completion count
        state.completionCount++;

        // Roll new demand
        GreedCauldronConfig.DemandResult result = ModConfigs.GREED_CAULDRON.rollDemand(new Random());

        state.demandedItem = result.item();

        // Calculate multiplier: completion progress × Greed tier
        double completionMultiplier = ModConfigs.GREED_CAULDRON.calculateCompletionMultiplier(state.completionCount);
        double greedTierMultiplier = ModConfigs.GREED_CAULDRON.calculateGreedTierMultiplier(transcendLevel);
        state.multiplier = completionMultiplier * greedTierMultiplier;

        // Calculate actual amount: base × multiplier
        state.remainingAmount = (int) Math.ceil(result.amount() * state.multiplier);

        // Unlike rerollOnTierUp, this does not push the new demand to placed cauldrons.
        this.m_77762_();
    }

    /**
     * Reset completion count and roll new demand when tier goes UP.
     * Should only be called when Greed tier increases.
     *
     * @param playerUuid The player's UUID
     * @param transcendLevel The player's NEW Greed tier level
     * @param level The server level
     */
    public void rerollOnTierUp(UUID playerUuid, int transcendLevel, ServerLevel level) {
        CauldronState state = getOrCreateState(playerUuid);

        // Reset completion count when tier goes UP
        state.completionCount = 0;
        state.lastTranscendLevel = transcendLevel;

        // Roll new demand
        GreedCauldronConfig.DemandResult result = ModConfigs.GREED_CAULDRON.rollDemand(new Random());

        state.demandedItem = result.item();

        // New multiplier based on new tier (just the Greed tier multiplier)
        double greedTierMultiplier = ModConfigs.GREED_CAULDRON.calculateGreedTierMultiplier(transcendLevel);
        // The completion multiplier is left out entirely here.
        state.multiplier = greedTierMultiplier;

        // Calculate actual amount
        state.remainingAmount = (int) Math.ceil(result.amount() * state.multiplier);

        this.m_77762_();

        // Sync to all placed cauldrons
        syncAllCauldrons(playerUuid, level);
    }

    /**
     * Sync all loaded cauldron tile entities for a player to match the SavedData state.
     */
    public void syncAllCauldrons(UUID playerUuid, ServerLevel level) {
        CauldronState state = playerStates.get(playerUuid);
        if (state == null) return;

        for (BlockPos pos : state.cauldronPositions) {
            // Positions failing this check are skipped but stay in the list, so those cauldrons
            // keep their old demand until synced later.
            if (!level.m_46749_(pos)) continue;

            BlockEntity blockEntity = level.m_7702_(pos);
            // A stored position holding some other block entity is skipped silently.
            if (blockEntity instanceof GreedCauldronTileEntity cauldronTile) {
                cauldronTile.syncFromSavedData(state.demandedItem, state.remainingAmount, state.multiplier);
            }
        }
    }

    /**
     * Get or create state for a player, rolling initial demand if needed.
     */
    private CauldronState getOrCreateState(UUID playerUuid) {
        // The initial demand uses the raw rolled amount with multiplier 1.0 and completion count
        // 0, and read-only getters create it too.
        return playerStates.computeIfAbsent(playerUuid, id -> {
            CauldronState state = new CauldronState();
            // Roll initial demand
            GreedCauldronConfig.DemandResult result = ModConfigs.GREED_CAULDRON.rollDemand(new Random());
            state.demandedItem = result.item();
            state.remainingAmount = result.amount();
            return state;
        });
    }

    public void load(CompoundTag nbt) {
        // Cleared first so loading replaces rather than merges with existing entries.
        playerStates.clear();

        CompoundTag playersTag = nbt.m_128469_("Players");
        for (String uuidStr : playersTag.m_128431_()) {
            // Keys that are not valid UUID strings make fromString throw.
            UUID uuid = UUID.fromString(uuidStr);
            CompoundTag stateTag = playersTag.m_128469_(uuidStr);

            CauldronState state = new CauldronState();

            // Load demanded item
            String itemId = stateTag.m_128461_("DemandedItem");
            // An absent or empty id leaves demandedItem null.
            if (!itemId.isEmpty()) {
                state.demandedItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            }

            state.remainingAmount = stateTag.m_128451_("RemainingAmount");
            state.completionCount = stateTag.m_128451_("CompletionCount");
            state.lastTranscendLevel = stateTag.m_128451_("LastTranscendLevel");
            // Absent Multiplier keeps the neutral 1.0.
            state.multiplier = stateTag.m_128441_("Multiplier") ? stateTag.m_128459_("Multiplier") : 1.0;

            // Load cauldron positions (10 = compound tag type)
            ListTag positionsTag = stateTag.m_128437_("Positions", 10);
            for (int i = 0; i < positionsTag.size(); i++) {
                state.cauldronPositions.add(NbtUtils.m_129239_(positionsTag.m_128728_(i)));
            }

            playerStates.put(uuid, state);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag playersTag = new CompoundTag();

        playerStates.forEach((uuid, state) -> {
            CompoundTag stateTag = new CompoundTag();

            // Save demanded item
            if (state.demandedItem != null) {
                ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(state.demandedItem);
                if (itemKey != null) {
                    stateTag.m_128359_("DemandedItem", itemKey.toString());
                }
            }

            stateTag.m_128405_("RemainingAmount", state.remainingAmount);
            stateTag.m_128405_("CompletionCount", state.completionCount);
            stateTag.m_128405_("LastTranscendLevel", state.lastTranscendLevel);
            stateTag.m_128347_("Multiplier", state.multiplier);

            // Save cauldron positions
            ListTag positionsTag = new ListTag();
            for (BlockPos pos : state.cauldronPositions) {
                positionsTag.add(NbtUtils.m_129224_(pos));
            }
            stateTag.m_128365_("Positions", positionsTag);

            playersTag.m_128365_(uuid.toString(), stateTag);
        });

        nbt.m_128365_("Players", playersTag);
        return nbt;
    }
}
