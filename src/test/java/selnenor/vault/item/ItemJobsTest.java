package selnenor.vault.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.network.message.potion.ServerboundPotionEquipMessage;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Items the player uses, wears or carries (jobs 1-4, 7, 10-12, 14-16 of items-gear-skills), used as the game calls
 * them: item use, inventory and curio ticks, the messages the client sends and the events the mod listens to.
 */
class ItemJobsTest {

    @BeforeAll
    static void start() {
        TestHost.get();
    }

    static ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    static ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    static NetworkEvent.Context fromPlayer() {
        return new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player());
    }

    static int count(Item item) {
        int total = 0;
        for (ItemStack stack : player().m_150109_().f_35974_) {
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    static ItemStack use(ItemStack stack) {
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41682_(level(), player(), InteractionHand.MAIN_HAND);
        return player().m_21120_(InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void clearPlayer() {
        player().m_150109_().m_6211_();
        player().m_21219_();
        player().m_36335_().m_41527_(ModItems.VAULT_POTION);
        IntegrationCurios.setCurioItemStack(player(), ItemStack.f_41583_, BottleItem.SLOT, 0);
        IntegrationCurios.setCurioItemStack(player(), ItemStack.f_41583_, MagnetItem.SLOT, 0);
        player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        selnenor.vault.snapshot.AttributeSnapshotHelper.getInstance().refreshSnapshot(player());
        player().m_21153_(player().m_21233_());
    }

    static void pressDrinkKey() {
        selnenor.vault.network.message.potion.ServerboundPotionDrinkMessage.handle(
                new selnenor.vault.network.message.potion.ServerboundPotionDrinkMessage(), sentByPlayer());
    }

    // Job 1: the equip message puts the bottle in the potion slot; the drink key drinks one charge and starts the
    // cooldown, during which the key does nothing.
    @Test
    void potionIsEquippedByMessageThenDrunkByKey() {
        player().m_150109_().m_6836_(5, BottleItem.create());
        ServerboundPotionEquipMessage.handle(new ServerboundPotionEquipMessage(5), sentByPlayer());
        assertTrue(player().m_150109_().m_8020_(5).m_41619_());
        ItemStack slotted = BottleItem.getSlotted(player());
        assertTrue(BottleItem.isPotion(slotted));

        int full = BottleItem.getCharges(player(), slotted);
        assertTrue(full > 0);
        player().m_21153_(4.0F);
        player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        pressDrinkKey();
        assertEquals(full - 1, BottleItem.getCharges(player(), slotted));
        assertTrue(player().m_36335_().m_41519_(ModItems.VAULT_POTION));
        pressDrinkKey();
        assertEquals(full - 1, BottleItem.getCharges(player(), slotted));
    }

    static java.util.function.Supplier<NetworkEvent.Context> sentByPlayer() {
        NetworkEvent.Context context = fromPlayer();
        return () -> context;
    }

    // Job 1: an empty potion in hand is not drunk.
    @Test
    void emptyPotionIsNotDrunk() {
        ItemStack potion = BottleItem.create();
        BottleItem.setCharges(potion, 0);
        use(potion);
        assertEquals(0, BottleItem.getCharges(player(), potion));
        assertFalse(player().m_36335_().m_41519_(ModItems.VAULT_POTION));
    }

    // Job 10: coffee outside a vault gives speed II and leaves the empty glass.
    @Test
    void coffeeGivesSpeedAndLeavesTheGlass() {
        ItemStack coffee = new ItemStack(ModItems.CAFE_VIENNE);
        player().m_21008_(InteractionHand.MAIN_HAND, coffee);
        ItemStack left = coffee.m_41671_(level(), player());
        assertEquals(ModItems.EMPTY_GLASS, left.m_41720_());
        assertEquals(1, player().m_21124_(MobEffects.f_19596_).m_19564_());
    }

    // Job 11: soul flames carried turn into embers by the ascension config's worth.
    @Test
    void soulFlamesTurnIntoEmbers() {
        ItemStack flames = new ItemStack(ModItems.SOUL_FLAME, 2);
        flames.m_41784_().m_128405_("Stacks", 3);
        int worth = SoulFlameItem.getEmberValue(flames);
        assertTrue(worth > 0);
        player().m_150109_().m_6836_(0, flames);
        flames.m_41666_(level(), player(), 0, false);
        assertTrue(flames.m_41619_());
        assertEquals(2 * worth, count(ModItems.EMBER));
    }

    // Job 11: a greed box rolls its rewards and is used up.
    @Test
    void greedBoxRollsRewardsAndIsUsedUp() {
        ItemStack box = new ItemStack(ModItems.GREED_BOX, 2);
        ItemStack left = use(box);
        assertEquals(1, left.m_41613_());
        int given = 0;
        for (ItemStack stack : player().m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() != ModItems.GREED_BOX) {
                given++;
            }
        }
        assertTrue(given > 0);
    }

    // Job 16: the training dummy is placed against the clicked face and the stack shrinks.
    @Test
    void trainingDummyIsPlacedOnTheClickedFace() {
        BlockPos ground = new BlockPos(300, 63, 300);
        level().m_7731_(ground, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        ItemStack dummy = new ItemStack(ModItems.TRAINING_DUMMY, 2);
        player().m_21008_(InteractionHand.MAIN_HAND, dummy);
        BlockHitResult hit = new BlockHitResult(new Vec3(300.5, 64, 300.5), Direction.UP, ground, false);
        InteractionResult result = dummy.m_41661_(new UseOnContext(player(), InteractionHand.MAIN_HAND, hit));
        try {
            assertEquals(InteractionResult.CONSUME, result);
            assertEquals(1, dummy.m_41613_());
            List<selnenor.vault.entity.dummy.TrainingDummyEntity> placed = level().m_6443_(selnenor.vault.entity.dummy.TrainingDummyEntity.class,
                    new net.minecraft.world.phys.AABB(ground.m_7494_()).m_82400_(1.0), e -> true);
            assertEquals(1, placed.size());
            placed.forEach(e -> e.m_146870_());
        } finally {
            level().m_7731_(ground, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }

    // Job 12: using an unidentified god charm identifies it with its uses.
    @Test
    void godCharmIsIdentifiedOnUse() {
        ItemStack charm = new ItemStack(ModItems.VAULT_GOD_CHARM);
        assertFalse(selnenor.vault.item.gear.VaultCharmItem.isIdentified(charm));
        ItemStack held = use(charm);
        assertTrue(selnenor.vault.item.gear.VaultCharmItem.isIdentified(held));
        assertTrue(selnenor.vault.item.gear.VaultUsesHelper.hasUsesLeft(held));
        assertTrue(selnenor.vault.item.gear.VaultUsesHelper.getUses(held) > 0);
    }

    // Job 14: a deck socket rolls its core on its first tick in the player's inventory, once.
    @Test
    void deckSocketRollsItsCoreOnce() {
        ItemStack socket = new ItemStack(ModItems.DECK_SOCKET);
        player().m_150109_().m_6836_(3, socket);
        socket.m_41666_(level(), player(), 3, false);
        assertTrue(DeckSocketItem.getCore(socket).isPresent());
        var core = DeckSocketItem.getCore(socket);
        socket.m_41666_(level(), player(), 3, false);
        assertEquals(core, DeckSocketItem.getCore(socket));
    }

    // Job 3: all pouches bound to a player share one balance; coins the player picks up go into it.
    @Test
    void boundPouchesShareOneBalance() {
        ItemStack first = new ItemStack(ModItems.COIN_POUCH);
        ItemStack second = new ItemStack(ModItems.COIN_POUCH);
        player().m_150109_().m_6836_(0, first);
        player().m_150109_().m_6836_(1, second);
        CoinPouchItem.bindToHolder(first, player());
        CoinPouchItem.bindToHolder(second, player());
        int before = CoinPouchItem.getCoinCount(first);

        ItemStack gold = new ItemStack(selnenor.vault.init.ModBlocks.GOLD_COIN_PILE, 2);
        assertTrue(CoinPouchItem.interceptPlayerInventoryItemAddition(player().m_150109_(), gold));
        assertTrue(gold.m_41619_());
        assertEquals(before + 2 * 81, CoinPouchItem.getCoinCount(first));
        assertEquals(CoinPouchItem.getCoinCount(first), CoinPouchItem.getCoinCount(second));
        assertTrue(CoinPouchItem.extractCoins(second, 2 * 81));
        assertEquals(before, CoinPouchItem.getCoinCount(first));
    }

    // Job 2: a worn, identified magnet pulls loot within its range into the player's inventory on the world tick.
    @Test
    void wornMagnetPullsNearbyLoot() {
        ItemStack magnet = use(new ItemStack(ModItems.MAGNET)).m_41777_();
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertTrue(((MagnetItem) ModItems.MAGNET).isStackIdentified(magnet));
        IntegrationCurios.setCurioItemStack(player(), magnet, MagnetItem.SLOT, 0);
        selnenor.vault.snapshot.AttributeSnapshotHelper.getInstance().refreshSnapshot(player());
        float range = selnenor.vault.util.calc.MagnetRangeHelper.getRange(player());
        assertTrue(range > 1.0F);

        Vec3 at = player().m_20182_().m_82520_(range / 2.0, 0.0, 0.0);
        ItemEntity loot = new ItemEntity(level(), at.f_82479_, at.f_82480_, at.f_82481_, new ItemStack(ModItems.EMBER, 3));
        loot.f_19797_ = 20;
        level().m_7967_(loot);
        MagnetGhostPull.onWorldTick(new TickEvent.WorldTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level()));
        assertEquals(3, count(ModItems.EMBER));
        assertFalse(loot.m_6084_());
    }

    // Job 4: the companion is claimed by its first holder, fits the pet slot only, spawns a pet that follows its owner
    // while worn, and leaves when taken off.
    @Test
    void wornCompanionSpawnsItsPet() {
        ItemStack companion = new ItemStack(ModItems.COMPANION);
        player().m_150109_().m_6836_(0, companion);
        companion.m_41666_(level(), player(), 0, false);
        CompanionItem item = (CompanionItem) ModItems.COMPANION;
        var petSlot = new top.theillusivec4.curios.api.SlotContext(CompanionItem.SLOT, player(), 0, false, true);
        assertTrue(item.canEquip(petSlot, companion));
        assertFalse(item.canEquip(new top.theillusivec4.curios.api.SlotContext("vault_charm", player(), 0, false, true), companion));

        int age = player().f_19797_;
        try {
            player().f_19797_ = 10;
            player().m_150109_().m_6836_(0, ItemStack.f_41583_);
            assertTrue(IntegrationCurios.setCurioItemStack(player(), companion, CompanionItem.SLOT, 0));
            companion = IntegrationCurios.getCurioItemStack(player(), CompanionItem.SLOT, 0);
            item.curioTick(petSlot, companion);
            Integer petId = CompanionPetManager.getSpawnedPetId(player().m_142081_());
            assertTrue(petId != null && level().m_6815_(petId) instanceof selnenor.vault.entity.entity.PetEntity);
            selnenor.vault.entity.entity.PetEntity pet = (selnenor.vault.entity.entity.PetEntity) level().m_6815_(petId);
            assertSame(player(), pet.getOwner());

            item.onUnequip(petSlot, ItemStack.f_41583_, companion);
            assertTrue(CompanionPetManager.getSpawnedPetId(player().m_142081_()) == null);
            assertFalse(pet.m_6084_());
        } finally {
            player().f_19797_ = age;
            IntegrationCurios.setCurioItemStack(player(), ItemStack.f_41583_, CompanionItem.SLOT, 0);
            CompanionPetManager.despawnPet(player());
        }
    }

    /** A common jewel with one affix, its size the one the jewel configs give it. */
    static ItemStack jewel(selnenor.vault.gear.attribute.VaultGearAttribute<Float> attribute) {
        ItemStack jewel = new ItemStack(ModItems.JEWEL);
        VaultGearData data = VaultGearData.read(jewel);
        data.setState(selnenor.vault.gear.VaultGearState.IDENTIFIED);
        data.setRarity(selnenor.vault.gear.VaultGearRarity.COMMON);
        data.addModifier(selnenor.vault.gear.attribute.VaultGearModifier.AffixType.PREFIX,
                new selnenor.vault.gear.attribute.VaultGearModifier<>(attribute, 0.1F), true);
        data.createOrReplaceAttributeValue(selnenor.vault.init.ModGearAttributes.JEWEL_SIZE, selnenor.vault.item.tool.LeanJewels.canonicalSize(data));
        data.write(jewel);
        return jewel;
    }

    // Job 15: a tray of jewels is planned in order on the tool, each jewel seeing those before it: jewels go on while
    // capacity lasts, and the tool after the plan carries their modifiers while the tool itself is untouched.
    @Test
    void jewelTrayIsPlannedInOrder() {
        ItemStack first = jewel(selnenor.vault.init.ModGearAttributes.DAMAGE_INCREASE);
        ItemStack second = jewel(selnenor.vault.init.ModGearAttributes.HEALTH_PERCENTILE);
        ItemStack third = jewel(selnenor.vault.init.ModGearAttributes.ABILITY_POWER_PERCENT);
        int size = VaultGearData.read(first).getFirstValue(selnenor.vault.init.ModGearAttributes.JEWEL_SIZE).orElse(0);
        // a tool with room for two such jewels but not three
        selnenor.vault.item.tool.ToolMaterial material = java.util.Arrays.stream(selnenor.vault.item.tool.ToolMaterial.values())
                .filter(candidate -> candidate.getCapacity() >= 2 * size && candidate.getCapacity() < 3 * size).findFirst().orElseThrow();
        ItemStack tool = selnenor.vault.item.tool.ToolItem.create(material, selnenor.vault.item.tool.ToolType.PICK);
        int capacity = selnenor.vault.item.tool.ToolItem.getCapacityLeft(tool);

        var plan = selnenor.vault.item.tool.JewelApplication.plan(tool, List.of(first, second, third));
        assertEquals(2, plan.appliedCount());
        assertEquals(1, plan.blockedCount());
        assertEquals(2, VaultGearData.read(plan.toolAfter()).getModifiers(selnenor.vault.gear.attribute.VaultGearModifier.AffixType.PREFIX).size());
        assertEquals(capacity, selnenor.vault.item.tool.ToolItem.getCapacityLeft(tool), "the tool itself is untouched");

        var noRoom = selnenor.vault.item.tool.JewelApplication.roomFor(tool, List.of(first, second), third);
        assertEquals(selnenor.vault.item.tool.JewelApplication.Refusal.NO_CAPACITY, noRoom.refusal());
        assertEquals(1, selnenor.vault.item.tool.JewelApplication.roomFor(tool, List.of(first), second).count());
    }

    // Job 11: opening an unidentified artifact drops an artifact and records it as discovered by the player.
    @Test
    void unidentifiedArtifactIsRevealedAndRecorded() {
        use(new ItemStack(ModItems.UNIDENTIFIED_ARTIFACT));
        assertTrue(player().m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        // the artifact is dropped at the player's feet
        List<ItemEntity> dropped = level().m_6443_(ItemEntity.class, player().m_142469_().m_82400_(3.0), entity -> true);
        assertEquals(1, dropped.size());
        ItemStack artifact = dropped.get(0).m_32055_();
        dropped.get(0).m_146870_();
        int order = selnenor.vault.block.VaultArtifactBlock.getArtifactOrder(artifact);
        assertTrue(order >= 1 && order <= 25, String.valueOf(order));
        assertTrue(selnenor.vault.world.data.DiscoveredArtifactsData.get(level().m_142572_()).hasDiscovered(player(), order));
    }

    static void selectCompassMode(VaultCompassMode mode) {
        NetworkEvent.Context context = fromPlayer();
        selnenor.vault.network.message.ServerboundCompassModeSelectMessage.handle(
                new selnenor.vault.network.message.ServerboundCompassModeSelectMessage(mode), () -> context);
    }

    // Job 7: the compass does not switch to a target kind whose research the player lacks. (The shipped research config
    // holds no compass research, so the unlocked path cannot be shown here.)
    @Test
    void lockedCompassModeIsRefused() {
        var data = selnenor.vault.world.data.VaultPlayerCompassData.get();
        VaultCompassMode before = data.get(player().m_142081_()).getMode();
        selectCompassMode(VaultCompassMode.GOD_ALTAR);
        assertEquals(before, data.get(player().m_142081_()).getMode());
        assertEquals(CompassAccess.Lock.NEEDS_RESEARCH, CompassAccess.findLock(player(), null));
    }

    static void endOfPlayerTick() {
        selnenor.vault.item.bottle.PotionDrinking.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player()));
    }

    // Job 1: the equipped potion drinks itself at the end of a player tick once health falls below its mode's share;
    // the manual-key mode never does.
    @Test
    void potionAutoDrinksBelowItsModesHealthShare() {
        ItemStack potion = BottleItem.create();
        BottleItem.setDrinkMode(potion, selnenor.vault.item.bottle.DrinkMode.BELOW_50);
        assertTrue(IntegrationCurios.setCurioItemStack(player(), potion, BottleItem.SLOT, 0));
        ItemStack slotted = BottleItem.getSlotted(player());
        int full = BottleItem.getCharges(player(), slotted);

        player().m_21153_(player().m_21233_() * 0.6F);
        endOfPlayerTick();
        assertEquals(full, BottleItem.getCharges(player(), slotted));

        player().m_21153_(player().m_21233_() * 0.4F);
        endOfPlayerTick();
        assertEquals(full - 1, BottleItem.getCharges(player(), slotted));

        player().m_36335_().m_41527_(ModItems.VAULT_POTION);
        BottleItem.setDrinkMode(slotted, selnenor.vault.item.bottle.DrinkMode.KEY);
        player().m_21153_(1.0F);
        endOfPlayerTick();
        assertEquals(full - 1, BottleItem.getCharges(player(), slotted));
    }
}
