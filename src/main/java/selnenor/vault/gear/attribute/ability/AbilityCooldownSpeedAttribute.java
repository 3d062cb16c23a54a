/*
 * Gear attribute that ties a float cooldown-speed amount to one ability key. speedFor is the
 * query: it yields the amount only for an ability the attribute affects. The static type,
 * generator and reader methods pass this class's constructor or Reader into the shared
 * AbilityFloatValueAttribute machinery, so that machinery builds and reads this subclass. The
 * nested Reader shows the amount as a signed percentage, both as a styled chat component and as
 * plain JSON text pieces.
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

public class AbilityCooldownSpeedAttribute extends AbilityFloatValueAttribute {

    public AbilityCooldownSpeedAttribute(String abilityKey, float amount) {
        super(abilityKey, amount);
    }

    public float speedFor(@Nullable String ability) {
        // An ability this attribute does not affect gets 0 rather than the stored amount, so it
        // contributes nothing.
        return affectsAbility(ability) ? getAmount() : 0F;
    }

    @Override
    public String toString() {
        return "AbilityCooldownSpeedAttribute{" + "abilityKey='" + abilityKey + '\'' + ", amount=" + amount + '}';
    }

    public static VaultGearAttributeType<AbilityCooldownSpeedAttribute> type() {
        // The constructor reference lets the shared base type create AbilityCooldownSpeedAttribute
        // instances instead of plain base instances.
        return AbilityFloatValueAttribute.type(AbilityCooldownSpeedAttribute::new);
    }

    public static AbilityFloatValueAttribute.Generator<AbilityCooldownSpeedAttribute, AbilityFloatValueAttribute.Config> generator() {
        // The base generator builds instances through this constructor, configured by the base
        // Config class.
        return AbilityFloatValueAttribute.generator(AbilityCooldownSpeedAttribute::new, AbilityFloatValueAttribute.Config.class);
    }

    public static AbilityCooldownSpeedAttribute.Reader reader() {
        return new AbilityCooldownSpeedAttribute.Reader();
    }

    public static class Reader extends AbilityFloatValueAttribute.Reader<AbilityCooldownSpeedAttribute> {

        @Override
        @Nullable
        public MutableComponent getDisplay(VaultGearAttributeInstance<AbilityCooldownSpeedAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityCooldownSpeedAttribute attribute = instance.getValue();
            MutableComponent cooldownSpeed = new TextComponent("Cooldown Speed").m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("cooldown")));
            // The text is built on an empty root as prefix, signed value, "Cooldown Speed" in the
            // configured "cooldown" colour, " for ", then the ability name. Prefix and value each
            // take the value style.
            return new TextComponent("")
                    .m_7220_(type.getAffixPrefixComponent(true).m_130948_(getValueStyle()))
                    .m_7220_(getSignedValueComponent(attribute.getAmount()).m_130948_(getValueStyle()))
                    .m_130946_(" ").m_7220_(cooldownSpeed).m_130946_(" for ")
                    .m_7220_(formatAbilityName(attribute.getAbilityKey())).m_6270_(getColoredTextStyle());
        }

        @Override
        @Nullable
        public MutableComponent getValueDisplay(AbilityCooldownSpeedAttribute value) {
            return getSignedValueComponent(value.getAmount());
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<AbilityCooldownSpeedAttribute> instance, VaultGearModifier.AffixType type) {
            AbilityCooldownSpeedAttribute attribute = instance.getValue();
            // Writes the same pieces in the same order as getDisplay, but as unstyled strings,
            // with the spaces folded into the literal.
            out.add(type.getAffixPrefix(true));
            out.add(getSignedValueComponent(attribute.getAmount()).getString());
            out.add(" Cooldown Speed for ");
            out.add(formatAbilityName(attribute.getAbilityKey()).getString());
        }

        private TextComponent getSignedValueComponent(float value) {
            // Zero counts as positive and shows "+". The sign is written separately, so only the
            // absolute value is formatted.
            String sign = value >= 0.0F ? "+" : "-";
            // The stored fraction is scaled to a percentage: 0.15 becomes "+" plus
            // formatValue(15.0) plus "%", and -0.2 becomes "-" plus formatValue(20.0) plus "%".
            return new TextComponent(sign + formatValue(Math.abs(value) * 100.0F) + "%");
        }
    }
}
