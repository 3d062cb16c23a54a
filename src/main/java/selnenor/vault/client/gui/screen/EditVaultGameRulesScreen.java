/*
 * Shows a scrollable editor for the mod's vault game rules and writes each change straight into
 * the GameRules object passed in, then reports back through a callback. RuleList builds one row
 * per rule: a bold header, then boolean rows with a toggle, integer rows with a text box, and enum
 * rows with a cycling button. Integer rows report text that fails to parse back to the screen. The
 * screen keeps a set of invalid rows and disables Done while that set is non-empty. Each frame the
 * screen clears its tooltip, lets the list render and pick the hovered row's tooltip, then draws
 * that tooltip last so it sits above everything.
 */
package selnenor.vault.client.gui.screen;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtonWidget;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.world.EnumGameRuleValue;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.VaultCrystalMode;
import selnenor.vault.world.VaultCrystalRecipeScaling;
import selnenor.vault.world.VaultDeathRestore;
import selnenor.vault.world.VaultExperience;
import selnenor.vault.world.VaultLoot;
import selnenor.vault.world.VaultMode;
import selnenor.vault.world.VaultPartyExpSharing;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class EditVaultGameRulesScreen extends Screen {
    /**
     * Receives Optional.of(gameRules) from Done, and Optional.empty() from the left-hand button
     * and from m_7379_.
     */
    private final Consumer<Optional<GameRules>> exitCallback;
    /**
     * Rebuilt on every m_7856_ call, so it always reflects the current screen width and height.
     */
    private RuleList rules;
    /**
     * Integer rows whose text the rule rejected. Done stays inactive while this holds any entry,
     * and a row leaves the set as soon as its text parses again.
     */
    private final Set<EditVaultGameRulesScreen.RuleEntry> invalidEntries = Sets.newHashSet();
    private Button doneButton;
    /**
     * Reset to null at the start of each render and filled in by RuleList.m_6305_ only while a row
     * with a tooltip is hovered.
     */
    @Nullable
    private List<FormattedCharSequence> tooltip;
    /**
     * The same instance the row widgets write into, so it already holds every edit by the time
     * Done passes it on.
     */
    private final GameRules gameRules;

    public EditVaultGameRulesScreen(GameRules pGameRules, Consumer<Optional<GameRules>> pExitCallback) {
        super(new TranslatableComponent("editVaultGamerule.title"));
        this.gameRules = pGameRules;
        this.exitCallback = pExitCallback;
    }

    /**
     * Sets a flag on f_91068_ that m_7861_ clears again. It builds the list after super.m_7856_()
     * because RuleList and its rows read f_96541_, f_96543_ and f_96544_.
     */
    protected void m_7856_() {
        this.f_96541_.f_91068_.m_90926_(true);
        super.m_7856_();
        this.rules = new EditVaultGameRulesScreen.RuleList(this.gameRules);
        // The list is added only as an event listener; m_6305_ renders it by hand so that it is
        // drawn before the title and the buttons.
        this.m_7787_(this.rules);
        // Both buttons are 150 wide at height - 29. Done starts at width/2 - 155 and this button
        // at width/2 + 5, leaving a 10-pixel gap. With a width of 400, Done spans 45 to 195 and
        // this button spans 205 to 355.
        this.m_142416_(new VaultButtonWidget(this.f_96543_ / 2 - 155 + 160, this.f_96544_ - 29, 150, 20, CommonComponents.f_130656_, (button) -> {
            this.exitCallback.accept(Optional.empty());
        }, VaultButtonTint.NEUTRAL));
        // The returned widget is kept so that updateDoneButton can toggle whether it is active.
        this.doneButton = this.m_142416_(new VaultButtonWidget(this.f_96543_ / 2 - 155, this.f_96544_ - 29, 150, 20, CommonComponents.f_130655_, (button) -> {
            this.exitCallback.accept(Optional.of(this.gameRules));
        }, VaultButtonTint.CONFIRM));
    }

    public void m_7861_() {
        this.f_96541_.f_91068_.m_90926_(false);
    }

    /**
     * Hands back an empty Optional, as the left-hand button does. Rule values already edited in
     * gameRules are not touched here.
     */
    public void m_7379_() {
        this.exitCallback.accept(Optional.empty());
    }

    /**
     * Order matters: the tooltip is cleared, the list may set a new one while rendering, then the
     * title and widgets are drawn, and the tooltip is drawn last so nothing covers it.
     */
    public void m_6305_(PoseStack pPoseStack, int pMouseX, int pMouseY, float pPartialTick) {
        this.tooltip = null;
        this.rules.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
        m_93215_(pPoseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);
        super.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
        if (this.tooltip != null) {
            this.m_96617_(pPoseStack, this.tooltip, pMouseX, pMouseY);
        }
    }

    /**
     * Package-private hook that RuleList calls during its own render with the hovered row's
     * tooltip, which may be null.
     */
    void setTooltip(@Nullable List<FormattedCharSequence> pTooltip) {
        this.tooltip = pTooltip;
    }

    /**
     * Reads the whole set rather than counting, so repeated marks or clears of the same row never
     * let the button state drift.
     */
    private void updateDoneButton() {
        this.doneButton.f_93623_ = this.invalidEntries.isEmpty();
    }

    /**
     * Safe to call on every keystroke, because the HashSet ignores an entry that is already
     * present.
     */
    void markInvalid(EditVaultGameRulesScreen.RuleEntry pRuleEntry) {
        this.invalidEntries.add(pRuleEntry);
        this.updateDoneButton();
    }

    /**
     * Removing an entry that is not in the set changes nothing, but the button state is still
     * refreshed.
     */
    void clearInvalid(EditVaultGameRulesScreen.RuleEntry pRuleEntry) {
        this.invalidEntries.remove(pRuleEntry);
        this.updateDoneButton();
    }

    /**
     * Header row with no tooltip, no children and nothing to click. It only draws its label
     * centred at top + 5 and narrates it as a title.
     */
    @OnlyIn(Dist.CLIENT)
    public class CategoryRuleEntry extends EditVaultGameRulesScreen.RuleEntry {
        final Component label;

        public CategoryRuleEntry(Component pLabel) {
            // Passing null means hovering a header leaves the screen tooltip null, so nothing is
            // shown.
            super(null);
            this.label = pLabel;
        }

        public void m_6311_(PoseStack pPoseStack, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pIsMouseOver, float pPartialTick) {
            GuiComponent.m_93215_(pPoseStack, EditVaultGameRulesScreen.this.f_96541_.f_91062_, this.label, pLeft + pWidth / 2, pTop + 5, 16777215);
        }

        public List<? extends GuiEventListener> m_6702_() {
            return ImmutableList.of();
        }

        public List<? extends NarratableEntry> m_142437_() {
            // Narrated only when hovered, and it reports the header label as the title element.
            return ImmutableList.of(new NarratableEntry() {
                public NarratableEntry.NarrationPriority m_142684_() {
                    return NarratableEntry.NarrationPriority.HOVERED;
                }

                public void m_142291_(NarrationElementOutput pNarrationElementOutput) {
                    pNarrationElementOutput.m_169146_(NarratedElementType.TITLE, CategoryRuleEntry.this.label);
                }
            });
        }
    }

    /**
     * Row for an on/off rule. The toggle is built from the rule's value when the row is created
     * and writes back on every click.
     */
    @OnlyIn(Dist.CLIENT)
    public class BooleanRuleEntry extends EditVaultGameRulesScreen.GameRuleEntry {
        private final CycleButton<Boolean> checkbox;

        public BooleanRuleEntry(Component pLabel, List<FormattedCharSequence> pTooltip, String description, GameRules.BooleanValue value) {
            super(pTooltip, pLabel);
            // The narration lambda appends a newline and the description string itself, which is
            // the key with ".description" added and not a translated text.
            this.checkbox = CycleButton.m_168916_(value.m_46223_())
                    .m_168929_()
                    .m_168959_(button -> button.m_168904_().m_130946_("\n").m_130946_(description))
                    .m_168936_(10, 5, 44, 20, pLabel, (button, newValue) -> {
                        // Writes the new value straight into the live rule, passing null as the
                        // second argument, so the change lands in gameRules at once.
                        value.m_46246_(newValue, null);
                    });
            this.children.add(this.checkbox);
        }

        /**
         * Position is set each frame because the list gives a new top and left while scrolling.
         * The 44-wide toggle sits at left + width - 45, so it ends one pixel inside the row.
         */
        public void m_6311_(PoseStack pPoseStack, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pIsMouseOver, float pPartialTick) {
            this.renderLabel(pPoseStack, pTop, pLeft);
            this.checkbox.f_93620_ = pLeft + pWidth - 45;
            this.checkbox.f_93621_ = pTop;
            this.checkbox.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
        }
    }

    /**
     * Shared base for editable rows. It wraps the label once and exposes a single children list as
     * both the input targets and the narration sources.
     */
    @OnlyIn(Dist.CLIENT)
    public abstract class GameRuleEntry extends EditVaultGameRulesScreen.RuleEntry {
        private final List<FormattedCharSequence> label;
        /**
         * Subclasses add their widget in the constructor, and the list reaches it for clicks, keys
         * and narration through this list.
         */
        protected final List<AbstractWidget> children = Lists.newArrayList();

        public GameRuleEntry(List<FormattedCharSequence> pTooltip, Component pLabel) {
            super(pTooltip);
            // Wraps the label to 175 pixels using the outer screen's font, which is why this class
            // cannot be static.
            this.label = EditVaultGameRulesScreen.this.f_96541_.f_91062_.m_92923_(pLabel, 175);
        }

        public List<? extends GuiEventListener> m_6702_() {
            return this.children;
        }

        public List<? extends NarratableEntry> m_142437_() {
            return this.children;
        }

        /**
         * Callers pass (top, left), so pX is the row top and pY the row left. One wrapped line is
         * drawn at y = top + 5. Two or more lines are drawn at y = top and y = top + 10, and any
         * line past the second is not drawn. An empty list draws nothing.
         */
        protected void renderLabel(PoseStack pPoseStack, int pX, int pY) {
            if (this.label.size() == 1) {
                EditVaultGameRulesScreen.this.f_96541_.f_91062_.m_92877_(pPoseStack, this.label.get(0), (float)pY, (float)(pX + 5), 16777215);
            } else if (this.label.size() >= 2) {
                EditVaultGameRulesScreen.this.f_96541_.f_91062_.m_92877_(pPoseStack, this.label.get(0), (float)pY, (float)pX, 16777215);
                EditVaultGameRulesScreen.this.f_96541_.f_91062_.m_92877_(pPoseStack, this.label.get(1), (float)pY, (float)(pX + 10), 16777215);
            }
        }
    }

    /**
     * Row for a whole-number rule, edited as text and checked on every change.
     */
    @OnlyIn(Dist.CLIENT)
    public class IntegerRuleEntry extends EditVaultGameRulesScreen.GameRuleEntry {
        private final EditBox input;

        public IntegerRuleEntry(Component pLabel, List<FormattedCharSequence> pTooltip, String description, GameRules.IntegerValue value) {
            super(pTooltip, pLabel);
            // The box is 42 wide, and its message is the label, a newline, the raw description key
            // and a final newline.
            this.input = new EditBox(EditVaultGameRulesScreen.this.f_96541_.f_91062_, 10, 5, 42, 20, pLabel.m_6881_().m_130946_("\n").m_130946_(description).m_130946_("\n"));
            // Filled before the responder is attached, so loading the starting text does not mark
            // the row invalid.
            this.input.m_94144_(Integer.toString(value.m_46288_()));
            this.input.m_94151_(text -> {
                // When the rule accepts the text the row gets the normal text color and leaves the
                // invalid set. Otherwise it turns the other color and joins the set, which
                // disables Done.
                if (value.m_46314_(text)) {
                    this.input.m_94202_(14737632);
                    EditVaultGameRulesScreen.this.clearInvalid(this);
                } else {
                    this.input.m_94202_(16711680);
                    EditVaultGameRulesScreen.this.markInvalid(this);
                }
            });
            this.children.add(this.input);
        }

        /**
         * The 42-wide box is placed at left + width - 44, which leaves a two-pixel gap on its
         * right.
         */
        public void m_6311_(PoseStack pPoseStack, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pIsMouseOver, float pPartialTick) {
            this.renderLabel(pPoseStack, pTop, pLeft);
            this.input.f_93620_ = pLeft + pWidth - 44;
            this.input.f_93621_ = pTop;
            this.input.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
        }
    }

    /**
     * Static base for every row, holding only the tooltip that RuleList hands to the screen while
     * the row is hovered.
     */
    @OnlyIn(Dist.CLIENT)
    public abstract static class RuleEntry extends ContainerObjectSelectionList.Entry<EditVaultGameRulesScreen.RuleEntry> {
        @Nullable
        final List<FormattedCharSequence> tooltip;

        public RuleEntry(@Nullable List<FormattedCharSequence> pTooltip) {
            this.tooltip = pTooltip;
        }
    }

    /**
     * Fixed rule list for the screen, built in a set order: one header, 15 boolean rows, 5 integer
     * rows and 8 enum rows.
     */
    @OnlyIn(Dist.CLIENT)
    public class RuleList extends ContainerObjectSelectionList<EditVaultGameRulesScreen.RuleEntry> {
        public RuleList(GameRules pGameRules) {
            // Rows are 24 high, and the list runs from y = 43 to height - 32. With a height of
            // 240, that is 43 to 208, which keeps the list above the buttons at height - 29.
            super(
                    EditVaultGameRulesScreen.this.f_96541_,
                    EditVaultGameRulesScreen.this.f_96543_,
                    EditVaultGameRulesScreen.this.f_96544_,
                    43,
                    EditVaultGameRulesScreen.this.f_96544_ - 32,
                    24
            );
            // The header goes in first, so it always sits at the top, above every rule row.
            this.m_7085_((EditVaultGameRulesScreen.RuleEntry) new EditVaultGameRulesScreen.CategoryRuleEntry(
                    new TranslatableComponent("gamerule.category.vault")
                            .m_130944_(ChatFormatting.BOLD, ChatFormatting.GOLD)
            ));
            // Boolean rows come next, in the order of these calls, which is the order on screen.
            this.addBooleanRule(pGameRules, ModGameRules.FINAL_VAULT_ALLOW_PARTY);
            this.addBooleanRule(pGameRules, ModGameRules.JOIN_REQUIRE_PARTY);
            this.addBooleanRule(pGameRules, ModGameRules.ALLOW_WAYPOINTS);
            this.addBooleanRule(pGameRules, ModGameRules.NO_OP_DIFFICULTY);
            this.addBooleanRule(pGameRules, ModGameRules.PRINT_SAVE_DATA_TIMING);
            this.addBooleanRule(pGameRules, ModGameRules.BOOST_PENALTY);
            this.addBooleanRule(pGameRules, ModGameRules.QUEST_EXPERT_MODE);
            this.addBooleanRule(pGameRules, ModGameRules.ALLOW_MENTOR_BREW);
            this.addBooleanRule(pGameRules, ModGameRules.ALLOW_KNOWLEDGE_BREW);
            this.addBooleanRule(pGameRules, ModGameRules.WEIGHTED_ARTIFACTS);
            this.addBooleanRule(pGameRules, ModGameRules.PRELOAD_TEMPLATES);
            this.addBooleanRule(pGameRules, ModGameRules.SPECTATOR_PARTY_ONLY);
            this.addBooleanRule(pGameRules, ModGameRules.PARTY_MAP_SHARING);
            this.addBooleanRule(pGameRules, ModGameRules.LOCKER);
            this.addBooleanRule(pGameRules, ModGameRules.VAULT_DOLL_AI);
            // The integer rows follow the booleans, each built the same way by addIntegerRule.
            this.addIntegerRule(pGameRules, ModGameRules.HERALD_MIN_LEVEL);
            this.addIntegerRule(pGameRules, ModGameRules.TEAM_MAX_SIZE);
            this.addIntegerRule(pGameRules, ModGameRules.TEMPLATE_CACHE_SIZE);
            this.addIntegerRule(pGameRules, ModGameRules.VAULT_TIMER);
            this.addIntegerRule(pGameRules, ModGameRules.LEVEL_LOCK);
            // The enum rows come last. Each create method passes its own option list, its fallback
            // value and a setter for its rule type.
            this.m_7085_(this.createVaultModeEntry(pGameRules));
            this.m_7085_(this.createDeathRestoreEntry(pGameRules));
            this.m_7085_(this.createVaultLootEntry(pGameRules));
            this.m_7085_(this.createVaultExperienceEntry(pGameRules));
            this.m_7085_(this.createVaultCrystalModeEntry(pGameRules));
            this.m_7085_(this.createVaultCrystalRecipeScalingEntry(pGameRules));
            this.m_7085_(this.createVaultPartyExpSharingEntry(pGameRules));
            this.m_7085_(this.createSpectatorModeEntry(pGameRules));
        }

        /**
         * Reads the rule's value twice, once to get its text for the default line in the tooltip
         * and once to give the row the live value it will write to.
         */
        private void addBooleanRule(GameRules gameRules, GameRules.Key<GameRules.BooleanValue> key) {
            Component label = new TranslatableComponent(key.m_46331_());
            // This is the plain key string with ".description" added. It is passed on untranslated
            // and later appended to the widget's narration.
            String description = key.m_46331_() + ".description";
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            this.m_7085_(EditVaultGameRulesScreen.this.new BooleanRuleEntry(label, tooltip, description, gameRules.m_46170_(key)));
        }

        /**
         * Same as addBooleanRule, but for integer values, and it creates an IntegerRuleEntry.
         */
        private void addIntegerRule(GameRules gameRules, GameRules.Key<GameRules.IntegerValue> key) {
            Component label = new TranslatableComponent(key.m_46331_());
            String description = key.m_46331_() + ".description";
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            this.m_7085_(EditVaultGameRulesScreen.this.new IntegerRuleEntry(label, tooltip, description, gameRules.m_46170_(key)));
        }

        /**
         * Builds the tooltip lines. The first is the m_46328_ key in yellow, then the description
         * wrapped to 150 pixels if its translation exists, then the grey default line. A
         * description that wraps to 2 lines gives 4 lines in all; without one, only the key and
         * default lines remain.
         */
        private List<FormattedCharSequence> createTooltip(GameRules.Key<?> key, String defaultValue) {
            Component keyComponent = new TextComponent(key.m_46328_()).m_130940_(ChatFormatting.YELLOW);
            // The value text passed in is the rule's value at the moment the row is built, not a
            // fixed default.
            Component defaultComponent = new TranslatableComponent("editGamerule.default", new Object[]{new TextComponent(defaultValue)}).m_130940_(ChatFormatting.GRAY);
            String descriptionKey = key.m_46331_() + ".description";
            // The description is looked up under m_46331_ with ".description" added, while the
            // header line shows the other key string from m_46328_.
            if (I18n.m_118936_(descriptionKey)) {
                ImmutableList.Builder<FormattedCharSequence> builder = ImmutableList.builder();
                builder.add(keyComponent.m_7532_());
                Component descriptionComponent = new TranslatableComponent(descriptionKey);
                EditVaultGameRulesScreen.this.f_96547_.m_92923_(descriptionComponent, 150).forEach(builder::add);
                return builder.add(defaultComponent.m_7532_()).build();
            } else {
                return ImmutableList.of(keyComponent.m_7532_(), defaultComponent.m_7532_());
            }
        }

        /**
         * SpectatorMode.OFF is the fallback shown if the current value cannot be read, and every
         * enum constant is offered.
         */
        private EditVaultGameRulesScreen.RuleEntry createSpectatorModeEntry(GameRules gameRules) {
            GameRules.Key<SpectatorMode.GameRuleValue> key = ModGameRules.SPECTATOR_MODE;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(SpectatorMode.values()),
                    SpectatorMode.OFF,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Unlike the other enum rows, this one writes through set rather than setMode.
         * VaultDeathRestore.DEATH is the fallback.
         */
        private EditVaultGameRulesScreen.RuleEntry createDeathRestoreEntry(GameRules gameRules) {
            GameRules.Key<EnumGameRuleValue<VaultDeathRestore>> key = ModGameRules.DEATH_RESTORE;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultDeathRestore.values()),
                    VaultDeathRestore.DEATH,
                    restore -> new TextComponent(restore.name()),
                    selectedRestore -> gameRules.m_46170_(key).set(selectedRestore, null)
            );
        }

        /**
         * Only the modes for which isSelectable returns true are offered. The current value is
         * still read from the rule and used as the starting value, even if it is not one of them.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultModeEntry(GameRules gameRules) {
            GameRules.Key<VaultMode.GameRuleValue> key = ModGameRules.MODE;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.stream(VaultMode.values()).filter(VaultMode::isSelectable).toList(),
                    VaultMode.NORMAL,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Offers every VaultLoot constant, with NORMAL as the fallback starting value.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultLootEntry(GameRules gameRules) {
            GameRules.Key<VaultLoot.GameRuleValue> key = ModGameRules.LOOT;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultLoot.values()),
                    VaultLoot.NORMAL,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Offers every VaultExperience constant, with NORMAL as the fallback starting value.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultExperienceEntry(GameRules gameRules) {
            GameRules.Key<VaultExperience.GameRuleValue> key = ModGameRules.EXPERIENCE;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultExperience.values()),
                    VaultExperience.NORMAL,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Offers every VaultCrystalMode constant, with NORMAL as the fallback starting value.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultCrystalModeEntry(GameRules gameRules) {
            GameRules.Key<VaultCrystalMode.GameRuleValue> key = ModGameRules.CRYSTAL_MODE;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultCrystalMode.values()),
                    VaultCrystalMode.NORMAL,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Offers every VaultCrystalRecipeScaling constant, with NORMAL as the fallback starting
         * value.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultCrystalRecipeScalingEntry(GameRules gameRules) {
            GameRules.Key<VaultCrystalRecipeScaling.GameRuleValue> key = ModGameRules.CRYSTAL_RECIPE_SCALING;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultCrystalRecipeScaling.values()),
                    VaultCrystalRecipeScaling.NORMAL,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * DISABLED is the fallback here, rather than NORMAL as in most of the other enum rows.
         */
        private EditVaultGameRulesScreen.RuleEntry createVaultPartyExpSharingEntry(GameRules gameRules) {
            GameRules.Key<VaultPartyExpSharing.GameRuleValue> key = ModGameRules.PARTY_EXP_SHARING;
            Component label = new TranslatableComponent(key.m_46331_());
            List<FormattedCharSequence> tooltip = this.createTooltip(key, gameRules.m_46170_(key).m_5831_());
            return EditVaultGameRulesScreen.this.new EnumRuleEntry<>(
                    label,
                    tooltip,
                    key.m_46331_() + ".description",
                    gameRules.m_46170_(key),
                    Arrays.asList(VaultPartyExpSharing.values()),
                    VaultPartyExpSharing.DISABLED,
                    mode -> new TextComponent(mode.name()),
                    selectedMode -> gameRules.m_46170_(key).setMode(selectedMode, null)
            );
        }

        /**
         * Renders the rows first, then sets the screen tooltip from the row that m_168795_
         * returns. When it returns null, the tooltip cleared at the start of the screen render
         * stays null.
         */
        public void m_6305_(PoseStack pPoseStack, int pMouseX, int pMouseY, float pPartialTick) {
            super.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
            EditVaultGameRulesScreen.RuleEntry hovered = this.m_168795_();
            if (hovered != null) {
                EditVaultGameRulesScreen.this.setTooltip(hovered.tooltip);
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    public class EnumRuleEntry<T> extends EditVaultGameRulesScreen.GameRuleEntry {
        private final CycleButton<T> cycleButton;

        public <V extends GameRules.Value<V>> EnumRuleEntry(
                Component pLabel,
                List<FormattedCharSequence> pTooltip,
                String description,
                V value,
                List<T> options,
                T defaultValue,
                Function<T, Component> nameGetter,
                Consumer<T> setter
        ) {
            super(pTooltip, pLabel);
            // Starts as the fallback, so the button still gets a valid starting value if the
            // reflective read below fails or yields null.
            T currentValue = defaultValue;

            // The rule value types share no common getter, so the current value is read reflectively
            try {
                // Looks up a public no-argument method named "get" on the runtime class. A missing
                // method, an exception thrown by the call, or a result of the wrong type all end
                // in the catch block.
                Method getMethod = value.getClass().getMethod("get");
                @SuppressWarnings("unchecked")
                T result = (T) getMethod.invoke(value);
                if (result != null) {
                    currentValue = result;
                }
            } catch (Exception e) {
                // Only the message is logged, and the row carries on with defaultValue.
                VaultMod.LOGGER.error("Failed to get current value: " + e.getMessage());
            }
            // The button shows only the value, not a "label: value" text. The label is drawn
            // separately by renderLabel.
            this.cycleButton = CycleButton.m_168894_(nameGetter)
                    .m_168950_(options)
                    .m_168948_(currentValue)
                    .m_168929_()
                    .m_168959_(button -> button.m_168904_().m_130946_("\n").m_130946_(description))
                    .m_168936_(10, 5, 80, 20, pLabel, (button, newValue) -> {
                        // The setter writes into the live rule each time the user cycles, so there
                        // is no separate apply step.
                        setter.accept(newValue);
                    });
            
            this.children.add(this.cycleButton);
        }

        public void m_6311_(PoseStack pPoseStack, int pIndex, int pTop, int pLeft, int pWidth, int pHeight, int pMouseX, int pMouseY, boolean pIsMouseOver, float pPartialTick) {
            this.renderLabel(pPoseStack, pTop, pLeft);
            // The 80-wide button is placed at left + width - 81, so it ends one pixel inside the
            // row, matching the boolean toggle's right edge.
            this.cycleButton.f_93620_ = pLeft + pWidth - 81;
            this.cycleButton.f_93621_ = pTop;
            this.cycleButton.m_6305_(pPoseStack, pMouseX, pMouseY, pPartialTick);
        }
    }
}
