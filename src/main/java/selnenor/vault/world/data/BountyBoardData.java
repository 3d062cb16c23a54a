/*
 * Keeps each player's bounty board and three progress flags as one saved-data entry in the
 * server's data storage. The entry is fetched through get, which shares a single instance. The
 * flag setters mark it changed so it is written on the next save. Boards are keyed by player UUID
 * and created on first lookup. The query methods split a board's scrolls into active, finished,
 * offered and legendary lists, where legendary means offered at the last configured reward rarity.
 * Taking and abandoning a bounty are passed to BountyBoardActions.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.bounty.board.PlayerBountyBoard;
import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.gear.VaultGearRarity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

public class BountyBoardData extends SavedData {

    private static final String DATA_NAME = "the_vault_BountyBoard";
    private static final int DATA_VERSION = 1;

    private final Map<UUID, PlayerBountyBoard> boards = new HashMap<>();

    private boolean legacyBountiesSettled = false;
    private boolean oldBoardChecked = false;
    private boolean oldBoardFound = false;

    public PlayerBountyBoard getBoard(UUID playerId) {
        // An unknown player gets an empty board that is stored here without marking the data
        // changed. Every query below goes through this method, so querying also creates boards,
        // which reach disk only when something else triggers a save.
        return this.boards.computeIfAbsent(playerId, $ -> new PlayerBountyBoard());
    }

    public boolean isLegacyBountiesSettled() {
        return this.legacyBountiesSettled;
    }

    public void markLegacyBountiesSettled() {
        this.legacyBountiesSettled = true;
        this.m_77762_();
    }

    public boolean isOldBoardChecked() {
        return this.oldBoardChecked;
    }

    public boolean isOldBoardFound() {
        return this.oldBoardFound;
    }

    public void markOldBoardChecked(boolean found) {
        this.oldBoardChecked = true;
        // The check and its result are recorded in one call and marked changed together, so both
        // reach the same save.
        this.oldBoardFound = found;
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("version", DATA_VERSION);

        nbt.m_128379_("legacyBountiesSettled", this.legacyBountiesSettled);
        nbt.m_128379_("oldBoardChecked", this.oldBoardChecked);
        nbt.m_128379_("oldBoardFound", this.oldBoardFound);

        CompoundTag boardsTag = new CompoundTag();
        // Keys are UUID strings such as 123e4567-e89b-12d3-a456-426614174000, which load parses
        // back with UUID.fromString.
        this.boards.forEach((playerId, board) -> boardsTag.m_128365_(playerId.toString(), board.writeNbt()));

        nbt.m_128365_("boards", boardsTag);

        return nbt;
    }

    private static BountyBoardData load(CompoundTag nbt) {
        BountyBoardData data = new BountyBoardData();

        // A flag missing from the tag reads as false, so such data loads as not yet settled or
        // checked.
        data.legacyBountiesSettled = nbt.m_128471_("legacyBountiesSettled");
        data.oldBoardChecked = nbt.m_128471_("oldBoardChecked");
        data.oldBoardFound = nbt.m_128471_("oldBoardFound");

        // A missing boards compound reads as empty, which gives a result with no boards.
        CompoundTag boardsTag = nbt.m_128469_("boards");
        for (String playerId : boardsTag.m_128431_()) {
            try {
                // Either UUID.fromString on a malformed key or PlayerBountyBoard.readNbt can throw
                // here.
                data.boards.put(UUID.fromString(playerId), PlayerBountyBoard.readNbt(boardsTag.m_128469_(playerId)));
            } catch (RuntimeException ex) {
                // An unreadable entry skips one player's board instead of failing the whole load
                VaultMod.LOGGER.error("Skipped the unreadable bounty board of {}", playerId, ex);
            }
        }

        return data;
    }

    public static BountyBoardData get(MinecraftServer server) {
        // Returns the instance the storage already holds, or else one loaded from file by load, or
        // else a new empty one. Later calls receive that same instance.
        return server.m_129783_().m_8895_().m_164861_(BountyBoardData::load, BountyBoardData::new, DATA_NAME);
    }

    /** The running server's board data; must be called while a server is running. */
    public static BountyBoardData get() {
        return get(ServerLifecycleHooks.getCurrentServer());
    }

    /** The player takes the offered bounty, under the board's rules (at the opened table, a free slot). */
    public void setActive(ServerPlayer player, UUID scrollId) {
        BountyBoardActions.take(player, scrollId);
    }

    /** The player gives the active bounty back, under the board's rules. */
    public void abandon(ServerPlayer player, UUID scrollId) {
        BountyBoardActions.abandon(player, scrollId);
    }

    public List<BountyScroll> getAllActiveFor(UUID playerId) {
        return this.getBoard(playerId).getScrolls().stream().filter(BountyScroll::isActive).toList();
    }

    /** Offered bounties below the top reward rarity; the top ones are the legendary picks. */
    public List<BountyScroll> getAllAvailableFor(UUID playerId) {
        // Each offered scroll lands in exactly one of this list and getAllLegendaryFor, split by
        // isLegendary. Stream.toList gives an unmodifiable list.
        return this.getBoard(playerId).getScrolls().stream()
                .filter(scroll -> scroll.isOffered() && !isLegendary(scroll))
                .toList();
    }

    public List<BountyScroll> getAllCompletedFor(UUID playerId) {
        return this.getBoard(playerId).getScrolls().stream().filter(BountyScroll::isFinished).toList();
    }

    /** Offered bounties at the top reward rarity, not yet taken. */
    public List<BountyScroll> getAllLegendaryFor(UUID playerId) {
        return this.getBoard(playerId).getScrolls().stream()
                .filter(scroll -> scroll.isOffered() && isLegendary(scroll))
                .toList();
    }

    private static boolean isLegendary(BountyScroll scroll) {
        List<VaultGearRarity> rarities = BountyBoardConfig.REWARD_RARITIES;
        // The check uses == against the last entry of REWARD_RARITIES, so with four configured
        // rarities only the one at index 3 counts. An empty list makes get(-1) throw.
        return scroll.getRarity() == rarities.get(rarities.size() - 1);
    }

}
