/*
 * Menu for a table that applies an etching to vault gear, made of the player's 36 slots followed
 * by gear, etching and output slots backed by the block entity's inventories. Taking the output
 * fires the apply_etching activity, records the etching in the player's codex, consumes the inputs
 * and plays a sound. A codex offer list is built on the server from every active etching and the
 * player's learned rolls, stamped with a rising revision and sent to the client in
 * ClientboundEtchingCodexMessage; the client stores it through setCodexOffers. Greed tier and
 * etching price are fixed when the menu is built.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.EtchingApplicationTableTileEntity;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.container.slot.RecipeOutputSlot;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.network.message.ClientboundEtchingCodexMessage;
import selnenor.vault.world.data.EtchingCodexData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class EtchingApplicationTableContainer extends AbstractElementContainer {
    /**
     * Menu indices 0-35 are the player's slots, so the table slots follow at 36, 37 and 38; these
     * indices hold only when the block entity exists, because otherwise no slots are added.
     */
    public static final int INVENTORY_SLOTS = 36;
    public static final int GEAR_SLOT_INDEX = INVENTORY_SLOTS;
    public static final int ETCHING_SLOT_INDEX = INVENTORY_SLOTS + 1;
    public static final int OUTPUT_SLOT_INDEX = INVENTORY_SLOTS + 2;
    public static final int GEAR_SLOT_X = 38;
    public static final int ETCHING_SLOT_X = 56;
    public static final int OUTPUT_SLOT_X = 118;
    public static final int TABLE_SLOTS_Y = 30;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 95;
    public static final int HOTBAR_Y = 153;

    private final EtchingApplicationTableTileEntity tileEntity;
    private final BlockPos pos;
    private final int greedTier;
    private final int etchingPrice;
    /**
     * Immutable list replaced as a whole on each refresh or client update, never edited in place.
     */
    private List<ItemStack> codexOffers = List.of();
    /**
     * Raised by one on every server refresh; on the client it holds the revision from the last
     * message, so a screen can tell a new list from an old one.
     */
    private int codexRevision;
    /**
     * Counter raised only by markCodexLearned and read only through getLearnedRevision.
     */
    private int learnedRevision;

    public EtchingApplicationTableContainer(int windowId, Level world, BlockPos pos, Inventory playerInventory,
            int greedTier, int etchingPrice) {
        super(ModContainers.ETCHING_APPLICATION_TABLE_CONTAINER, windowId, playerInventory.f_35978_);

        this.pos = pos;
        this.greedTier = greedTier;
        this.etchingPrice = etchingPrice;

        BlockEntity te = world.m_7702_(pos);
        // Without a matching block entity the menu gets no slots and m_6875_ reports it invalid.
        if (te instanceof EtchingApplicationTableTileEntity) {
            this.tileEntity = (EtchingApplicationTableTileEntity) te;
        } else {
            this.tileEntity = null;
        }

        if (this.tileEntity != null) {
            this.initSlots(playerInventory);
        }

        // Offers are computed only on the server, where the codex data is read.
        if (playerInventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            this.refreshCodex(serverPlayer);
        }
    }

    public List<ItemStack> getCodexOffers() {
        return this.codexOffers;
    }

    public int getCodexRevision() {
        return this.codexRevision;
    }

    public void setCodexOffers(int revision, List<ItemStack> offers) {
        this.codexRevision = revision;
        // List.copyOf takes an immutable snapshot, so later edits to the caller's list do not
        // change the offers.
        this.codexOffers = List.copyOf(offers);
    }

    public int getLearnedRevision() {
        return this.learnedRevision;
    }

    public void markCodexLearned() {
        this.learnedRevision++;
    }

    public void syncCodex(ServerPlayer player) {
        // Public syncs send learned=false; only the output slot's take path sends true, right
        // after something new was learned.
        this.syncCodex(player, false);
    }

    private void syncCodex(ServerPlayer player, boolean learned) {
        ModNetwork.sendTo(new ClientboundEtchingCodexMessage(this.f_38840_, this.codexRevision, this.codexOffers, learned),
                player);
    }

    private void refreshCodex(ServerPlayer player) {
        EtchingCodexData codex = EtchingCodexData.get(player);
        List<ItemStack> offers = new ArrayList<>();

        // Every non-retired etching is rolled at the greater of the table's greed tier and its own minimum tier.
        // Learned rolls of the baseline's attribute are offered with their best numbers; the baseline itself is
        // offered only if its variant has not been learned.
        Map<ResourceLocation, List<ItemStack>> learnedRolls = codex.getRolls(player.m_142081_());
        for (ResourceLocation etchingId : ModConfigs.ETCHINGS.getEtchingIds()) {
            VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            if (entry == null || entry.isRetired()) {
                continue;
            }
            // Example: a table at greed tier 2 and an entry minimum of 4 roll at tier 4; a tier-5
            // table with the same entry rolls at 5.
            int tier = Math.max(this.greedTier, entry.getMinGreedTier());
            // The LOWEST roll mode gives the baseline that every learned roll is compared against.
            ItemStack baseline = EtchingItem.create(etchingId, entry, player.m_21187_(), tier,
                    EtchingTierConfig.RollMode.LOWEST).orElse(ItemStack.f_41583_);
            EtchingRoll baselineRoll = EtchingRoll.of(baseline).orElse(null);
            // If the etching cannot be created or read back as a roll, it contributes no offers at
            // all, learned or not.
            if (baselineRoll == null) {
                continue;
            }
            boolean baselineVariantLearned = false;
            for (ItemStack learnedStack : learnedRolls.getOrDefault(etchingId, List.of())) {
                EtchingRoll learned = EtchingRoll.of(learnedStack).orElse(null);
                // Attributes are compared by reference; learned rolls of a different attribute are
                // skipped for this baseline.
                if (learned == null || learned.getModifier().getAttribute() != baselineRoll.getModifier().getAttribute()) {
                    continue;
                }
                // Each matching learned roll yields its own offer, so two learned rolls with the
                // same attribute give two upgraded offers.
                offers.add(EtchingItem.create(etchingId, baselineRoll.withBestNumbersFrom(learned), tier));
                // The |= keeps the flag set once any learned roll has matched the baseline's
                // variant.
                baselineVariantLearned |= baselineRoll.hasSameVariant(learned);
            }
            // Example: one learned roll shares the attribute but not the variant, giving one
            // upgraded offer plus the plain baseline; had it shared the variant, only the upgraded
            // offer would appear.
            if (!baselineVariantLearned) {
                offers.add(baseline);
            }
        }
        // Every refresh bumps the revision, even when the offers come out the same.
        this.setCodexOffers(this.codexRevision + 1, offers);
    }

    private void initSlots(Inventory playerInventory) {
        // Add player inventory
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                int x = INVENTORY_X + col * 18;
                int y = INVENTORY_Y + row * 18;
                // Inventory slots 9-35 become menu indices 0-26; row 2, col 0 is inventory slot 27
                // at x 8, y 131.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, x, y));
            }
        }

        // Add player hotbar
        for (int col = 0; col < 9; ++col) {
            int x = INVENTORY_X + col * 18;
            // Hotbar slots 0-8 become menu indices 27-35.
            this.m_38897_(new Slot(playerInventory, col, x, HOTBAR_Y));
        }

        // Gear slot at menu index 36, accepting only VaultGearItem stacks.
        this.m_38897_(new TabSlot(this.tileEntity.getGearInput(), 0, GEAR_SLOT_X, TABLE_SLOTS_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof VaultGearItem;
            }
        });

        // Etching slot at index 37, accepting only EtchingItem stacks and showing the
        // ETCHING_NO_ITEM icon while empty.
        TabSlot etchingSlot = new TabSlot(this.tileEntity.getEtchingInput(), 0, ETCHING_SLOT_X, TABLE_SLOTS_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof EtchingItem;
            }
        };
        etchingSlot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.ETCHING_NO_ITEM);
        this.m_38897_(etchingSlot);

        // Output slot at index 38; its take handler runs on both sides, with the activity and
        // codex work limited to the server.
        this.m_38897_(new RecipeOutputSlot(this.tileEntity.getOutput(), 0, OUTPUT_SLOT_X, TABLE_SLOTS_Y) {
            @Override
            public void m_142406_(Player player, ItemStack stack) {
                super.m_142406_(player, stack);

                if (player instanceof ServerPlayer serverPlayer) {
                    // The activity event fires only for a non-empty stack.
                    if (!stack.m_41619_()) {
                        CommonEvents.PLAYER_ACTIVITY.invoke(serverPlayer, "apply_etching");
                    }

                    EtchingCodexData codex = EtchingCodexData.get(serverPlayer);
                    // The etching stack is read here, ahead of consumeResources below, so the
                    // codex learns from the etching behind this output; on a new entry the offers
                    // are rebuilt and sent with learned=true.
                    if (codex.learn(player.m_142081_(), EtchingApplicationTableContainer.this.tileEntity.getEtchingStack())) {
                        EtchingApplicationTableContainer.this.refreshCodex(serverPlayer);
                        EtchingApplicationTableContainer.this.syncCodex(serverPlayer, true);
                    }
                }

                // Consumption runs on client and server alike, after the codex step.
                EtchingApplicationTableContainer.this.tileEntity.consumeResources();
                player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_11887_, SoundSource.BLOCKS, 0.8F,
                        player.f_19853_.f_46441_.nextFloat() * 0.3F + 1.2F);
            }
        });
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public EtchingApplicationTableTileEntity getTileEntity() {
        return this.tileEntity;
    }

    public int getGreedTier() {
        return this.greedTier;
    }

    public int getEtchingPrice() {
        return this.etchingPrice;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Shift-taking the output moves it into any player slot and then runs the slot's take
        // handler, so the same codex, consumption and sound steps happen as for a click; if
        // nothing fits, nothing is taken.
        if (index == OUTPUT_SLOT_INDEX) {
            if (this.m_38903_(stack, 0, INVENTORY_SLOTS, false)) {
                slot.m_142406_(player, copy);
                return copy;
            }
            return ItemStack.f_41583_;
        }

        if (index != GEAR_SLOT_INDEX && index != ETCHING_SLOT_INDEX) {
            if (index >= 0 && index < INVENTORY_SLOTS) {
                // From the player's slots, etchings go to the etching slot (range 37 to 38
                // exclusive) and gear to the gear slot (36 to 37) before any inventory-to-hotbar
                // move is tried.
                if (stack.m_41720_() instanceof EtchingItem && this.m_38903_(stack, ETCHING_SLOT_INDEX, OUTPUT_SLOT_INDEX, false)) {
                    return copy;
                }
                if (stack.m_41720_() instanceof VaultGearItem && this.m_38903_(stack, GEAR_SLOT_INDEX, ETCHING_SLOT_INDEX, false)) {
                    return copy;
                }

                // Otherwise inventory rows (0-26) move to the hotbar (27-35), and the hotbar moves
                // back.
                if (index < 27) {
                    if (!this.m_38903_(stack, 27, INVENTORY_SLOTS, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(stack, 0, 27, false)) {
                    return ItemStack.f_41583_;
                }
            }

            if (stack.m_41613_() == 0) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so empty is returned.
            if (stack.m_41613_() == copy.m_41613_()) {
                return ItemStack.f_41583_;
            }

            // The source slot's take handler runs after a stack has moved out of it.
            slot.m_142406_(player, stack);
            return copy;
        }

        // Gear and etching slots shift-click back into any of the 36 player slots.
        if (this.m_38903_(stack, 0, INVENTORY_SLOTS, false)) {
            if (stack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            return copy;
        }

        return ItemStack.f_41583_;
    }

    public boolean m_6875_(Player player) {
        // Validity comes from the block entity's stillValid and is false when no block entity was
        // found.
        return this.tileEntity != null && this.tileEntity.stillValid(player);
    }
}
