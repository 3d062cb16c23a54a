/*
 * Adds a "convert_palettes" subcommand that scans every .json file under the gen folder and
 * upgrades those LegacySpawnerPalettes reports as changed. Each upgraded palette is written under
 * converted_spawner_palettes at the same relative path, and the source files are only read.
 * convertPalettes wraps convertAll, turning I/O failures into an error message and the converted
 * count into feedback and the return value.
 */
package selnenor.vault.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import selnenor.vault.core.vault.VaultGenLoader;
import selnenor.vault.core.vault.wave.LegacySpawnerPalettes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.TextComponent;

/**
 * Takes the old spawners out of the gen palettes and writes the converted palettes into a separate folder.
 */
public class SpawnersCommand extends Command {

    /**
     * The gen folder the vault generation data is loaded from, and a folder beside it.
     */
    private static final Path GEN_FOLDER = VaultGenLoader.getRoot();
    private static final Path OUTPUT_FOLDER = GEN_FOLDER.resolveSibling("converted_spawner_palettes");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    @Override
    public String getName() {
        return "spawners";
    }

    @Override
    public int getRequiredPermissionLevel() {
        // op only, it writes files into your config folder
        return 2;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        return false;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        builder.then(Commands.m_82127_("convert_palettes")
                .executes(this::convertPalettes)
        );
    }

    private int convertPalettes(CommandContext<CommandSourceStack> context) {
        int converted;
        try {
            // UncheckedIOException is caught as well, because Files.walk's stream reports
            // traversal errors that way. A missing gen folder also ends up in this catch.
            converted = this.convertAll();
        } catch (IOException | UncheckedIOException e) {
            context.getSource().m_81352_(new TextComponent(
                    "couldnt write the converted palettes: " + e.getMessage()
            ));
            // Files written before the failure stay in the output folder, and the command still
            // returns 0.
            return 0;
        }

        // Zero covers both cases: no file mentioned a legacy spawner, or every mention was left
        // untouched by upgrade.
        if (converted == 0) {
            sendFeedback(context, "no old spawners in your palettes", false);
            return 0;
        }

        sendFeedback(context, "converted " + converted
                + " palettes, they're in config/the_vault/converted_spawner_palettes", false);
        // The return value equals the number of files written.
        return converted;
    }

    /**
     * Walks every json palette under the gen folder and writes the upgraded version of the ones that mention
     * legacy spawners into OUTPUT_FOLDER, mirroring the folder layout. the originals are never touched
     *
     * @return how many palettes were converted
     */
    private int convertAll() throws IOException {
        int converted = 0;

        try (Stream<Path> files = Files.walk(GEN_FOLDER)) {
            // The suffix check is a case-sensitive string match, so "a.JSON" is skipped.
            var palettes = files
                    .filter(file -> file.toString().endsWith(".json"))
                    .toList();

            for (Path palette : palettes) {
                String json = Files.readString(palette, StandardCharsets.UTF_8);

                // This cheap text check runs first, so files without a mention are never parsed.
                if (!LegacySpawnerPalettes.mentionsLegacySpawner(json)) {
                    continue;
                }

                LegacySpawnerPalettes.Result result =
                        LegacySpawnerPalettes.upgrade(JsonParser.parseString(json));

                // A file can mention a legacy spawner yet need no change, and in that case nothing
                // is written for it.
                if (!result.isTouched()) {
                    continue;
                }

                // mirror the gen folder layout, keeping the subfolders
                Path source = GEN_FOLDER.relativize(palette);
                // Example: config/the_vault/gen/a/b.json becomes a/b.json, which becomes
                // config/the_vault/converted_spawner_palettes/a/b.json.
                Path destination = OUTPUT_FOLDER.resolve(source);
                // Missing parent folders are created for every file. writeString with default
                // options overwrites any earlier output of the same name.
                Files.createDirectories(destination.getParent());
                // The appended "\n" makes every output file end with a newline.
                Files.writeString(destination, GSON.toJson(result.palette()) + "\n", StandardCharsets.UTF_8);

                converted++;
            }
        }

        return converted;
    }

}
