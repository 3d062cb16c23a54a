// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.ClickEvent (only what the mod uses).
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action m_130622_() {
        return this.action;
    }

    /** getValue */
    public String m_130623_() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ClickEvent other && this.action == other.action && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.action, this.value);
    }

    /**
     * In Minecraft each Action also records whether a server may send it, and OPEN_FILE may not;
     * this stub keeps only the name.
     */
    public enum Action {
        OPEN_URL("open_url"),
        OPEN_FILE("open_file"),
        RUN_COMMAND("run_command"),
        SUGGEST_COMMAND("suggest_command"),
        CHANGE_PAGE("change_page"),
        COPY_TO_CLIPBOARD("copy_to_clipboard");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        /** getName */
        public String m_130648_() {
            return this.name;
        }

        public static Action byName(String name) {
            for (Action a : values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }
}
