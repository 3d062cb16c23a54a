/*
 * Blocks Xaero's map, waypoint list and add-waypoint screens while the client is in a world whose
 * dimension namespace is "the_vault", unless a flag allows them.
 * setAllowedInVaultHuntersDimensions sets the flag, and logging out resets it to false. Each later
 * session therefore starts blocked until it is allowed again.
 */
package selnenor.vault.integration;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenOpenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xaero.common.gui.GuiAddWaypoint;
import xaero.common.gui.GuiWaypoints;
import xaero.map.gui.GuiMap;

/**
 * Turns Xaero's map and waypoint screens off in Vault Hunters dimensions unless they are allowed there.
 */
@OnlyIn(Dist.CLIENT)
public final class IntegrationXaero
{
    /**
     * Defaults to false, so screens are blocked in vault dimensions until this is set.
     */
    private static volatile boolean allowedInVaultHuntersDimensions;

    private IntegrationXaero() {
    }

    public static void setAllowedInVaultHuntersDimensions(boolean allowed) {
        allowedInVaultHuntersDimensions = allowed;
    }

    public static boolean isTurnedOffIn(@Nullable Level level) {
        // All three conditions must hold. With the flag false in a world whose namespace is
        // "minecraft", the result is false and screens stay usable.
        return !allowedInVaultHuntersDimensions
            && level != null
            && "the_vault".equals(level.m_46472_().m_135782_().m_135827_());
    }

    public static boolean isTurnedOffForLocalPlayer() {
        // With no client level loaded, as on the title screen, the level is null and nothing is
        // turned off.
        return isTurnedOffIn(Minecraft.m_91087_().f_91073_);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        allowedInVaultHuntersDimensions = false;
    }

    /**
     * Cancels opening Xaero's screens while Xaero is turned off for the local player.
     */
    @SubscribeEvent
    public static void onScreenOpen(ScreenOpenEvent event) {
        Screen screen = event.getScreen();

        // A null screen means a screen is closing, and that is never cancelled. The cheaper checks
        // run before the type test.
        if (screen != null && isTurnedOffForLocalPlayer() && isBlockedScreen(screen)) {
            event.setCanceled(true);
        }
    }

    private static boolean isBlockedScreen(Screen screen) {
        for (Class<?> blockedScreenType : BlockedScreens.TYPES) {
            // isInstance also matches subclasses of the listed screens.
            if (blockedScreenType.isInstance(screen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screen classes sit in a nested holder, so they are first resolved when isBlockedScreen
     * runs. That only happens once Xaero is turned off for the player.
     */
    private static final class BlockedScreens {
        private static final List<Class<?>> TYPES = List.of(
            GuiMap.class,
            GuiWaypoints.class,
            GuiAddWaypoint.class
        );
    }
}
