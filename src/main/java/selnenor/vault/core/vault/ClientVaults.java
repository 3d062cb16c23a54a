package selnenor.vault.core.vault;

import selnenor.vault.core.vault.client.VaultAmbientSoundManager;
import selnenor.vault.core.vault.client.VaultMusicManager;
import selnenor.vault.core.vault.client.VaultPresenceEventManager;
import selnenor.vault.core.vault.modifier.modifier.CameraModifier;

import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The vault this client is in, as the server syncs it (VaultMessage). ACTIVE is never null: an
 * empty vault stands for "not in a vault".
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class ClientVaults {
    public static Vault ACTIVE = new Vault();
    /**
     * Whether the active vault turns the first person camera around (a camera modifier).
     */
    public static boolean CAMERA_BEHIND_PLAYER;

    private ClientVaults() {
    }

    public static Optional<Vault> getActive() {
        return ACTIVE.isEmpty() ? Optional.empty() : Optional.of(ACTIVE);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Optional<Vault> active = getActive();
        active.ifPresent(Vault::tickClient);
        // The theme's music, ambient loops and presence events follow the active vault and stop without one.
        Vault current = active.orElse(null);
        WorldManager world = current == null ? null : current.get(Vault.WORLD);
        VaultMusicManager.clientTick(current, world);
        VaultAmbientSoundManager.clientTick(current, world);
        VaultPresenceEventManager.clientTick(current, world);
        CAMERA_BEHIND_PLAYER = active
                .map(vault -> vault.map(Vault.MODIFIERS, modifiers -> modifiers.getModifiersOfType(CameraModifier.class).stream()
                        .anyMatch(camera -> camera.properties().isBehindPlayer()), false))
                .orElse(false);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        getActive().ifPresent(Vault::releaseClient);
        ACTIVE = new Vault();
        CAMERA_BEHIND_PLAYER = false;
    }
}
