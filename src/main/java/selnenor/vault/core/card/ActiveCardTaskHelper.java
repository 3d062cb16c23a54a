/*
 * Keeps one live task for each loot card modifier in the decks worn by online players, and turns
 * finished tasks into extra crate items for those players. At the end of each server tick,
 * updateTasksFromCards rebuilds a per-player cache of worn decks. It then syncs the entries map,
 * keyed by modifier UUID, with the cards that were found: it attaches new tasks and detaches tasks
 * whose card is gone. onServerTick then counts how many times each completed task finished, adds
 * one round of generated loot per completion, and resets resetting tasks while keeping any
 * leftover progress. Both maps live on the single static INSTANCE and are shared by these
 * handlers.
 */
package selnenor.vault.core.card;

import selnenor.vault.core.card.deck.DeckIncome;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.modifier.card.TaskLootCardModifier;
import selnenor.vault.core.data.compound.ItemStackList;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.CrateLootGenerator;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.ResettingTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.util.IProgressTask;
import selnenor.vault.task.util.TaskProgress;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class ActiveCardTaskHelper {

    private static final ActiveCardTaskHelper INSTANCE = new ActiveCardTaskHelper();
    /**
     * Key of the nested tag inside the deck stack's tag that holds the deck's contents.
     */
    private static final String DECK_DATA = "data";

    /**
     * Live tasks keyed by the UUID of the card modifier that owns them, so each modifier has at
     * most one task.
     */
    private final Map<UUID, TaskEntry> entries;
    /**
     * Last parsed deck per player UUID, so the deck is only parsed again when its data tag
     * changes.
     */
    private final Map<UUID, WornDeck> wornDecks;

    private ActiveCardTaskHelper() {
        this.entries = new HashMap<>();
        this.wornDecks = new HashMap<>();
    }

    /**
     * Pairs a running task with the context it was attached with and the card data it came from.
     */
    private record TaskEntry(Task task, TaskContext context, CardTask cardTask) {}

    public record CardTask(TaskLootCardModifier modifier, int cardTier, UUID playerId, float requirementMultiplier) {}

    /**
     * Parsed view of a worn deck, holding the data tag it was read from for the cache check.
     */
    private record WornDeck(CompoundTag data, List<DeckRows.ResourceCard> resourceCards, float requirementMultiplier) {
        static WornDeck read(ItemStack deckStack, CompoundTag data) {
            CardDeck deck = CardDeckItem.getCardDeck(deckStack).orElse(null);
            // A stack that holds no readable deck gives no resource cards and a neutral multiplier
            // of 1.
            if (deck == null) {
                return new WornDeck(data, List.of(), 1.0F);
            }
            return new WornDeck(data, DeckRows.resourceCards(deck), DeckIncome.requirementMultiplier(deck));
        }
    }

    public static ActiveCardTaskHelper getInstance() {
        return INSTANCE;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Detaches every task but leaves the map filled.
        INSTANCE.entries.forEach((id, entry) -> entry.task.onDetach());
        // Clears the map so the tasks are attached again when a server next ticks.
        INSTANCE.entries.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only once per tick, in the END phase, so cards are synced and rewards are paid
        // once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Check for any card modifier updates and ensure they all have tasks.
        updateTasksFromCards(server);

        INSTANCE.entries.values().forEach(entry -> {
            // Process completion logic
            if (entry.task().isCompleted()) {
                Task task = entry.task();
                UUID playerId = entry.cardTask().playerId();
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                Number overflow = null;
                int completions;

                // For progress tasks, full multiples of the target count as separate completions.
                // For example, current 7 and target 3 give 2 completions with a remainder of 1.
                // Other tasks count as one completion.
                if (task instanceof IProgressTask progressTask) {
                    TaskProgress progress = progressTask.getProgress();
                    double current = progress.getCurrent().doubleValue();
                    double target = progress.getTarget().doubleValue();
                    completions = (int) Math.floor(current / target);
                    double remainingProgress = current % target;
                    if (remainingProgress > 0.0) {
                        // An integer counter's remainder is cut to a whole number. Other types
                        // keep the fractional remainder, so 2.5 against a target of 1 leaves 0.5.
                        overflow = progress.getCurrent().getClass().equals(Integer.class)
                                ? (double) (int) remainingProgress : remainingProgress;
                    }
                } else {
                    completions = 1;
                }

                // If the player is offline, or is not a Runner in a vault, no loot is given, but a
                // resetting task is still reset below, so those completions are lost.
                if (player != null) {
                    ServerVaults.get(player.m_183503_()).ifPresent(vault -> {
                        Listener listener = vault.get(Vault.LISTENERS).get(playerId);
                        if (listener instanceof Runner runner) {
                            // Makes sure the crate list exists before the get below reads it.
                            runner.setIfAbsent(Runner.ADDITIONAL_CRATE_ITEMS, ItemStackList::create);
                            // Loot is rolled once per completion, each time with a new time-seeded
                            // random.
                            for (int i = 0; i < completions; i++) {
                                List<ItemStack> loot = new ArrayList<>(entry.cardTask().modifier()
                                        .generateLoot(entry.cardTask().cardTier(), JavaRandom.ofNanoTime()));

                                ItemStackList crateItems = runner.get(Runner.ADDITIONAL_CRATE_ITEMS);
                                for (ItemStack stack : loot) {
                                    // Each stack is merged into the runner's extra crate items
                                    // rather than appended as-is.
                                    CrateLootGenerator.addMerged(crateItems, stack);
                                }
                            }
                        }
                    });
                }

                if (task instanceof ResettingTask resetTask) {
                    resetTask.onReset(entry.context());
                    // This return only leaves the lambda for this entry. Without overflow, or for
                    // tasks that are not progress-configured, the reset alone is kept.
                    if (overflow == null || !(task instanceof ProgressConfiguredTask<?, ?> progressTask)) return;
                    TaskCounter taskCounter = progressTask.getCounter();
                    if (taskCounter instanceof TargetTaskCounter<?,?> targetCounter) {
                        // Ensure overflow matches the current's type.
                        Number value = overflow;
                        Number current = progressTask.getProgress().getCurrent();
                        // The overflow is cast to the counter's runtime number type, so the
                        // unchecked setCurrent stores a value of the same type.
                        if (current instanceof Integer) {
                            value = overflow.intValue();
                        } else if (current instanceof Float) {
                            value = overflow.floatValue();
                        } else if (current instanceof Long) {
                            value = overflow.longValue();
                        }
                        //noinspection unchecked
                        ((TargetTaskCounter<?, Number>) targetCounter).setCurrent(value);
                    }
                }
            }
        });
    }

    /**
     * Must run before rewards are checked, so that completions are only handled for tasks whose
     * card is still worn.
     */
    private static void updateTasksFromCards(MinecraftServer server) {
        Map<UUID, CardTask> modifierTasks = new HashMap<>();
        Map<UUID, WornDeck> wornDecks = new HashMap<>();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ItemStack deckStack = CardDeckItem.getWornDeckStack(player);
            // Players with no worn deck, or a deck stack without a tag, add no cards, so their
            // tasks are detached below.
            if (deckStack.m_41619_() || deckStack.m_41783_() == null) continue;

            CompoundTag data = deckStack.m_41783_().m_128469_(DECK_DATA);
            WornDeck cached = INSTANCE.wornDecks.get(player.m_142081_());
            WornDeck worn;

            // The cache is matched by identity, not by contents. Any new data tag object makes the
            // deck be parsed again.
            if (cached != null && cached.data() == data) {
                worn = cached;
            } else {
                worn = WornDeck.read(deckStack, data);
            }

            wornDecks.put(player.m_142081_(), worn);
            worn.resourceCards().forEach(resource -> {
                // Entries are keyed by modifier UUID. If the same modifier appears twice, the last
                // card read wins.
                modifierTasks.put(resource.modifier().getUuid(), new CardTask(resource.modifier(), resource.tier(), player.m_142081_(), worn.requirementMultiplier()));
            });
        }

        // Replacing the whole cache drops entries for players who logged off or took off their
        // deck.
        INSTANCE.wornDecks.clear();
        INSTANCE.wornDecks.putAll(wornDecks);

        Iterator<Map.Entry<UUID, TaskEntry>> existingTaskIterator = INSTANCE.entries.entrySet().iterator();
        while (existingTaskIterator.hasNext()) {
            Map.Entry<UUID, TaskEntry> entry = existingTaskIterator.next();
            UUID taskModifierId = entry.getKey();
            // Removing matched ids leaves only the modifiers that have no task yet.
            CardTask task = modifierTasks.remove(taskModifierId);
            if (task == null) {
                entry.getValue().task.onDetach();
                existingTaskIterator.remove();
                continue;
            }

            // A task that is kept gets a new source for its current owner, so a card that moves to
            // another player credits that player.
            entry.getValue().context.setSource(EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), task.playerId()));
            entry.setValue(new TaskEntry(entry.getValue().task(), entry.getValue().context(), task));
        }

        // Any remaining tasks need to be initialized
        modifierTasks.forEach((taskModifierId, cardTask) -> {
            // The requirement multiplier is only applied when a task is first created, not again
            // on later ticks.
            applyRequirementMultiplier(cardTask.modifier(), cardTask.requirementMultiplier());
            TaskEntry newEntry = new TaskEntry(cardTask.modifier().getTask(), TaskContext.of(EntityTaskSource.ofUuids(JavaRandom.ofNanoTime(), cardTask.playerId()), server), cardTask);
            INSTANCE.entries.put(taskModifierId, newEntry);
            newEntry.task.onAttach(newEntry.context);
        });
    }

    private static void applyRequirementMultiplier(TaskLootCardModifier modifier, float multiplier) {
        if (modifier == null) {
            return;
        }
        // The multiplier is clamped to [0, 1]. A value of 0.999 or more counts as no change, so a
        // deck multiplier of 1.5 leaves targets unchanged, while 0.5 is passed on to scale every
        // target counter in the task.
        float clampedMultiplier = Mth.m_14036_(multiplier, 0.0F, 1.0F);
        if (clampedMultiplier >= 0.999F) {
            return;
        }
        Task task = modifier.getTask();
        if (task == null) {
            return;
        }
        TargetTaskCounter.applyTargetMultiplierToAll(task, clampedMultiplier);
    }
}
