/*
 * Item that places a training dummy entity on the clicked block face, outside vault levels only.
 * The dummy's appearance comes from the stack tag, it is turned to face the player and it takes
 * the stack's custom name. The entity is created only on the server. The tooltip shows the stored
 * appearance when a tag exists, followed by three fixed lines.
 */
package selnenor.vault.item;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.dummy.TrainingDummyAppearance;
import selnenor.vault.entity.dummy.TrainingDummyEntity;
import selnenor.vault.init.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class TrainingDummyItem extends Item {

    public TrainingDummyItem(ResourceLocation identifier, Properties properties) {
        super(properties);
        setRegistryName(identifier);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        Level world = context.m_43725_();
        // Use fails without a player or inside a vault level.
        if (player == null || VaultUtils.isVaultLevel(world)) {
            return InteractionResult.FAIL;
        }
        // The dummy goes in the block adjacent to the clicked face, not in the clicked block.
        BlockPos position = context.m_8083_().m_142300_(context.m_43719_());
        if (!player.m_36204_(position, context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        } else if (!(world instanceof ServerLevel)) {
            return InteractionResult.SUCCESS;
        } else {
            TrainingDummyEntity dummy = ModEntities.TRAINING_DUMMY.m_20615_(world);
            if (dummy == null) {
                return InteractionResult.FAIL;
            }
            ItemStack stack = context.m_43722_();
            // m_41784_ supplies a tag even for an untagged stack, so placement works on fresh
            // items.
            dummy.setAppearance(TrainingDummyAppearance.read(stack.m_41784_()));
            // Adding 180 turns the dummy toward the player, e.g. player yaw 30 gives dummy yaw
            // 210.
            float facing = player.m_146908_() + 180F;
            // Adding 0.5 on x and z centres the dummy on the block.
            dummy.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, facing, 0.0F);
            dummy.m_5618_(facing);
            dummy.m_5616_(facing);
            // The spawn happens only if the dummy's space is free and its bounding box lies inside
            // the world border.
            if (world.m_45786_(dummy) && world.m_6857_().m_61935_(dummy.m_142469_())) {
                if (stack.m_41788_()) {
                    dummy.m_6593_(stack.m_41786_());
                }
                if (!world.m_7967_(dummy)) {
                    return InteractionResult.FAIL;
                }
                // One item is consumed unless the player's instant-build ability is set.
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
    }

    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);
        if (stack.m_41782_()) {
            tooltip.add(new TranslatableComponent("item.the_vault.training_dummy.look", TrainingDummyAppearance.read(stack.m_41783_()).m_20676_()).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(new TranslatableComponent("item.the_vault.training_dummy.egg").m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TranslatableComponent("item.the_vault.training_dummy.name").m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TranslatableComponent("item.the_vault.training_dummy.pickup").m_130940_(ChatFormatting.GRAY));
    }
}
