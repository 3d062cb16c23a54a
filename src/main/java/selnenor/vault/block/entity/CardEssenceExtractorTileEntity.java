/*
 * Holds a card and card juice in two single-slot oversized inventories, and offers the card one
 * tier up as a computed output. canUpgrade and getOutput both read the card input through
 * CardUpgrades. getOutput rebuilds the output container on every call, and payUpgrade then takes
 * the juice cost and one input card. handBackContents empties both inputs into the player's stash
 * and clears the block's juice flag. Loading accepts both the current two-key layout and an older
 * three-slot inventory with a separate integer essence, while saving writes only the current
 * layout.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.CardEssenceExtractorBlock;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.card.CardUpgrades;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;
import selnenor.vault.stash.VaultStash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CardEssenceExtractorTileEntity extends BlockEntity {
    private static final String LEGACY_INVENTORY_KEY = "inventory";
    private static final String LEGACY_ESSENCE_KEY = "essence";
    private static final String CARD_INPUT_KEY = "cardInput";
    private static final String ESSENCE_INPUT_KEY = "essenceInput";
    private static final int LEGACY_INVENTORY_SIZE = 3;
    private static final int LEGACY_CARD_SLOT = 0;
    private static final int LEGACY_ESSENCE_SLOT = 1;

    /**
     * Each input has one slot, and its oversized stack carries an amount beside the item, which
     * getEssence reads as the juice total.
     */
    private final OverSizedInventory cardInput = new OverSizedInventory(1, this);
    private final OverSizedInventory essenceInput = new OverSizedInventory(1, this);
    /** The upgraded card on offer; never saved, it follows the card input. */
    private final SimpleContainer output = new SimpleContainer(1);

    public CardEssenceExtractorTileEntity(BlockPos pPos, BlockState pBlockState) {
        super(ModBlocks.CARD_ESSENCE_EXTRACTOR_TILE_ENTITY, pPos, pBlockState);
    }

    public ItemStack getCardShown() {
        return this.cardInput.m_8020_(0);
    }

    public OverSizedInventory getCardInput() {
        return this.cardInput;
    }

    public OverSizedInventory getEssenceInput() {
        return this.essenceInput;
    }

    /** The card an upgrade works on: the one in the card input. */
    public ItemStack getCardUpgradeStack() {
        return this.getCardShown();
    }

    /** Card juice held in the essence input. */
    public int getEssence() {
        OverSizedItemStack stored = this.essenceInput.getOverSizedContents().get(0);
        // Juice counts only when the stored item is card juice; any other item, or an empty slot,
        // gives 0, so canUpgrade then fails for any cost above 0.
        return !stored.isEmpty() && stored.stack().m_150930_(ModItems.CARD_JUICE) ? stored.amount() : 0;
    }

    /** Whether the card can go a tier up and the juice held pays for it. */
    public boolean canUpgrade() {
        ItemStack card = this.getCardUpgradeStack();
        // Both checks read the same card, so an upgradeable card still fails here while the held
        // juice is below the cost looked up from that card.
        return CardUpgrades.check(card) == CardUpgrades.Refusal.NONE && this.getEssence() >= CardUpgrades.cost(CardItem.getCard(card));
    }

    /** One card one tier up while the card can be upgraded, else nothing; worked out again on each read. */
    public Container getOutput() {
        ItemStack card = this.getCardUpgradeStack();
        ItemStack upgraded = ItemStack.f_41583_;
        if (CardUpgrades.check(card) == CardUpgrades.Refusal.NONE) {
            upgraded = CardUpgrades.upgradedCopy(card);
            // The copy is cut to one, so with five cards in the input the output still shows a
            // single upgraded card.
            upgraded.m_41764_(1);
        }
        // The slot is overwritten on every call, so a card that becomes refused leaves an empty
        // output rather than an earlier upgrade.
        this.output.m_6836_(0, upgraded);
        return this.output;
    }

    /** Pays for the upgraded card taken from the output: its juice cost and one card of the input. */
    public void payUpgrade() {
        // The cost is read while the card is still in the input. Precondition: canUpgrade held,
        // since nothing here checks the juice or the card again.
        int cost = CardUpgrades.cost(CardItem.getCard(this.getCardUpgradeStack()));
        this.essenceInput.m_7407_(0, cost);
        this.cardInput.m_7407_(0, 1);
    }

    public boolean handBackContents(ServerPlayer player) {
        List<ItemStack> contents = new ArrayList<>();

        // The card input is drained first, then the essence input; each non-empty slot is copied
        // into the list and then set empty, so nothing is handed back twice.
        for(OverSizedInventory inventory : List.of(this.cardInput, this.essenceInput)) {
            OverSizedItemStack stored = inventory.getOverSizedContents().get(0);

            if (!stored.isEmpty()) {
                contents.add(stored.overSizedStack());
                inventory.setOverSizedStack(0, OverSizedItemStack.EMPTY);
            }
        }

        // With both slots already empty nothing moves, the stash is not called and the block is
        // left as it is.
        if (contents.isEmpty()) {
            return false;
        } else {
            VaultStash.moveStationItems(player, contents);
            this.showEmpty();
            return true;
        }
    }

    /**
     * Clears the juice flag on the block when the state has that property and it is set, then
     * marks the entity changed and sends a block update so clients drop the shown card and juice.
     */
    private void showEmpty() {
        if (this.f_58857_ == null) {
            return;
        }

        BlockState blockState = this.m_58900_();
        if (blockState.m_61138_(CardEssenceExtractorBlock.HAS_JUICE) && blockState.m_61143_(CardEssenceExtractorBlock.HAS_JUICE)) {
            blockState = blockState.m_61124_(CardEssenceExtractorBlock.HAS_JUICE, false);
            this.f_58857_.m_7731_(this.f_58858_, blockState, 3);
        }

        this.m_6596_();
        this.f_58857_.m_7260_(this.f_58858_, blockState, blockState, 3);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // An older save kept everything in one three-slot inventory under this key: slot 0 becomes
        // the card input and slot 1 the essence input, and the third slot is not read.
        if (tag.m_128441_(LEGACY_INVENTORY_KEY)) {
            OverSizedInventory legacy = new OverSizedInventory(LEGACY_INVENTORY_SIZE, this);
            legacy.load(tag.m_128469_(LEGACY_INVENTORY_KEY));
            this.cardInput.setOverSizedStack(0, legacy.getOverSizedContents().get(LEGACY_CARD_SLOT));
            this.essenceInput.setOverSizedStack(0, legacy.getOverSizedContents().get(LEGACY_ESSENCE_SLOT));
        } else {
            // Each key loads only when present, so a missing one leaves that input as it was.
            if (tag.m_128441_(CARD_INPUT_KEY)) {
                this.cardInput.load(tag.m_128469_(CARD_INPUT_KEY));
            }

            if (tag.m_128441_(ESSENCE_INPUT_KEY)) {
                this.essenceInput.load(tag.m_128469_(ESSENCE_INPUT_KEY));
            }
        }

        // A reading of 0 means the integer key is absent or zero; an older save could hold juice
        // only as this number.
        int legacyEssence = tag.m_128451_(LEGACY_ESSENCE_KEY);
        OverSizedItemStack essence = this.essenceInput.getOverSizedContents().get(0);
        // The legacy amount merges only into an empty or juice-holding slot: 40 legacy over an
        // empty slot gives a new juice stack of 40, and over 10 juice it goes through addCopy with
        // 40; over any other item it is not applied.
        if (legacyEssence > 0 && (essence.isEmpty() || essence.stack().m_150930_(ModItems.CARD_JUICE))) {
            this.essenceInput.setOverSizedStack(0, essence.isEmpty()
                ? new OverSizedItemStack(new ItemStack(ModItems.CARD_JUICE), legacyEssence)
                : essence.addCopy(legacyEssence));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the current keys are written, so one load followed by one save moves an older block
        // to the new layout.
        tag.m_128365_(CARD_INPUT_KEY, this.cardInput.save());
        tag.m_128365_(ESSENCE_INPUT_KEY, this.essenceInput.save());
    }

    /**
     * The client gets the same fields that saving writes, both on chunk load and through the
     * packet below.
     */
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_183216_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
