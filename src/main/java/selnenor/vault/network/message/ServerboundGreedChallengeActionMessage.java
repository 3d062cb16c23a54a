/*
 * Carries a player's action on one greed challenge slot to the server: accept, rebuy, abandon or
 * populate. The handler loads the sender's GreedTree from PlayerGreedTreeData and dispatches on
 * the action. Accept, rebuy and abandon check the index against the tree's challenge slots, and
 * populate ignores it. Accept and rebuy hand out a vault crystal that createChallengeCrystal
 * builds from the slot's challenge id and active challenge UUID. After a change, the accept, rebuy
 * and abandon branches call m_77762_ and then sync the sender.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.GreedChallengeSlot;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.core.DataInitializationItem;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundGreedChallengeActionMessage {

    private final Action action;
    private final int slotIndex;

    /**
     * POPULATE ignores slotIndex, and the other three need a valid slot.
     */
    public enum Action {
        ACCEPT, REBUY, ABANDON, POPULATE
    }

    public ServerboundGreedChallengeActionMessage(Action action, int slotIndex) {
        this.action = action;
        this.slotIndex = slotIndex;
    }

    public static void encode(ServerboundGreedChallengeActionMessage message, FriendlyByteBuf buffer) {
        // The action is written before the slot index, and decode reads them in that order.
        buffer.m_130068_(message.action);
        buffer.writeInt(message.slotIndex);
    }

    public static ServerboundGreedChallengeActionMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundGreedChallengeActionMessage(buffer.m_130066_(Action.class), buffer.readInt());
    }

    public static void handle(ServerboundGreedChallengeActionMessage message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }

            PlayerGreedTreeData treeData = PlayerGreedTreeData.get(sender.m_183503_());
            GreedTree greedTree = treeData.getGreedTree(sender);
            // A player with no greed tree gets no action at all, POPULATE included.
            if (greedTree == null) {
                return;
            }

            switch (message.action) {
                // slotIndex comes from the client, so each slot handler checks it before use.
                case ACCEPT -> handleAccept(sender, greedTree, treeData, message.slotIndex);
                case REBUY -> handleRebuy(sender, greedTree, treeData, message.slotIndex);
                case ABANDON -> handleAbandon(sender, greedTree, treeData, message.slotIndex);
                case POPULATE -> treeData.populateChallengesIfNeeded(sender);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handleAccept(ServerPlayer sender, GreedTree greedTree, PlayerGreedTreeData treeData,
            int slotIndex) {
        // For example, with 3 slots, indexes 0 to 2 pass, while -1 or 3 return with nothing
        // changed.
        if (slotIndex < 0 || slotIndex >= greedTree.getChallengeSlots().size()) {
            return;
        }

        // When acceptChallenge returns false, nothing is marked or synced.
        boolean accepted = greedTree.acceptChallenge(slotIndex);
        if (!accepted) {
            return;
        }

        treeData.m_77762_();
        treeData.sync(sender);

        // Now create a crystal item for the accepted challenge
        GreedChallengeSlot acceptedSlot = greedTree.getChallengeSlots().get(slotIndex);
        // If the slot has no challenge id or the crystal comes back empty, the accept still
        // stands. No crystal is given, but the data has already been marked dirty and synced.
        if (acceptedSlot.getChallengeId() == null) {
            return;
        }
        ItemStack crystal = createChallengeCrystal(acceptedSlot.getChallengeId(),
                acceptedSlot.getActiveChallengeUuid());
        if (crystal.m_41619_()) {
            return;
        }

        // giveItemToPlayer adds the crystal to the inventory and drops it at the player when it
        // does not fit.
        ItemHandlerHelper.giveItemToPlayer(sender, crystal);

        // The data is marked and synced a second time after the crystal is handed over.
        treeData.m_77762_();
        treeData.sync(sender);
    }

    private static void handleRebuy(ServerPlayer sender, GreedTree greedTree, PlayerGreedTreeData treeData,
            int slotIndex) {
        if (slotIndex < 0 || slotIndex >= greedTree.getChallengeSlots().size()) {
            return;
        }

        GreedChallengeSlot slot = greedTree.getChallengeSlots().get(slotIndex);
        // Only a slot that has already been attempted can be rebought. Any other slot returns
        // here.
        if (!slot.isAttempted()) {
            return;
        }

        // Without the greed trader config there is no rebuy cost, so the rebuy stops.
        if (ModConfigs.GREED_TRADER == null) {
            return;
        }

        int cost = ModConfigs.GREED_TRADER.getChallengeRebuyCoinCost();
        // For example, with a cost of 5, a player with 3 coins stops at the check below. With 7
        // coins, the crystal is built first and only then are 5 coins taken.
        int coins = GreedTraderData.getGreedCoinCount(sender);
        // Coins are checked first, and the result of consuming them is checked too. A false result
        // stops before any crystal is given.
        if (coins < cost) {
            return;
        }

        // Give a new copy of the same crystal
        if (slot.getChallengeId() == null) {
            return;
        }
        // The crystal is built before any coins are consumed, so a challenge id with no crystal
        // costs the player nothing.
        ItemStack rebuyCrystal = createChallengeCrystal(slot.getChallengeId(), slot.getActiveChallengeUuid());
        if (rebuyCrystal.m_41619_()) {
            return;
        }

        if (!GreedTraderData.consumeGreedCoins(sender, cost)) {
            return;
        }

        ItemHandlerHelper.giveItemToPlayer(sender, rebuyCrystal);

        treeData.m_77762_();
        treeData.sync(sender);
    }

    private static void handleAbandon(ServerPlayer sender, GreedTree greedTree, PlayerGreedTreeData treeData,
            int slotIndex) {
        if (slotIndex < 0 || slotIndex >= greedTree.getChallengeSlots().size()) {
            return;
        }

        greedTree.abandonChallenge(slotIndex);

        treeData.m_77762_();
        treeData.sync(sender);
    }

    /**
     * Builds a vault crystal tied to a challenge. It stores the id in the stack's tag as
     * ChallengeId, initializes the item, then writes the challenge UUID into its crystal
     * properties. When the challenge crystal config is missing or has no entry for the id, it
     * returns ItemStack.f_41583_ instead, which callers test with m_41619_ and then give nothing.
     */
    private static ItemStack createChallengeCrystal(String challengeCrystalId, UUID challengeUuid) {
        if (ModConfigs.CHALLENGE_CRYSTALS == null) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }

        if (ModConfigs.CHALLENGE_CRYSTALS.getChallenge(challengeCrystalId).isEmpty()) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }

        ItemStack crystal = new ItemStack(ModItems.VAULT_CRYSTAL);
        crystal.m_41784_().m_128359_("ChallengeId", challengeCrystalId);
        DataInitializationItem.doInitialize(crystal);

        // The UUID is applied after initialization: the crystal data is read from the stack,
        // changed, and written back to that same stack.
        CrystalData data = CrystalData.read(crystal);
        data.getProperties().setChallengeUuid(challengeUuid);
        data.write(crystal);

        return crystal;
    }
}
