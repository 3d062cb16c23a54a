/*
 * A drinkable food item with no nutrition or saturation whose effect depends on where it is drunk.
 * Outside a vault it gives the drinker a timed mob effect; inside one it only sends the drinker a
 * message. After the superclass consumes the item, the drinker gets an empty glass back, either as
 * the returned stack or added to the inventory.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class VaultCoffeeItem extends Item {
    private static final FoodProperties VAULT_COFFEE_FOOD = new FoodProperties.Builder()
        .m_38760_(0)
        .m_38758_(0.0F)
        .m_38765_()
        .m_38767_();

    /**
     * 600 ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    private static final int SPEED_DURATION_TICKS = 20 * 30;

    public VaultCoffeeItem(ResourceLocation id) {
        super(new Item.Properties()
            .m_41491_(ModItems.VAULT_MOD_GROUP)
            .m_41487_(16)
            .m_41489_(VAULT_COFFEE_FOOD));
        this.setRegistryName(id);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Drinking takes 32 ticks.
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ItemUtils.m_150959_(level, player, hand);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        Player player = entity instanceof Player ? (Player) entity : null;
        // Acts only for a ServerPlayer when the f_46443_ flag is false; ServerVaults.isInVault
        // chooses between the effect and the message.
        if (player instanceof ServerPlayer && !level.f_46443_) {
            if (!ServerVaults.isInVault(level)) {
                // Amplifier 1 is the effect's second level.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, SPEED_DURATION_TICKS, 1));
            } else {
                ((ServerPlayer) player).m_5661_(new TextComponent("You are already caffeinated inside of this vault!"),
                    true);
            }
        }

        // The superclass does the consuming, and its result decides how the glass is returned.
        ItemStack result = super.m_5922_(stack, level, entity);
        // No glass is given to non-players, or when the f_35937_ ability flag is set.
        if (player == null || player.m_150110_().f_35937_) {
            return result;
        } else {
            // If the last coffee was drunk, the glass takes the stack's place; otherwise the glass
            // is offered to the inventory through m_150079_, and the remaining coffee stays in
            // hand.
            if (result.m_41619_()) {
                return new ItemStack(ModItems.EMPTY_GLASS);
            } else {
                player.m_150109_().m_150079_(new ItemStack(ModItems.EMPTY_GLASS));
                return result;
            }
        }
    }
}
