/*
 * Holds at most one pending Card Forge offer per player, made of a recipe string plus card stacks,
 * as server-wide saved data. setOffer replaces any earlier offer and clearOffer removes it. The
 * NBT constructor and m_7176_ mirror each other through a players list whose entries hold player,
 * recipe and cards. get fetches the instance under DATA_NAME, loading it with the tag constructor
 * or creating it with the empty one.
 */
package selnenor.vault.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Pending Card Forge offers, one per player.
 */
public class CardForgeData extends SavedData {

    private static final String DATA_NAME = "the_vault_CardForge";

    public record Offer(String recipe, List<ItemStack> cards) {
    }

    private final Map<UUID, Offer> offersByPlayer = new HashMap<>();

    private CardForgeData() {
    }

    private CardForgeData(CompoundTag tag) {
        // Reads each player entry into the map; a later entry with the same player UUID replaces
        // an earlier one.
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            List<ItemStack> cards = new ArrayList<>();
            ListTag cardList = playerTag.m_128437_("cards", 10);
            for (int c = 0; c < cardList.size(); c++) {
                cards.add(ItemStack.m_41712_(cardList.m_128728_(c)));
            }
            this.offersByPlayer.put(playerTag.m_128342_("player"),
                new Offer(playerTag.m_128461_("recipe"), cards));
        }
    }

    public Optional<Offer> getOffer(UUID playerId) {
        return Optional.ofNullable(this.offersByPlayer.get(playerId));
    }

    public void setOffer(UUID playerId, Offer offer) {
        this.offersByPlayer.put(playerId, offer);
        this.m_77762_();
    }

    public void clearOffer(UUID playerId) {
        // m_77762_ is called only when an offer was actually removed.
        if (this.offersByPlayer.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
        ListTag players = new ListTag();
        this.offersByPlayer.forEach((playerId, offer) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", playerId);
            playerTag.m_128359_("recipe", offer.recipe());
            ListTag cards = new ListTag();
            // Each stack is written into its own fresh compound in list order, so the constructor
            // reads the cards back in the same order.
            offer.cards().forEach(card -> cards.add(card.m_41739_(new CompoundTag())));
            playerTag.m_128365_("cards", cards);
            players.add(playerTag);
        });
        tag.m_128365_("players", players);
        return tag;
    }

    public static CardForgeData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(CardForgeData::new, CardForgeData::new, DATA_NAME);
    }
}
