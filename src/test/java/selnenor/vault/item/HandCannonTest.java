/*
 * Before each test, creates a vault with a monolith objective for the shared player, adds it to
 * ServerVaults and moves the player into its world at 100.5, 80, 100.5. After each test, the
 * player is sent back to the saved position, the hand and the cannon cooldown are cleared, and the
 * world is marked for deletion with one server tick run so ServerVaults acts on it. fire() uses a
 * cannon from the main hand, and arrows() counts arrows near the player, which the tests compare
 * with the cannon's ammo.
 */
package selnenor.vault.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.MonolithCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 18 (Wild West duel): inside its vault, the owner's hand cannon fires one tagged arrow per ammo and stops when
 * empty; a cannon bound to another vault does not fire.
 */
class HandCannonTest {

    private ServerPlayer player;
    private ServerLevel home;
    private Vec3 at;
    private Vault vault;
    private VirtualWorld world;

    @BeforeEach
    void setUp() {
        player = TestHost.get().getPlayer();
        home = player.m_183503_();
        // The starting level and position are saved so tearDown can return the player there.
        at = player.m_20182_();
        vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new MonolithCrystalObjective()), player);
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        player.m_8999_(world, 100.5, 80, 100.5, 0, 0);
    }

    @AfterEach
    void tearDown() {
        player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_36335_().m_41527_(ModItems.WILD_WEST_HAND_CANNON);
        world.markForDeletion();
        // An END server tick is run directly after markForDeletion, so the marked vault world is
        // processed within the test run.
        ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /**
     * Searches only the vault world, within 8 blocks around the player's block position, for Arrow
     * entities.
     */
    private List<Entity> arrows() {
        return world.m_6249_(null, new AABB(player.m_142538_()).m_82400_(8.0), e -> e instanceof Arrow);
    }

    private void fire(ItemStack cannon) {
        // The cannon cooldown is cleared before every shot, so a second fire() is limited by ammo
        // alone, not by the cooldown from the first.
        player.m_36335_().m_41527_(ModItems.WILD_WEST_HAND_CANNON);
        player.m_21008_(InteractionHand.MAIN_HAND, cannon);
        cannon.m_41682_(world, player, InteractionHand.MAIN_HAND);
    }

    @Test
    void theOwnersCannonFiresItsAmmoThenStops() {
        UUID challenge = UUID.randomUUID();
        // The cannon is bound to this vault's ID and a fresh challenge with 1 ammo; the same ids
        // and the value 2 must then match on the arrow through projectileMatches.
        ItemStack cannon = ChallengeWeaponItem.createWildWestHandCannon(vault.get(Vault.ID), challenge, 1, 2);
        ChallengeWeaponItem.bindOwner(cannon, player.m_142081_());

        fire(cannon);
        assertEquals(0, ChallengeWeaponItem.getAmmo(cannon));
        List<Entity> shot = arrows();
        assertEquals(1, shot.size());
        assertTrue(ChallengeWeaponItem.projectileMatches(shot.get(0), vault.get(Vault.ID), challenge, player.m_142081_(), 2));

        fire(cannon);
        // With ammo at 0, the second fire must add no arrow, so the count stays at 1.
        assertEquals(1, arrows().size(), "an empty cannon fired");
    }

    @Test
    void aCannonOfAnotherVaultDoesNotFire() {
        // The vault and challenge ids are random, so the cannon belongs to no vault the player is
        // in. All 3 ammo must remain and no arrow may appear.
        ItemStack cannon = ChallengeWeaponItem.createWildWestHandCannon(UUID.randomUUID(), UUID.randomUUID(), 3, 1);
        ChallengeWeaponItem.bindOwner(cannon, player.m_142081_());

        fire(cannon);

        assertEquals(3, ChallengeWeaponItem.getAmmo(cannon));
        assertTrue(arrows().isEmpty());
    }
}
