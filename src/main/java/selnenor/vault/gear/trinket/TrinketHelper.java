/*
 * Gathers an entity's trinket effects of one class, each paired with the stack it comes from.
 * getTrinkets first walks every curios slot and reads the trinket-effect attributes of each stack
 * with gear data, then, for a server player only, adds the effects of unlocked passive and
 * activatable trinket prestige powers with no stack. Both go through collect, which filters by
 * class and descends into combined effects. Nothing is deduplicated, so the same effect worn twice
 * appears twice.
 */
package selnenor.vault.gear.trinket;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.trinket.effects.CombinedTrinketEffect;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.core.ActivatableTrinketPrestigePower;
import selnenor.vault.skill.prestige.core.TrinketPrestigePower;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the trinket effects an entity has: those of the trinkets worn in its curios slots (with
 * their stack), the parts of combined trinkets, and, for a player on the server, those of its
 * unlocked trinket prestige powers (without a stack).
 */
public class TrinketHelper {

    public static <T extends TrinketEffect<?>> List<TrinketStack<T>> getTrinkets(LivingEntity entity, Class<T> effectClass) {
        List<TrinketStack<T>> trinkets = new ArrayList<>();

        IntegrationCurios.getCuriosItemStacks(entity).forEach((slot, stacks) -> {
            for (Tuple<ItemStack, Integer> slotStack : stacks) {
                ItemStack stack = slotStack.m_14418_();
                // Empty stacks and stacks without attribute data are skipped before reading, so
                // only gear items are read.
                if (stack.m_41619_() || !AttributeGearData.hasData(stack)) {
                    continue;
                }
                AttributeGearData data = AttributeGearData.read(stack);
                for (VaultGearAttributeInstance<?> instance : data.getAttributes()) {
                    // Only values of the trinket-effect attribute count, and a null value fails
                    // the instanceof test and is skipped.
                    if (instance.getAttribute() == ModGearAttributes.TRINKET_EFFECT && instance.getValue() instanceof TrinketEffect<?> effect) {
                        collect(trinkets, effect, stack, effectClass);
                    }
                }
            }
        });

        // Prestige powers are read on the server only, so a client-side call returns just the worn
        // trinkets.
        if (entity instanceof ServerPlayer player) {
            PlayerPrestigePowersData powers = PlayerPrestigePowersData.get(player.m_183503_());
            for (TrinketPrestigePower power : powers.getPowers(player).getAll(TrinketPrestigePower.class, Skill::isUnlocked)) {
                collect(trinkets, power.getTrinketEffect(), null, effectClass);
            }
            for (ActivatableTrinketPrestigePower power : powers.getPowers(player).getAll(ActivatableTrinketPrestigePower.class, Skill::isUnlocked)) {
                collect(trinkets, power.getTrinketEffect(), null, effectClass);
            }
        }

        return trinkets;
    }

    /**
     * Checks the effect itself and then each part of a combined effect with the same stack, so
     * asking for VanillaAttributeTrinket while a healing_burger is worn returns its healing salve
     * and golden burger parts, and asking for TrinketEffect returns the combination and both
     * parts.
     */
    private static <T extends TrinketEffect<?>> void collect(List<TrinketStack<T>> out, @Nullable TrinketEffect<?> effect, @Nullable ItemStack stack, Class<T> effectClass) {
        // An unknown effect id reads back as null, so null is skipped here rather than at each
        // caller.
        if (effect == null) {
            return;
        }
        if (effectClass.isInstance(effect)) {
            out.add(new TrinketStack<>(effectClass.cast(effect), stack));
        }
        if (effect instanceof CombinedTrinketEffect combined) {
            for (TrinketEffect<?> part : combined.getEffects()) {
                collect(out, part, stack, effectClass);
            }
        }
    }

    /** One trinket effect an entity has, with the worn stack it comes from (null for a prestige power). */
    public record TrinketStack<T extends TrinketEffect<?>>(T trinket, @Nullable ItemStack stack) {
        /**
         * With a null stack only the challenge-curse check applies, so prestige-power effects
         * never run out of uses.
         */
        public boolean isUsable(Player player) {
            return this.trinket.isUsable(this.stack, player);
        }
    }
}
