/*
 * Handles a client request with no payload. If the sender passes the checks in isEligible, it
 * builds a rebirth crystal, creates a vault from it and adds the sender to that vault as a runner.
 * encode writes nothing and decode returns a fresh instance, so the packet carries only its type.
 * The work runs inside enqueueWork in a fixed order: eligibility check, crystal setup, vault
 * creation, registration with ServerVaults, then the join through the vault's listeners.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.EntityState;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.RebirthCrystalLayout;
import selnenor.vault.item.crystal.modifiers.DefaultCrystalModifiers;
import selnenor.vault.item.crystal.objective.RebirthCrystalObjective;
import selnenor.vault.item.crystal.theme.ValueCrystalTheme;
import selnenor.vault.item.crystal.time.InfiniteCrystalTime;
import selnenor.vault.world.data.PlayerGreedData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.ServerVaults;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRebirthMessage {
    public static void encode(ServerboundRebirthMessage msg, FriendlyByteBuf buffer) {
    }

    public static ServerboundRebirthMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundRebirthMessage();
    }

    public static void handle(ServerboundRebirthMessage msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }

            // An ineligible sender gets no vault and no reply; the request simply ends here.
            if (!isEligible(sender)) {
                return;
            }

            // The crystal is built in full (layout, objective, theme, unlimited time, modifiers)
            // before VaultFactory.create reads it.
            CrystalData crystalData = CrystalData.empty();
            crystalData.setLayout(new RebirthCrystalLayout());
            crystalData.setObjective(new RebirthCrystalObjective());
            crystalData.setTheme(new ValueCrystalTheme(VaultMod.id("classic_vault_greed_trial")));
            crystalData.setTime(new InfiniteCrystalTime());

            var defaults = new DefaultCrystalModifiers();
            // If no modifier is registered under greed_trial, the defaults stay empty and the
            // vault is still created.
            VaultModifierRegistry.getOpt(VaultMod.id("greed_trial"))
                    .ifPresent(modifier -> defaults.add(new VaultModifierStack(modifier, 1)));
            crystalData.setModifiers(defaults);

            Vault vault = VaultFactory.create(Version.latest(), crystalData, sender);
            // The vault is registered before the join step because getWorld looks the vault up
            // through ServerVaults.
            ServerVaults.add(vault);

            // The runner is added only if ServerVaults yields a world for the vault and the vault
            // holds LISTENERS. Otherwise the vault stays registered with no runner.
            ServerVaults.getWorld(vault).ifPresent(world ->
                    vault.ifPresent(Vault.LISTENERS, listeners -> listeners.add(world, vault, new Runner()
                            .set(Runner.JOIN_STATE, new EntityState(sender))
                            .set(Runner.ID, sender.m_142081_()))));
        });

        ctx.setPacketHandled(true);
    }

    /**
     * Checks run in order and stop at the first failure. ServerVaults.isInVault must reject the
     * player's f_19853_, the player's PlayerGreedData entry must report hasCompletedHerald,
     * ModConfigs.GREED must be set, and canAccessTrial must accept the greed tree's tier and
     * reputation.
     */
    private static boolean isEligible(ServerPlayer player) {
        if (ServerVaults.isInVault(player.f_19853_)) {
            return false;
        }

        PlayerGreedData greedData = PlayerGreedData.get(player.m_20194_());
        if (!greedData.get(player.m_142081_()).hasCompletedHerald()) {
            return false;
        }

        // This null check comes before the tree lookup, so a missing GREED config yields false
        // instead of reaching canAccessTrial.
        if (ModConfigs.GREED == null) {
            return false;
        }

        PlayerGreedTreeData treeData = PlayerGreedTreeData.get(player.m_183503_());
        GreedTree tree = treeData.getGreedTree(player);

        return ModConfigs.GREED.canAccessTrial(tree.getGreedTier(), tree.getGreedReputation());
    }
}
