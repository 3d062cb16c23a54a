/*
 * Runs the server side of the greedy trader screen. open syncs coins, rolls a first hand of offers
 * when the house has none, and opens the container with terms and a view. act is the entry point
 * for every later click; it dispatches to plain sparks, buying an offer, a rethink or container
 * selection, then resends the view, coins and outcome. Each paid path takes coins through
 * GreedTraderData.consumeGreedCoins before it changes any item. Offers are weighted random picks,
 * without repeats, over the deals open at the player's greed tier.
 */
package selnenor.vault.greed.house;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedHouseTuning;
import selnenor.vault.container.GreedTraderContainer;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.drip.DripSpark;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.greed.trader.GreedTraderShop;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.network.message.ClientboundGreedHouseMessage;
import selnenor.vault.network.message.ClientboundGreedHouseTermsMessage;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerGreedHouseData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * SERVER — the house of Mr Greedy.
 *
 * <p>Holds no state of its own: the rethinks, the current offers and the fail streak live on the
 * {@link PlayerGreedHouseData}. This class decides what each click means, moves the coins, runs a
 * deal, rolls fresh offers, and tells the client what changed.
 */
public final class GreedHouse {

    /** How many plain sparks SPARK_TEN buys. */
    public static final int SPARKS_IN_A_ROW = 10;

    /** How many times an etching is rolled again looking for one of the same variant. */
    private static final int SAME_VARIANT_TRIES = 64;

    /**
     * Growth values are kept in tenths, so multiplying by this step turns 1.3 into 13 before
     * flooring.
     */
    private static final float GROWTH_STEP = 10.0F;
    /**
     * The slack absorbs float error, so a stored 1.1999999 floors to 12 rather than 11.
     */
    private static final double GROWTH_ROUNDING_SLACK = 0.001D;

    private GreedHouse() {
    }

    /**
     * Each action comes with one int argument: the offer index for BUY and the selection passed to
     * the container for SELECT; the other actions ignore it.
     */
    public enum Action {
        SELECT,         // select on the container
        SPARK,          // one plain spark
        SPARK_TEN,      // ten sparks in a row
        BUY,            // buy one of the offers
        RETHINK,        // pay for a fresh set of offers
    }

    // ----- opening -----

    public static void open(final ServerPlayer player, final int greedyEntityId) {
        CommonEvents.PLAYER_ACTIVITY.invoke(player, "meet_greedy");
        GreedTraderShop.syncCoins(player);

        final PlayerGreedHouseData data = PlayerGreedHouseData.get(player);
        final PlayerGreedHouseData.House house = data.house(player.m_142081_());
        // On the first visit the hand is rolled with an empty previous set; the locked-out deals
        // still apply.
        if (!house.hasRolled()) {
            // First hand: nothing to avoid yet but the locked-out deals.
            house.replaceOffers(
                    rollOffers(greedTierOf(player), player.m_21187_(), EnumSet.noneOf(HouseDeal.class),
                            house.lockedOutDeals()),
                    hisWordLockoutRethinks()
            );
            // Marks the saved data dirty so the freshly rolled hand is persisted.
            data.m_77762_();
        }

        final HouseTerms terms = HouseTerms.of(ModConfigs.GREED_TRADER);
        // The dialogue is "firstMeeting" on a first meeting and otherwise whatever takeNotice
        // returns. The data is marked dirty again after the view is built, whether or not a hand
        // was rolled.
        final HouseView view =
                viewOf(player, house, house.meetsForTheFirstTime() ? "firstMeeting" : house.takeNotice());
        data.m_77762_();

        // The terms travel in their own message before the menu opens, and the same terms object
        // is also handed to the server-side container.
        ModNetwork.sendTo(new ClientboundGreedHouseTermsMessage(terms), player);
        // The extra buffer holds the view first and then the entity id, so the client must read
        // them in that same order.
        NetworkHooks.openGui(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return new TextComponent("Mr Greedy");
            }

            @Nullable
            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player interactor) {
                return new GreedTraderContainer(containerId, inventory, terms, view, greedyEntityId);
            }
        }, (Consumer<FriendlyByteBuf>) (FriendlyByteBuf buffer) -> {
            view.write(buffer);
            buffer.m_130130_(greedyEntityId);
        });
    }

    // ----- the one door -----

    public static void act(final ServerPlayer player, final Action action, final int arg) {
        // Clicks are ignored unless the open menu is a greed trader container; its counter item is
        // the gear that every action works on.
        if (!(player.f_36096_ instanceof GreedTraderContainer corner)) {
            return;
        }

        final PlayerGreedHouseData data = PlayerGreedHouseData.get(player);
        final PlayerGreedHouseData.House house = data.house(player.m_142081_());

        // SPARK_TEN is plain sparks with a count of ten; SELECT changes nothing in the house and
        // yields an empty result.
        final HouseResult result = switch (action) {
            case SPARK, SPARK_TEN -> plainSparks(player, corner, house, action == Action.SPARK_TEN ? SPARKS_IN_A_ROW : 1);
            case BUY -> buy(player, corner, house, arg);
            case RETHINK -> rethink(player, house);
            case SELECT -> {
                corner.select(player, arg);
                yield HouseResult.none();
            }
        };

        // This tail runs after every action, refused ones included, so the client always gets the
        // current server state.
        data.m_77762_();

        final HouseView view = viewOf(player, house, "");
        corner.setView(view);
        corner.counterChanged();
        GreedTraderShop.syncCoins(player);
        ModNetwork.sendTo(new ClientboundGreedHouseMessage(view, result), player);
    }

    // ----- plain sparks -----

    private static HouseResult plainSparks(final ServerPlayer player, final GreedTraderContainer corner,
                                           final PlayerGreedHouseData.House house, final int count) {
        // The tier lock is checked before the gear or any payment.
        if (greedTierOf(player) < ModConfigs.GREED_TRADER.getDripUnlockTier()) {
            return HouseResult.refused("locked");
        }

        final ItemStack gear = corner.getCounterItem();
        final Optional<String> refusal = HouseRefusals.forPlainSpark(gear);
        if (refusal.isPresent()) {
            return HouseResult.refused(refusal.get());
        }

        final GreedHouseTuning tuning = ModConfigs.GREED_TRADER.getHouse();
        // The price is computed once, so every spark in a row costs the same.
        final int price = HousePrices.plainSpark(tuning, discountOf(player));

        final List<HouseResult.SparkRoll> rolls = new ArrayList<>();
        // Each spark is paid before it rolls, and running out of coins ends the row early while
        // keeping the sparks already bought. For example, at a price of 50 with 230 coins,
        // SPARK_TEN yields four rolls.
        for (int i = 0; i < count; i++) {
            if (!GreedTraderData.consumeGreedCoins(player, price)) {
                break;
            }
            final DripSpark.Roll roll = DripSpark.roll(gear, player);
            rolls.add(new HouseResult.SparkRoll(roll.before(), roll.after()));
            // Feeds each roll's outcome, risen or not, into the house record.
            house.noteSparkResult(roll.rose());
        }

        if (rolls.isEmpty()) {
            // Not even one spark could be paid for.
            return HouseResult.refused("broke");
        }

        CommonEvents.PLAYER_ACTIVITY.invoke(player, "plain_spark");
        // Compares the level before the first roll with the current level, so one chat message
        // covers the whole row, and only when the net result rose.
        announceRise(player, gear, rolls.get(0).before());
        return HouseResult.sparks(rolls);
    }

    // ----- the deal -----

    private static HouseResult buy(final ServerPlayer player, final GreedTraderContainer corner,
                                   final PlayerGreedHouseData.House house, final int index) {
        // The index comes from the client and is checked against the current hand before use.
        if (index < 0 || index >= house.offers().size()) {
            return HouseResult.refused("refused");
        }

        final HouseOffer offer = house.offers().get(index);
        if (offer.sold()) {
            return HouseResult.refused("dealDone");
        }

        final GreedHouseTuning tuning = ModConfigs.GREED_TRADER.getHouse();
        final ItemStack gear = corner.getCounterItem();

        final Optional<String> refusal = HouseRefusals.forOffer(tuning, offer, gear);
        // An empty counter is refused even when forOffer finds nothing wrong, falling back to the
        // "refused" key.
        if (gear.m_41619_() || refusal.isPresent()) {
            return HouseResult.refused(refusal.orElse("refused"));
        }

        // Read before paying, so the deal rolls with the chance the player had when buying.
        final float dripChance = DripSpark.dripChanceOf(player);

        final int price = HousePrices.offer(tuning, offer, gear, discountOf(player));
        // A failed payment returns before markSold, so the offer stays on sale.
        if (!GreedTraderData.consumeGreedCoins(player, price)) {
            return HouseResult.refused("broke");
        }

        // Paid: the offer is gone whatever the deal does.
        house.markSold(index);

        // The deal runs after the offer is marked sold, so a deal that misses has still spent both
        // the offer and the coins.
        return apply(player, house, offer, gear, tuning, dripChance);
    }

    private static HouseResult apply(final ServerPlayer player, final PlayerGreedHouseData.House house,
                                     final HouseOffer offer, final ItemStack gear,
                                     final GreedHouseTuning tuning, final float dripChance) {
        final Random random = player.m_21187_();
        final HouseDeal deal = offer.deal();

        // The two trailing floats carry a before and after number where a deal has one (seal
        // share, catalyst size, card growth or etching roll share) and are zero otherwise.
        return switch (deal) {
            case HIS_WORD -> {
                // HIS_WORD always reports success.
                final DripSpark.Roll roll = DripSpark.riseSurely(gear, player);
                announceRise(player, gear, roll.before());
                yield HouseResult.deal(deal, List.of(new HouseResult.SparkRoll(roll.before(), roll.after())),
                        true, 0F, 0F);
            }
            case DOUBLE_OR_NOTHING -> {
                final int before = HouseItems.dripLevel(gear);
                // The chance comes from the current level and the drip chance read before payment.
                // A hit moves up two levels and a miss moves down two, so level 5 becomes 7 or 3.
                final float chance = DripSpark.successChance(before, dripChance);
                final boolean landed = random.nextFloat() < chance;
                final DripSpark.Roll roll = DripSpark.moveTo(gear, player, landed ? before + 2 : before - 2);
                house.noteSparkResult(landed);
                announceRise(player, gear, roll.before());
                yield HouseResult.deal(deal, List.of(new HouseResult.SparkRoll(roll.before(), roll.after())),
                        landed, 0F, 0F);
            }
            case LUCKY_THREE -> {
                // LUCKY_THREE adds the tuned number of levels with no roll at all.
                final DripSpark.Roll roll = DripSpark.moveTo(gear, player,
                        HouseItems.dripLevel(gear) + tuning.luckyThreeLevels());
                announceRise(player, gear, roll.before());
                yield HouseResult.deal(deal, List.of(new HouseResult.SparkRoll(roll.before(), roll.after())),
                        true, 0F, 0F);
            }
            case BRIBE -> {
                // Reports the seal's add share as read before and after the bribe is added.
                final float before = GearSealDeals.addShare(gear);
                GearSealDeals.addBribe(gear);
                yield HouseResult.deal(deal, List.of(), true, before, GearSealDeals.addShare(gear));
            }
            case LEGENDARY_WARD -> {
                GearSealDeals.addLegendaryWard(gear);
                yield HouseResult.deal(deal, List.of(), true, 0F, 0F);
            }
            case GREATER_WARD -> {
                GearSealDeals.addGreaterWard(gear);
                yield HouseResult.deal(deal, List.of(), true, 0F, 0F);
            }
            // CLEAN_SEAL and RESTORE report the boolean returned by their calls as success.
            case CLEAN_SEAL ->
                    HouseResult.deal(deal, List.of(), GearSealDeals.cleanSeal(gear), 0F, 0F);
            case RESTORE ->
                    HouseResult.deal(deal, List.of(), GearSealDeals.restore(gear), 0F, 0F);
            case PUSH_CARD -> pushCard(deal, gear, random);
            case SQUEEZE -> {
                final int before = HouseItems.catalystSize(gear);
                // A miss leaves the size untouched and reports it as both before and after.
                if (random.nextFloat() >= tuning.squeezeChance()) {
                    yield HouseResult.deal(deal, List.of(), false, before, before);
                }
                final int smallest = tuning.squeezeSmallestSize();
                // The new size lies from smallest up to before minus one; with smallest 4 and
                // before 10, nextInt(6) gives 4 to 9. When before is at most smallest plus one,
                // the bound becomes 1 and the size is set to smallest.
                final int after = smallest + random.nextInt(Math.max(1, before - smallest));
                InfusedCatalystItem.setSize(gear, after);
                yield HouseResult.deal(deal, List.of(), true, before, after);
            }
            case MAKE_SUPER -> {
                // A miss leaves the item unchanged.
                final boolean landed = random.nextFloat() < tuning.makeSuperChance();
                if (landed) {
                    makeSuper(gear);
                }
                yield HouseResult.deal(deal, List.of(), landed, 0F, 0F);
            }
            case REROLL_ETCHING, POLISH_ETCHING -> rerollEtching(player, deal, gear, random);
            default -> HouseResult.none();
        };
    }

    private static HouseResult pushCard(final HouseDeal deal, final ItemStack gear,
                                        final Random random) {
        final Card card = CardItem.getCard(gear);
        // A card with no growth yet counts as 0.
        final float before = card.getGreedGrowthPercent().orElse(0F);
        final float top = HouseItems.greedCardTopGrowth();

        // Round to the card's 0.1-point growth steps.
        final float rolled = Math.round((before + (random.nextFloat() * (top - before))) * 10F) / 10F;
        // At least one growth step above the current value.
        final float immediateStep = (float) (Math.floor(before * GROWTH_STEP + GROWTH_ROUNDING_SLACK) + 1) / 10F;
        // For example, with before 1.2, top 3.0 and a random value of 0.1, rolled is 1.4, the next
        // step is 1.3, and after becomes 1.4; with a random value of 0, after is 1.3. A card
        // already at the top stays there and reports failure.
        final float after = Math.min(top, Math.max(rolled, immediateStep));

        card.setGreedGrowthPercent(after);
        CardItem.setCard(gear, card);
        return HouseResult.deal(deal, List.of(), after > before, before, after);
    }

    private static void makeSuper(final ItemStack gear) {
        // Infused catalysts take the flag directly; any other item is read, changed and written
        // back as inscription data.
        if (gear.m_150930_(ModItems.VAULT_CATALYST_INFUSED)) {
            InfusedCatalystItem.setSuper(gear, true);
            return;
        }

        // Otherwise it is an inscription.
        final InscriptionData data = InscriptionData.from(gear);
        data.setSuper(true);
        data.write(gear);
    }

    private static HouseResult rerollEtching(
            final ServerPlayer player,
            final HouseDeal deal,
            final ItemStack gear,
            final Random random
    ) {
        // Both the roll and its config entry are needed; if either is missing, the deal reports
        // failure without touching the item.
        final EtchingRoll original = EtchingRoll.of(gear).orElse(null);
        final ResourceLocation etchingId = GearDataCache.readVaultGear(gear)
                .getFirstValue(ModGearAttributes.ETCHING)
                .orElse(null);
        final VaultEtchingConfig.EtchingEntry etching = etchingId == null
                ? null
                : ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
        if (original == null || etching == null) {
            // Nothing to roll again: the item stays as it is.
            return HouseResult.deal(deal, List.of(), false, 0F, 0F);
        }

        final int greedTier = original.getGreedTier();
        EtchingRoll reroll = null;
        // Up to 64 candidate etchings are created and discarded until one shares the original's
        // variant, and the loop stops at the first match.
        for (int i = 0; i < SAME_VARIANT_TRIES && reroll == null; i++) {
            reroll = EtchingItem.create(etchingId, etching, random, greedTier)
                    .flatMap(EtchingRoll::of)
                    .filter(roll -> roll.hasSameVariant(original))
                    .orElse(null);
        }

        if (reroll == null) {
            // No roll of the same variant came up: the etching stays as it is.
            return HouseResult.deal(deal, List.of(), false, rollShare(original), rollShare(original));
        }

        // The stack is built a second time from the chosen modifier. POLISH merges the best
        // numbers of the new and old rolls, while REROLL takes the new roll as it is; both keep
        // the original greed tier.
        final ItemStack etchingStack = EtchingItem.create(etchingId,
                deal == HouseDeal.POLISH_ETCHING ? reroll.withBestNumbersFrom(original) : reroll.getModifier(),
                greedTier);
        // The count is read from the gear before its tag is replaced.
        final int rerolls = HouseItems.rerollsOf(gear) + 1;

        // Keep tags from the original item that the fresh etching does not set.
        final CompoundTag originalTag = gear.m_41783_() == null ? new CompoundTag() : gear.m_41783_().m_6426_();
        final CompoundTag etchingTag = etchingStack.m_41784_();
        // Only keys missing from the new tag are copied, and they come from a copy of the old tag,
        // so the new etching's own values win.
        for (final String key : originalTag.m_128431_()) {
            if (!etchingTag.m_128441_(key)) {
                etchingTag.m_128365_(key, originalTag.m_128423_(key).m_6426_());
            }
        }

        HouseItems.setRerolls(etchingStack, rerolls);
        final float before = rollShare(original);
        // The after share comes from the new stack and falls back to the before share if that
        // stack cannot be read as a roll.
        final float after = EtchingRoll.of(etchingStack).map(GreedHouse::rollShare).orElse(before);

        // The gear's whole tag is swapped, so the stack on the counter becomes the new etching in
        // place, and the snapshot is refreshed because the item's attributes changed.
        gear.m_41751_(etchingStack.m_41783_());
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
        return HouseResult.deal(deal, List.of(), after > before, before, after);
    }

    /**
     * Places the current value between the roll's bounds on the mainNumber scale, clamped to 0..1.
     * For example, a minimum of 2, a maximum of 6 and a value of 5 give 0.75. A missing bound is
     * replaced by the current value, so a missing maximum scores 1 once the value is above the
     * minimum.
     */
    private static float rollShare(final EtchingRoll roll) {
        final double currentValue = EtchingHelper.mainNumber(roll.getModifier().getAttribute(),
                roll.getModifier().getValue());
        final double minValue = roll.getMinimumValue()
                .map(min -> EtchingHelper.mainNumber(roll.getModifier().getAttribute(), min))
                .orElse(currentValue);
        final double maxValue = roll.getMaximumValue()
                .map(max -> EtchingHelper.mainNumber(roll.getModifier().getAttribute(), max))
                .orElse(currentValue);
        if (maxValue <= minValue) {
            // A single-value roll counts as already the best it can be.
            return 1F;
        }
        return (float) Math.max(0, Math.min(1, (currentValue - minValue) / (maxValue - minValue)));
    }

    // ----- the rethink -----

    private static HouseResult rethink(final ServerPlayer player, final PlayerGreedHouseData.House house) {
        // The price takes the rethink count from before this rethink is added.
        final int price = HousePrices.rethink(ModConfigs.GREED_TRADER.getHouse(), house.rethinks(),
                discountOf(player));
        if (!GreedTraderData.consumeGreedCoins(player, price)) {
            return HouseResult.refused("broke");
        }

        // The deals on the current hand, avoided in the next one where the pool allows.
        final Set<HouseDeal> previous = EnumSet.noneOf(HouseDeal.class);
        house.offers().forEach(offer -> previous.add(offer.deal()));

        // Read the lockouts before this rethink is counted.
        final Set<HouseDeal> lockedOutBeforeThisRethink = house.lockedOutDeals();
        house.addRethink();

        // The new hand replaces the whole old one, sold offers included.
        house.replaceOffers(rollOffers(greedTierOf(player), player.m_21187_(), previous, lockedOutBeforeThisRethink),
                hisWordLockoutRethinks());
        return HouseResult.rethink();
    }

    private static int hisWordLockoutRethinks() {
        return ModConfigs.GREED_TRADER.getHouse().hisWordLockoutRethinks();
    }

    // ----- rolling the hand -----

    private static void announceRise(final ServerPlayer player, final ItemStack gear, final int before) {
        final int after = HouseItems.dripLevel(gear);
        if (after > before) {
            DripSpark.announceInChat(player, gear, after);
        }
    }

    /**
     * Rolls up to {@code offersPerRethink} offers from the deals open at this greed tier, weighted by
     * family and deal tuning, with the previous offers left out where the pool allows.
     */
    public static List<HouseOffer> rollOffers(final int greedTier, final Random random,
                                              final Set<HouseDeal> previousOffers, final Set<HouseDeal> lockedOut) {
        final GreedHouseTuning tuning = ModConfigs.GREED_TRADER.getHouse();
        final boolean dripUnlocked = greedTier >= ModConfigs.GREED_TRADER.getDripUnlockTier();

        Map<HouseDeal, Double> weights = new EnumMap<>(HouseDeal.class);
        for (HouseDeal deal : HouseDeal.values()) {
            final GreedHouseTuning.DealTuning dealTuning = tuning.deal(deal);
            if (deal.isDripDeal() && !dripUnlocked) {
                continue;
            }
            if (greedTier < dealTuning.minGreedTier()) {
                // Greedy only shows a player the deals open at their greed tier.
                continue;
            }
            if (lockedOut.contains(deal)) {
                continue;
            }

            final GreedHouseTuning.FamilyTuning family = tuning.family(deal.family());
            // Each leaned factor is 1 + lean × tier, floored at 0: a lean of 0.1 at tier 3 gives
            // 1.3, while -0.5 at tier 3 gives 0, and a zero weight drops the deal below.
            final double weight = family.weight()
                    * leaned(family.leanPerGreedTier(), greedTier)
                    * dealTuning.weight()
                    * leaned(dealTuning.leanPerGreedTier(), greedTier);
            if (weight > 0) {
                weights.put(deal, weight);
            }
        }

        // Prefer the deals the previous hand did not offer; only when too few fresh ones are left
        // may a deal repeat.
        final Map<HouseDeal, Double> fresh = new EnumMap<>(weights);
        fresh.keySet().removeAll(previousOffers);
        // This is all or nothing: if the fresh deals fall even one short of a full hand, every
        // previous deal returns to the pool with its full weight.
        if (fresh.size() >= tuning.offersPerRethink()) {
            weights = fresh;
        }

        final List<HouseOffer> offers = new ArrayList<>();
        // Each pick removes its deal, so a hand never repeats a deal, and it can come out smaller
        // than offersPerRethink when the pool runs dry.
        while (offers.size() < tuning.offersPerRethink() && !weights.isEmpty()) {
            double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
            double pick = random.nextDouble() * total;

            HouseDeal chosen = null;
            // Subtracts weights in enum order until pick goes negative. With A=2, B=1, C=1 and
            // pick 2.5, A leaves 0.5 and B leaves -0.5, so B is chosen. chosen updates on every
            // step, so if rounding never takes pick below zero, the last entry is chosen.
            for (Map.Entry<HouseDeal, Double> entry : weights.entrySet()) {
                chosen = entry.getKey();
                pick -= entry.getValue();
                if (pick < 0) {
                    break;
                }
            }

            weights.remove(chosen);
            // Each offer also stores a random float drawn at roll time and starts unsold.
            offers.add(new HouseOffer(chosen, random.nextFloat(), false));
        }

        return offers;
    }

    private static double leaned(final float leanPerTier, final int greedTier) {
        return Math.max(0F, 1F + (leanPerTier * greedTier));
    }

    // ----- the view -----

    private static HouseView viewOf(final ServerPlayer player, final PlayerGreedHouseData.House house,
                                    final String dialogue) {
        // List.copyOf gives an unmodifiable snapshot, so later changes to the house's offers do
        // not alter a view already built.
        return new HouseView(
                greedTierOf(player),
                ModConfigs.GREED_TRADER.getDripUnlockTier(),
                DripSpark.dripChanceOf(player),
                discountOf(player),
                List.copyOf(house.offers()),
                house.rethinks(),
                house.failStreak(),
                dialogue
        );
    }

    private static int greedTierOf(final ServerPlayer player) {
        return GreedTraderShop.greedTierOf(player);
    }
    private static float discountOf(final ServerPlayer player) {
        return GreedTreeMechanics.getTraderDiscount(player);
    }
}
