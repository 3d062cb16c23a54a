/*
 * Turns a rolled number of seconds tied to one ability into a cooldown adjustment and into the
 * text shown for it. The type, generator and reader plumbing comes from
 * AbilityFloatValueAttribute; this class passes its constructor to them and changes only what the
 * number means. Here it is seconds added to the cooldown, which adjustCooldown converts to ticks
 * for the matching ability. The reader builds both the styled component and the plain JSON text
 * from the same signed form.
 */
package selnenor.vault.gear.attribute.ability;

import com.google.gson.JsonArray;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.init.ModConfigs;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

/**
 * Gear attribute for the seconds taken off (or added to) one ability's cooldown.
 */
public class AbilityCooldownFlatAttribute extends AbilityFloatValueAttribute {
    public AbilityCooldownFlatAttribute(String abilityKey, float amount) {
        super(abilityKey, amount);
    }

    /** The cooldown in ticks with this attribute's seconds added, when it applies to the ability. */
    public Float adjustCooldown(String abilityId, Float cooldownTicks) {
        // Seconds become ticks at 20 per second: an amount of -1.5 on a 200-tick cooldown gives
        // 170, while another ability's id leaves the 200 unchanged.
        return this.affectsAbility(abilityId) ? cooldownTicks + this.getAmount() * 20.0F : cooldownTicks;
    }


    public static VaultGearAttributeType<AbilityCooldownFlatAttribute> type() {
        // The constructor reference lets the shared codecs rebuild this subclass rather than the
        // abstract base.
        return AbilityFloatValueAttribute.type(AbilityCooldownFlatAttribute::new);
    }

    public static AbilityFloatValueAttribute.Generator<AbilityCooldownFlatAttribute, AbilityFloatValueAttribute.Config> generator() {
        return AbilityFloatValueAttribute.generator(AbilityCooldownFlatAttribute::new, AbilityFloatValueAttribute.Config.class);
    }

    public static Reader reader() {
        return new Reader();
    }

    public static class Reader extends AbilityFloatValueAttribute.Reader<AbilityCooldownFlatAttribute> {
        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<AbilityCooldownFlatAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityCooldownFlatAttribute attribute = instance.getValue();
            // The word Cooldown gets the configured "cooldown" color; the rest of the line uses
            // the reader's own styles.
            MutableComponent cooldown = new TextComponent("Cooldown").m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("cooldown")));
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(true).m_130948_(this.getValueStyle()))
                    .m_7220_(this.getValueDisplay(attribute).m_130948_(this.getValueStyle()))
                    .m_130946_(" ").m_7220_(cooldown).m_130946_(" for ")
                    .m_7220_(this.formatAbilityName(attribute.getAbilityKey())).m_6270_(this.getColoredTextStyle());
        }

        @Nullable
        @Override
        public MutableComponent getValueDisplay(AbilityCooldownFlatAttribute value) {
            return this.signed(value.getAmount());
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<AbilityCooldownFlatAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityCooldownFlatAttribute attribute = instance.getValue();
            // The parts follow getDisplay's pieces in the same order, as plain strings without
            // styling.
            out.add(type.getAffixPrefix(true));
            out.add(this.signed(attribute.getAmount()).getString());
            out.add(" Cooldown for ");
            out.add(this.formatAbilityName(attribute.getAbilityKey()).getString());
        }

        private TextComponent signed(float value) {
            // The sign is chosen here and formatValue sees only the magnitude. For example, -2.5
            // gives "-", then the formatted 2.5, then "s"; zero counts as positive and gets "+".
            return new TextComponent((value >= 0.0F ? "+" : "-") + formatValue(Math.abs(value)) + "s");
        }
    }
}
