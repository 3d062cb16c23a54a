/*
 * Extends the base theme with three optional pool ids that are read from and written to JSON next
 * to the base fields. Each getter turns its id into a registered template-pool key on every call,
 * not at load time.
 */
package selnenor.vault.core.world.generator.theme;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.vault.VaultRegistry;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A theme of classic grid vaults: besides its looks it names the template pools its starts, rooms
 * and tunnels are drawn from ("starts", "rooms", "tunnels" in its JSON).
 */
public class ClassicVaultTheme extends Theme {

    @Nullable
    private ResourceLocation starts;
    @Nullable
    private ResourceLocation rooms;
    @Nullable
    private ResourceLocation tunnels;

    public ClassicVaultTheme() {
    }

    /**
     * Shared by the three getters: a missing id gives null without touching the registry,
     * otherwise the registry's answer is returned as is.
     */
    @Nullable
    private static TemplatePoolKey pool(@Nullable ResourceLocation id) {
        return id == null ? null : VaultRegistry.TEMPLATE_POOL.getKey(id);
    }

    @Nullable
    public TemplatePoolKey getStarts() {
        return pool(this.starts);
    }

    @Nullable
    public TemplatePoolKey getRooms() {
        return pool(this.rooms);
    }

    @Nullable
    public TemplatePoolKey getTunnels() {
        return pool(this.tunnels);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // The ids are added only when the base writer produced an object, and a field whose
        // adapter writes nothing is left out of the JSON.
        return super.writeJson().map(json -> {
            Adapters.IDENTIFIER.asNullable().writeJson(this.starts).ifPresent(e -> json.add("starts", e));
            Adapters.IDENTIFIER.asNullable().writeJson(this.rooms).ifPresent(e -> json.add("rooms", e));
            Adapters.IDENTIFIER.asNullable().writeJson(this.tunnels).ifPresent(e -> json.add("tunnels", e));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        // A key that is absent or reads as nothing sets the field to null, so reading replaces any
        // ids set before.
        this.starts = Adapters.IDENTIFIER.asNullable().readJson(json.get("starts")).orElse(null);
        this.rooms = Adapters.IDENTIFIER.asNullable().readJson(json.get("rooms")).orElse(null);
        this.tunnels = Adapters.IDENTIFIER.asNullable().readJson(json.get("tunnels")).orElse(null);
    }
}
