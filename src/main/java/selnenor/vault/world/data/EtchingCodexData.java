/*
 * Keeps, per player UUID, a list of saved etching item tags and merges each newly learned etching
 * into it. learn decodes the stored tags, finds an entry with the same etching id and variant, and
 * either swaps in a merged roll or appends a new one. getRolls decodes the tags again for reading,
 * grouped by etching id. The tag constructor and m_7176_ read and write the same "players" list of
 * compounds holding "player" and "rolls", and get fetches the one shared instance under DATA_NAME.
 */
package selnenor.vault.world.data;

import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.etching.EtchingMigration;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.EtchingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side store of the rolled etchings each player has learned. Each entry is a saved
 * copy of an etching item.
 *
 * <p>Each player keeps at most one instance of each variant of an etching, the best one
 * found so far.
 */
public class EtchingCodexData extends SavedData {

    private static final String DATA_NAME = "the_vault_EtchingRolls";

    /**
     * Raw item tags per player, not stacks, so every read and every learn decodes them again.
     */
    private final Map<UUID, ListTag> players = new HashMap<>();

    public EtchingCodexData() {
    }

    public EtchingCodexData(CompoundTag tag) {
        ListTag players = tag.m_128437_("players", Tag.TAG_COMPOUND);

        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);

            // Compounds without a "player" key are skipped; if a UUID appears twice, put keeps the
            // later list.
            if (playerTag.m_128403_("player")) {
                this.players.put(playerTag.m_128342_("player"), playerTag.m_128437_("rolls", Tag.TAG_COMPOUND).m_6426_());
            }
        }
    }

    /** Returns copies of every etching the player has learned, grouped by etching id. */
    public Map<ResourceLocation, List<ItemStack>> getRolls(UUID player) {
        Map<ResourceLocation, List<ItemStack>> rolls = new HashMap<>();

        // getOrDefault adds nothing to the map, so asking about an unknown player only returns an
        // empty map.
        for (Tag entry : this.players.getOrDefault(player, new ListTag())) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) entry);
            ResourceLocation etching = GearDataCache.readVaultGear(stack).getFirstValue(ModGearAttributes.ETCHING).orElse(null);

            // Entries without an etching id are left out of the result but stay stored.
            if (etching != null) {
                // Migration runs on the decoded stack only, so the stored tag keeps its old form
                // and is migrated again on every read.
                EtchingMigration.migrateIfNeeded(stack);
                rolls.computeIfAbsent(etching, key -> new ArrayList<>()).add(stack);
            }
        }

        return rolls;
    }

    /**
     * Adds a learned etching to the player's entries. Only an etching with an etching id and
     * rolled numbers counts. If a roll of the same variant is already stored, it is replaced
     * by a copy with the best numbers of both, unless that is no upgrade. Returns true when
     * the stored data changed.
     */
    public boolean learn(UUID player, ItemStack etched) {
        ItemStack entry = etched.m_41777_();
        EtchingMigration.migrateIfNeeded(entry);

        EtchingRoll learned = EtchingRoll.of(entry).orElse(null);
        ResourceLocation etching = GearDataCache.readVaultGear(entry).getFirstValue(ModGearAttributes.ETCHING).orElse(null);

        // Rejected etchings leave the map untouched, so a player who never learns a valid one gets
        // no list.
        if (etching == null || learned == null || !learned.hasRolledNumbers()) {
            return false;
        }

        ListTag rolls = this.players.computeIfAbsent(player, key -> new ListTag());

        // Linear scan; only the first stored entry with the same id and variant is merged, so any
        // later matching entry is never compared.
        for (int i = 0; i < rolls.size(); i++) {
            ItemStack stored = ItemStack.m_41712_(rolls.m_128728_(i));
            if (GearDataCache.readVaultGear(stored).getFirstValue(ModGearAttributes.ETCHING).filter(etching::equals).isEmpty()) {
                continue;
            }

            EtchingMigration.migrateIfNeeded(stored);
            EtchingRoll roll = EtchingRoll.of(stored).orElse(null);
            if (roll == null || !roll.hasSameVariant(learned)) {
                continue;
            }

            // The merge keeps the best numbers of both rolls and the higher greed tier; for
            // example, stored tier 1 and learned tier 3 give tier 3.
            ItemStack improved = EtchingItem.create(etching, roll.withBestNumbersFrom(learned), Math.max(roll.getGreedTier(), learned.getGreedTier()));
            if (!EtchingRoll.of(improved).orElseThrow().isUpgradeOver(roll)) {
                // Same variant and not a better roll: a duplicate that reveals nothing new.
                return false;
            }

            // Replaced at the same index, so the list keeps its order.
            rolls.set(i, improved.m_41739_(new CompoundTag()));
            this.m_77762_();
            return true;
        }

        // No stored roll of this variant yet, so it is stored as a new entry.
        rolls.add(EtchingItem.create(etching, learned.getModifier(), learned.getGreedTier()).m_41739_(new CompoundTag()));
        this.m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();

        this.players.forEach((player, rolls) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", player);
            playerTag.m_128365_("rolls", rolls.m_6426_());
            players.add(playerTag);
        });

        tag.m_128365_("players", players);
        return tag;
    }

    /**
     * Every player shares this one instance; the player is used only to reach the server. The tag
     * constructor loads saved data and the no-argument one starts empty.
     */
    public static EtchingCodexData get(ServerPlayer player) {
        return player.m_20194_()
            .m_129783_()
            .m_8895_()
            .m_164861_(EtchingCodexData::new, EtchingCodexData::new, DATA_NAME);
    }
}
