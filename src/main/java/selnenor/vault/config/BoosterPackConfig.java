package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * Booster pack templates by id ("namespace:path"), each with the name a pack made from it shows.
 */
public class BoosterPackConfig extends Config {

    @Expose
    private Map<String, Template> templates;

    @Override
    public String getName() {
        return "booster_pack";
    }

    @Override
    protected void reset() {
        this.templates = new LinkedHashMap<>();
        this.templates.put("the_vault:default", new Template("Booster Pack"));
        this.templates.put("the_vault:greed", new Template("Greed Booster Pack"));
    }

    public Set<String> getIds() {
        return this.templates.keySet();
    }

    /** The pack name of a template, when it defines one. */
    public Optional<Component> getName(String id) {
        Template template = this.templates.get(id);
        return template == null || template.name == null ? Optional.empty() : Optional.of(new TextComponent(template.name));
    }

    public static class Template {
        @Expose
        @Nullable
        private String name;

        public Template(@Nullable String name) {
            this.name = name;
        }
    }
}
