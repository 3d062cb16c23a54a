package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.world.data.PlayerTitlesData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;

/**
 * The titles players can wear before (prefix) or after (suffix) their name. Each title may show
 * differently in the tab list and in chat.
 */
public class PlayerTitlesConfig extends Config {

    @Expose
    private Map<String, Title> prefixes;
    @Expose
    private Map<String, Title> suffixes;

    @Override
    public String getName() {
        return "player_titles";
    }

    @Override
    protected void reset() {
        this.prefixes = new LinkedHashMap<>();
        this.suffixes = new LinkedHashMap<>();
        this.prefixes.put("omega", title("Omega", "#55FF55"));
        this.prefixes.put("vault_hunter", title("Vault Hunter", "#FFAA00"));
        this.suffixes.put("of_doom", title("of Doom", "#AA0000"));
        this.suffixes.put("the_greedy", title("the Greedy", "#FFD700"));
    }

    private static Title title(String text, String color) {
        Title title = new Title();
        title.put(PlayerTitlesData.Type.TAB_LIST, new Display(text, color));
        title.put(PlayerTitlesData.Type.CHAT, new Display(text, color));
        return title;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        if (this.prefixes == null) {
            this.prefixes = new LinkedHashMap<>();
        }
        if (this.suffixes == null) {
            this.suffixes = new LinkedHashMap<>();
        }
    }

    /** The config's own map of titles for the affix; changes to it are written by writeConfig. */
    public Map<String, Title> getAll(Affix affix) {
        return affix == Affix.PREFIX ? this.prefixes : this.suffixes;
    }

    public Optional<Title> get(Affix affix, String titleId) {
        return Optional.ofNullable(this.getAll(affix).get(titleId));
    }

    public enum Affix {
        PREFIX,
        SUFFIX
    }

    /** A title's look per place it is shown. */
    public static class Title extends LinkedHashMap<PlayerTitlesData.Type, Display> {
        @Nullable
        public Display getDisplay(PlayerTitlesData.Type type) {
            return this.get(type);
        }
    }

    /** The text of a title and its colour ("#RRGGBB" or a chat colour name; none for plain). */
    public static class Display {
        @Expose
        private String text;
        @Expose
        @Nullable
        private String color;

        public Display(String text, @Nullable String color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return this.text;
        }

        @Nullable
        public String getColor() {
            return this.color;
        }

        /** The text coloured as configured; empty when there is no text. */
        public Optional<MutableComponent> getComponent() {
            if (this.text == null) {
                return Optional.empty();
            }
            MutableComponent component = new TextComponent(this.text);
            TextColor textColor = this.color == null ? null : TextColor.m_131268_(this.color);
            if (textColor != null) {
                component.m_6270_(Style.f_131099_.m_131148_(textColor));
            }
            return Optional.of(component);
        }
    }
}
