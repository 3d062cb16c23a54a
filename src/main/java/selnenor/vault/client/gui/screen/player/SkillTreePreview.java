package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.QuickfireKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * Node content for a skill tree that is viewed rather than invested: tooltip lines through
 * {@link #tooltipLines(String)}, click handling, per-node counts and ability bindings.
 */
public interface SkillTreePreview {

    List<Line> tooltipLines(String nodeId);

    void onNodeClicked(String nodeId);

    /** Count for the node, or a negative value for none. */
    default int nodeCount(String nodeId) {
        return -1;
    }

    /** Whether the node can be selected. */
    default boolean isNodeSelectable(String nodeId) {
        return true;
    }

    /** Key binding for the given ability family; unbound by default. */
    default QuickfireKeys.Binding abilityBinding(String family) {
        return QuickfireKeys.Binding.UNBOUND;
    }

    /**
     * Tooltip rows for a node: the title first, then one row per line in its colour.
     */
    default List<Component> tooltipComponents(String nodeId, String title) {
        List<Component> components = new ArrayList<>();
        components.add(new TextComponent(title));
        // Each line is styled with its own rgb. The title row keeps the default style.
        for (Line line : tooltipLines(nodeId)) {
            components.add(new TextComponent(line.text()).m_130938_(style -> style.m_178520_(line.rgb())));
        }
        return components;
    }

    /** One row of node content; {@code rgb} is its text colour. */
    record Line(String text, int rgb) {}
}
