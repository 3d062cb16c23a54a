package selnenor.vault.item.bottle;

import selnenor.vault.VaultMod;
import selnenor.vault.config.AlchemyTableConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

/**
 * Presentation metadata for potion effects: display names and colors, card
 * icons, the effect shown for a draught, and the description component.
 */
public final class PotionEffectDisplay {

    private PotionEffectDisplay() {}

    private static final int TICKS_PER_SECOND = 20;
    private static final int FALLBACK_RGB = 0xFFFFFF;
    private static final String CARD_ICON_FOLDER = "item/card/icon/";

    /** The display name: the mirrored gear attribute's modifier name, else the alchemy table config's name, else the id. */
    public static String nameOf(PotionEffect effect) {
        VaultGearAttribute<?> attribute = gearAttributeOf(effect);
        if (attribute != null && attribute.getReader() != null) {
            return attribute.getReader().getModifierName();
        }

        return entryOf(effect).map(AlchemyTableConfig.EffectEntry::getName).orElse(effect.getId());
    }

    /** The display color: the mirrored gear attribute's color, else the alchemy table config's color, else white. */
    public static int colorOf(PotionEffect effect) {
        VaultGearAttribute<?> attribute = gearAttributeOf(effect);
        if (attribute != null && attribute.getReader() != null) {
            return attribute.getReader().getRgbColor();
        }

        return entryOf(effect).map(entry -> entry.getColor().m_131265_()).orElse(FALLBACK_RGB);
    }

    /**
     * This effect's description from the alchemy table config (or its name),
     * with {@code {value}} and {@code {seconds}} filled in.
     */
    public static MutableComponent descriptionOf(Player player, PotionEffect effect, int value) {
        String description = entryOf(effect)
            .map(AlchemyTableConfig.EffectEntry::getDescription)
            .orElse(nameOf(effect));
        String filled = description
            .replace("{value}", String.valueOf(value))
            .replace("{seconds}", String.valueOf(draughtSecondsOf(player)));
        return new TextComponent(filled)
            .m_6270_(Style.f_131099_.m_178520_(colorOf(effect)));
    }

    /** Effect ticks a draught applies for: the potion config's value, adjusted for the player's effect duration. */
    public static int draughtTicksOf(Player player) {
        return EffectDurationHelper.adjustEffectDurationFloor(player, ModConfigs.POTION.getDraughtTicks());
    }

    /** {@link #draughtTicksOf} in whole seconds — for the draught effect descriptions. */
    public static int draughtSecondsOf(Player player) {
        return Math.round(draughtTicksOf(player) / (float) TICKS_PER_SECOND);
    }

    // ---- Icons and effects ----

    /** The effect's icon sprite from the card icon folder. */
    public static ResourceLocation cardIconSpriteOf(PotionEffect effect) {
        String cardIcon = switch (effect) {
            case SPLASH -> "heal_group";
            case CLEANSE -> "cleanse";
            case MANA_SURGE -> "mana_percentile";
            case QUICKENING -> "cooldown_reduction";
            case SPELLBREW -> "arcane";
            case ATTACK_DAMAGE -> "attack_damage_percentile";
            case ABILITY_POWER -> "ability_power_percentile";
            case MOVEMENT_SPEED -> "movement_speed";
            case ARMOR -> "armor";
            case AREA_OF_EFFECT -> "area_of_effect";
            case LUCKY_HIT -> "lucky_hit";
        };
        return VaultMod.id(CARD_ICON_FOLDER + cardIcon);
    }

    /** The mob effect shown for this potion effect, or {@code null} if it has none. */
    @Nullable
    public static MobEffect displayEffectOf(PotionEffect effect) {
        return switch (effect) {
            case QUICKENING -> ModEffects.QUICKENING;
            case CLEANSE -> ModEffects.PURIFYING_AURA;
            case ATTACK_DAMAGE -> ModEffects.DRAUGHT_ATTACK_DAMAGE;
            case ABILITY_POWER -> ModEffects.DRAUGHT_ABILITY_POWER;
            case MOVEMENT_SPEED -> ModEffects.DRAUGHT_MOVEMENT_SPEED;
            case ARMOR -> ModEffects.DRAUGHT_ARMOR;
            case AREA_OF_EFFECT -> ModEffects.DRAUGHT_AREA_OF_EFFECT;
            case LUCKY_HIT -> ModEffects.DRAUGHT_LUCKY_HIT;
            default -> null;
        };
    }

    /** The potion effect whose shown mob effect is {@code effect}, or {@code null} if none is. */
    @Nullable
    public static PotionEffect potionOf(MobEffect effect) {
        if (effect == null) {
            return null;
        }
        for (PotionEffect potion : PotionEffect.values()) {
            if (displayEffectOf(potion) == effect) {
                return potion;
            }
        }
        return null;
    }

    // ---- Internals ----

    /** The gear attribute whose reader supplies this effect's name and color, or {@code null}. */
    @Nullable
    private static VaultGearAttribute<?> gearAttributeOf(PotionEffect effect) {
        return switch (effect) {
            case ATTACK_DAMAGE -> ModGearAttributes.DAMAGE_INCREASE;
            case ABILITY_POWER -> ModGearAttributes.ABILITY_POWER_PERCENT;
            case MOVEMENT_SPEED -> ModGearAttributes.MOVEMENT_SPEED;
            case ARMOR -> ModGearAttributes.ARMOR_PERCENTILE;
            case AREA_OF_EFFECT -> ModGearAttributes.AREA_OF_EFFECT;
            case LUCKY_HIT -> ModGearAttributes.LUCKY_HIT_CHANCE;
            default -> null;
        };
    }

    private static Optional<AlchemyTableConfig.EffectEntry> entryOf(PotionEffect effect) {
        return ModConfigs.VAULT_ALCHEMY_TABLE == null
            ? Optional.empty()
            : ModConfigs.VAULT_ALCHEMY_TABLE.getEffect(effect);
    }
}
