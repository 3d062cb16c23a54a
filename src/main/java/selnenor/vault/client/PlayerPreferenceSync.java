/*
 * Stores magnet and altar exotic choices in ModOptions and pushes them to the server as
 * serverbound messages. Each change method writes the option first and then sends, because the
 * senders read the stored values rather than their argument. receiveAltarExoticPreference only
 * writes locally. sendAtLogin pushes both choices, with the exotic message flagged as a login
 * send.
 */
package selnenor.vault.client;

import selnenor.vault.altar.AltarExoticPreference;
import selnenor.vault.client.render.magnet.MagnetFlightStyle;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.MagnetPreferences;
import selnenor.vault.network.message.ServerboundAltarExoticPreferenceMessage;
import selnenor.vault.network.message.ServerboundMagnetPreferencesMessage;

import net.minecraft.client.Minecraft;

/**
 * Binds client-local player choices to the {@link ModOptions} store and announces them to the server
 * whenever they change.
 *
 * <p>Each screen calls through here to change one of these choices, which both writes it down and tells the
 * server. Every send goes through {@link #isNotConnected()}, so nothing is sent without a connection.
 */
public final class PlayerPreferenceSync {

    private PlayerPreferenceSync() {}

    /** Set and re-announce whether the magnet also pulls in the player's own throws. */
    public static void changePullsOwnThrows(boolean pullsOwnThrows) {
        ModOptions.MAGNET_PULLS_OWN_THROWS.setValue(pullsOwnThrows);
        // The setValue above must come first: the sender rebuilds the message from both stored
        // magnet options, so a flipped order would send the previous value.
        sendMagnetPreferences();
    }

    /** Set and re-announce the magnet flight style. */
    public static void changeFlightStyle(MagnetFlightStyle flightStyle) {
        ModOptions.MAGNET_FLIGHT_STYLE.setValue(flightStyle);
        sendMagnetPreferences();
    }

    /** Set and re-announce the altar exotic preference. */
    public static void changeAltarExoticPreference(AltarExoticPreference preference) {
        ModOptions.ALTAR_EXOTIC_PREFERENCE.setValue(preference);
        // The false flag marks this as a player change rather than the login announcement.
        sendAltarExoticPreference(false);
    }

    /**
     * Mirror an exotic preference received from the server into the local option. It is not re-announced.
     */
    public static void receiveAltarExoticPreference(AltarExoticPreference preference) {
        // Identity comparison is enough for the enum; with no send here, a value arriving from the
        // server is stored without being echoed back.
        if (ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue() != preference) {
            ModOptions.ALTAR_EXOTIC_PREFERENCE.setValue(preference);
        }
    }

    /** Announce every preference once at login. */
    public static void sendAtLogin() {
        sendMagnetPreferences();
        sendAltarExoticPreference(true);
    }

    /** Send the current magnet choices to the server. A no-op when not connected. */
    private static void sendMagnetPreferences() {
        if (isNotConnected()) {
            return;
        }

        // The flight style is reduced to a flag: only VANISH sends true, and every other style
        // sends false.
        MagnetPreferences preferences = new MagnetPreferences(
            ModOptions.MAGNET_PULLS_OWN_THROWS.getValue(),
            ModOptions.MAGNET_FLIGHT_STYLE.getValue() == MagnetFlightStyle.VANISH
        );
        ModNetwork.sendToServer(new ServerboundMagnetPreferencesMessage(preferences));
    }

    /** Send the current exotic preference to the server. A no-op when not connected. */
    private static void sendAltarExoticPreference(boolean atLogin) {
        if (isNotConnected()) {
            return;
        }

        ModNetwork.sendToServer(new ServerboundAltarExoticPreferenceMessage(ModOptions.ALTAR_EXOTIC_PREFERENCE.getValue(), atLogin));
    }

    /** Whether there is no connection to send a choice over. */
    private static boolean isNotConnected() {
        // A null m_91403_ result means there is no connection; a choice changed then is only
        // stored, and it reaches the server later through sendAtLogin.
        return Minecraft.m_91087_().m_91403_() == null;
    }
}
