/*
 * Runs an altar where each player, keyed by UUID, has a private one-slot inventory and a session
 * that upgrades one explicit modifier on a piece of vault gear. Placing gear runs
 * handleInventoryChanged, which moves the session to AWAITING_CONFIRMATION. confirmGear then binds
 * the gear's identifier and draws up to three options, each with its own success chance.
 * handleSelection rolls against the chosen option's chance: on success it replaces the modifier
 * with an improved, imbued one, and on failure it bricks the gear. Either result sets hasImbued,
 * which shuts out further use. All sessions are saved to NBT and sent to clients on every
 * markUpdated, and a client-only tick animates the book.
 */
package selnenor.vault.block.entity;

import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.container.ImbuementAltarContainer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.gear.attribute.VaultGearAttributeSerializer;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityCooldownFlatAttribute;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.data.GearDataVersion;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearLineRules;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.greed.GreedNodeHelper;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

public class ImbuementAltarTileEntity extends BlockEntity implements MenuProvider {

    /**
     * One entry per player UUID. Entries are created lazily by getOrCreateData, so even a
     * read-only query such as canAccept or getState leaves an entry behind, and that entry is
     * saved with the block.
     */
    private final Map<UUID, PersonalImbuementData> personalData = new HashMap<>();
    /**
     * Shared by every altar and used only for the client book animation and particles, so its
     * draws never affect server rolls.
     */
    private static final Random bookRand = new Random();
    /**
     * Animation state written each client tick by clientBookTick: the rot fields hold the book's
     * facing angle and the flip fields hold page turning, with the o-prefixed copies keeping the
     * previous tick's values.
     */
    public int time;
    public float flip;
    public float oFlip;
    public float flipT;
    public float flipA;
    public float rot;
    public float oRot;
    public float tRot;

    public ImbuementAltarTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.IMBUEMENT_ALTAR_TILE_ENTITY, pos, state);
    }

    @OnlyIn(Dist.CLIENT)
    public static void clientBookTick(Level level, BlockPos pos, BlockState state, ImbuementAltarTileEntity tile) {
        tile.oRot = tile.rot;
        // Searches for a player around the block centre with a range of 3.0. When none is found,
        // the else branch makes the book slowly spin by adding 0.02 to tRot every tick.
        Player player = level.m_45924_(
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5,
                3.0D,
                false
        );

        if (player != null) {
            double d0 = player.m_20185_() - (pos.m_123341_() + 0.5D);
            double d1 = player.m_20189_() - (pos.m_123343_() + 0.5D);
            // The target angle comes from the player's horizontal offset to the block centre, so
            // the book turns to face them.
            tile.tRot = (float) Mth.m_14136_(d1, d0);
            if (bookRand.nextInt(40) == 0) {
                float f1 = tile.flipT;

                // Each step adds the difference of two draws in 0..3, a change between -3 and +3.
                // The loop repeats while the change comes out as zero, so a triggered flip (about
                // 1 tick in 40) always moves the page target.
                do {
                    tile.flipT += bookRand.nextInt(4) - (float) bookRand.nextInt(4);
                } while (f1 == tile.flipT);
            }
        } else {
            tile.tRot += 0.02F;
        }

        // These loops wrap rot and tRot into [-π, π). For example, a tRot of 3.5 becomes 3.5 -
        // 6.283 = -2.783. Without the wrapping, the steady 0.02 idle drift would grow without
        // limit.
        while (tile.rot >= Math.PI) {
            tile.rot = (float) (tile.rot - (Math.PI * 2));
        }

        while (tile.rot < -Math.PI) {
            tile.rot = (float) (tile.rot + (Math.PI * 2));
        }

        while (tile.tRot >= Math.PI) {
            tile.tRot = (float) (tile.tRot - (Math.PI * 2));
        }

        while (tile.tRot < -Math.PI) {
            tile.tRot = (float) (tile.tRot + (Math.PI * 2));
        }

        float f2;
        // f2 is the signed shortest turn from rot to tRot. For example, with tRot = 3.0 and rot =
        // -3.0 the raw gap of 6.0 wraps to -0.283, so the book turns the short way instead of
        // spinning almost a full circle.
        for (f2 = tile.tRot - tile.rot; f2 >= Math.PI; f2 = (float) (f2 - (Math.PI * 2))) {
        }

        while (f2 < -Math.PI) {
            f2 = (float) (f2 + (Math.PI * 2));
        }

        // The book eases 40% of the remaining turn each tick, so it closes in quickly but never
        // overshoots.
        tile.rot += f2 * 0.4F;
        ++tile.time;
        tile.oFlip = tile.flip;
        // Page velocity is smoothed: the step toward flipT is 40% of the gap, clamped to ±0.2, and
        // flipA moves 90% of the way to it. For example, a gap of 2 gives 0.8, clamped to 0.2, and
        // a flipA of 0 becomes 0.18.
        float f3 = (tile.flipT - tile.flip) * 0.4F;
        f3 = Mth.m_14036_(f3, -0.2F, 0.2F);
        tile.flipA += (f3 - tile.flipA) * 0.9F;
        tile.flip += tile.flipA;
        // Only about one tick in five reaches the particle spawn below.
        if (bookRand.nextInt(5) != 0) {
            return;
        }

        // The spawn point is two blocks above the altar's centre, with x and z speeds of -1 +
        // [0,1) + 0.5, which lands in [-0.5, 0.5).
        level.m_7106_(ParticleTypes.f_123809_,
                pos.m_123341_() + 0.5D,
                pos.m_123342_() + 2,
                pos.m_123343_() + 0.5D,
                -1.0F + bookRand.nextFloat() + 0.5F,
                -1.0D,
                -1.0F + bookRand.nextFloat() + 0.5F
        );
    }

    public Container getInventory(UUID playerId) {
        return this.getOrCreateData(playerId).inventory;
    }

    public ItemStack getPersonalItem(UUID playerId) {
        return this.getOrCreateData(playerId).inventory.m_8020_(0);
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot add or remove options. The
     * ImbuementOption records and their modifiers are still the ones the session holds.
     */
    public List<ImbuementOption> getOptions(UUID playerId) {
        return List.copyOf(this.getOrCreateData(playerId).options);
    }

    public ImbuementState getState(UUID playerId) {
        return this.getOrCreateData(playerId).state;
    }

    /**
     * A pre-check for inserting a stack. Like confirmGear, it requires gear data and the IMBUE
     * permission from the gear's marks. It additionally rejects tools, god charms, trinkets and
     * necklaces, and refuses anything once this player has imbued. Once a player is bound, only
     * gear with the same identifier is accepted. Note that this call creates the player's entry if
     * it is missing.
     */
    public boolean canAccept(UUID playerId, ItemStack stack) {
        if (stack.m_41619_() || !VaultGearData.hasData(stack)) {
            return false;
        }

        if (stack.m_150930_(ModItems.TOOL)) {
            return false;
        }

        if (stack.m_150930_(ModItems.VAULT_GOD_CHARM) || stack.m_150930_(ModItems.TRINKET) || stack.m_150930_(ModItems.VAULT_NECKLACE)) {
            return false;
        }

        PersonalImbuementData data = this.getOrCreateData(playerId);

        if (data.hasImbued) {
            return false;
        }

        VaultGearData gearData = VaultGearData.read(stack);
        if (!GearRules.allows(GearAction.IMBUE, GearMarks.of(gearData))) {
            return false;
        }

        UUID identifier = gearData.getIdentifier();
        UUID bound = this.getOrCreateData(playerId).boundIdentifier;
        return bound == null || bound.equals(identifier);
    }

    /**
     * Turns a placed item into options. The checks run in a fixed order, and the first one that
     * fails sets its state and stops: already imbued, empty or non-gear slot, marks forbidding
     * IMBUE, open affix slots, and a bound identifier mismatch. Unlike canAccept, it never creates
     * an entry, so a player with no session gets no reaction.
     */
    public void confirmGear(ServerPlayer player) {
        PersonalImbuementData data = this.personalData.get(player.m_142081_());
        if (data == null || this.f_58857_ == null) {
            return;
        }

        if (data.isHasImbued()) {
            data.state = ImbuementState.ALREADY_IMBUED;
            this.markUpdated();
            return;
        }

        ItemStack stack = data.inventory.m_8020_(0);
        if (stack.m_41619_() || !VaultGearData.hasData(stack)) {
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        VaultGearData gearData = VaultGearData.read(stack);
        if (!GearRules.allows(GearAction.IMBUE, GearMarks.of(gearData))) {
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        if (gearData.hasOpenAffixSlots()) {
            data.state = ImbuementState.MISSING_AFFIXES;
            this.markUpdated();
            return;
        }

        UUID identifier = gearData.getIdentifier();
        // The session binds to this gear before any options exist, so the binding holds even when
        // generateOptions then ends in UNMODIFIABLE or NOT_ENOUGH_TARGETS.
        if (data.boundIdentifier == null) {
            data.boundIdentifier = identifier;
        } else if (!data.boundIdentifier.equals(identifier)) {
            data.state = ImbuementState.BOUND_MISMATCH;
            this.markUpdated();
            return;
        }

        // Clearing the old options and outcome first means a repeated confirmation draws a fresh
        // set rather than appending to the previous one.
        data.resetOptions();
        data.setLastOutcome(ImbuementOutcome.NONE);
        this.generateOptions(data, stack);
        this.markUpdated();
    }

    /**
     * Applies the option at optionIndex. It does nothing unless the state is READY, the player has
     * not imbued, the index is within the current options and the slot holds an item. The gear is
     * read again here because it may have changed since the options were drawn.
     */
    public void handleSelection(ServerPlayer player, int optionIndex) {
        PersonalImbuementData data = this.personalData.get(player.m_142081_());
        if (data == null || this.f_58857_ == null || data.state != ImbuementState.READY || data.hasImbued) {
            return;
        }

        if (optionIndex < 0 || optionIndex >= data.options.size()) {
            return;
        }

        ItemStack stack = data.inventory.m_8020_(0);
        if (stack.m_41619_()) {
            return;
        }

        VaultGearData gearData = VaultGearData.read(stack);
        if (!GearRules.allows(GearAction.IMBUE, GearMarks.of(gearData))) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        ImbuementOption option = data.options.get(optionIndex);
        // The option holds a copy of the modifier, so the live line is found again by its modifier
        // identifier. If the gear no longer has a matching touchable line, the session ends as
        // UNMODIFIABLE instead of applying anything.
        VaultGearModifier<?> targetModifier = findMatchingModifier(gearData, option);
        if (targetModifier == null) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        VaultGearTierConfig tierConfig = VaultGearTierConfig.getConfig(stack).orElse(null);
        if (tierConfig == null) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        Random random = this.f_58857_.f_46441_;
        float roll = random.nextFloat();
        // The chance is adjusted per player before rolling, and only a roll strictly above the
        // adjusted chance fails. For example, with an adjusted chance of 0.6, a roll of 0.7 fails
        // and a roll of 0.6 succeeds.
        float adjustedChance = GreedNodeHelper.getImbuementSuccessChance(player, option.successChance());
        if (roll > adjustedChance) {
            this.handleFailedImbuement(player, data, gearData, stack);
            return;
        }

        // The improved modifier is produced by the tier config for the gear's item level and the
        // option's affix type. A null result ends the session as UNMODIFIABLE, which uses up
        // neither the attempt nor hasImbued.
        VaultGearModifier<?> improved = tierConfig.maxAndIncreaseTier(option.type(), targetModifier, gearData.getItemLevel(), 2, random);
        if (improved == null) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        // The improved modifier is clamped so it never ranks below the current value. It then
        // takes the old line's categories, group and identifier, plus the LEGENDARY and IMBUED
        // categories and the current game time.
        improved = preventWorseImbuementRoll(targetModifier, improved);
        copyModifierMetadata(targetModifier, improved, true);

        // The new line is inserted first among its type. The gear gets the IMBUED attribute and
        // loses LIVING, and the stack is written back only when removing the old line succeeds.
        // The outcome bookkeeping after this block runs in either case.
        if (gearData.removeModifier(targetModifier, true)) {
            gearData.addModifierFirst(option.type(), improved, true);
            gearData.createOrReplaceAttributeValue(ModGearAttributes.IMBUED, true);
            gearData.removeAttribute(ModGearAttributes.LIVING, VaultGearData.Type.ALL);
            gearData.write(stack);
        }

        this.f_58857_.m_5594_(null, player.m_142538_(), ModSounds.IMBUEMENT_POSITIVE, SoundSource.BLOCKS, 0.8F, 1.0F);
        data.hasImbued = true;
        data.setLastOutcome(ImbuementOutcome.SUCCESS);
        data.setSuccessDetails(buildSuccessHeader(option), buildValueChange(targetModifier, improved));
        this.markUpdated();
        // With hasImbued now true, this call leaves the state at READY, or clears the binding if
        // the slot is already empty.
        this.handleInventoryChanged(player.m_142081_());
    }

    /**
     * Returns copies of every player's non-empty slot, so changing the returned stacks does not
     * touch the altar's inventories.
     */
    public List<ItemStack> getStoredItems() {
        List<ItemStack> items = new ArrayList<>();
        this.personalData.values().forEach(data -> {
            ItemStack stack = data.inventory.m_8020_(0);

            if (!stack.m_41619_()) {
                items.add(stack.m_41777_());
            }
        });

        return items;
    }

    /**
     * Recomputes one player's state after their slot changes; it is also called directly after
     * both outcomes. ALREADY_IMBUED is final, so the method only re-syncs in that state. After an
     * imbue, the state stays READY, and emptying the slot drops the binding. An empty slot with no
     * options resets the whole session to EMPTY. Otherwise, gear that passes the data, marks and
     * binding checks shows READY if options exist, or AWAITING_CONFIRMATION if not.
     */
    public void handleInventoryChanged(UUID playerId) {
        PersonalImbuementData data = this.getOrCreateData(playerId);

        if (data.state == ImbuementState.ALREADY_IMBUED) {
            this.markUpdated();
            return;
        }

        ItemStack stack = data.inventory.m_8020_(0);
        if (data.hasImbued) {
            if (stack.m_41619_()) {
                data.boundIdentifier = null;
            }
            data.state = ImbuementState.READY;
            this.markUpdated();
            return;
        }

        // If the slot is emptied while options are still listed, the options and binding survive
        // in READY, so the same gear can be put back and still used.
        if (stack.m_41619_()) {
            if (data.options.isEmpty()) {
                data.state = ImbuementState.EMPTY;
                data.boundIdentifier = null;
                data.setLastOutcome(ImbuementOutcome.NONE);
                data.clearSuccessDetails();
            } else {
                data.state = ImbuementState.READY;
            }
            this.markUpdated();
            return;
        }

        if (!VaultGearData.hasData(stack)) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        VaultGearData attributeData = VaultGearData.read(stack);
        if (!GearRules.allows(GearAction.IMBUE, GearMarks.of(attributeData))) {
            data.resetOptions();
            data.state = ImbuementState.UNMODIFIABLE;
            this.markUpdated();
            return;
        }

        UUID identifier = attributeData.getIdentifier();
        // A mismatch is only detected when a binding exists; unbound sessions simply start with no
        // selection.
        if (data.boundIdentifier == null) {
            data.selectedOption = -1;
        } else if (!data.boundIdentifier.equals(identifier)) {
            data.state = ImbuementState.BOUND_MISMATCH;
            this.markUpdated();
            return;
        }

        if (!data.options.isEmpty()) {
            data.state = ImbuementState.READY;
            this.markUpdated();
            return;
        }

        data.state = ImbuementState.AWAITING_CONFIRMATION;
        this.markUpdated();
    }

    /**
     * These three getters read without creating an entry, and an unknown player gets NONE or an
     * empty component.
     */
    public ImbuementOutcome getOutcome(UUID playerId) {
        PersonalImbuementData data = this.personalData.get(playerId);
        if (data == null) {
            return ImbuementOutcome.NONE;
        }

        return data.lastOutcome;
    }

    public Component getSuccessHeader(UUID playerId) {
        PersonalImbuementData data = this.personalData.get(playerId);
        if (data == null) {
            return TextComponent.f_131282_;
        }

        return data.lastSuccessHeader;
    }

    public Component getSuccessChange(UUID playerId) {
        PersonalImbuementData data = this.personalData.get(playerId);
        if (data == null) {
            return TextComponent.f_131282_;
        }

        return data.lastSuccessChange;
    }

    /**
     * Builds the options for confirmGear. Candidates are the explicit modifiers that imbueCanTouch
     * allows, that do not hold a Boolean value, and whose tier group lacks the noImbuement tag.
     * Each candidate is copied so it does not alias the gear's own line. A missing tier config
     * gives UNMODIFIABLE, and no candidates gives NOT_ENOUGH_TARGETS; both states keep the binding
     * confirmGear already set.
     */
    private void generateOptions(PersonalImbuementData data, ItemStack stack) {
        VaultGearData gearData = VaultGearData.read(stack);
        VaultGearTierConfig tierConfig = VaultGearTierConfig.getConfig(stack).orElse(null);
        List<ImbuementOption> targetable = new ArrayList<>();
        if (tierConfig == null) {
            data.state = ImbuementState.UNMODIFIABLE;
            return;
        }

        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            List<VaultGearModifier<?>> modifiers = gearData.getModifiers(type);

            modifiers.stream()
                    .filter(mod -> GearLineRules.imbueCanTouch(mod) && !(mod.getValue() instanceof Boolean))
                    .filter(mod -> !hasNoImbuementTag(mod, tierConfig))
                    .forEach(mod -> targetable.add(new ImbuementOption(type, this.copyModifier(mod), 0.0F)));
        }

        if (targetable.isEmpty()) {
            data.state = ImbuementState.NOT_ENOUGH_TARGETS;
            return;
        }

        // The shuffle is seeded with the level's game time, so two confirmations within the same
        // tick on the same gear pick the same lines. Nano time is used only when there is no
        // level.
        long seed = this.f_58857_ != null ? this.f_58857_.m_46467_() : System.nanoTime();
        Collections.shuffle(targetable, new Random(seed));

        FloatRoll range = ModConfigs.IMBUEMENT_ALTAR.getSuccessChanceRange();
        // At most three options are kept. For example, five candidates give three options and two
        // candidates give two. Each option's chance is drawn separately from the configured range,
        // using a nano-time random, not the seeded shuffle.
        int optionCount = Math.min(3, targetable.size());

        for (int i = 0; i < optionCount; i++) {
            ImbuementOption option = targetable.get(i);
            float successChance = range.get(JavaRandom.ofNanoTime());
            data.options.add(new ImbuementOption(option.type(), option.modifier(), successChance));
        }

        data.state = ImbuementState.READY;
    }

    /**
     * Creates a new modifier with the same attribute and value and copies its group, identifier,
     * rolled tier, time added and categories, so later category changes on the copy do not reach
     * the source's category collection.
     */
    private VaultGearModifier<?> copyModifier(VaultGearModifier<?> modifier) {
        VaultGearModifier<?> copy = VaultGearModifier.cast(modifier.getAttribute(), modifier.getValue());
        copy.setModifierGroup(modifier.getModifierGroup());
        copy.setModifierIdentifier(modifier.getModifierIdentifier());
        copy.setRolledTier(modifier.getRolledTier());
        copy.setGameTimeAdded(modifier.getGameTimeAdded());
        copy.getCategories().addAll(modifier.getCategories());
        return copy;
    }

    /**
     * Keeps the current modifier, as a copy, when the attribute's comparator ranks current above
     * rolled. Attributes without a comparator always take the rolled value.
     */
    private VaultGearModifier<?> preventWorseImbuementRoll(VaultGearModifier<?> current, VaultGearModifier<?> rolled) {
        VaultGearAttributeComparator comparator = current.getAttribute().getAttributeComparator();
        if (comparator != null && comparator.compare(current.getValue(), rolled.getValue()) > 0) {
            return copyModifier(current);
        }
        return rolled;
    }

    /**
     * Modifiers without an identifier are never excluded. Otherwise, only an explicit noImbuement
     * tag on the modifier's tier group excludes it.
     */
    private boolean hasNoImbuementTag(VaultGearModifier<?> modifier, VaultGearTierConfig tierConfig) {
        ResourceLocation identifier = modifier.getModifierIdentifier();
        if (identifier == null) {
            return false;
        }

        VaultGearTierConfig.ModifierTierGroup tierGroup = tierConfig.getTierGroupOf(modifier);

        return tierGroup != null && tierGroup.getTags().contains("noImbuement");
    }

    /**
     * With markImbued, the time added becomes the current game time when a level exists, so the
     * imbued line counts as new. Otherwise, the source's time is kept.
     */
    private void copyModifierMetadata(VaultGearModifier<?> source, VaultGearModifier<?> target, boolean markImbued) {
        target.getCategories().addAll(source.getCategories());
        if (markImbued) {
            target.addCategory(VaultGearModifier.AffixCategory.LEGENDARY);
            target.addCategory(VaultGearModifier.AffixCategory.IMBUED);
        }
        target.setModifierGroup(source.getModifierGroup());
        target.setModifierIdentifier(source.getModifierIdentifier());
        if (this.f_58857_ != null && markImbued) {
            target.setGameTimeAdded(this.f_58857_.m_46467_());
        } else {
            target.setGameTimeAdded(source.getGameTimeAdded());
        }
    }

    /**
     * successChance is stored as drawn from the config range. The per-player adjustment is applied
     * only at the moment of rolling, in handleSelection.
     */
    public record ImbuementOption(VaultGearModifier.AffixType type, VaultGearModifier<?> modifier, float successChance) {
    }

    /**
     * Bricks the gear rather than removing it: LIVING is dropped, IS_BRICKED is set and the stack
     * is rewritten. hasImbued is set before handleInventoryChanged runs, so the session goes to
     * READY, not back to AWAITING_CONFIRMATION.
     */
    private void handleFailedImbuement(ServerPlayer player, PersonalImbuementData data, VaultGearData gearData, ItemStack stack) {
        gearData.removeAttribute(ModGearAttributes.LIVING, VaultGearData.Type.ALL);
        gearData.createOrReplaceAttributeValue(ModGearAttributes.IS_BRICKED, true);
        gearData.write(stack);

        data.resetOptions();
        data.setLastOutcome(ImbuementOutcome.FAILURE);
        data.setHasImbued(true);
        this.handleInventoryChanged(player.m_142081_());

        this.f_58857_.m_5594_(null, player.m_142538_(), ModSounds.IMBUEMENT_NEGATIVE, SoundSource.BLOCKS, 0.8F, 1.0F);
        this.markUpdated();
    }

    /**
     * Prints at most one decimal place, so 1.5 stays "1.5" and 2.0 prints "2".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.#");

    private MutableComponent buildSuccessHeader(ImbuementOption option) {
        return describeModifier(option.modifier());
    }

    /**
     * Renders "old -> new" from the attributes' own value displays. A side whose reader returns
     * null is shown as "-".
     */
    private MutableComponent buildValueChange(VaultGearModifier before, VaultGearModifier after) {
        MutableComponent oldValue = before.getAttribute().getReader().getValueDisplay(before.getValue());
        MutableComponent newValue = after.getAttribute().getReader().getValueDisplay(after.getValue());

        if (oldValue == null) {
            oldValue = new TextComponent("-");
        }

        if (newValue == null) {
            newValue = new TextComponent("-");
        }

        return oldValue.m_6881_()
                .m_7220_(new TextComponent(" -> ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(newValue);
    }

    /**
     * Defaults to the attribute's coloured name. Ability level, flat ability cooldown and effect
     * avoidance values get their own wording instead. For example, an ability level change of 2
     * reads "+2 levels to <ability>".
     */
    private MutableComponent describeModifier(VaultGearModifier<?> modifier) {
        MutableComponent description = new TextComponent(modifier.getAttribute()
                .getReader()
                .getModifierName())
                .m_130948_(modifier.getAttribute()
                        .getReader()
                        .getColoredTextStyle());

        if (modifier.getValue() instanceof AbilityLevelAttribute) {
            AbilityLevelAttribute abilityLevelAttribute = (AbilityLevelAttribute) modifier.getValue();
            String ability = abilityLevelAttribute.getAbility();
            String name = this.formatAbilityName(ability);
            description = new TextComponent(
                    "+"
                            + abilityLevelAttribute.getLevelChange()
                            + " "
                            + StringUtils.pluralise("level", abilityLevelAttribute.getLevelChange())
                            + " to "
                            + name
            ).m_130948_(modifier.getAttribute().getReader().getColoredTextStyle());
        } else if (modifier.getValue() instanceof AbilityCooldownFlatAttribute abilityCooldownFlatAttribute) {
            MutableComponent cooldownCmp = new TextComponent("Cooldown")
                    .m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("cooldown")));
            description = (new TextComponent("")
                    .m_7220_(new TextComponent(FORMAT.format(abilityCooldownFlatAttribute.getAmount() / 20.0F))
                            .m_130948_(Style.f_131099_.m_178520_(6082075)))
                    .m_130946_("s")
                    .m_130948_(Style.f_131099_.m_178520_(6082075))
                    .m_130946_(" to ")
                    .m_7220_(cooldownCmp)
                    .m_130946_(" of ")
                    .m_130946_(this.formatAbilityName(abilityCooldownFlatAttribute.getAbilityKey())))
                    .m_6270_(Style.f_131099_.m_178520_(11842740));
        } else if (modifier.getValue() instanceof EffectAvoidanceListGearAttribute) {
            description = new TextComponent("Effect Avoidance")
                    .m_130948_(modifier.getAttribute().getReader().getColoredTextStyle());
        }

        return description;
    }

    private String formatAbilityName(String ability) {
        return AbilityLevelAttribute.targetNameOf(ability);
    }

    /**
     * If several touchable lines share the option's modifier identifier, the first one in the
     * gear's order is the one changed.
     */
    private VaultGearModifier<?> findMatchingModifier(VaultGearData data, ImbuementOption option) {
        return data.getModifiers(option.type()).stream()
                .filter(GearLineRules::imbueCanTouch)
                .filter(mod -> Objects.equals(mod.getModifierIdentifier(), option.modifier().getModifierIdentifier()))
                .findFirst()
                .orElse(null);
    }

    private PersonalImbuementData getOrCreateData(UUID playerId) {
        return this.personalData.computeIfAbsent(playerId, id -> new PersonalImbuementData(id, this));
    }

    public boolean hasImbued(UUID playerId) {
        if (!personalData.containsKey(playerId)) {
            return false;
        }

        PersonalImbuementData data = personalData.get(playerId);
        return data.hasImbued;
    }

    /**
     * Flags the block entity as changed and, when a level exists, sends a block update so clients
     * receive every player's session data. Any state change must go through here to reach the
     * screen.
     */
    private void markUpdated() {
        this.m_6596_();
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    public Component m_5446_() {
        return this.m_58900_().m_60734_().m_49954_();
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        // Returns no menu when the block entity has no level yet.
        if (this.m_58904_() == null) {
            return null;
        }
        return new ImbuementAltarContainer(id, this.m_58904_(), this.m_58899_(), inv);
    }

    /**
     * Rebuilds the map from scratch. The key of each entry comes from its "Player" UUID, and load
     * fills in the rest.
     */
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        this.personalData.clear();
        ListTag entries = nbt.m_128437_("Entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.m_128728_(i);
            UUID id = entryTag.m_128342_("Player");
            PersonalImbuementData data = new PersonalImbuementData(id, this);
            data.load(entryTag);
            this.personalData.put(id, data);
        }
    }

    /**
     * Writes one compound per player, containing the "Player" UUID followed by that player's
     * session fields.
     */
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        ListTag entries = new ListTag();
        this.personalData.forEach((id, data) -> {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("Player", id);
            data.save(entryTag);
            entries.add(entryTag);
        });
        nbt.m_128365_("Entries", entries);
    }

    /**
     * The client sync tag is built from the block entity's own data, so every player's session
     * goes to every client.
     */
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * When an imbued player closes the menu with an empty slot, the session is locked as
     * ALREADY_IMBUED. handleInventoryChanged then leaves it alone, and canAccept already refuses
     * new gear.
     */
    public void onContainerClosed(UUID playerId) {
        PersonalImbuementData data = this.personalData.get(playerId);
        if (data == null) {
            return;
        }

        if (data.hasImbued && data.inventory.m_8020_(0).m_41619_()) {
            data.resetOptions();
            data.state = ImbuementState.ALREADY_IMBUED;
            data.setLastOutcome(ImbuementOutcome.NONE);
            this.markUpdated();
        }
    }

    /**
     * One player's session. Its container, options, binding and state are mutated only through the
     * enclosing altar's methods.
     */
    public static class PersonalImbuementData {

        private final UUID owner;
        private final SimpleContainer inventory;
        private final List<ImbuementOption> options = new ArrayList<>();
        private UUID boundIdentifier;
        private ImbuementState state = ImbuementState.EMPTY;
        private int selectedOption = -1;
        @Getter
        @Setter
        private boolean hasImbued;
        private ImbuementOutcome lastOutcome = ImbuementOutcome.NONE;
        private Component lastSuccessHeader = TextComponent.f_131282_;
        private Component lastSuccessChange = TextComponent.f_131282_;

        private PersonalImbuementData(UUID owner, ImbuementAltarTileEntity tileEntity) {
            this.owner = owner;
            // Any change to this one-slot container runs the altar's handleInventoryChanged for
            // the owner, so inserting or removing an item updates the state immediately.
            this.inventory = new SimpleContainer(1) {
                public void m_6596_() {
                    super.m_6596_();
                    tileEntity.handleInventoryChanged(PersonalImbuementData.this.owner);
                }

                public ItemStack m_7407_(int pIndex, int pCount) {
                    return super.m_7407_(pIndex, pCount);
                }
            };
        }

        /**
         * Restores the session from tag. State, affix type and outcome are stored as enum ordinals
         * and indexed straight into values(). Options whose modifier fails to deserialize are
         * dropped. A missing hasImbued key reads as false, and absent or unparsable text
         * components keep their empty defaults.
         */
        private void load(CompoundTag tag) {
            this.inventory.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("Item")));
            if (tag.m_128403_("Bound")) {
                this.boundIdentifier = tag.m_128342_("Bound");
            }

            this.state = ImbuementState.values()[tag.m_128451_("State")];
            this.selectedOption = tag.m_128451_("Selected");
            this.options.clear();
            ListTag optionsTag = tag.m_128437_("Options", 10);

            for (int i = 0; i < optionsTag.size(); i++) {
                CompoundTag optionTag = optionsTag.m_128728_(i);
                VaultGearModifier.AffixType type = VaultGearModifier.AffixType.values()[optionTag.m_128451_("Type")];
                CompoundTag modifierTag = optionTag.m_128469_("Modifier");
                // Modifiers are always read as the current gear data version.
                VaultGearModifier<?> modifier =
                        VaultGearAttributeSerializer.deserializeTag(modifierTag, GearDataVersion.current());
                float chance = optionTag.m_128457_("Chance");
                if (modifier != null) {
                    this.options.add(new ImbuementOption(type, modifier, chance));
                }
            }
            this.hasImbued = tag.m_128441_("hasImbued") && tag.m_128471_("hasImbued");
            if (tag.m_128441_("LastOutcome")) {
                this.lastOutcome = ImbuementOutcome.values()[tag.m_128451_("LastOutcome")];
            }
            if (tag.m_128441_("LastSuccessHeader")) {
                Component header = Component.Serializer.m_130701_(tag.m_128461_("LastSuccessHeader"));
                if (header != null) {
                    this.lastSuccessHeader = header;
                }
            }
            if (tag.m_128441_("LastSuccessChange")) {
                Component change = Component.Serializer.m_130701_(tag.m_128461_("LastSuccessChange"));
                if (change != null) {
                    this.lastSuccessChange = change;
                }
            }
        }

        /**
         * The slot item, the binding and the two text components are written only when present.
         * load relies on these keys being optional.
         */
        private void save(CompoundTag tag) {
            ItemStack stack = this.inventory.m_8020_(0);
            if (!stack.m_41619_()) {
                tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            }

            if (this.boundIdentifier != null) {
                tag.m_128362_("Bound", this.boundIdentifier);
            }

            tag.m_128405_("State", this.state.ordinal());
            tag.m_128405_("Selected", this.selectedOption);
            ListTag optionsTag = new ListTag();
            for (ImbuementOption option : this.options) {
                CompoundTag optionTag = new CompoundTag();
                optionTag.m_128405_("Type", option.type().ordinal());
                optionTag.m_128365_("Modifier", VaultGearAttributeSerializer.serializeTag(option.modifier()));
                optionTag.m_128350_("Chance", option.successChance());
                optionsTag.add(optionTag);
            }

            tag.m_128365_("Options", optionsTag);
            tag.m_128379_("hasImbued", this.hasImbued);
            tag.m_128405_("LastOutcome", this.lastOutcome.ordinal());
            // Empty components are skipped because load treats a missing key as empty anyway.
            if (!this.lastSuccessHeader.getString().isEmpty()) {
                tag.m_128359_("LastSuccessHeader", Component.Serializer.m_130703_(this.lastSuccessHeader));
            }

            if (!this.lastSuccessChange.getString().isEmpty()) {
                tag.m_128359_("LastSuccessChange", Component.Serializer.m_130703_(this.lastSuccessChange));
            }
        }

        /**
         * Also clears the success text, so the screen never shows details from an earlier attempt
         * alongside fresh options.
         */
        private void resetOptions() {
            this.options.clear();
            this.selectedOption = -1;
            this.clearSuccessDetails();
        }

        private void setLastOutcome(ImbuementOutcome outcome) {
            this.lastOutcome = outcome;
        }

        private void setSuccessDetails(Component header, Component change) {
            this.lastSuccessHeader = header == null ? TextComponent.f_131282_ : header;
            this.lastSuccessChange = change == null ? TextComponent.f_131282_ : change;
        }

        private void clearSuccessDetails() {
            this.lastSuccessHeader = TextComponent.f_131282_;
            this.lastSuccessChange = TextComponent.f_131282_;
        }

    }

    /**
     * Saved by ordinal, so reordering or inserting constants changes how existing saved sessions
     * load.
     */
    public enum ImbuementOutcome {
        NONE,
        SUCCESS,
        FAILURE
    }

    /**
     * Saved by ordinal like ImbuementOutcome, so the order of these constants must stay fixed.
     */
    public enum ImbuementState {
        EMPTY,
        ALREADY_IMBUED,
        UNMODIFIABLE,
        BOUND_MISMATCH,
        NOT_ENOUGH_TARGETS,
        READY,
        AWAITING_CONFIRMATION,
        MISSING_AFFIXES
    }

    /**
     * Delegates to getUpdatePacket, which builds the block entity data packet from this altar.
     */
    @Nullable
    public Packet m_183216_() {
        return this.getUpdatePacket();
    }
}
