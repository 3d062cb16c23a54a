package selnenor.vault.core.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.config.ThemeEntityRegistry;
import selnenor.vault.core.Version;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.wave.SpawnerStyle;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.loot.LootPool;
import selnenor.vault.core.world.loot.LootTable;
import selnenor.vault.core.world.loot.entry.ItemLootEntry;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.decorator.PaletteDecorator;
import selnenor.vault.core.world.processor.tile.BernoulliWeightedTileProcessor;
import selnenor.vault.core.world.processor.tile.LeveledTileProcessor;
import selnenor.vault.core.world.processor.tile.ReferenceTileProcessor;
import selnenor.vault.core.world.processor.tile.SpawnerTileProcessor;
import selnenor.vault.core.world.processor.tile.TargetTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.VaultLootTileProcessor;
import selnenor.vault.core.world.processor.tile.VaultSpawnerTileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.StructureTemplate;
import selnenor.vault.core.world.template.data.DirectTemplateEntry;
import selnenor.vault.core.world.template.data.IndirectTemplateEntry;
import selnenor.vault.core.world.template.data.TemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Registers the vault generation data of config/the_vault/gen/&lt;version&gt;/ (a folder per data
 * version, "1.0" for v1_0) into VaultRegistry:
 * structures/&lt;dimension&gt;/&lt;path&gt;.nbt as templates, palettes/&lt;path&gt;.json as palettes,
 * template_pools/&lt;path&gt;.json as template pools, themes/&lt;path&gt;.json as themes and
 * loot_tables/&lt;path&gt;.json as loot tables, each under the id the_vault:&lt;path&gt;. A version folder
 * without themes first gets the plain default set shipped in the mod (one theme whose starts, rooms
 * and tunnels are a floor of stone; the room pools the layouts name by room type and the boss room
 * pool, the boss room a floor with a rune pillar; the gate frames the challenge rooms' and the boss
 * room's animations place, plain walls).
 * <p>
 * A pool file is {"pool": [entries]}; an entry has a "weight" (1 when absent) and either a
 * "template" id or a "reference" to another pool (with the entry's "palettes",
 * "theme_palette_tags", "conditions", "multipliers" as the entries read them), or a nested "pool".
 * A theme file is the theme's JSON with its "type", plus an optional "name" and "color".
 * <p>
 * A palette file is {"tile_processors": [processors], "decorators": [decorators]}. A processor
 * has a "type": "weighted" (a "target" tile predicate, all tiles when absent, and an "output" list
 * of {"weight", "value": tile}), "bernoulli_weighted" ("target", "probability", "success" and
 * "failure" lists as "output"), "reference" (a "pool" list of {"weight", "value": palette id}),
 * "spawner" ("target" and an "output" list of {"weight", "elements": {entity: weight}}),
 * "vault_spawner" ("target", at least one of "mob_set", "room_kind", "style"), "leveled" and
 * "vault_loot" (a "levels" list of processors, each with its minimum "level"; vault_loot also a
 * placeholder "target" type). Decorators are read by their own adapter.
 * <p>
 * A loot table file is {"entries": [{"roll": draws, "pool": [entries]}]}; a pool entry has a
 * "weight" (1 when absent) and either a nested "pool" or an item ("item", "count", "nbt").
 */
public final class VaultGenLoader {

    private static final String DEFAULTS = "/the_vault/gen/1.0/";
    /** Where the challenge rooms' and the boss room's animation frames lie among the defaults. */
    private static final String A = "structures/overworld/vault/animations/";
    /** Where the objective pieces (the block each objective looks for) lie among the defaults. */
    private static final String O = "structures/overworld/vault/objectives/";
    /** Where the loot tables (those the loot table config names, and those the plain palette's blocks roll) lie. */
    private static final String L = "loot_tables/";
    private static final List<String> DEFAULT_FILES = List.of(
            "structures/overworld/vault/plain/floor.nbt", "structures/overworld/vault/plain/boss.nbt",
            "structures/overworld/vault/plain/start.nbt", "structures/overworld/vault/plain/tunnel.nbt",
            "structures/overworld/vault/plain/raid.nbt",
            A + "protect_villager/barrier0.nbt", A + "protect_villager/barrier1.nbt", A + "protect_villager/barrier2.nbt",
            A + "protect_villager/barrier3.nbt", A + "protect_villager/barrier4.nbt",
            A + "horderush/gate0.nbt", A + "horderush/gate1.nbt", A + "horderush/gate2.nbt",
            A + "horderush/gate3.nbt", A + "horderush/gate4.nbt", A + "horderush/open_gate5.nbt",
            A + "memory/gate0.nbt", A + "memory/gate1.nbt", A + "memory/gate2.nbt",
            A + "memory/gate3.nbt", A + "memory/gate4.nbt",
            A + "memory/open/gate0.nbt", A + "memory/open/gate1.nbt", A + "memory/open/gate2.nbt",
            A + "memory/open/gate3.nbt", A + "memory/open/gate4.nbt", A + "memory/open/gate5.nbt",
            A + "dragon/firebreath1.nbt", A + "dragon/firebreath2.nbt", A + "dragon/firebreath3.nbt",
            A + "boss1/gate1.nbt", A + "boss1/gate2.nbt", A + "boss1/gate3.nbt",
            O + "monolith.nbt", O + "scavenger.nbt", O + "lodestone.nbt", O + "grid_gateway.nbt",
            O + "greed.nbt", O + "vault_royale.nbt", O + "material_shrine.nbt",
            "palettes/vault/plain.json",
            "palettes/generic/spawners/plain.json",
            L + "completion_crate/bingo/lvl0.json", L + "completion_crate/bounty/lvl0.json", L + "completion_crate/chaos/lvl0.json",
            L + "completion_crate/elixir/lvl0.json", L + "completion_crate/greed/lvl0.json", L + "completion_crate/monolith/lvl0.json",
            L + "completion_crate/paradox/lvl0.json", L + "completion_crate/scavenger/lvl0.json",
            L + "completion_crate/royale/lvl0.json", L + "completion_crate/rune_boss/lvl0.json", L + "completion_crate/champion/lvl0.json",
            L + "champion/lvl0.json", L + "bounty_crate/lvl0.json", L + "bounty_crate/stony.json", L + "bounty_crate/catalyst.json",
            L + "chest/wooden.json", L + "coin_pile.json", L + "treasure_container.json",
            "template_pools/vault/starts/plain.json", "template_pools/vault/starts/raid.json",
            "template_pools/vault/rooms/plain.json",
            "template_pools/vault/rooms/common.json",
            "template_pools/vault/rooms/omega.json",
            "template_pools/vault/rooms/challenge.json",
            "template_pools/vault/rooms/special/boss.json",
            "template_pools/vault/tunnels/plain.json",
            "themes/classic_vault_plain.json", "themes/classic_vault_raid.json");

    private VaultGenLoader() {
    }

    /**
     * The gen folder in the game's config folder, which ThemeEntityRegistry and the spawners
     * command read as well.
     */
    public static Path getRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("the_vault").resolve("gen");
    }

    /**
     * Reads every version folder there is; run again, it gives the registered keys the files'
     * current contents. Ends by rebuilding ThemeEntityRegistry, which maps the themes read here.
     */
    public static void load() {
        Path root = getRoot();
        writeDefaults(root.resolve(folderOf(Version.v1_0)));

        for (Version version : Version.values()) {
            Path folder = root.resolve(folderOf(version));

            if (!Files.isDirectory(folder)) {
                continue;
            }

            loadTemplates(folder.resolve("structures"), version);
            loadPalettes(folder.resolve("palettes"), version);
            loadPools(folder.resolve("template_pools"), version);
            loadThemes(folder.resolve("themes"), version);
            loadLootTables(folder.resolve("loot_tables"), version);
        }

        VaultMod.LOGGER.info("Vault generation data: {} themes, {} template pools, {} palettes, {} templates",
                VaultRegistry.THEME.getKeys().size(), VaultRegistry.TEMPLATE_POOL.getKeys().size(),
                VaultRegistry.PALETTE.getKeys().size(), VaultRegistry.TEMPLATE.getKeys().size());
        ThemeEntityRegistry.initialize();
    }

    /** "1.0" for v1_0. */
    static String folderOf(Version version) {
        return version.name().substring(1).replace('_', '.');
    }

    private static void writeDefaults(Path folder) {
        if (Files.isDirectory(folder.resolve("themes"))) {
            return;
        }

        for (String file : DEFAULT_FILES) {
            Path target = folder.resolve(file);

            try (InputStream in = VaultGenLoader.class.getResourceAsStream(DEFAULTS + file)) {
                if (in == null) {
                    VaultMod.LOGGER.error("Default generation file {} is missing from the mod", file);
                    continue;
                }

                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            } catch (IOException e) {
                VaultMod.LOGGER.error("Could not write default generation file {}", target, e);
            }
        }
    }

    /** The files under the folder (and its subfolders) with the extension, sorted. */
    private static List<Path> list(Path folder, String extension) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }

        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(extension)).sorted().toList();
        } catch (IOException e) {
            VaultMod.LOGGER.error("Could not list {}", folder, e);
            return List.of();
        }
    }

    private static String idPath(Path relative, String extension) {
        String path = relative.toString().replace('\\', '/');
        return path.substring(0, path.length() - extension.length());
    }

    private static void loadTemplates(Path folder, Version version) {
        for (Path file : list(folder, ".nbt")) {
            Path relative = folder.relativize(file);

            // The first folder names the dimension the structure belongs to; it is not in the id.
            if (relative.getNameCount() < 2) {
                continue;
            }

            String path = idPath(relative.subpath(1, relative.getNameCount()), ".nbt");
            TemplateKey key = VaultRegistry.TEMPLATE.getKey(VaultMod.id(path));

            if (key == null) {
                key = VaultRegistry.TEMPLATE.register(TemplateKey.create(VaultMod.id(path), path));
            }

            key.with(version, StructureTemplate.fromPath(file.toString()));
        }
    }

    private static void loadPalettes(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                PaletteKey key = VaultRegistry.PALETTE.getKey(VaultMod.id(path));

                if (key == null) {
                    key = VaultRegistry.PALETTE.register(PaletteKey.create(VaultMod.id(path), path));
                }

                key.with(version, readPalette(json));
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read palette {}", file, e);
            }
        }
    }

    private static Palette readPalette(JsonObject json) {
        Palette palette = new Palette();

        if (json.has("tile_processors")) {
            for (JsonElement element : json.getAsJsonArray("tile_processors")) {
                palette.addProcessor(readProcessor(element.getAsJsonObject()));
            }
        }

        if (json.has("decorators")) {
            PaletteDecorator.Adapter adapter = new PaletteDecorator.Adapter();

            for (JsonElement element : json.getAsJsonArray("decorators")) {
                palette.addDecorator(adapter.readJson(element)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown decorator " + element)));
            }
        }

        return palette;
    }

    private static TileProcessor readProcessor(JsonObject json) {
        String type = json.get("type").getAsString();

        return switch (type) {
            case "weighted" -> {
                WeightedTileProcessor processor = target(new WeightedTileProcessor(), json);
                processor.getOutput().putAll(readTiles(json, "output"));
                yield processor;
            }
            case "bernoulli_weighted" -> {
                BernoulliWeightedTileProcessor processor = target(new BernoulliWeightedTileProcessor(), json);
                processor.probability = json.get("probability").getAsDouble();
                processor.success.putAll(readTiles(json, "success"));
                processor.failure.putAll(readTiles(json, "failure"));
                yield processor;
            }
            case "reference" -> new ReferenceTileProcessor(Adapters.<ResourceLocation>ofWeightedList(Adapters.IDENTIFIER)
                    .readJson(json.getAsJsonArray("pool")).orElseGet(WeightedList::new));
            case "spawner" -> {
                SpawnerTileProcessor processor = target(new SpawnerTileProcessor(), json);

                for (JsonElement element : json.getAsJsonArray("output")) {
                    JsonObject group = element.getAsJsonObject();
                    WeightedList<PartialEntity> entities = new WeightedList<>();

                    for (Map.Entry<String, JsonElement> entity : group.getAsJsonObject("elements").entrySet()) {
                        PartialEntity.parse(entity.getKey(), true).ifPresent(value -> entities.add(value, entity.getValue().getAsDouble()));
                    }

                    processor.getOutput().add(entities, group.has("weight") ? group.get("weight").getAsDouble() : 1.0D);
                }

                yield processor;
            }
            case "vault_spawner" -> target(new VaultSpawnerTileProcessor(
                    json.has("mob_set") ? json.get("mob_set").getAsString() : null,
                    json.has("room_kind") ? json.get("room_kind").getAsString() : null,
                    json.has("style") ? SpawnerStyle.Layer.fromJson(json.get("style"), "palette processor") : null), json);
            case "leveled" -> {
                LeveledTileProcessor processor = new LeveledTileProcessor();
                readLevels(json, processor.getLevels());
                yield processor;
            }
            case "vault_loot" -> {
                VaultLootTileProcessor processor = new VaultLootTileProcessor(
                        PlaceholderBlock.Type.valueOf(json.get("target").getAsString().toUpperCase(Locale.ROOT)));
                readLevels(json, processor.levels);
                yield processor;
            }
            default -> throw new IllegalArgumentException("Unknown tile processor type " + type);
        };
    }

    private static <T extends TargetTileProcessor<T>> T target(T processor, JsonObject json) {
        return json.has("target") ? processor.target(json.get("target").getAsString()) : processor;
    }

    private static WeightedList<PartialTile> readTiles(JsonObject json, String field) {
        return Adapters.<PartialTile>ofWeightedList(Adapters.PARTIAL_TILE)
                .readJson(json.getAsJsonArray(field)).orElseGet(WeightedList::new);
    }

    /** Each entry of "levels" is a processor with the minimum vault "level" it applies from. */
    private static void readLevels(JsonObject json, Map<Integer, TileProcessor> levels) {
        JsonArray entries = json.getAsJsonArray("levels");

        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            levels.put(entry.get("level").getAsInt(), readProcessor(entry));
        }
    }

    private static void loadLootTables(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                LootTableKey key = VaultRegistry.LOOT_TABLE.getKey(VaultMod.id(path));

                if (key == null) {
                    key = VaultRegistry.LOOT_TABLE.register(LootTableKey.create(VaultMod.id(path), path));
                }

                LootTable table = new LootTable();

                for (JsonElement element : json.getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    table.addEntry(Adapters.INT_ROLL.readJson(entry.get("roll")).orElseThrow(), readLootPool(entry.getAsJsonArray("pool")));
                }

                key.with(version, table);
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read loot table {}", file, e);
            }
        }
    }

    /** Each entry of a pool has a "weight" (1 when absent) and either a nested "pool" or an item entry's fields. */
    private static LootPool readLootPool(JsonArray json) {
        LootPool pool = new LootPool();

        for (JsonElement element : json) {
            JsonObject entry = element.getAsJsonObject();
            double weight = entry.has("weight") ? entry.get("weight").getAsDouble() : 1.0D;

            if (entry.has("pool")) {
                pool.addTree(readLootPool(entry.getAsJsonArray("pool")), weight);
            } else {
                ItemLootEntry item = new ItemLootEntry();
                item.readJson(entry);
                pool.addLeaf(item, weight);
            }
        }

        return pool;
    }

    private static void loadPools(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(VaultMod.id(path));

                if (key == null) {
                    key = VaultRegistry.TEMPLATE_POOL.register(TemplatePoolKey.create(VaultMod.id(path), path));
                }

                key.with(version, readPool(json, new TemplatePool().setKey(key)));
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read template pool {}", file, e);
            }
        }
    }

    private static TemplatePool readPool(JsonObject json, TemplatePool pool) {
        for (JsonElement element : json.getAsJsonArray("pool")) {
            JsonObject entry = element.getAsJsonObject();
            double weight = entry.has("weight") ? entry.get("weight").getAsDouble() : 1.0D;

            if (entry.has("pool")) {
                pool.addTree(readPool(entry, new TemplatePool()), weight);
                continue;
            }

            TemplateEntry read = entry.has("reference") ? new IndirectTemplateEntry() : new DirectTemplateEntry();
            read.readJson(entry);
            pool.addLeaf(read, weight);
        }

        return pool;
    }

    private static void loadThemes(Path folder, Version version) {
        for (Path file : list(folder, ".json")) {
            String path = idPath(folder.relativize(file), ".json");

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Theme theme = Theme.fromPath(file.toString());

                if (theme == null) {
                    continue;
                }

                ThemeKey key = VaultRegistry.THEME.getKey(VaultMod.id(path));

                if (key == null) {
                    String name = json.has("name") ? json.get("name").getAsString() : path;
                    int color = json.has("color") ? json.get("color").getAsInt() : 0xFFFFFF;
                    key = VaultRegistry.THEME.register(ThemeKey.create(VaultMod.id(path), name, color));
                }

                key.with(version, theme);
            } catch (Exception e) {
                VaultMod.LOGGER.error("Could not read theme {}", file, e);
            }
        }
    }
}
