/*
 * Checks that the client's vault music takes over from vanilla music only while the active client
 * vault's theme lists music. The test rewrites the registry's plain theme in place through its
 * JSON form to add one sound, gives the client a level, sets ClientVaults.ACTIVE and drives the
 * client tick handler by hand. The finally block puts back an empty vault, ticks once more, clears
 * the level and restores the theme JSON, so later tests see the shared theme as it was.
 */
package selnenor.vault.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.client.VaultMusicManager;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.init.ModSounds;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.host.HostExample;

class VaultThemeMusicTest {

    /** In a vault whose theme has music, the client's ticks start the theme's playlist, so vanilla music stays silent. */
    @Test
    void theActiveVaultsThemeMusicPlaysOnTheClient() {
        TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation themeId = VaultMod.id("classic_vault_plain");
        Theme theme = VaultRegistry.THEME.getKey(themeId).get(Version.latest());
        // The untouched JSON is kept for the restore in the finally block; the edits go to a deep
        // copy so this snapshot keeps no music entry.
        JsonObject original = theme.writeJson().orElseThrow();
        JsonObject withMusic = original.deepCopy();
        JsonArray music = new JsonArray();
        music.add(ModSounds.DECK_CAKE.getRegistryName().toString());
        withMusic.add("music", music);
        // readJson changes the shared theme object held by the registry, which is why it must be
        // read back from the original afterwards.
        theme.readJson(withMusic);
        ClientPacketListener connection = new ClientPacketListener(mc, HostExample.PLAYER);
        // A ClientLevel is assigned to f_91073_ before any tick, in a throwaway dimension key
        // built for this test.
        mc.f_91073_ = new ClientLevel(connection, ResourceKey.m_135785_(Registry.f_122819_, VaultMod.id("vault_music_test")), new DimensionType(-64, 384, false));
        // The active vault names the theme only by id through its WorldManager, so the music comes
        // from the edited theme object looked up under that id.
        ClientVaults.ACTIVE = new Vault().set(Vault.ID, UUID.randomUUID()).set(Vault.VERSION, Version.latest())
                .set(Vault.WORLD, new WorldManager().set(WorldManager.THEME, themeId));
        try {
            tick();
            tick();
            assertTrue(VaultMusicManager.shouldDisableVanillaMusicManager());
        } finally {
            // Putting an empty Vault back, then ticking, lets the music manager see that no themed
            // vault is active before the final check.
            ClientVaults.ACTIVE = new Vault();
            tick();
            mc.f_91073_ = null;
            theme.readJson(original);
        }
        // Runs after cleanup, so it proves the override ends once the vault is gone.
        assertFalse(VaultMusicManager.shouldDisableVanillaMusicManager());
    }

    /**
     * Calls ClientVaults.onClientTick directly with an END-phase event rather than posting on the
     * event bus.
     */
    private static void tick() {
        ClientVaults.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
