/*
 * Builds a five-tab client settings screen in which every widget gets a getter lambda for its
 * label or state and a setter lambda that writes straight to a ModOptions value, so nothing is
 * batched or applied later. The Damage, Healthbar and Hunter tabs each pair a selector or option
 * with a color picker and a reset button. The screen keeps the selected damage type and hunter
 * target in fields that the picker callbacks read to decide which option to write. Picker fields
 * are only assigned while their tab is built, so callbacks check them for null. The Hunter tab
 * rebuilds itself when its style changes, so only that style's controls are shown.
 */
package selnenor.vault.client.gui.screen.accessibility;

import selnenor.vault.client.gui.screen.custom.TabbedScreen;
import selnenor.vault.client.gui.screen.custom.component.UIButton;
import selnenor.vault.client.gui.screen.custom.component.UIColorPicker;
import selnenor.vault.client.gui.screen.custom.component.UICycleButton;
import selnenor.vault.client.gui.screen.custom.component.UILabel;
import selnenor.vault.client.gui.screen.custom.component.UISlider;
import selnenor.vault.client.gui.screen.custom.component.UISpacer;
import selnenor.vault.client.gui.screen.custom.component.UIToggle;
import selnenor.vault.client.render.healthbar.HealthbarAccessibilityHeightOption;
import selnenor.vault.client.render.healthbar.HealthbarDisplayOption;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.entity.entity.VaultDamageNumberEntity;
import selnenor.vault.init.ModOptions;
import selnenor.vault.options.VaultOption;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.awt.Color;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

public class VaultAccessibilityScreen extends TabbedScreen {
   /**
    * Damage type whose color the damage picker edits and saves; it starts at GENERIC and moves
    * only through the Damage Type cycle button.
    */
   private VaultDamageNumberEntity.DamageType selectedDamageType = VaultDamageNumberEntity.DamageType.GENERIC;
   /**
    * Null until buildDamageTab runs; every method that touches it checks for null first.
    */
   private UIColorPicker damageColorPicker;
   private UIColorPicker healthbarColorPicker;
   /**
    * Chest target whose hunter color the hunter picker edits; it starts at WOODEN and advances
    * with next().
    */
   private HunterAbility.Target selectedHunterTarget = HunterAbility.Target.WOODEN;
   private UIColorPicker hunterColorPicker;

   public VaultAccessibilityScreen(Screen lastScreen) {
      super(new TextComponent("Vault Hunters Accessibility"), lastScreen, 280, 450);
   }

   @Override
   protected void buildTabs() {
      this.addTab("Visual", this::buildGenericTab);
      this.addTab("Vault", this::buildVaultTab);
      this.addTab("Damage", this::buildDamageTab);
      this.addTab("Healthbar", this::buildHealthbarTab);
      this.addTab("Hunter", this::buildHunterTab);
   }

   private void buildGenericTab() {
      // The label lambda reads the current mode's display name, and each click stores that mode's
      // next(), so the button steps through the modes one per click.
      this.addComponent(UICycleButton.of("Colorblind Mode", () -> ModOptions.COLOR_BLIND_MODE.getValue().getDisplayName(), () -> ModOptions.COLOR_BLIND_MODE.setValue(ModOptions.COLOR_BLIND_MODE.getValue().next())).tooltip("Has 3 modes. Changes colors for gear depending on the mode. All modes add gear rarity types to scavenger items, gear and shop pedestals (i.e 'Common Vault Sword')."));
      this.addComponent(UIToggle.builder("Gear Modifier Colours").value(ModOptions.GEAR_TOOLTIP_COLOURS::getValue, ModOptions.GEAR_TOOLTIP_COLOURS::setValue).tooltip("When disabled, all modifiers on gear will be colored white rather than their respective color, such as red for Attack Damage.").build());
      // The option is a boolean shown as text: true reads "Shifting" and false reads "Always on";
      // a click stores its negation.
      this.addComponent(UICycleButton.of("Rarity Highlighter", () -> ModOptions.HIGHLIGHT_RARITY.getValue() ? "Shifting" : "Always on", () -> ModOptions.HIGHLIGHT_RARITY.setValue(!ModOptions.HIGHLIGHT_RARITY.getValue())).tooltip("Determines when to render the color background on gear items in your inventory. "));
      this.addComponent(UISpacer.small());
      this.addComponent(UILabel.section("Rendering"));
      this.addComponent(UIToggle.builder("Item Uses Overlay").value(ModOptions.SHOW_USES_AS_STACK_SIZE::getValue, ModOptions.SHOW_USES_AS_STACK_SIZE::setValue).tooltip("All items with a set amount of uses will now render this as their stack size. Applies to trinkets, charms, necklaces, and key rings.").build());
      this.addComponent(UIToggle.builder("Unboxing Details").value(ModOptions.SHOW_UNBOXING_DETAILS::getValue, ModOptions.SHOW_UNBOXING_DETAILS::setValue).tooltip("When enabled, displays modifier info in Card and Jewel unboxing screens").build());
      this.addComponent(UIToggle.builder("Totem Particles").value(ModOptions.TOTEM_PARTICLES::getValue, ModOptions.TOTEM_PARTICLES::setValue).tooltip("When enabled, particles coming out of Vault Totems will show.").build());
      this.addComponent(UIToggle.builder("Player Health Bar").value(ModOptions.PLAYER_HEALTH_BAR::getValue, ModOptions.PLAYER_HEALTH_BAR::setValue).tooltip("When enabled, replaces heart rendering with a health bar and numeric HP display. Useful for high HP builds.").build());
      this.addComponent(UIToggle.builder("Hide Off-hand").value(ModOptions.HIDE_OFFHAND_IN_FIRST_PERSON::getValue, ModOptions.HIDE_OFFHAND_IN_FIRST_PERSON::setValue).tooltip("When enabled, the item in your off hand will not render in-game.").build());
   }

   private void buildVaultTab() {
      // This toggle is inverted against its option: the toggle shows on when
      // VANILLA_POTION_DAMAGE_EFFECTS is false, and switching it on stores false.
      this.addComponent(UIToggle.builder("Vault Potion Effects").value(() -> !ModOptions.VANILLA_POTION_DAMAGE_EFFECTS.getValue(), enabled -> ModOptions.VANILLA_POTION_DAMAGE_EFFECTS.setValue(!enabled)).tooltip("When enabled, visual effects for vault potions will show, such as the poison overlay.").build());
      this.addComponent(UIToggle.builder("Treasure Door Names").value(ModOptions.SHOW_TREASURE_DOOR_NAMES::getValue, ModOptions.SHOW_TREASURE_DOOR_NAMES::setValue).tooltip("When enabled, treasure doors will render their name on the front.").build());
      this.addComponent(UIToggle.builder("Ability Scrolling").value(ModOptions.ABILITY_SCROLLING_ENABLED::getValue, ModOptions.ABILITY_SCROLLING_ENABLED::setValue).tooltip("When enabled, allows you to scroll through abilities whilst holding 'Ability Cast Key'.").build());
      this.addComponent(UIToggle.builder("Elixir Orb Numbers").value(ModOptions.ELIXIR_ORB_NUMBERS::getValue, ModOptions.ELIXIR_ORB_NUMBERS::setValue).tooltip("When enabled, Elixir Orbs will show numeric values, which helps figuring out what progress the objective more.").build());
      // The option holds whole seconds and the slider maps them linearly with a factor of 600. The
      // label shows 0 as "OFF", 45 as "45s", 90 as "1m 30s" and 120 as "2m". Writing back uses an
      // (int) cast that truncates, so a slider value of 0.2537 becomes 152.22 and is stored as 152
      // seconds.
      this.addComponent(UISlider.of("Early Timer Warning", () -> {
         int seconds = ModOptions.TIMER_EARLY_WARNING_TIME.getValue();
         if (seconds == 0) {
            return "OFF";
         } else if (seconds >= 60) {
            int minutes = seconds / 60;
            int remainingSecs = seconds % 60;
            return remainingSecs > 0 ? String.format("%dm %ds", minutes, remainingSecs) : String.format("%dm", minutes);
         } else {
            return String.format("%ds", seconds);
         }
      }, () -> (float)ModOptions.TIMER_EARLY_WARNING_TIME.getValue() / 600.0F, val -> ModOptions.TIMER_EARLY_WARNING_TIME.setValue((int)(val * 600.0F))).tooltip("When the timer reaches the threshold, the panic sound (that usually plays at 20s left) will play for 3 seconds."));
   }

   private void buildDamageTab() {
      // Captured by the click lambda below so it can step to the next type by ordinal.
      VaultDamageNumberEntity.DamageType[] types = VaultDamageNumberEntity.DamageType.values();
      this.addComponent(
         UICycleButton.of(
               "Damage Type",
               () -> this.selectedDamageType.getFormattedName(),
               () -> {
                  // Writes the picker's color into the option of the type being left, before the
                  // selection changes and the picker is loaded with the next type's color.
                  this.saveDamageColor();
                  int index = this.selectedDamageType.ordinal();
                  // Wraps around: when index is the last ordinal, (index + 1) % types.length gives
                  // 0, so the cycle returns to the first type.
                  int next = (index + 1) % types.length;
                  this.selectedDamageType = types[next];
                  // The picker is created only after this button, so the click path guards against
                  // it being unset.
                  if (this.damageColorPicker != null) {
                     this.damageColorPicker.updateFromColor(this.selectedDamageType.getColour());
                  }
               }
            )
            .tooltip("Click to switch the type of damage you want to change the color of.")
      );
      // The picker shows the selected type's current colour, and each change goes to
      // updateDamageColor. That means edits are saved at once under whatever type is selected at
      // that moment.
      this.damageColorPicker = UIColorPicker.of("Color", () -> this.selectedDamageType.getColour(), this::updateDamageColor);
      this.addComponent(this.damageColorPicker);
      this.addComponent(UIButton.secondary("Reset to Default", this::resetDamageColor));
      this.addComponent(UISpacer.small());
      this.addComponent(
         UIToggle.builder("Floored Numbers").value(ModOptions.FLOORED_DAMAGE_NUMBERS::getValue, ModOptions.FLOORED_DAMAGE_NUMBERS::setValue).tooltip("Round damage numbers down.").build()
      );
      this.addComponent(
         UICycleButton.of(
               "Visibility",
               () -> {
                  HealthbarDisplayOption opt = ModOptions.DAMAGE_PARTICLES.getValue();
                  // A null option value is shown as "OFF" instead of failing on the name lookup.
                  return opt != null ? opt.getSerializedNameUpper() : "OFF";
               },
               () -> ModOptions.DAMAGE_PARTICLES.setValue(ModOptions.DAMAGE_PARTICLES.getValue().cycle())
            )
            .tooltip("When to show damage particles.")
      );
   }

   /**
    * Does nothing if the damage tab has not been built yet, because there is no picker color to
    * save.
    */
   private void saveDamageColor() {
      if (this.damageColorPicker != null) {
         ModOptions.getDamageTypeColorOption(this.selectedDamageType)
            .setValue(this.damageColorPicker.getCurrentColor().getRGB());
      }
   }

   private void updateDamageColor(Color newColor) {
      // Stores the packed int from Color.getRGB, which carries alpha in the top byte along with
      // the red, green and blue channels.
      ModOptions.getDamageTypeColorOption(this.selectedDamageType).setValue(newColor.getRGB());
   }

   /**
    * The default is written to the option first, then pushed into the picker, so the displayed
    * color matches the stored one.
    */
   private void resetDamageColor() {
      Color defaultColor = this.selectedDamageType.getDefaultColorObject();
      this.updateDamageColor(defaultColor);
      if (this.damageColorPicker != null) {
         this.damageColorPicker.updateFromColor(defaultColor);
      }
   }

   private void buildHealthbarTab() {
      this.addComponent(
         UICycleButton.of(
               "Healthbar",
               () -> {
                  HealthbarDisplayOption opt = ModOptions.HEALTHBAR_ENABLED.getValue();
                  return opt != null ? opt.getSerializedNameUpper() : "OFF";
               },
               () -> ModOptions.HEALTHBAR_ENABLED.setValue(ModOptions.HEALTHBAR_ENABLED.getValue().cycle())
            )
            .tooltip("When to show mob healthbars.")
      );
      this.healthbarColorPicker = UIColorPicker.of(
         "Healthbar Color", () -> new Color(ModOptions.HEALTHBAR_COLOR.getValue()), this::updateHealthbarColor
      );
      this.addComponent(this.healthbarColorPicker);
      this.addComponent(UIButton.secondary("Reset to Default", this::resetHealthbarColor));
      this.addComponent(UISpacer.small());
      // A missing height is replaced with SMALL before the cycle button is built, so the click
      // lambda's cycle() has a stored value to step from.
      if (ModOptions.HEALTHBAR_HEIGHT.getValue() == null) {
         ModOptions.HEALTHBAR_HEIGHT.setValue(HealthbarAccessibilityHeightOption.SMALL);
      }

      this.addComponent(
         UICycleButton.of(
               "Healthbar Height",
               () -> {
                  HealthbarAccessibilityHeightOption h = ModOptions.HEALTHBAR_HEIGHT.getValue();
                  // The label falls back to "SMALL" for null, which matches the value assigned
                  // just above.
                  return h != null ? h.getSerializedNameUpper() : "SMALL";
               },
               () -> ModOptions.HEALTHBAR_HEIGHT.setValue(ModOptions.HEALTHBAR_HEIGHT.getValue().cycle())
            )
      );
      this.addComponent(
         UIToggle.builder("Mob Group Icon")
            .value(ModOptions.SHOW_MOB_GROUP_ICONS::getValue, ModOptions.SHOW_MOB_GROUP_ICONS::setValue)
            .build()
      );
   }

   private void updateHealthbarColor(Color newColor) {
      ModOptions.HEALTHBAR_COLOR.setValue(newColor.getRGB());
   }

   private void resetHealthbarColor() {
      // The default comes from a fixed packed RGB constant here, not from the option's own default
      // as in the hunter reset.
      Color defaultColor = new Color(16711680);
      // Saves the default first, then refreshes the picker so the screen shows what was stored.
      this.updateHealthbarColor(defaultColor);
      if (this.healthbarColorPicker != null) {
         this.healthbarColorPicker.updateFromColor(defaultColor);
      }
   }

   private void buildHunterTab() {
      this.addComponent(
         UICycleButton.of(
               "Target Type",
               () -> this.selectedHunterTarget.name(),
               () -> {
                  // After advancing the target, the picker is reloaded with the new target's
                  // stored color, so later edits apply to the right chest type.
                  this.selectedHunterTarget = this.selectedHunterTarget.next();
                  if (this.hunterColorPicker != null) {
                     this.hunterColorPicker.updateFromColor(new Color(ModOptions.getHunterColor(this.selectedHunterTarget, -1)));
                  }
               }
            )
            .tooltip("Select a chest type to customize color")
      );
      // Reads the selected target's color through ModOptions.getHunterColor each time; changes go
      // to updateHunterColor.
      this.hunterColorPicker = UIColorPicker.of(
         "Color", () -> new Color(ModOptions.getHunterColor(this.selectedHunterTarget, -1)), this::updateHunterColor
      );
      this.addComponent(this.hunterColorPicker);
      this.addComponent(UIButton.secondary("Reset to Default", this::resetHunterColor));
      this.addComponent(UISpacer.small());
      this.addComponent(
         UICycleButton.of(
               "Hunter Style",
               () -> ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.PARTICLES ? "Particles" : "Outlines",
               () -> {
                  // Flips between the two display modes, then rebuilds the tab because the
                  // controls added below depend on the mode.
                  ModOptions.HUNTER_DISPLAY_MODE.setValue(ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.PARTICLES ? HunterDisplayMode.OUTLINES : HunterDisplayMode.PARTICLES);
                  this.rebuildSelectedTab();
               }
            )
            .tooltip("Whether to create square outlines around the chests, or generate particles.")
      );
      // Only one branch's controls are added, chosen by the mode at build time; the rebuild above
      // is what swaps them after a change.
      if (ModOptions.HUNTER_DISPLAY_MODE.getValue() == HunterDisplayMode.PARTICLES) {
         this.addComponent(
            UICycleButton.of(
               "Particle Density",
               () -> ModOptions.HUNTER_PARTICLE_DENSITY.getValue().name(),
               () -> ModOptions.HUNTER_PARTICLE_DENSITY.setValue(ModOptions.HUNTER_PARTICLE_DENSITY.getValue().next())
            )
         );
      } else {
         this.addComponent(
            UICycleButton.of(
               "Outline Mode",
               () -> ModOptions.HUNTER_OUTLINE_MODE.getValue().name(),
               () -> ModOptions.HUNTER_OUTLINE_MODE.setValue(ModOptions.HUNTER_OUTLINE_MODE.getValue().next())
            )
         );
         this.addComponent(
            UICycleButton.of(
               "Outline Thickness",
               () -> ModOptions.HUNTER_OUTLINE_THICKNESS.getValue().name(),
               () -> ModOptions.HUNTER_OUTLINE_THICKNESS.setValue(ModOptions.HUNTER_OUTLINE_THICKNESS.getValue().next())
            )
         );
      }
   }

   private void updateHunterColor(Color newColor) {
      // The lookup may give no option for a target; in that case the color change is silently
      // dropped.
      VaultOption<Integer> option = ModOptions.getHunterColorOption(this.selectedHunterTarget);
      if (option != null) {
         option.setValue(newColor.getRGB());
      }
   }

   private void resetHunterColor() {
      // Restores the option's own default instead of a constant. The picker is then reloaded
      // through getHunterColor so it shows the value the option now holds. If there is no option
      // for the target, nothing happens.
      VaultOption<Integer> option = ModOptions.getHunterColorOption(this.selectedHunterTarget);
      if (option != null) {
         option.resetToDefault();
         if (this.hunterColorPicker != null) {
            this.hunterColorPicker.updateFromColor(new Color(ModOptions.getHunterColor(this.selectedHunterTarget, -1)));
         }
      }
   }
}
