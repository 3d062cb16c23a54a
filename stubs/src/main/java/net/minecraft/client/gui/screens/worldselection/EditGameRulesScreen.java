// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.worldselection.EditGameRulesScreen (only what the mod uses).
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameRules;

/**
 * Unlike the game, this screen builds no rule list and no done or cancel buttons, so closing is
 * its only way to answer the callback.
 */
public class EditGameRulesScreen extends Screen {
    private final Consumer<Optional<GameRules>> exitCallback;
    private final GameRules gameRules;

    public EditGameRulesScreen(GameRules gameRules, Consumer<Optional<GameRules>> exitCallback) {
        super(new TranslatableComponent("editGamerule.title"));
        this.gameRules = gameRules;
        this.exitCallback = exitCallback;
    }

    @Override
    public void m_7379_() {
        this.exitCallback.accept(Optional.empty());
    }

    public abstract static class RuleEntry extends ContainerObjectSelectionList.Entry<RuleEntry> {
        final List<FormattedCharSequence> tooltip;

        public RuleEntry(List<FormattedCharSequence> tooltip) {
            this.tooltip = tooltip;
        }
    }

    public abstract class GameRuleEntry extends RuleEntry {
        protected final Component f_101138_;

        public GameRuleEntry(List<FormattedCharSequence> tooltip, Component label) {
            super(tooltip);
            this.f_101138_ = label;
        }
    }

    public class BooleanRuleEntry extends GameRuleEntry {
        private final CycleButton<Boolean> f_101098_;

        public BooleanRuleEntry(Component label, List<FormattedCharSequence> tooltip, String name, GameRules.BooleanValue value) {
            super(tooltip, label);
            this.f_101098_ = CycleButton.m_168916_(value.m_46223_()).m_168929_()
                    .m_168936_(10, 5, 44, 20, label, (button, newValue) -> value.m_46246_(newValue, null));
        }

        /**
         * The game also draws the rule's label at the row's left before the toggle; this stub
         * draws only the toggle.
         */
        @Override
        public void m_6311_(PoseStack poseStack, int index, int top, int left, int width, int height, int mouseX,
                            int mouseY, boolean isMouseOver, float partialTick) {
            this.f_101098_.f_93620_ = left + width - 45;
            this.f_101098_.f_93621_ = top;
            this.f_101098_.m_6305_(poseStack, mouseX, mouseY, partialTick);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return List.of(this.f_101098_);
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return List.of(this.f_101098_);
        }
    }
}
