/*
 * Checks a god charm worn in the curio charm slot through the attribute snapshot. One test raises
 * the charm's god reputation and expects each numeric prefix modifier to be read back at the value
 * scaleModifier gives for a factor of two. The other builds a vault and expects the charm's source
 * in the snapshot once the player is added as a runner. wear prepares the charm for both tests,
 * and takeOff empties the slot after each one.
 */
package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerReputationData;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A worn god charm grows with its god's reputation, and counts from the first tick in a vault. */
class WornCharmTest {

    /**
     * Snapshot source key that both tests look up; its trailing 0 matches the slot index that wear
     * and takeOff use.
     */
    private static final String SOURCE = "curio:vault_charm:0";
    private final ServerPlayer player = TestHost.get().getPlayer();

    /** A god charm identified in hand, then worn. */
    private ItemStack wear() {
        // The held stack is kept so the main hand can be given back after the charm has been used
        // from it.
        ItemStack held = this.player.m_21205_();
        this.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VAULT_GOD_CHARM));
        for (int i = 0; i < 3; i++) TestHost.get().tick();
        // The stack is read back from the hand after the use call rather than reusing the one
        // built above, so later steps get whatever stack the use left there.
        this.player.m_21205_().m_41720_().m_7203_(this.player.f_19853_, this.player, InteractionHand.MAIN_HAND);
        ItemStack charm = this.player.m_21205_();
        this.player.m_21008_(InteractionHand.MAIN_HAND, held);
        // A failed placement stops the test here; the stack returned is read back from the slot,
        // so callers work with what the slot holds.
        assertTrue(IntegrationCurios.setCurioItemStack(this.player, charm, VaultCharmItem.SLOT, 0));
        return IntegrationCurios.getCurioItemStack(this.player, VaultCharmItem.SLOT, 0);
    }

    @AfterEach
    void takeOff() {
        IntegrationCurios.setCurioItemStack(this.player, ItemStack.f_41583_, VaultCharmItem.SLOT, 0);
    }

    @Test
    void statsFollowTheGodsReputation() {
        ItemStack charm = wear();
        VaultGod god = VaultCharmItem.getGod(charm).orElseThrow();
        // Reputation raised to twice the stored one plus one doubles the charm.
        int raise = 2 * VaultCharmItem.getGodReputation(charm) + 1 - PlayerReputationData.getReputation(this.player.m_142081_(), god);
        PlayerReputationData.addReputation(this.player.m_142081_(), god, raise);
        try {
            AttributeSnapshotHelper.getInstance().refreshSnapshot(this.player);
            for (VaultGearModifier<?> modifier : VaultGearData.read(charm).getModifiers(VaultGearModifier.AffixType.PREFIX)) {
                if (!(modifier.getValue() instanceof Number)) continue; // a rolled god modifier has no amount to scale
                List<?> values = AttributeSnapshotHelper.getInstance().getSnapshot(this.player)
                        .getSourceValue(SOURCE, modifier.getAttribute(), VaultGearAttributeTypeMerger.asList());
                // Each numeric prefix must appear under SOURCE exactly once, at its value scaled
                // by 2.0.
                assertEquals(List.of(VaultCharmItem.scaleModifier(modifier, 2.0F).getValue()), values);
            }
        } finally {
            // Taking the same amount back in finally restores the reputation even when an
            // assertion fails.
            PlayerReputationData.addReputation(this.player.m_142081_(), god, -raise);
        }
    }

    @Test
    void countsFromTheFirstTickInTheVault() {
        wear();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty(), this.player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        try {
            this.player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, this.player.m_142081_()));
            // No tick runs between adding the runner and this check, so the charm must be counted
            // by the listener add itself.
            assertTrue(AttributeSnapshotHelper.getInstance().getSnapshot(this.player).getSources().contains(SOURCE));
        } finally {
            // Cleanup moves the player back out, marks the vault world for deletion and runs one
            // end-of-tick pass of ServerVaults before the next test.
            this.player.m_8999_(TestHost.get().getServer().m_129783_(), 0.5, 70, 0.5, 0, 0);
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }
}
