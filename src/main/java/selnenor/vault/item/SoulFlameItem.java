/*
 * Converts soul flames into Ember items as soon as a server player carries them: each inventory
 * tick on the server empties the stack and hands over embers. The amount per item comes from the
 * ascension config, keyed on the Stacks count in the item's tag, and is multiplied by the stack
 * size. The tooltip shows that same product so players can see the payout in advance.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.util.EntityHelper;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class SoulFlameItem extends BasicItem {
   public SoulFlameItem(ResourceLocation id) {
      super(id, new Item.Properties());
   }

   @Override
   public void m_6883_(@Nonnull ItemStack itemStack, @Nonnull Level world, @Nonnull Entity entity, int itemSlot, boolean isSelected) {
      if (!world.f_46443_) {
         if (entity instanceof ServerPlayer player) {
            turnIntoEmbers(player, itemStack);
         }
      }
   }

   private static void turnIntoEmbers(ServerPlayer player, ItemStack soulFlames) {
      // For example, a per-item value of 3 on a stack of 4 gives 12 embers.
      int embers = getEmberValue(soulFlames) * soulFlames.m_41613_();
      // The stack is emptied before the check below, so a stack worth 0 embers is removed without
      // giving anything.
      soulFlames.m_41764_(0);
      if (embers > 0) {
         EntityHelper.giveItems(player, new ItemStack(ModItems.EMBER), embers);
      }
   }

   public static int getEmberValue(ItemStack stack) {
      return ModConfigs.ASCENSION.getEmberCount(getStacks(stack));
   }

   public static int getStacks(ItemStack stack) {
      CompoundTag nbt = stack.m_41783_();
      // A missing tag or Stacks key counts as 0, and that 0 is still passed to the ascension
      // config.
      return nbt != null && nbt.m_128425_("Stacks", 3) ? nbt.m_128451_("Stacks") : 0;
   }

   @Override
   @OnlyIn(Dist.CLIENT)
   public void m_7373_(@Nonnull ItemStack stack, @Nullable Level worldIn, @Nonnull List<Component> tooltip, @Nonnull TooltipFlag flag) {
      super.m_7373_(stack, worldIn, tooltip, flag);
      // The line is skipped until the configs are initialized, since the ember value is read from
      // them.
      if (ModConfigs.isInitialized()) {
         tooltip.add(
            new TextComponent("Turns into ")
               .m_130940_(ChatFormatting.GRAY)
               .m_7220_(new TextComponent(String.valueOf(getEmberValue(stack) * stack.m_41613_())).m_130940_(ChatFormatting.GOLD))
               .m_7220_(new TextComponent(" Embers when carried").m_130940_(ChatFormatting.GRAY))
         );
      }
   }
}
