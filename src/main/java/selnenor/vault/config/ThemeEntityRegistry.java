/*
 * Builds a lookup from entity IDs to the names of vault themes whose generation can place spawners
 * for them. A single build pass chains four maps: spawner JSON files on disk give config id to
 * entities, palette registry references give palette to spawner configs, theme registry pools and
 * palette tags give theme to palettes, and the last step walks theme to palette to config to
 * entity to fill the inverted index. Callers run initialize once, then query through getInstance.
 */
package selnenor.vault.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.vault.VaultGenLoader;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.generator.theme.ClassicVaultTheme;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.tile.ReferenceTileProcessor;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Singleton registry that maps entity IDs to themes where they can spawn.
 * 
 * Building process:
 * 1. Parse all spawner JSON configs to extract the entity IDs they can spawn
 * 2. Map palettes to the spawner configs their reference processors point to
 * 3. Map themes to palettes from vault generation pools and palette tags
 * 4. Create inverted index: entity IDs → themes
 */
public class ThemeEntityRegistry {
    
    /**
     * Shared instance, replaced wholesale by initialize and created empty by getInstance if
     * nothing has built it yet.
     */
    private static ThemeEntityRegistry INSTANCE;
    
    /**
     * The final index queried by callers; the other three maps exist only as intermediate steps
     * for build.
     */
    private final Map<ResourceLocation, Set<String>> entityToThemes = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> spawnerConfigToEntities = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> paletteToSpawnerConfigs = new HashMap<>();
    private final Map<ResourceLocation, Set<ResourceLocation>> themeToPalettes = new HashMap<>();
    
    private ThemeEntityRegistry() {
    }
    
    /**
     * Lazily creates an instance without calling build, so before initialize every query returns
     * an empty list.
     */
    public static ThemeEntityRegistry getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThemeEntityRegistry();
        }
        return INSTANCE;
    }
    
    /**
     * Reads the registries and config files as they are at call time; calling it again discards
     * the old maps and rebuilds from scratch.
     */
    public static void initialize() {
        INSTANCE = new ThemeEntityRegistry();
        INSTANCE.build();
    }
    
    /**
     * Returns a fresh alphabetically sorted copy on each call, so callers may modify it; unknown
     * or unmapped entities give an immutable empty list.
     */
    public List<String> getThemesForEntity(ResourceLocation entityId) {
        Set<String> themes = this.entityToThemes.get(entityId);
        if (themes != null && !themes.isEmpty()) {
            List<String> sorted = new ArrayList<>(themes);
            Collections.sort(sorted);
            return sorted;
        }
        return Collections.emptyList();
    }
    
    /**
     * The order is required: each step reads the map filled by the one before, and
     * buildEntityToThemesMap run earlier would find every intermediate map empty.
     */
    private void build() {
        this.parseSpawnerConfigs();
        this.mapPalettesToSpawnerConfigs();
        this.mapThemesToPalettes();
        this.buildEntityToThemesMap();
    }
    
    /**
     * Unions every theme-name set into one set, so a theme shared by many entities counts once.
     */
    private int getUniqueThemeCount() {
        Set<String> allThemes = new HashSet<>();
        this.entityToThemes.values().forEach(allThemes::addAll);
        return allThemes.size();
    }
    
    
    private void parseSpawnerConfigs() {
        String basePath = VaultGenLoader.getRoot().resolve("1.0").resolve("palettes").resolve("generic").resolve("spawners").toString();
        
        File spawnerDir = new File(basePath);
        if (!spawnerDir.exists() || !spawnerDir.isDirectory()) {
            VaultMod.LOGGER.warn("Spawner config directory not found: {}", basePath);
            return;
        }
        
        // listFiles returns null on an I/O error, which is treated as no files.
        File[] files = spawnerDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        
        for (File file : files) {
            // For a file named zombies.json the id becomes
            // VaultMod.id("generic/spawners/zombies"); entities are linked to themes later only
            // when a palette reference id equals this id exactly.
            ResourceLocation configId = VaultMod.id("generic/spawners/" + file.getName().replace(".json", ""));
            Set<ResourceLocation> entities = this.parseSpawnerConfigFile(file);
            // Files yielding no entities are left out; later lookups fall back to an empty set for
            // them.
            if (!entities.isEmpty()) {
                this.spawnerConfigToEntities.put(configId, entities);
            }
        }
    }
    
    private Set<ResourceLocation> parseSpawnerConfigFile(File file) {
        Set<ResourceLocation> entities = new HashSet<>();
        
        // Any failure, such as malformed JSON, a non-object root or a wrongly typed field, is
        // caught below, and whatever entities were gathered before the failure are still returned.
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            
            if (!json.has("tile_processors")) {
                return entities;
            }
            
            JsonArray processors = json.getAsJsonArray("tile_processors");
            
            for (JsonElement processorElement : processors) {
                if (!processorElement.isJsonObject()) {
                    continue;
                }
                
                JsonObject processor = processorElement.getAsJsonObject();
                
                // A leveled processor is unwrapped one level only: each level object is checked as
                // a spawner, while a leveled entry nested inside a level is ignored by
                // extractEntitiesFromProcessor.
                if (processor.has("type") && "leveled".equals(processor.get("type").getAsString())) {
                    if (processor.has("levels")) {
                        JsonArray levels = processor.getAsJsonArray("levels");
                        for (JsonElement levelElement : levels) {
                            if (!levelElement.isJsonObject()) {
                                continue;
                            }
                            JsonObject level = levelElement.getAsJsonObject();
                            this.extractEntitiesFromProcessor(level, entities);
                        }
                    }
                } else {
                    this.extractEntitiesFromProcessor(processor, entities);
                }
            }
        } catch (Exception e) {
            VaultMod.LOGGER.warn("Failed to parse spawner config {}: {}", file.getName(), e.getMessage());
        }
        
        return entities;
    }
    
    /**
     * Only processors whose type is spawner and whose output is an array contribute; each output
     * entry's elements object supplies entity ids through its keys, and the element values are not
     * read.
     */
    private void extractEntitiesFromProcessor(JsonObject processor, Set<ResourceLocation> entities) {
        if (!processor.has("type")) {
            return;
        }
        
        String type = processor.get("type").getAsString();
        if (!"spawner".equals(type) || !processor.has("output")) {
            return;
        }
        
        JsonElement output = processor.get("output");
        if (!output.isJsonArray()) {
            return;
        }
        
        for (JsonElement entryElement : output.getAsJsonArray()) {
            if (!entryElement.isJsonObject()) {
                continue;
            }
            
            JsonObject entry = entryElement.getAsJsonObject();
            if (!entry.has("elements")) {
                continue;
            }
            
            // If elements is not an object this throws, ending the whole file's parse through the
            // catch in parseSpawnerConfigFile.
            JsonObject elements = entry.getAsJsonObject("elements");
            for (String entityKey : elements.keySet()) {
                ResourceLocation entityId = parseEntityId(entityKey);
                if (entityId != null) {
                    entities.add(entityId);
                }
            }
        }
    }
    
    /**
     * Returns null for null, empty or unparseable keys so callers can skip them without failing
     * the file.
     */
    private ResourceLocation parseEntityId(String entityKey) {
        if (entityKey == null || entityKey.isEmpty()) {
            return null;
        }
        
        // Strip any NBT ({...}) or property ([...]) suffix from the key
        String cleanKey = entityKey.split("\\{")[0].split("\\[")[0].trim();
        
        // For example minecraft:zombie{Health:20} becomes minecraft:zombie before parsing; a key
        // that fails to parse gives null.
        try {
            return ResourceLocation.parse(cleanKey);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fills paletteToSpawnerConfigs from every registered palette key, keeping only reference
     * processors whose pool ids point at spawner configs.
     */
    private void mapPalettesToSpawnerConfigs() {
        for (PaletteKey key : VaultRegistry.PALETTE.getKeys()) {
            ResourceLocation paletteId = key.getId();
            
            // Every palette in the key's map contributes, so references from all of them are
            // merged under the single key id.
            for (Palette palette : key.getMap().values()) {
                if (palette == null) {
                    continue;
                }
                
                Set<ResourceLocation> spawnerRefs = new HashSet<>();
                
                // Check for reference processors to spawner configs
                for (TileProcessor processor : palette.getTileProcessors()) {
                    if (processor instanceof ReferenceTileProcessor reference) {
                        // Check if this reference points to a spawner config
                        reference.getPool().forEach((refId, weight) -> {
                            // The test is a substring match on the reference id's m_135815_
                            // string; pool weights are ignored.
                            if (refId.m_135815_().contains("spawners/")) {
                                spawnerRefs.add(refId);
                            }
                        });
                    }
                }
                
                if (!spawnerRefs.isEmpty()) {
                    this.paletteToSpawnerConfigs.computeIfAbsent(paletteId, k -> new HashSet<>())
                        .addAll(spawnerRefs);
                }
            }
        }
    }
    
    private void mapThemesToPalettes() {
        // Palettes come from two sources, the classic theme's start, room and tunnel template
        // pools and the theme's palette tags, and both are unioned into one set.
        for (ThemeKey themeKey : VaultRegistry.THEME.getKeys()) {
            ResourceLocation themeId = themeKey.getId();
            // Only the theme resolved for Version.latest() is examined; a key giving null is
            // skipped.
            Theme theme = themeKey.get(Version.latest());
            
            if (theme == null) {
                continue;
            }
            
            Set<ResourceLocation> palettes = new HashSet<>();
            
            if (theme instanceof ClassicVaultTheme classicTheme) {
                collectPalettesFromTemplatePool(classicTheme.getStarts(), palettes);
                collectPalettesFromTemplatePool(classicTheme.getRooms(), palettes);
                collectPalettesFromTemplatePool(classicTheme.getTunnels(), palettes);
            }
            
            // Weights in the palette tag lists are ignored; any palette listed with any weight
            // counts.
            theme.getPaletteTags().values().forEach(weightedList -> {
                weightedList.forEach((paletteId, weight) -> {
                    palettes.add(paletteId);
                });
            });
            
            if (!palettes.isEmpty()) {
                this.themeToPalettes.put(themeId, palettes);
            }
        }
    }
    
    /**
     * Adds the id of every palette attached to any entry of the pool at the latest version; a null
     * key or pool adds nothing.
     */
    private void collectPalettesFromTemplatePool(TemplatePoolKey poolKey, Set<ResourceLocation> palettes) {
        if (poolKey == null) {
            return;
        }
        
        TemplatePool pool = poolKey.get(Version.latest());
        if (pool == null) {
            return;
        }
        
        pool.iterate(entry -> {
            if (entry.getPalettes() != null) {
                for (PaletteKey palette : entry.getPalettes()) {
                    palettes.add(palette.getId());
                }
            }
            return true;
        });
    }
    
    /**
     * Themes are stored by name rather than by id, so two theme keys sharing a name appear once in
     * an entity's result.
     */
    private void buildEntityToThemesMap() {
        for (ThemeKey themeKey : VaultRegistry.THEME.getKeys()) {
            ResourceLocation themeId = themeKey.getId();
            String themeName = themeKey.getName();
            
            // Missing links at any level fall back to an empty set, so a theme with no palettes,
            // or palettes with no spawner references, adds nothing.
            Set<ResourceLocation> palettes = this.themeToPalettes.getOrDefault(themeId, Collections.emptySet());
            
            for (ResourceLocation paletteId : palettes) {
                Set<ResourceLocation> spawnerConfigs = this.paletteToSpawnerConfigs.getOrDefault(paletteId, Collections.emptySet());
                
                for (ResourceLocation spawnerConfig : spawnerConfigs) {
                    Set<ResourceLocation> entities = this.spawnerConfigToEntities.getOrDefault(spawnerConfig, Collections.emptySet());
                    for (ResourceLocation entityId : entities) {
                        // Sets absorb duplicates, so an entity reachable through several palettes
                        // or configs of one theme records that theme name once.
                        this.entityToThemes.computeIfAbsent(entityId, k -> new HashSet<>()).add(themeName);
                    }
                }
            }
        }
    }
}
