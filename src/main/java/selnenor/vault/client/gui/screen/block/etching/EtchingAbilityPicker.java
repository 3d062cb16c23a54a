/*
 * A modal dialog lets the player filter etchings by the ability they relate to. When the configs
 * change, it rebuilds a map from each non-retired etching id to its related visible ability ids,
 * plus a count per ability id. Related abilities come from the etching's listed abilities, the
 * white-marked names in its description and string values in attribute generator configs. The
 * board region reads counts, selectability and tooltips through the SkillTreePreview methods. A
 * node or footer click stores the choice, closes the dialog and runs the callback, and matches
 * then filters etching ids by that choice.
 */
package selnenor.vault.client.gui.screen.block.etching;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.pan.AbilityPanRegion;
import selnenor.vault.client.gui.screen.player.legacy.tab.split.spi.AbstractDialog;
import selnenor.vault.config.AbilitiesConfig;
import selnenor.vault.config.AbilitiesGUIConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.attribute.config.PairAttributeGenerator;
import selnenor.vault.gear.attribute.config.ThroupleAttributeGenerator;
import selnenor.vault.gear.attribute.config.WeightedListAttributeGenerator;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.base.Skill;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class EtchingAbilityPicker extends AbstractDialog<Screen> implements SkillTreePreview {
   private static final String NON_ABILITY = "non_ability";
   private static final Pattern ABILITY_NAME = Pattern.compile("<white>([^<]+)");
   private static final int PANEL_WIDTH = 500;
   private static final int PANEL_HEIGHT = 290;
   private static final int PADDING = 12;
   private final AbilityPanRegion abilities;
   private final Runnable onSelection;
   /**
    * Holds etching ids mapped to their related visible ability ids. Only non-retired etchings
    * appear, so its size is the total shown on the "All" button.
    */
   private final Map<ResourceLocation, Set<String>> etchingAbilities = new HashMap<>();
   /**
    * Counts how many etchings relate to each ability id. Etchings with no related ability are
    * counted under the "non_ability" key.
    */
   private final Map<String, Integer> counts = new HashMap<>();
   /**
    * These three config references are compared by identity in update, so a replaced config object
    * triggers a rebuild.
    */
   private VaultEtchingConfig etchingConfig;
   private AbilitiesConfig abilityConfig;
   private AbilitiesGUIConfig styleConfig;
   private Rectangle boardBounds = new Rectangle();
   /**
    * An empty string means no filter, "non_ability" means only etchings without abilities, and
    * anything else is an ability id.
    */
   private String selectedAbility = "";
   private boolean open;
   /**
    * Records whether the current press began inside the board, so the matching release is sent to
    * the same target.
    */
   private boolean boardPressed;

   public EtchingAbilityPicker(Screen owner, Runnable onSelection) {
      super(owner);
      this.onSelection = onSelection;
      this.useModern(13_027_014, false, false);
      this.abilities = new AbilityPanRegion(owner, () -> ModConfigs.ABILITIES.tree, this);
      this.abilities.setPersistenceKey("etching_abilities");
      this.abilities.useModern(this);
      this.update();
   }

   @Override
   public void update() {
      if (ModConfigs.isInitialized()) {
         // The etching data is rebuilt only when a config instance changes, but the board region
         // is updated on every call.
         if (this.etchingConfig != ModConfigs.ETCHINGS || this.abilityConfig != ModConfigs.ABILITIES || this.styleConfig != ModConfigs.ABILITIES_GUI) {
            this.etchingConfig = ModConfigs.ETCHINGS;
            this.abilityConfig = ModConfigs.ABILITIES;
            this.styleConfig = ModConfigs.ABILITIES_GUI;
            this.collectEtchings();
         }

         this.abilities.update();
      }
   }

   private void collectEtchings() {
      Map<String, String> abilityIdsByName = new HashMap<>();
      java.util.Set<String> visibleAbilities = new java.util.LinkedHashSet<>();
      // Visible abilities are those with a specialization style in any GUI style. When two
      // abilities share a display name, the later put wins.
      this.styleConfig.getStyles().values().forEach(style -> visibleAbilities.addAll(style.getSpecializationStyles().keySet()));
      visibleAbilities.forEach(abilityId -> this.abilityConfig.getAbilityById(abilityId).ifPresent(ability -> abilityIdsByName.put(ability.getName(), abilityId)));
      this.etchingAbilities.clear();
      this.counts.clear();
      this.etchingConfig.ETCHINGS.forEach((id, entry) -> {
         if (!entry.isRetired()) {
            Set<String> abilities = relatedAbilities(entry, abilityIdsByName, visibleAbilities);
            this.etchingAbilities.put(id, Set.copyOf(abilities));
            // An etching adds one to every ability it relates to, so the counts can add up to more
            // than the number of etchings.
            abilities.forEach(abilityId -> this.counts.merge(abilityId, 1, Integer::sum));
            if (abilities.isEmpty()) {
               this.counts.merge("non_ability", 1, Integer::sum);
            }
         }
      });
   }

   private static Set<String> relatedAbilities(VaultEtchingConfig.EtchingEntry entry, Map<String, String> abilityIdsByName, Set<String> visibleAbilities) {
      Set<String> abilities = new LinkedHashSet<>(entry.getAbilities());
      // ability names are marked with <white> in the description
      Matcher names = ABILITY_NAME.matcher(entry.getDescription());

      while (names.find()) {
         // A name such as "Fireball's" becomes "Fireball" once the trailing possessive is removed.
         String name = names.group(1).trim().replaceFirst("'s$", "");
         String abilityId = abilityIdsByName.get(name);
         // This plural fallback turns "Fireballs" into "Fireball" when the exact name is not
         // found.
         if (abilityId == null && name.endsWith("s")) {
            abilityId = abilityIdsByName.get(name.substring(0, name.length() - 1));
         }

         if (abilityId != null) {
            abilities.add(abilityId);
         }
      }

      // Attributes come in nested groups, and each modifier configuration is searched for ability
      // ids.
      entry.getAttributes().forEach(group -> group.forEach(attribute -> collectConfiguredAbilities(attribute.getModifierConfiguration(), abilities)));
      // Any id without a visible style is dropped here, including ids the entry lists directly.
      abilities.retainAll(visibleAbilities);
      return Set.copyOf(abilities);
   }

   private static void collectConfiguredAbilities(Object configuration, Set<String> abilities) {
      // Only string entries with a positive weight in a weighted list count. Pair and throuple
      // configs are searched recursively, and all other types add nothing.
      if (configuration instanceof WeightedListAttributeGenerator.Config<?> config) {
         config.strings.forEach((value, weight) -> {
            if (value instanceof String id && weight > 0.0) {
               abilities.add(id);
            }
         });
      } else if (configuration instanceof PairAttributeGenerator.Config<?, ?> config) {
         collectConfiguredAbilities(config.first, abilities);
         collectConfiguredAbilities(config.second, abilities);
      } else if (configuration instanceof ThroupleAttributeGenerator<?, ?, ?, ?, ?, ?>.Config config) {
         collectConfiguredAbilities(config.first, abilities);
         collectConfiguredAbilities(config.second, abilities);
         collectConfiguredAbilities(config.third, abilities);
      }
   }

   public boolean matches(ResourceLocation id) {
      // An unknown id is treated as having no abilities, so it matches only "All" and
      // "non_ability".
      Set<String> abilities = this.etchingAbilities.getOrDefault(id, Set.of());
      return this.selectedAbility.isEmpty() || ("non_ability".equals(this.selectedAbility) ? abilities.isEmpty() : abilities.contains(this.selectedAbility));
   }

   /**
    * If the selected id is missing from the current ability config, the label falls back to "All".
    */
   public String selectedName() {
      return this.selectedAbility.isEmpty()
         ? "All"
         : "non_ability".equals(this.selectedAbility)
            ? "Non Ability Etchings"
            : ModConfigs.ABILITIES.getAbilityById(this.selectedAbility).map(Skill::getName).orElse("All");
   }

   public boolean isOpen() {
      return this.open;
   }

   public void open() {
      this.update();
      this.open = true;
      this.abilities.cancelInteraction();
   }

   public void dismiss() {
      this.open = false;
      this.boardPressed = false;
      this.abilities.cancelInteraction();
      this.cancelInteraction();
   }

   private void select(String abilityId) {
      this.selectedAbility = abilityId;
      this.dismiss();
      this.onSelection.run();
   }

   @Override
   public int nodeCount(String nodeId) {
      return this.counts.getOrDefault(nodeId, 0);
   }

   @Override
   public boolean isNodeSelectable(String nodeId) {
      return this.nodeCount(nodeId) > 0;
   }

   @Override
   public List<SkillTreePreview.Line> tooltipLines(String nodeId) {
      int count = this.nodeCount(nodeId);
      // Zero uses a different text colour from nonzero counts, and "etching" is singular only for
      // exactly one.
      return List.of(new SkillTreePreview.Line(count + (count == 1 ? " etching" : " etchings"), count == 0 ? 7_829_367 : 11_184_810));
   }

   @Override
   public void onNodeClicked(String nodeId) {
      if (this.isNodeSelectable(nodeId)) {
         this.select(nodeId);
      }
   }

   @Override
   public void render(PoseStack matrices, int mouseX, int mouseY, float delta) {
      if (this.open) {
         // The panel is capped at 500 by 290 and kept 10 from each edge. With f_96543_ at 400,
         // width is 380 and x is 10.
         int width = Math.min(500, this.skillTreeScreen.f_96543_ - 20);
         int height = Math.min(290, this.skillTreeScreen.f_96544_ - 20);
         int x = (this.skillTreeScreen.f_96543_ - width) / 2;
         int y = (this.skillTreeScreen.f_96544_ - height) / 2;
         // The board is inset 12 on each side and 31 from the top. The extra 40 at the bottom
         // leaves room for the footer buttons placed 28 above the panel's bottom edge.
         Rectangle nextBounds = new Rectangle(x + 12, y + 31, width - 24, height - 71);
         // Bounds are pushed to the region only when they change, not on every frame.
         if (!nextBounds.equals(this.boardBounds)) {
            this.boardBounds = nextBounds;
            this.abilities.setFixedBounds(this.boardBounds);
         }

         this.beginFrame(matrices, mouseX, mouseY);
         this.canvas.fill(0.0F, 0.0F, this.skillTreeScreen.f_96543_, this.skillTreeScreen.f_96544_, 0, 0.72F);
         this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, x, y, width, height);
         this.canvas.text("Abilities", x + 9, y + 9, 4_144_959, false);
         this.widgets.button("close", "x", x + width - 24, y + 6, 18.0F, 18.0F).onClick(this::dismiss).draw();
         this.abilities.renderTab(this.boardBounds, matrices, mouseX, mouseY, delta);
         int footer = y + height - 28;
         int general = this.nodeCount("non_ability");
         this.widgets
            .button("all", "All (" + this.etchingAbilities.size() + ")", x + 12, footer, 85.0F, 20.0F)
            .selected(this.selectedAbility.isEmpty())
            .onClick(() -> this.select(""))
            .draw();
         // This button starts 91 to the right of the "All" button, which is 85 wide plus a 6 gap,
         // and fills the rest of the row. It is disabled when no etching lacks an ability.
         this.widgets
            .button("general", "Non Ability Etchings (" + general + ")", x + 12 + 91, footer, width - 24 - 91, 20.0F)
            .selected("non_ability".equals(this.selectedAbility))
            .disabled(general == 0)
            .onClick(() -> this.select("non_ability"))
            .draw();
         this.endFrame();
      }
   }

   @Override
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // Where the press lands decides whether the board or the dialog widgets handle it.
      this.boardPressed = this.boardBounds.contains(mouseX, mouseY);
      if (this.boardPressed) {
         this.abilities.m_6375_(mouseX, mouseY, button);
      } else {
         super.mouseClicked(mouseX, mouseY, button);
      }

      // Returning true means every click is consumed while this handler runs.
      return true;
   }

   @Override
   public boolean mouseReleased(double mouseX, double mouseY, int button) {
      // The release goes to the board when the press began there, even if the pointer has since
      // left the board.
      if (this.boardPressed) {
         this.boardPressed = false;
         this.abilities.m_6348_(mouseX, mouseY, button);
      } else {
         super.mouseReleased(mouseX, mouseY, button);
      }

      return true;
   }

   @Override
   public void mouseMoved(double mouseX, double mouseY) {
      super.mouseMoved(mouseX, mouseY);
      this.abilities.m_94757_(mouseX, mouseY);
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
      // Scrolling is always sent to the board, whatever the pointer position.
      this.abilities.m_6050_(mouseX, mouseY, delta);
      return true;
   }

   @Override
   public void close() {
      // Dismissing first clears the open flag and any interaction in progress before the base
      // close runs.
      this.dismiss();
      super.close();
   }
}
