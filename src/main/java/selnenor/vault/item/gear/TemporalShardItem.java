/*
 * A vault gear relic that stores one vault modifier id and a duration in its item tag, plus an
 * identified or unidentified state in its gear data. Identification rolls the modifier from the
 * temporal shard config by the player's vault level, and a multi-relic stack has each extra relic
 * rolled on its own and regrouped by identical roll. Using an identified relic inside a vault that
 * is not locked takes it and adds the modifier to that vault for the stored duration, alerting
 * every runner. The name and tooltip follow the state, and the server inventory tick normalises
 * the gear data.
 */
package selnenor.vault.item.gear;

import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.config.TemporalShardConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BasicItem;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.ServerVaults;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class TemporalShardItem extends BasicItem implements IdentifiableItem {
    public TemporalShardItem(ResourceLocation id) {
        super(id, new Item.Properties()
                .m_41491_(ModItems.GEAR_GROUP));
    }

    /**
     * True only when the stack's item is a TemporalShardItem whose state is IDENTIFIED; any other
     * item gives false, so callers need no prior type check.
     */
    public static boolean isIdentified(ItemStack stack) {
        return (stack.m_41720_() instanceof TemporalShardItem relic && relic.getState(stack) == VaultGearState.IDENTIFIED);
    }

    @Override
    public void setState(ItemStack stack, VaultGearState relicState) {
        // Reads the existing gear data, overwrites only the STATE attribute and writes it back
        // with writeLean, which is the form makeStackable tests for with isLean.
        AttributeGearData data = AttributeGearData.read(stack);
        data.createOrReplaceAttributeValue(ModGearAttributes.STATE, relicState);
        data.writeLean(stack);
    }

    @Override
    public boolean canIdentify(Player player, ItemStack relic) {
        // Only unidentified relics can be identified, so identifying an already identified relic
        // is refused here.
        return this.getState(relic) == VaultGearState.UNIDENTIFIED;
    }

    /**
     * Writes the modifier id as its string form and the raw duration into the stack's tag; stacks
     * of any other item are left untouched.
     */
    public static void setModifierData(ItemStack stack, ResourceLocation modifier, int duration) {
        if (stack.m_41619_()) return;
        if (stack.m_41720_() instanceof TemporalShardItem) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128359_("modifier", modifier.toString());
            tag.m_128405_("duration", duration);
        }
    }

    /**
     * Gives null when there is no tag or no "modifier" key, so a relic that was never rolled reads
     * as having no modifier.
     */
    public static ResourceLocation getModifier(ItemStack stack) {
        if (stack.m_41619_()) return null;
        if (stack.m_41720_() instanceof TemporalShardItem) {
            CompoundTag tag = stack.m_41783_();
            return (tag != null && tag.m_128441_("modifier")) ? ResourceLocation.parse(tag.m_128461_("modifier")) : null;
        }
        return null;
    }

    public static int getDuration(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        if (stack.m_41720_() instanceof TemporalShardItem) {
            CompoundTag tag = stack.m_41783_();
            // A missing tag yields 0, which the use path treats as "do not set TICKS_LEFT".
            return tag == null ? 0 : tag.m_128451_("duration");
        }
        return 0;
    }

    /**
     * Null covers both a missing id and an id the registry does not know; the tooltip and the use
     * path both treat null as an unknown modifier.
     */
    public static VaultModifier<?> getVaultModifier(ItemStack stack) {
        if (stack.m_41619_()) return null;
        if (stack.m_41720_() instanceof TemporalShardItem) {
            ResourceLocation modifier = getModifier(stack);
            return modifier != null
                    ? VaultModifierRegistry.get(modifier)
                    : null;
        }
        return null;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        VaultGearState state = this.getState(stack);
        // Unidentified relics get a fixed white name, so nothing about the roll leaks before
        // identification.
        if (state == VaultGearState.UNIDENTIFIED) {
            return new TextComponent("Unidentified Temporal Relic")
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.WHITE));
        }
        VaultModifier<?> modifier = getVaultModifier(stack);
        // Identified relics with a known modifier are named after it and coloured with its display
        // colour; otherwise the base name is used.
        if (modifier != null) {
            TextColor color = modifier.getDisplayTextColor();
            MutableComponent component = new TextComponent("Temporal Relic: " + modifier.getDisplayName());
            return component.m_130948_(Style.f_131099_.m_131148_(color));
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // Unidentified relics show only the base tooltip lines.
        if (!isIdentified(stack)) {
            return;
        }

        VaultModifier<?> vaultModifier = getVaultModifier(stack);

        // Unknown modifier: mark the gear data unidentified and show no details.
        if (vaultModifier == null) {
            AttributeGearData data = AttributeGearData.read(stack);
            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.UNIDENTIFIED);
            data.writeLean(stack);
            return;
        }

        tooltip.add(new TextComponent("Modifier: ")
                .m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent(vaultModifier.getDisplayName())
                        .m_130948_(Style.f_131099_
                                .m_131148_(vaultModifier.getDisplayTextColor())
                        )
                )
        );

        // The description line is added only when Screen.m_96638_() is true; modifier and duration
        // lines are always shown.
        if (Screen.m_96638_()) {
            tooltip.add(new TextComponent("Description: ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(vaultModifier.getDisplayDescription())
                            .m_130940_(ChatFormatting.GRAY))
            );
        }

        // The tooltip formats the raw duration with UIHelper.formatTimeString, while the use
        // message converts it with duration / 20 and formatTime.
        tooltip.add(new TextComponent("Duration: ")
                .m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent(UIHelper.formatTimeString(getDuration(stack)))
                        .m_130948_(Style.f_131099_
                                .m_131148_(vaultModifier.getDisplayTextColor())
                        )
                )
        );

        // Three outcomes: in an unlocked vault the relic is usable, in a locked vault it is marked
        // locked in red, and outside any vault it says it must be consumed in one.
        VaultUtils.getVault(level)
                .ifPresentOrElse(vault -> {
                    if (!isLockedIn(vault)) {
                        tooltip.add(new TextComponent("Consume this relic to gain its effects")
                                .m_130940_(ChatFormatting.GRAY)
                        );
                    } else {
                        tooltip.add(new TextComponent("This relic is locked due to the objective of this vault.")
                                .m_130940_(ChatFormatting.RED)
                        );
                    }
                }, () ->
                        tooltip.add(new TextComponent("Consume this relic in a vault to gain its effects")
                                .m_130940_(ChatFormatting.RED)
                        )
                );
    }

    private static boolean isLockedIn(Vault vault) {
        // A vault counts as locked if it is special or hasNoTemporalModifier holds; both tooltip
        // and use rely on this same check.
        return VaultUtils.isSpecialVault(vault) || VaultUtils.hasNoTemporalModifier(vault);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        InteractionResultHolder<ItemStack> defaultAction = super.m_7203_(world, player, hand);

        // When world.m_5776_() is true the method returns the default result without identifying
        // or applying anything.
        if (world.m_5776_()) {
            return defaultAction;
        }

        // Identification takes priority: if it happens on this use, the method returns at once, so
        // one click never both identifies and applies a relic.
        if (GearIdentify.identifyInHand(player, hand)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (!isIdentified(stack)) {
            return defaultAction;
        }

        // Only a vault found for the player's level is affected; outside a vault nothing changes
        // and the default result is returned.
        ServerVaults.get(player.f_19853_)
                .ifPresent(vault -> {
                    // A locked vault only gets a red action-bar message; the relic is kept.
                    if (isLockedIn(vault)) {
                        player.m_5661_(new TranslatableComponent("message.the_vault.temporal_modifiers_blocked")
                                .m_130940_(ChatFormatting.RED), true);
                        return;
                    }

                    // Duration and id are read before m_41774_(1) runs, so they come from the
                    // relic as it was.
                    int duration = getDuration(stack);
                    ResourceLocation modifierId = getModifier(stack);
                    stack.m_41774_(1);
                    VaultModifier<?> modifier = VaultModifierRegistry.get(modifierId);

                    if (modifier != null) {
                        RandomSource random = JavaRandom.ofNanoTime();
                        // Adds a single instance of the modifier; TICKS_LEFT is set only for a
                        // positive duration, so a duration of 0 leaves the context's own default.
                        vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, random, (ctx) -> {
                            if (duration > 0) {
                                ctx.set(ModifierContext.TICKS_LEFT, duration);
                            }
                        });
                        // The message is built once and the same component is sent to each runner.
                        Component text = new TextComponent("").m_7220_(
                                player.m_5446_()
                        ).m_7220_(
                                new TextComponent(" added ").m_130940_(ChatFormatting.GRAY)
                        ).m_7220_(
                                modifier.getChatDisplayNameComponent(1)
                        ).m_7220_(
                                new TextComponent(" for ").m_130940_(ChatFormatting.GRAY)
                        ).m_7220_(
                                new TextComponent(formatTime(duration / 20))
                        ).m_7220_(
                                new TextComponent(".").m_130940_(ChatFormatting.GRAY)
                        );

                        // Only listeners that are Runner instances with a present player hear the
                        // sound and get the chat line.
                        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                            listener.getPlayer().ifPresent(serverPlayer -> {
                                if (!(listener instanceof Runner)) {
                                    return;
                                }

                                world.m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), SoundEvents.f_12210_, SoundSource.PLAYERS, 0.9F, 1.2F);
                                serverPlayer.m_5661_(text, false);
                            });
                        }
                    }
                });

        return defaultAction;
    }

    /**
     * Converts whole seconds to words: 45 gives "45 seconds", 61 gives "1 minute 1 second", 120
     * gives "2 minutes" since a zero remainder is dropped; hours are never split out.
     */
    public static String formatTime(int seconds) {
        String formattedTime;

        if (seconds < 60) {
            formattedTime = seconds + (seconds == 1 ? " second" : " seconds");
        } else {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            formattedTime = minutes + (minutes == 1 ? " minute" : " minutes");

            if (remainingSeconds > 0) {
                formattedTime += " " + remainingSeconds + (remainingSeconds == 1 ? " second" : " seconds");
            }
        }

        return formattedTime;
    }

    @Override
    public void m_6883_(ItemStack pStack, Level pLevel, Entity pEntity, int pSlotId, boolean pIsSelected) {
        super.m_6883_(pStack, pLevel, pEntity, pSlotId, pIsSelected);
        // Both steps run only for server players holding the relic.
        if (pEntity instanceof ServerPlayer) {
            makeStackable(pStack);
            inventoryIdentificationTick((ServerPlayer) pEntity, pStack);
        }
    }

    private void makeStackable(ItemStack pStack) {
        // Stacks without gear data are skipped. Unidentified relics lose the whole "vaultGearData"
        // tag, and identified relics whose data is not lean are rewritten through setState in lean
        // form.
        if (!AttributeGearData.hasData(pStack)) return;
        VaultGearState state = this.getState(pStack);
        if (state == VaultGearState.UNIDENTIFIED) {
            pStack.m_41749_("vaultGearData");
        } else if (!AttributeGearData.isLean(pStack)) {
            this.setState(pStack, state);
        }
    }

    @Override
    public void tickRoll(ItemStack stack, @Nullable Player player) {
        RandomSource random = JavaRandom.ofNanoTime();
        TemporalShardConfig.ModifierInfo config;

        // Server players roll at their vault level; any other or null player rolls as level 0.
        if (player instanceof ServerPlayer) {
            int level = SidedHelper.getVaultLevel((ServerPlayer) player);
            config = ModConfigs.TEMPORAL_SHARD.getRandomModifier(level, random);
        } else {
            config = ModConfigs.TEMPORAL_SHARD.getRandomModifier(0, random);
        }

        setModifierData(stack, config.getId(), config.getDuration());
    }

    @Override
    public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        // The state is set before the null-player check, so the relic is identified even when
        // there is no player to hand extras to.
        this.setState(stack, VaultGearState.IDENTIFIED);

        if (player == null) {
            return;
        }

        // A stack of one keeps its single roll; only larger stacks are split by roll.
        if (stack.m_41613_() > 1) {
            rollEveryOtherRelicOfTheStack(stack, player);
        }
    }

    /**
     * Example: a stack of 5 rolled A gives 4 other relics; if they roll A, A, B, C, A's count of 2
     * goes to stack.m_41769_ and new identified stacks of B and C, one each, are given to the
     * player.
     */
    private void rollEveryOtherRelicOfTheStack(ItemStack stack, Player player) {
        RolledRelic stackRoll = new RolledRelic(getModifier(stack), getDuration(stack));
        int otherRelicCount = stack.m_41613_() - 1;

        stack.m_41764_(1);

        // LinkedHashMap keeps the order each roll first appeared, so extra stacks are handed out
        // in roll order.
        Map<RolledRelic, Integer> relicCountByRoll = new LinkedHashMap<>();
        for (int relicIndex = 0; relicIndex < otherRelicCount; relicIndex++) {
            // Each extra relic is rolled on its own fresh stack, so rolls are independent of each
            // other and of the held relic.
            ItemStack relic = new ItemStack(this);
            this.tickRoll(relic, player);
            // Record equality compares modifier and duration, so the same modifier with a
            // different duration forms its own group.
            relicCountByRoll.merge(new RolledRelic(getModifier(relic), getDuration(relic)), 1, Integer::sum);
        }

        relicCountByRoll.forEach((roll, count) -> {
            if (roll.equals(stackRoll)) {
                stack.m_41769_(count);
            } else {
                EntityHelper.giveItem(player, createIdentifiedRelics(roll, count));
            }
        });
    }

    /**
     * Builds a stack of count relics with the given roll already identified, so the player
     * receives them ready to use.
     */
    private ItemStack createIdentifiedRelics(RolledRelic roll, int count) {
        ItemStack relics = new ItemStack(this, count);
        setModifierData(relics, roll.modifier(), roll.duration());
        setState(relics, VaultGearState.IDENTIFIED);
        return relics;
    }

    private record RolledRelic(ResourceLocation modifier, int duration) {
    }
}
