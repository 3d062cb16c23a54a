/*
 * Checks that every etching id listed by the etchings config can be turned into an item, and that
 * an etching placed on a sword at the application table raises the damage of a hit. Config
 * registration must run before the ids are read. The damage check sends a hurt event through the
 * Forge event bus twice, once before and once after the zombie gets the repel effect, and compares
 * the two amounts. The player joins through the host and leaves in a finally block, even when an
 * assertion fails.
 */
package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.EtchingItem;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Every shipped etching, read back from its file, can be given, and a sword etched at the table adds its share of damage to a hit. */
class EtchingRollsTest {

    /**
     * Builds one etching stack from its config with a fixed seed of 1 and level 0, so each run
     * rolls the same etching. Throws if the config yields no item.
     */
    private static ItemStack etching(String path) {
        ResourceLocation id = VaultMod.id(path);
        return EtchingItem.create(id, ModConfigs.ETCHINGS.getEtchingConfig(id), new Random(1), 0).orElseThrow();
    }

    @Test
    void everyEtchingIsGivenAndAFearEtchingAddsDamage() {
        TestHost.get();
        ModConfigs.register(); // as the next start reads the written etchings file back
        for (ResourceLocation id : ModConfigs.ETCHINGS.getEtchingIds()) {
            assertTrue(EtchingItem.create(id, ModConfigs.ETCHINGS.getEtchingConfig(id), new Random(1), 0).isPresent(), id.toString());
        }
        // The glacial etching's modifier value is read as a pair, and its first part must be a
        // positive float share.
        Object glacial = EtchingRoll.of(etching("etching_glacial_shatter_explosion")).orElseThrow().getModifier().getValue();
        // A pattern variable binds the float, so a non-float first part fails the assertion rather
        // than throwing a cast error.
        assertTrue(((com.mojang.datafixers.util.Pair<?, ?>) glacial).getFirst() instanceof Float share && share > 0, glacial.toString());

        ServerPlayer player = HostPlayers.join("Etcher");
        Zombie zombie = EntityType.f_20501_.m_20615_(player.f_19853_);
        try {
            ItemStack sword = new ItemStack(ModItems.SWORD);
            VaultGearData data = VaultGearData.read(sword);
            // Level 30 is written into the gear data and then back onto the stack, so the table
            // sees a sword that has a level.
            data.setItemLevel(30);
            data.write(sword);
            player.m_21008_(InteractionHand.MAIN_HAND, sword);
            sword.m_41682_(player.f_19853_, player, InteractionHand.MAIN_HAND);
            EtchingApplicationTableTileEntity table = new EtchingApplicationTableTileEntity(BlockPos.f_121853_, ModBlocks.ETCHING_APPLICATION_TABLE.m_49966_());
            // The gear slot takes the stack held in the main hand, not the local sword reference,
            // so any change made to the held stack by the previous call is included.
            table.getGearInput().m_6836_(0, player.m_21120_(InteractionHand.MAIN_HAND));
            table.getEtchingInput().m_6836_(0, etching("etching_fear_damage"));
            // An empty output would mean the table refused the pair, and nothing after this line
            // could be tested.
            assertFalse(table.getOutputStack().m_41619_());
            player.m_21008_(InteractionHand.MAIN_HAND, table.getOutputStack());

            float unafraid = hit(player, zombie);
            zombie.m_7292_(new MobEffectInstance(ModEffects.TAUNT_REPEL_MOB, 200));
            // The feared hit must be at least ten percent larger, less a small float tolerance;
            // for example, an unafraid hit of 10 needs at least 10.9999.
            assertTrue(hit(player, zombie) >= unafraid * 1.1F - 1.0e-4F, "the fear etching adds its share to a hit on a feared mob");
        } finally {
            HostPlayers.leave(player);
        }
    }

    private static float hit(ServerPlayer player, Zombie zombie) {
        // A fixed base of 10 with a player damage source; listeners on the bus may change the
        // amount, and the changed amount is returned.
        LivingHurtEvent event = new LivingHurtEvent(zombie, DamageSource.m_19344_(player), 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }
}
