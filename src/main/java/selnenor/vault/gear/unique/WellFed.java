/*
 * On the end phase of server ticks, only when m_129921_ is a multiple of TICKS_BETWEEN_FEEDS, this
 * gathers every online player wearing WELL_FED gear together with all members of their parties
 * into one id set. It then fills the food data of each collected player who is online and passes
 * m_6084_. The set means each player is refilled at most once per pass, however many wearers share
 * a party.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.world.data.VaultPartyData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public final class WellFed {

    private static final int TICKS_BETWEEN_FEEDS = 20;
    private static final int FULL_FOOD_LEVEL = 20;
    private static final float FULL_SATURATION = 20.0F;

    private WellFed() {
    }

    @SubscribeEvent
    public static void feedWellFedParties(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        // A null server skips the pass. Otherwise only m_129921_ values such as 0, 20 and 40
        // proceed, while 21 to 39 return early.
        if (server == null || server.m_129921_() % TICKS_BETWEEN_FEEDS != 0) {
            return;
        }

        PlayerList playerList = server.m_6846_();
        VaultPartyData parties = VaultPartyData.get(server);
        // Duplicates collapse here: two wearers in one party, or a wearer also listed among its
        // party's members, still yield a single refill.
        Set<UUID> fed = new HashSet<>();

        // Wearers feed themselves and every member of their party
        for (ServerPlayer holder : playerList.m_11314_()) {
            // Non-wearers are skipped as sources, but they can still be fed through a wearer's
            // party.
            if (!StrongestCopy.isWorn(holder, ModGearAttributes.WELL_FED)) {
                continue;
            }

            fed.add(holder.m_142081_());
            parties.getParty(holder.m_142081_()).ifPresent(party ->
                    fed.addAll(party.getMembers()));
        }

        for (UUID fedId : fed) {
            // Party members may be offline, so the lookup can return null; the check below skips
            // those ids.
            ServerPlayer member = playerList.m_11259_(fedId);

            if (member != null && member.m_6084_()) {
                fillUp(member.m_36324_());
            }
        }
    }

    // Maxes food and saturation and clears exhaustion
    private static void fillUp(FoodData food) {
        food.m_38705_(FULL_FOOD_LEVEL);
        food.m_38717_(FULL_SATURATION);
        food.m_150378_(0.0F);
    }
}
