package selnenor.vault.client.gui.screen.block.skillaltar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.client.QuickfireKeys;
import selnenor.vault.core.data.adapter.IJsonAdapter;
import selnenor.vault.network.message.ClientboundSkillAltarMessage;
import selnenor.vault.options.VaultOption;
import selnenor.vault.options.VaultOptionsRegistry;
import selnenor.vault.skill.builds.SkillBuild;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Keeps each saved skill build's quickfire key bindings.
 *
 * <p>On save we snapshot the build's ability-to-key bindings; on load we write them back, taking
 * the keys over from whatever else had them. When a build carries no binding for an ability, the
 * ability keeps whatever key it has.
 *
 * <p>The bindings are kept in a client option file ({@code vault-settings/vaultSkillBuildKeybinds.json}),
 * stored separately for each local world or server.
 */
@OnlyIn(Dist.CLIENT)
public final class SkillBuildKeybinds {
    public static final Saved EMPTY = new Saved(Map.of());
    public static final Adapter ADAPTER = new Adapter();

    private static VaultOption<Saved> option;

    private SkillBuildKeybinds() {}

    /** Registers the option; called while the client options are being set up. */
    public static void registerOption() {
        option = VaultOptionsRegistry.register(
                "vault-settings/vaultSkillBuildKeybinds.json",
                VaultMod.id("skill_build_keybinds"),
                EMPTY,
                ADAPTER);
    }

    /**
     * Throws with a message rather than handing back null when this runs before registerOption.
     */
    public static VaultOption<Saved> option() {
        return Objects.requireNonNull(option,
                "The skill build keybind option is read before client setup registered it");
    }

    /** What the option file holds: each world's (local save or server) saved builds. */
    public record Saved(Map<String, WorldBuilds> worlds) {
        /**
         * Map.copyOf makes the map immutable and rejects null keys or values, so a Saved never
         * changes after it is built.
         */
        public Saved {
            worlds = Map.copyOf(worlds);
        }

        WorldBuilds world(String worldKey) {
            return worlds.getOrDefault(worldKey, WorldBuilds.EMPTY);
        }

        /**
         * Returns a new Saved. An empty world is removed instead of stored, so the file keeps no
         * empty entries.
         */
        Saved withWorld(String worldKey, WorldBuilds world) {
            Map<String, WorldBuilds> copy = new HashMap<>(worlds);

            if (world.isEmpty()) {
                copy.remove(worldKey);
            } else {
                copy.put(worldKey, world);
            }

            return new Saved(copy);
        }
    }

    /** One world's builds and their ability-to-key bindings; an empty world is dropped from the save. */
    public record WorldBuilds(Map<String, Map<String, QuickfireKeys.Binding>> bindingsByBuildId) {
        static final WorldBuilds EMPTY = new WorldBuilds(Map.of());

        /**
         * Copies both levels into immutable maps. Record equality then compares contents, which
         * the change check in onAltarEvent relies on.
         */
        public WorldBuilds {
            Map<String, Map<String, QuickfireKeys.Binding>> copy = new HashMap<>();
            bindingsByBuildId.forEach((buildId, bindings) -> copy.put(buildId, Map.copyOf(bindings)));
            bindingsByBuildId = Map.copyOf(copy);
        }

        boolean isEmpty() {
            return bindingsByBuildId.isEmpty();
        }

        /**
         * An empty bindings map is still stored under the build id, so the world stays non-empty.
         */
        WorldBuilds withBindings(String buildId, Map<String, QuickfireKeys.Binding> bindings) {
            Map<String, Map<String, QuickfireKeys.Binding>> copy = new HashMap<>(bindingsByBuildId);
            copy.put(buildId, bindings);
            return new WorldBuilds(copy);
        }

        WorldBuilds without(String buildId) {
            Map<String, Map<String, QuickfireKeys.Binding>> copy = new HashMap<>(bindingsByBuildId);
            copy.remove(buildId);
            return new WorldBuilds(copy);
        }
    }

    /**
     * Follows the skill altar's broadcasts: saving or replacing a build snapshots its keybinds,
     * loading its skills applies them, and a deleted build drops its keybinds. {@code availableBuilds}
     * is the build list the broadcast carries.
     */
    public static void onAltarEvent(ClientboundSkillAltarMessage.Event event, List<SkillBuild> availableBuilds) {
        // With no current world (no local server and no usable server address), the event is
        // ignored and nothing is saved.
        currentWorldKey().ifPresent(worldKey -> {
            Saved saved = option().getValue();
            WorldBuilds world = saved.world(worldKey);

            WorldBuilds changed = switch (event.kind()) {

                // Snapshot the bindings the build's abilities currently have.
                case SAVED, REPLACED -> world.withBindings(event.buildId(), bindingsOf(find(availableBuilds, event.buildId())));

                // Put the build's stored bindings back on the keys.
                case LOADED_SKILLS -> applyStoredBindings(world, event.buildId());

                // Removing the last build empties the world, and withWorld then drops it from the
                // save.
                case DELETED -> world.without(event.buildId());

                // Anything else changes nothing.
                default -> world;
            };

            // The option is written only when the contents differ. LOADED_SKILLS always returns
            // the same world, so loading never writes the file.
            if (!changed.equals(world)) {
                option().setValue(saved.withWorld(worldKey, changed));
            }
        });
    }

    /**
     * Writes a build's saved quickfire bindings back, taking the keys over from whatever else had
     * them. The stored state itself is left unchanged.
     */
    private static WorldBuilds applyStoredBindings(WorldBuilds world, String buildId) {
        // A build with no stored entry, or an empty one, leaves the current keys untouched.
        Map<String, QuickfireKeys.Binding> bindings = world.bindingsByBuildId().get(buildId);

        if (bindings != null && !bindings.isEmpty()) {
            QuickfireKeys.bindAllTakingKeysOver(bindings);
        }

        return world;
    }

    /**
     * A null build gives an empty map. Abilities with no group id or no current binding are left
     * out.
     */
    private static Map<String, QuickfireKeys.Binding> bindingsOf(@Nullable SkillBuild build) {
        Map<String, QuickfireKeys.Binding> bindings = new HashMap<>();

        if (build != null) {
            for (SkillBuild.AbilityPick pick : build.abilities()) {
                SkillAltarClientTrees.abilityGroupId(pick.specializationId()).ifPresent(abilityId -> {
                    QuickfireKeys.currentBinding(abilityId).ifPresent(binding -> bindings.put(abilityId, binding));
                });
            }
        }

        return bindings;
    }

    @Nullable
    private static SkillBuild find(List<SkillBuild> builds, String buildId) {
        // The first build whose id matches; null when the broadcast list has none.
        return builds.stream()
                .filter(build -> build.id().equals(buildId))
                .findFirst()
                .orElse(null);
    }

    /** The world whose builds this saves are for: the local world's save folder, or the server address. */
    private static Optional<String> currentWorldKey() {
        Minecraft minecraft = Minecraft.m_91087_();
        IntegratedServer localServer = minecraft.m_91092_();

        // A local server takes precedence over server data. The "world:" and "server:" prefixes
        // keep the two kinds of key apart.
        if (localServer != null) {
            // Keyed by the local world's folder name.
            Path folder = localServer.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName();
            // getFileName is null for a root path, and then there is no key.
            return Optional.ofNullable(folder).map(name -> "world:" + name);
        } else {
            ServerData server = minecraft.m_91089_();

            if (server != null && server.f_105363_ != null && !server.f_105363_.isBlank()) {
                // The address is trimmed and lower-cased, so " MyHost " and "myhost" share the key
                // "server:myhost".
                return Optional.of("server:" + server.f_105363_.strip().toLowerCase(Locale.ROOT));
            }
        }

        return Optional.empty();
    }

    public static final class Adapter implements IJsonAdapter<Saved, JsonElement, Object> {
        @Override
        public Optional<JsonElement> writeJson(@Nullable Saved value, Object context) {
            // A null value writes nothing.
            if (value == null) {
                return Optional.empty();
            }

            // Shape: {"worlds": {worldKey: {"builds": {buildId: {abilityId: binding}}}}}.
            JsonObject worldsJson = new JsonObject();

            value.worlds().forEach((worldKey, world) -> {
                JsonObject buildsJson = new JsonObject();

                world.bindingsByBuildId().forEach((buildId, bindings) -> {
                    JsonObject bindingsJson = new JsonObject();
                    bindings.forEach((abilityId, binding) -> bindingsJson.add(abilityId, binding.toJson()));
                    buildsJson.add(buildId, bindingsJson);
                });

                JsonObject worldJson = new JsonObject();
                worldJson.add("builds", buildsJson);
                worldsJson.add(worldKey, worldJson);
            });

            JsonObject json = new JsonObject();
            json.add("worlds", worldsJson);
            return Optional.of(json);
        }

        @Override
        public Optional<Saved> readJson(@Nullable JsonElement json, Object context) {
            // A missing or JSON-null element reads as absent, not as EMPTY.
            if (json == null || json.isJsonNull()) {
                return Optional.empty();
            }

            Map<String, WorldBuilds> worlds = new HashMap<>();
            // Any level that is missing or not an object throws IllegalArgumentException, and no
            // partial result is returned.
            JsonObject worldsJson = requireObject(requireObject(json, "skill build keybinds").get("worlds"), "worlds");

            for (Map.Entry<String, JsonElement> entry : worldsJson.entrySet()) {
                JsonObject worldJson = requireObject(entry.getValue(), "world " + entry.getKey());
                Map<String, Map<String, QuickfireKeys.Binding>> builds = new HashMap<>();
                JsonObject buildsJson = requireObject(worldJson.get("builds"), "builds of world " + entry.getKey());

                for (Map.Entry<String, JsonElement> buildEntry : buildsJson.entrySet()) {
                    Map<String, QuickfireKeys.Binding> bindings = new HashMap<>();
                    JsonObject bindingsJson = requireObject(buildEntry.getValue(), "build " + buildEntry.getKey());

                    for (Map.Entry<String, JsonElement> binding : bindingsJson.entrySet()) {
                        bindings.put(binding.getKey(), QuickfireKeys.Binding.fromJson(binding.getValue()));
                    }

                    builds.put(buildEntry.getKey(), bindings);
                }

                worlds.put(entry.getKey(), new WorldBuilds(builds));
            }

            return Optional.of(new Saved(worlds));
        }

        private static JsonObject requireObject(@Nullable JsonElement json, String what) {
            if (json instanceof JsonObject object) {
                return object;
            }

            throw new IllegalArgumentException("Expected a JSON object for the " + what + ", got: " + json);
        }
    }

    /**
     * The ability keys stored for one build in the current world, read off the option; empty when
     * there is no current world or nothing is stored.
     */
    public static Map<String, QuickfireKeys.Binding> bindingsFor(String buildId) {
        // Returns an immutable map, empty when no world key exists or nothing is stored.
        return currentWorldKey()
                .map(worldKey -> option().getValue().world(worldKey).bindingsByBuildId().getOrDefault(buildId, Map.of()))
                .orElse(Map.of());
    }
}
