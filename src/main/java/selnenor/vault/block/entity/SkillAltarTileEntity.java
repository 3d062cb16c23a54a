/*
 * Keeps a skill altar's owner id, a list of build icons and one legacy stack of vault gold, stored
 * in NBT under Owner, Icons and VaultGold. setFloatingIcons replaces the list in place and calls
 * m_7260_ on the level when one is attached, while setOwner only calls m_6596_.
 * takeLegacyVaultGold is a one-shot hand-over: the first call returns the stack and later calls
 * return the empty stack. Loading rebuilds the icon list from scratch and drops icons that read
 * back as none.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.skill.builds.SkillBuildIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The skill altar: its owner, the icons of the owner's saved builds that float above it, and
 * vault gold an older version stored in it, which is paid out once.
 */
public class SkillAltarTileEntity extends BlockEntity {
    @Nullable
    private UUID ownerId;
    /**
     * Final and returned by reference from getFloatingIcons, so holders of it see later
     * replacements; setFloatingIcons copies entries in rather than keeping the caller's list.
     */
    private final List<SkillBuildIcon> floatingIcons = new ArrayList<>();
    private ItemStack legacyVaultGold = ItemStack.f_41583_;

    public SkillAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SKILL_ALTAR_TILE_ENTITY, pos, state);
    }

    public void setOwner(UUID ownerId) {
        this.ownerId = ownerId;
        this.m_6596_();
    }

    @Nullable
    public UUID getOwnerId() {
        return this.ownerId;
    }

    public List<SkillBuildIcon> getFloatingIcons() {
        return this.floatingIcons;
    }

    public void setFloatingIcons(List<SkillBuildIcon> icons) {
        this.floatingIcons.clear();
        this.floatingIcons.addAll(icons);
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /** Hands out the stored legacy vault gold (empty when there is none) and forgets it. */
    public ItemStack takeLegacyVaultGold() {
        ItemStack gold = this.legacyVaultGold;
        // Reset before returning, so a second call yields the empty stack; m_6596_ runs only when
        // something was actually taken.
        this.legacyVaultGold = ItemStack.f_41583_;
        if (!gold.m_41619_()) {
            this.m_6596_();
        }
        return gold;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Owner is optional: a tag without a UUID under Owner leaves the altar with no owner.
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.legacyVaultGold = ItemStack.m_41712_(tag.m_128469_("VaultGold"));
        // Cleared first so a repeated load replaces the icons instead of appending to them.
        this.floatingIcons.clear();
        ListTag icons = tag.m_128437_("Icons", Tag.TAG_COMPOUND);
        for (int i = 0; i < icons.size(); i++) {
            SkillBuildIcon icon = SkillBuildIcon.fromNbt(icons.m_128728_(i));
            // Icons that deserialize as none are dropped, so the list only holds real icons.
            if (!icon.isNone()) {
                this.floatingIcons.add(icon);
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Left out when null, matching the optional read in load.
        if (this.ownerId != null) {
            tag.m_128362_("Owner", this.ownerId);
        }
        tag.m_128365_("VaultGold", this.legacyVaultGold.m_41739_(new CompoundTag()));
        ListTag icons = new ListTag();
        this.floatingIcons.forEach(icon -> icons.add(icon.toNbt()));
        tag.m_128365_("Icons", icons);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
