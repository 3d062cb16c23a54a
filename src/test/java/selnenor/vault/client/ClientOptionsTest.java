/*
 * Tests the vault options file and the per-sound volume file through their real load and save
 * code. Each test starts from client setup and a copy of the options file text. Afterwards the
 * file is written back, the registry reloaded, the shared VaultSoundOptions volume map emptied and
 * the sound file deleted, so tests never see each other's values.
 */
package selnenor.vault.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import selnenor.vault.client.render.hud.modern.HudNumberSize;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.VaultOptionsRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client jobs 34 and options menu (gui job 1): client options and sound volumes saved to disk and read back. */
class ClientOptionsTest {

    private static final Path OPTIONS_FILE = Path.of("vault-settings", "vaultOptions.json");
    private static final ResourceLocation SOUND = new ResourceLocation("the_vault", "ui.vault_timer.tick");
    private static final ResourceLocation OTHER_SOUND = new ResourceLocation("minecraft", "entity.player.levelup");

    private String optionsBefore;

    @BeforeEach
    void keepOptions() throws IOException {
        ClientSide.clientSetup();
        optionsBefore = Files.readString(OPTIONS_FILE, StandardCharsets.UTF_8);
    }

    @AfterEach
    void restoreOptions() throws IOException {
        Files.writeString(OPTIONS_FILE, optionsBefore, StandardCharsets.UTF_8);
        VaultOptionsRegistry.loadOptions();
        // VaultSoundOptions is one shared instance, so its map must be cleared here; otherwise the
        // next test would start with these volumes.
        VaultSoundOptions.getInstance().getAllVolumes().clear();
        Files.deleteIfExists(soundFile());
    }

    private static Path soundFile() {
        return ClientSide.mc().f_91069_.toPath().resolve("vault-settings").resolve("vault_soundOptions.txt");
    }

    @Test
    void soundVolumesAreClampedSavedAndReadBack() {
        VaultSoundOptions options = VaultSoundOptions.getInstance();
        // 1.7 is clamped to 1.0 when set, so save writes 1.0 for this sound and 0.25 for the
        // other.
        options.setVolume(SOUND, 1.7F);
        options.setVolume(OTHER_SOUND, 0.25F);
        assertEquals(1.0F, options.getVolume(SOUND));
        options.save();

        // These unsaved values, with -3 clamped to 0, are what load must overwrite from the file.
        options.setVolume(SOUND, 0.0F);
        options.setVolume(OTHER_SOUND, -3.0F);
        assertEquals(0.0F, options.getVolume(OTHER_SOUND));
        options.load();
        assertEquals(1.0F, options.getVolume(SOUND));
        assertEquals(0.25F, options.getVolume(OTHER_SOUND));
        assertEquals(1.0F, options.getVolume(new ResourceLocation("the_vault", "never_set")));
    }

    @Test
    void unreadableSoundLinesAreSkipped() throws IOException {
        Files.createDirectories(soundFile().getParent());
        // Only the last line is readable: the header and the colon-less line are skipped, and the
        // tick sound's line carries loud where a number belongs.
        Files.write(soundFile(), List.of("# header", "no colon here", "the_vault:ui.vault_timer.tick:loud", "minecraft:entity.player.levelup:0.5"));
        VaultSoundOptions options = VaultSoundOptions.getInstance();
        // The 0.3 set before load is gone afterwards and the map holds a single entry, so load
        // replaces the in-memory volumes rather than merging with them.
        options.setVolume(SOUND, 0.3F);
        options.load();
        assertEquals(1.0F, options.getVolume(SOUND));
        assertEquals(0.5F, options.getVolume(OTHER_SOUND));
        assertEquals(1, options.getAllVolumes().size());
    }

    @Test
    void changedOptionIsWrittenToItsFileAndReadBack() throws IOException {
        ModOptions.COOLDOWN_GUI.setValue(false);
        // saveChangedOptions is expected to write the false just set into the options file.
        VaultOptionsRegistry.saveChangedOptions();
        JsonObject saved = JsonParser.parseString(Files.readString(OPTIONS_FILE)).getAsJsonObject();
        assertFalse(saved.getAsJsonObject("options").get("the_vault:cooldown_gui_enabled").getAsBoolean());

        // Memory holds true before the reload, so reading false shows the value came from the
        // file.
        ModOptions.COOLDOWN_GUI.setValue(true);
        VaultOptionsRegistry.loadOptions();
        assertFalse(ModOptions.COOLDOWN_GUI.getValue());
    }

    @Test
    void unreadableValueFallsBackToItsDefaultAndTheRestStillLoads() throws IOException {
        JsonObject file = JsonParser.parseString(optionsBefore).getAsJsonObject();
        JsonObject values = file.getAsJsonObject("options");
        values.addProperty("the_vault:hud_mana_numbers", "ENORMOUS");
        values.addProperty("the_vault:cooldown_gui_enabled", false);
        // A key for no known option sits in the file too; loading must skip it and go on.
        values.addProperty("the_vault:no_longer_an_option", 3);
        Files.writeString(OPTIONS_FILE, file.toString());
        // HIDDEN is set first, so NORMAL afterwards can only come from the fallback for the
        // unreadable ENORMOUS, not from a value kept in memory.
        ModOptions.HUD_MANA_NUMBERS.setValue(HudNumberSize.HIDDEN);

        VaultOptionsRegistry.loadOptions();
        assertEquals(HudNumberSize.NORMAL, ModOptions.HUD_MANA_NUMBERS.getValue());
        assertFalse(ModOptions.COOLDOWN_GUI.getValue());
    }

    @Test
    void filesFromOlderVersionsAreMigratedAndRewritten() throws IOException {
        JsonObject file = JsonParser.parseString(optionsBefore).getAsJsonObject();
        file.addProperty("version", 7);
        // With version 7 in the file, the vitals value SMALL ends up in the mana option even
        // though the file also says NORMAL for mana. The file is then rewritten with the current
        // version.
        file.getAsJsonObject("options").addProperty("the_vault:hud_vitals_numbers", "SMALL");
        file.getAsJsonObject("options").addProperty("the_vault:hud_mana_numbers", "NORMAL");
        Files.writeString(OPTIONS_FILE, file.toString());

        VaultOptionsRegistry.loadOptions();
        assertEquals(HudNumberSize.SMALL, ModOptions.HUD_MANA_NUMBERS.getValue());
        JsonObject rewritten = JsonParser.parseString(Files.readString(OPTIONS_FILE)).getAsJsonObject();
        assertEquals(ModOptions.getOptionsVersion(), rewritten.get("version").getAsInt());
        assertTrue(rewritten.getAsJsonObject("options").has("the_vault:hud_mana_numbers"));
    }
}
