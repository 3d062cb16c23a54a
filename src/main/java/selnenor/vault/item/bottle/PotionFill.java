package selnenor.vault.item.bottle;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.config.PotionConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;

import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Everything that moves the bottle's fill counter — inside a vault a potion
 * recharges by kills and chest looting — plus the station refill and the
 * vault-entry activation and exit release of the bottle binding. Refill pricing
 * lives in {@link PotionConfig.RefillCost}.
 */
public final class PotionFill {

    private PotionFill() {
    }

    /** A station refill's sound. */
    private static final float STATION_REFILL_VOLUME = 0.8F;
    private static final float STATION_REFILL_PITCH = 1.1F;

    // ---- Activation ----

    /** Binds the bottle picked on vault entry to the entered vault, with full charges. */
    public static void activate(Vault vault, ServerPlayer player) {
        UUID vaultId = vault.get(Vault.ID);
        if (ActivePotion.boundTo(player, vaultId).findAny().isPresent()) {
            return;
        }
        ItemStack potion = ActivePotion.pickedOnVaultEntry(player);
        if (potion.m_41619_()) {
            return;
        }
        // A fresh bonus-charge pool per vault.
        BottleItem.setBonusCharges(potion, 0);
        // The previous vault's infusion is cleared on entry.
        BottleItem.setInfused(potion, null);
        BottleItem.bindToVault(potion, vaultId);
        BottleItem.setCharges(potion, BottleItem.getMaxCharges(player, potion));
        BottleItem.setFill(potion, 0F);
        BottleItem.setRefillsThisVault(potion, 0);
    }

    /** Releases the vault's potion binding off every bottle of the player bound to it. */
    public static void releaseAll(Vault vault, ServerPlayer player) {
        ActivePotion.boundTo(player, vault.get(Vault.ID)).forEach(PotionFill::release);
    }

    /** Clears the vault binding, the per-vault state and the stored charges off one bottle stack. */
    public static void release(ItemStack potion) {
        if (BottleItem.getBoundVault(potion).isEmpty()) {
            return;
        }
        BottleItem.bindToVault(potion, null);
        BottleItem.setBonusCharges(potion, 0);
        BottleItem.setInfused(potion, null);
        BottleItem.setFill(potion, 0F);
        BottleItem.setRefillsThisVault(potion, 0);
        potion.m_41784_().m_128473_("charges");
    }

    // ---- Station refill ----

    /**
     * Refills the active bottle to its max charges — only while it isn't bound
     * to a vault and isn't already full.
     *
     * @return whether a refill happened
     */
    public static boolean refillAtStation(ServerPlayer player) {
        ItemStack potion = ActivePotion.of(player);
        if (potion.m_41619_() || BottleItem.getBoundVault(potion).isPresent()
            || BottleItem.getCharges(player, potion) >= BottleItem.getMaxCharges(player, potion)) {
            return false;
        }
        BottleItem.setCharges(potion, BottleItem.getMaxCharges(player, potion));
        BottleItem.setFill(potion, 0F);
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11770_, SoundSource.PLAYERS, STATION_REFILL_VOLUME, STATION_REFILL_PITCH);
        player.m_5661_(new TranslatableComponent("message.the_vault.potion.refilled"), true);
        return true;
    }

    // ---- Exit release ----

    /**
     * Releases a bound bottle whose vault is gone, or whose owner is neither
     * listed in that vault nor in a vault world.
     */
    public static void releaseIfStale(ItemStack potion, ServerPlayer player) {
        UUID vaultId = BottleItem.getBoundVault(potion).orElse(null);
        if (vaultId == null) {
            return;
        }
        Vault vault = ServerVaults.get(vaultId).orElse(null);
        boolean inVault = ServerVaults.isInVault(player.f_19853_);
        if (vault == null
            || !vault.get(Vault.LISTENERS).contains(player.m_142081_()) && !inVault) {
            release(potion);
        }
    }

    // ---- Vault recharge ----

    /** A kill feeds the bottle: the entity's value against the first-refill kill count. */
    public static void onKill(Vault vault, ServerPlayer player, Entity killed) {
        if (killed instanceof LivingEntity living) {
            addRefillProgress(vault, player, (float) EntityHelper.getEntityValue(living)
                / refillCostOf(vault).getKills());
        }
    }

    /** A chest's loot feeds the bottle: one chest against its first-refill count. */
    public static void onChestLooted(Vault vault, ServerPlayer player, BlockState state) {
        if (state.m_60734_() instanceof VaultChestBlock) {
            addRefillProgress(vault, player, 1F / refillCostOf(vault).getChests());
        }
    }

    private static PotionConfig.RefillCost refillCostOf(Vault vault) {
        return ModConfigs.POTION.getRefillCost(vault.get(Vault.LEVEL).get());
    }

    /**
     * Adds {@code shareOfFirstRefill} (of the cost of the bottle's first refill
     * this vault) of fill progress — each further refill this vault is growth
     * times more expensive, so progress accrues less the more the bottle has been
     * refilled (a full bottle drops any partial fill).
     */
    private static void addRefillProgress(Vault vault, ServerPlayer player, float shareOfFirstRefill) {
        ItemStack potion = ActivePotion.boundTo(player, vault.get(Vault.ID)).findFirst()
            .orElse(ItemStack.f_41583_);
        if (potion.m_41619_()) {
            return;
        }
        int maxCharges = BottleItem.getMaxCharges(player, potion);
        int charges = BottleItem.getCharges(player, potion);
        if (charges >= maxCharges) {
            // Full bottles keep no partial fill.
            if (BottleItem.getFill(potion) > 0F) {
                BottleItem.setFill(potion, 0F);
            }
            return;
        }
        float costGrowth = 1F + ModConfigs.POTION.getRefillCostGrowth();
        int refillsThisVault = BottleItem.getRefillsThisVault(potion);
        float fill = BottleItem.getFill(potion)
            + shareOfFirstRefill / (float) Math.pow(costGrowth, refillsThisVault);
        while (fill >= 1F && charges < maxCharges) {
            fill = (fill - 1F) / costGrowth;
            charges++;
            refillsThisVault++;
        }
        BottleItem.setCharges(potion, charges);
        BottleItem.setRefillsThisVault(potion, refillsThisVault);
        BottleItem.setFill(potion, charges >= maxCharges ? 0F : fill);
    }
}
