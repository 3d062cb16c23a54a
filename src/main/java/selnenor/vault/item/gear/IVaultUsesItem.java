/*
 * Gives items a use counter and two vault-id histories kept in the stack's tag: an int under
 * vaultUses, plus lists of compounds each holding a UUID at id, under usedVaults and
 * freeUsedVaults. The tag helpers return 0 or an empty list, and skip writes, when
 * stack.m_41619_() is true. isUsable combines the implementer's identification check with
 * VaultUsesHelper, choosing a plain uses-left test or a per-vault test depending on whether a
 * vault is found for the player.
 */
package selnenor.vault.item.gear;

import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IVaultUsesItem {
    default int getUses(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }

        return stack.m_41784_().m_128451_("vaultUses");
    }

    default void addUses(ItemStack stack, int toAdd) {
        if (stack.m_41619_()) {
            return;
        }

        // No clamping: a negative toAdd can take the count below zero.
        int newUses = getUses(stack) + toAdd;
        stack.m_41784_().m_128405_("vaultUses", newUses);
    }

    default void setUses(ItemStack stack, int uses) {
        if (stack.m_41619_()) {
            return;
        }

        stack.m_41784_().m_128405_("vaultUses", uses);
    }

    /**
     * Returns a new mutable list in stored order, but the m_41619_ case returns
     * Collections.emptyList(), which rejects changes; entries failing the m_128441_ check on id
     * are skipped.
     */
    default List<UUID> getUsedVaults(ItemStack stack) {
        if (stack.m_41619_()) {
            return Collections.emptyList();
        }

        ListTag idList = stack.m_41784_().m_128437_("usedVaults", 10);
        List<UUID> vaultIds = new ArrayList<>();

        for (int i = 0; i < idList.size(); i++) {
            CompoundTag idTag = idList.m_128728_(i);
            if (idTag.m_128441_("id")) {
                vaultIds.add(idTag.m_128342_("id"));
            }
        }

        return vaultIds;
    }

    default List<UUID> getFreeUsedVaults(ItemStack stack) {
        if (stack.m_41619_()) {
            return Collections.emptyList();
        }

        ListTag idList = stack.m_41784_().m_128437_("freeUsedVaults", 10);
        List<UUID> vaultIds = new ArrayList<>();

        for (int i = 0; i < idList.size(); i++) {
            CompoundTag idTag = idList.m_128728_(i);
            if (idTag.m_128441_("id")) {
                vaultIds.add(idTag.m_128342_("id"));
            }
        }

        return vaultIds;
    }

    /**
     * Appends without checking for duplicates, so the same vault id can be recorded twice; a null
     * id is ignored. The list is put back under usedVaults after the append.
     */
    default void addUsedVault(ItemStack stack, UUID vaultId) {
        if (stack.m_41619_() || vaultId == null) {
            return;
        }

        ListTag idList = stack.m_41784_().m_128437_("usedVaults", 10);
        CompoundTag idTag = new CompoundTag();
        idTag.m_128362_("id", vaultId);
        idList.add(idTag);
        stack.m_41784_().m_128365_("usedVaults", idList);
    }

    /**
     * Removes from the end, newest entries first, and stops once the list is empty: asking to
     * remove 5 from 3 entries leaves an empty list.
     */
    default void removeUsedVaults(ItemStack stack, int numToRemove) {
        if (stack.m_41619_() || numToRemove <= 0) {
            return;
        }

        ListTag idList = stack.m_41784_().m_128437_("usedVaults", 10);
        for (int i = 0; i < numToRemove && !idList.isEmpty(); i++) idList.remove(idList.size() - 1);

        stack.m_41784_().m_128365_("usedVaults", idList);
    }

    default void addFreeUsedVault(ItemStack stack, UUID vaultId) {
        if (stack.m_41619_() || vaultId == null) {
            return;
        }

        ListTag idList = stack.m_41784_().m_128437_("freeUsedVaults", 10);
        CompoundTag idTag = new CompoundTag();
        idTag.m_128362_("id", vaultId);
        idList.add(idTag);
        stack.m_41784_().m_128365_("freeUsedVaults", idList);
    }

    /**
     * Implementers decide what counts as identified; isUsable refuses any stack that fails this
     * check.
     */
    boolean isStackIdentified(ItemStack stack);

    default boolean isUsable(ItemStack stack, Player player) {
        if (!(stack.m_41720_() instanceof IVaultUsesItem vaultUsesItem)) {
            return false;
        }

        if (!isStackIdentified(stack)) {
            return false;
        }

        // The level's f_46443_ flag picks where the vault is looked up: the active one from
        // ClientVaults, or ServerVaults for that level.
        Vault vault = player.f_19853_.f_46443_
                ? ClientVaults.getActive().orElse(null)
                : ServerVaults.get(player.f_19853_).orElse(null);

        // With no vault found, only the remaining uses matter; otherwise VaultUsesHelper judges
        // the stack against that vault's ID.
        if (vault == null) {
            return VaultUsesHelper.hasUsesLeft(stack);
        }

        return VaultUsesHelper.isUsableInVault(stack, vault.get(Vault.ID));
    }
}
