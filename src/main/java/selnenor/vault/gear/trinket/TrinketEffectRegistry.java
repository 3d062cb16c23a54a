package selnenor.vault.gear.trinket;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.trinket.effects.AetherTrinket;
import selnenor.vault.gear.trinket.effects.BounceTrinket;
import selnenor.vault.gear.trinket.effects.CombinedTrinketEffect;
import selnenor.vault.gear.trinket.effects.DiceTrinket;
import selnenor.vault.gear.trinket.effects.InstantItemUseTrinket;
import selnenor.vault.gear.trinket.effects.MomentumTrinket;
import selnenor.vault.gear.trinket.effects.MultiJumpTrinket;
import selnenor.vault.gear.trinket.effects.ShadowCloakTrinket;
import selnenor.vault.gear.trinket.effects.SlideTrinket;
import selnenor.vault.gear.trinket.effects.VanillaAttributeTrinket;
import selnenor.vault.gear.trinket.effects.WallClimbingTrinket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Every trinket effect by its registry name, kept in the order they were registered (the order
 * the give command, the discovery list and the trade screens show them in).
 */
public class TrinketEffectRegistry {
    private static final Map<ResourceLocation, TrinketEffect<?>> EFFECTS = new LinkedHashMap<>();

    static {
        register(new BounceTrinket(VaultMod.id("bounce")));
        register(new InstantItemUseTrinket(VaultMod.id("instant_item_use")));
        register(new MomentumTrinket(VaultMod.id("momentum")));
        register(new MultiJumpTrinket(VaultMod.id("feather"), MultiJumpTrinket.Kind.FEATHER));
        register(new MultiJumpTrinket(VaultMod.id("cloudy"), MultiJumpTrinket.Kind.CLOUDY));
        register(new SlideTrinket(VaultMod.id("slide")));
        register(new WallClimbingTrinket(VaultMod.id("wall_climbing")));
        register(new DiceTrinket(VaultMod.id("the_dice"), 0.5F, 2.0F));
        register(new ShadowCloakTrinket(VaultMod.id("shadow_cloak"), 100, List.of()));
        register(new AetherTrinket(VaultMod.id("aether"), 20, 0.4));
        // The combination the trinket combinations config names: a healing salve and a golden burger in one.
        // Its two parts are red trinkets of their own (the royale preset config's red pool), which greed trinkets roll.
        register(new CombinedTrinketEffect(VaultMod.id("healing_burger"), List.of(
                register(new VanillaAttributeTrinket(VaultMod.id("healing_salve"), Attributes.f_22284_, new VanillaAttributeTrinket.Modifier("Healing Salve", 2.0, AttributeModifier.Operation.ADDITION))),
                register(new VanillaAttributeTrinket(VaultMod.id("golden_burger"), Attributes.f_22276_, new VanillaAttributeTrinket.Modifier("Golden Burger", 4.0, AttributeModifier.Operation.ADDITION))))));
    }

    public static <T extends TrinketEffect<?>> T register(T effect) {
        EFFECTS.put(effect.getRegistryName(), effect);
        return effect;
    }

    @Nullable
    public static TrinketEffect<?> getEffect(@Nullable ResourceLocation id) {
        return id == null ? null : EFFECTS.get(id);
    }

    public static List<TrinketEffect<?>> getOrderedEntries() {
        return new ArrayList<>(EFFECTS.values());
    }
}
