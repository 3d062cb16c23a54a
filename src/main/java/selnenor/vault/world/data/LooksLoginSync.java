package selnenor.vault.world.data;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On login, sends the player the looks they unlocked and chose (colours, emblems, titles, trails, wardrobe uniques,
 * Patreon display), their seen set, and the themes, companion variants and time-trial bests they reached; later
 * changes are synced by each store itself.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LooksLoginSync {

    private LooksLoginSync() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            MinecraftServer server = player.f_8924_;
            DiscoveredColorsData.get(server).syncTo(player);
            DiscoveredEmblemsData.get(server).syncTo(player);
            DiscoveredTitlesData.get(server).syncTo(player);
            DiscoveredTrailsData.get(server).syncTo(player);
            UniqueWardrobeCollectionData.get(server).syncTo(player);
            PlayerPatreonDisplayData.get(server).syncTo(player);
            SeenData.get(server).syncOnLogin(player);
            DiscoveredThemesData.get(server).syncTo(player);
            CompanionVariantUnlockData.get(server).syncTo(player);
            PlayerTimeTrialData.get(server).syncToClient(player);
        }
    }
}
