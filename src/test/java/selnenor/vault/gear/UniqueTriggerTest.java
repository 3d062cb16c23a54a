package selnenor.vault.gear;

import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The uniques whose effects wait on a melee hit step or a block show them in a fight. */
class UniqueTriggerTest {

    private final ServerPlayer player = TestHost.get().getPlayer();

    private void wear(String unique, EquipmentSlot slot) {
        TestHost.run("/the_vault give unique " + unique + " 0");
        var inventory = this.player.m_150109_();
        int i = IntStream.range(0, 36).filter(n -> VaultGearData.read(inventory.m_8020_(n))
                .getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).filter(VaultMod.id(unique)::equals).isPresent()).findFirst().orElseThrow();
        ItemStack gear = inventory.m_8020_(i);
        inventory.m_6836_(i, ItemStack.f_41583_);
        this.player.m_21008_(InteractionHand.MAIN_HAND, gear);
        this.player.f_8941_.m_6261_(this.player, this.player.m_183503_(), gear, InteractionHand.MAIN_HAND);
        this.player.m_8061_(slot, this.player.m_21205_());
        if (slot != EquipmentSlot.MAINHAND) this.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        ticks(2);
    }

    private Zombie zombie(double dx) {
        Zombie zombie = EntityType.f_20501_.m_20615_(this.player.m_183503_());
        zombie.m_6027_(this.player.m_20185_() + dx, this.player.m_20186_(), this.player.m_20189_());
        zombie.m_21557_(true); // stays where it is put, in the bones' path
        this.player.m_183503_().m_7967_(zombie);
        return zombie;
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    private static float lost(LivingEntity entity) {
        return entity.m_21233_() - entity.m_21223_();
    }

    /** The zombie strikes the wearer (healed each time) until his shield blocks a blow, which lands nothing, and the effect shows. */
    private void blockUntil(Zombie attacker, MobEffect shown) {
        for (int blow = 0; blow < 500 && !this.player.m_21023_(shown); blow++) {
            this.player.f_19802_ = 0;
            this.player.m_21153_(this.player.m_21233_());
            this.player.m_6469_(DamageSource.m_19370_(attacker), 1.0F);
        }
        assertTrue(this.player.m_21023_(shown));
        assertEquals(this.player.m_21233_(), this.player.m_21223_());
    }

    @AfterEach
    void takeOff() {
        for (EquipmentSlot slot : EquipmentSlot.values()) this.player.m_8061_(slot, ItemStack.f_41583_);
        this.player.m_21153_(this.player.m_21233_());
        this.player.m_183503_().m_6443_(Zombie.class, new AABB(this.player.m_142538_()).m_82400_(8), z -> true).forEach(Zombie::m_146870_);
    }

    // Blindside's sword strikes a mob harder from behind than from its front (the first, discarded blow spends any
    // bonus an earlier fight left).
    @Test
    void blindsideStrikesHarderFromBehind() {
        wear("blindside", EquipmentSlot.MAINHAND);
        Zombie zombie = zombie(1);
        strike(zombie, 90F);
        float front = strike(zombie, 90F); // facing the player, who stands towards -X
        assertTrue(strike(zombie, -90F) > front * 1.15F); // its back to the player
    }

    /** A charged blow on the mob, set back beside the player and turned to the yaw; the health it loses. */
    private float strike(Zombie zombie, float yaw) {
        ticks(20);
        zombie.f_19802_ = 0;
        zombie.m_21153_(zombie.m_21233_()); // a sword's blows would kill it by the third
        zombie.m_6027_(this.player.m_20185_() + 1, this.player.m_20186_(), this.player.m_20189_());
        zombie.f_20883_ = yaw;
        float before = lost(zombie);
        this.player.m_5706_(zombie);
        return lost(zombie) - before;
    }

    // A shield blocks blows by its block chance: Bone Storm's block sets a bone orbiting that strikes the mob beside
    // the wearer; Plague Bearer stores a block of a Nova-poisoned mob and spends it as a burst on the next melee hit.
    @Test
    void uniqueShieldsAddToTheirStoresOnBlocks() {
        wear("bone_storm", EquipmentSlot.OFFHAND);
        Zombie attacker = zombie(1);
        blockUntil(attacker, ModEffects.BONE_STORM);
        float before = lost(attacker);
        ticks(40);
        assertTrue(lost(attacker) > before);
        takeOff();

        wear("plague_bearer", EquipmentSlot.OFFHAND);
        attacker = zombie(1);
        PlayerVaultStatsData.get(this.player.m_183503_()).addSkillPoints(this.player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage("Nova", true));
        try {
            ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Nova"));
            Mana.set(this.player, ManaAction.PLAYER_ACTION, Mana.getMax(this.player));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            ticks(1);
            blockUntil(attacker, ModEffects.PLAGUE_BEARER);
            Zombie near = zombie(-1.5);
            attacker.f_19802_ = 0;
            this.player.m_5706_(attacker);
            ticks(2);
            assertNull(this.player.m_21124_(ModEffects.PLAGUE_BEARER));
            assertTrue(lost(near) > 0.0F);
        } finally {
            ModNetwork.sendToServer(new AbilityLevelMessage("Nova", false));
            ticks(1);
        }
    }
}
