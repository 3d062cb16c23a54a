/*
 * Event for a modifier discovered at a workbench. It carries the level, player, block position,
 * chosen modifier and the list of available modifiers. invoke wraps these in Data and returns the
 * parent Event's invoke result. Only the chosen modifier can be replaced, through setModifier; the
 * other fields are final.
 */
package selnenor.vault.core.event.common;

import selnenor.vault.container.modifier.DiscoverableModifier;
import selnenor.vault.core.event.Event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DiscoveredModifierWorkbenchEvent extends Event<DiscoveredModifierWorkbenchEvent, DiscoveredModifierWorkbenchEvent.Data> {
    public DiscoveredModifierWorkbenchEvent() {
    }

    protected DiscoveredModifierWorkbenchEvent(DiscoveredModifierWorkbenchEvent parent) {
        super(parent);
    }

    @Override
    public DiscoveredModifierWorkbenchEvent createChild() {
        return new DiscoveredModifierWorkbenchEvent(this);
    }

    public Data invoke(Level level, Player player, BlockPos pos, DiscoverableModifier modifier, List<DiscoverableModifier> availableModifiers) {
        return this.invoke(new Data(level, player, pos, modifier, availableModifiers));
    }

    public static class Data {
        private final Level level;
        private final Player player;
        private final BlockPos pos;
        /**
         * Not final, so listeners can swap the chosen modifier through setModifier.
         */
        private DiscoverableModifier modifier;
        /**
         * Keeps the caller's own list reference, so edits made through getAvailableModifiers
         * change the caller's list.
         */
        private final List<DiscoverableModifier> availableModifiers;

        public Data(Level level, Player player, BlockPos pos, DiscoverableModifier modifier, List<DiscoverableModifier> availableModifiers) {
            this.level = level;
            this.player = player;
            this.pos = pos;
            this.modifier = modifier;
            this.availableModifiers = availableModifiers;
        }

        public Level getLevel() {
            return this.level;
        }

        public Player getPlayer() {
            return this.player;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public DiscoverableModifier getModifier() {
            return this.modifier;
        }

        public List<DiscoverableModifier> getAvailableModifiers() {
            return this.availableModifiers;
        }

        /**
         * Accepts any value, including null; nothing here ties the new value to
         * availableModifiers.
         */
        public void setModifier(DiscoverableModifier modifier) {
            this.modifier = modifier;
        }
    }
}
