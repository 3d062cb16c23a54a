package selnenor.vault.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;

/**
 * The descriptions shown for skills, prestige powers and greed nodes, by id, written as chat
 * component JSON (colour names from the colours config may be used as "$name").
 */
public class SkillDescriptionsConfig extends Config {

    @Expose
    private Map<String, JsonElement> descriptions;

    @Override
    public String getName() {
        return "skill_descriptions";
    }

    @Override
    protected void reset() {
        this.descriptions = new LinkedHashMap<>();
    }

    /** The description for the id; a short notice when the config has none or it does not parse. */
    public MutableComponent getDescriptionFor(String id) {
        JsonElement json = this.descriptions.get(id);
        if (json == null) {
            return new TextComponent("This skill has no description yet.");
        }
        JsonElement copy = json.deepCopy();
        if (ModConfigs.COLORS != null) {
            ModConfigs.COLORS.replaceColorStrings(copy);
        }
        try {
            MutableComponent component = Component.Serializer.m_130691_(copy);
            return component != null ? component : new TextComponent("");
        } catch (JsonParseException e) {
            VaultMod.LOGGER.error("Invalid description for skill {}", id, e);
            return new TextComponent("Invalid description for " + id);
        }
    }
}
