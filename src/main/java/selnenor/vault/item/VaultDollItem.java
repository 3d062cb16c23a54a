/*
 * Handles a doll item that can be bound to a player. setNewDollAttributes writes the player's
 * profile, a fresh random id and the level's m_46467_ value into the stack's tag. The tooltip
 * reads the profile back to show the player's name, or shows "Unbound" when no profile entry
 * exists.
 */
package selnenor.vault.item;

import com.mojang.authlib.GameProfile;

import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A doll made in a player's likeness. A new doll is bound to the player's profile and gets an id
 * of its own and the game time it was made at.
 */
public class VaultDollItem extends BasicItem {
    private static final String PLAYER_PROFILE = "playerProfile";
    private static final String DOLL_ID = "dollId";
    private static final String CREATED = "created";

    public VaultDollItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    /**
     * Each call rolls a new UUID and overwrites any earlier profile, id and creation value, so
     * binding a doll twice gives it a new identity.
     */
    public static void setNewDollAttributes(ItemStack stack, GameProfile profile, ServerLevel level) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_(PLAYER_PROFILE, NbtUtils.m_129230_(new CompoundTag(), profile));
        tag.m_128362_(DOLL_ID, UUID.randomUUID());
        tag.m_128356_(CREATED, level.m_46467_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // There are three outcomes. A profile entry with a readable name adds a gold "Player:"
        // line. A profile entry that yields no profile or no name adds nothing. No profile entry
        // at all shows "Unbound".
        if (tag != null && tag.m_128425_(PLAYER_PROFILE, 10)) {
            GameProfile profile = NbtUtils.m_129228_(tag.m_128469_(PLAYER_PROFILE));
            if (profile != null && profile.getName() != null) {
                tooltip.add(new TextComponent("Player: ").m_7220_(new TextComponent(profile.getName()).m_130940_(ChatFormatting.GOLD)));
            }
        } else {
            tooltip.add(new TextComponent("Unbound").m_130940_(ChatFormatting.GRAY));
        }
    }
}
