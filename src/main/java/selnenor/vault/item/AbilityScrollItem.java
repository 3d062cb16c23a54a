package selnenor.vault.item;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.skill.base.Skill;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Scroll item that stores an ability id under the "Ability" key, drawn with the ability's icon.
 */
public class AbilityScrollItem extends Item {
    private static final String ABILITY = "Ability";

    public AbilityScrollItem(ResourceLocation id) {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41497_(Rarity.EPIC));
        this.setRegistryName(id);
    }

    /**
     * Empty when the key is absent or when the ability config has no ability with the stored id.
     */
    public static Optional<Skill> getAbilityFromStack(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(ABILITY)) {
            return ModConfigs.ABILITIES.getAbilityById(stack.m_41783_().m_128461_(ABILITY));
        }
        return Optional.empty();
    }
}
