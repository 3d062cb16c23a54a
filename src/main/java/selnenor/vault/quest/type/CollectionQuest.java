/*
 * Drives collection quests from the items a server player holds. Player ticks (one in 20, END
 * phase), right clicks on blocks, items and entities, and item tosses all pass the player and the
 * stack involved to checkCollections. That method maps each target Item to the player's
 * in-progress CollectionQuests. If the quest state awaits the ITEM_OBSERVED activity, it reports
 * each distinct item seen. It then totals matching stacks per quest and calls progress once a
 * total reaches targetProgress.
 */
package selnenor.vault.quest.type;

import selnenor.vault.config.entry.DescriptionData;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.QuestStatesData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class CollectionQuest extends Quest {
	/**
	 * Used both to ask the quest state whether it awaits this activity and as the activity name
	 * fired on PLAYER_ACTIVITY.
	 */
	private static final String ITEM_OBSERVED = "item_observed";

	public static final String COLLECTION = "collection";

	public CollectionQuest(final String id, final String name, final DescriptionData descriptionData,
	                       final ResourceLocation icon, final ResourceLocation targetId, final float targetProgress,
	                       final String unlockedBy, final QuestReward reward) {
		// COLLECTION is passed as the type key ahead of the usual quest fields.
		super(COLLECTION, id, name, descriptionData, icon, targetId, targetProgress, unlockedBy, reward);
	}

	@SubscribeEvent
	public static void onTick(final TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer sPlayer))
			return;

		// Player tick events fire in more than one phase, so keeping only END stops the check from
		// running twice per tick.
		if (event.phase != TickEvent.Phase.END)
			return;

		// Values 20 and 40 pass and 21 to 39 return, so inventories are rescanned at most once per
		// 20.
		if (sPlayer.f_19797_ % 20 != 0)
			return;

		// The periodic scan has no interaction stack, so f_41583_ is passed and only the inventory
		// and carried stack matter.
		checkCollections(sPlayer, ItemStack.f_41583_);
	}

	@SubscribeEvent
	public static void beforeBlockUse(final PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getPlayer() instanceof ServerPlayer player))
			return;

		checkCollections(player, event.getItemStack());
	}

	@SubscribeEvent
	public static void beforeItemUse(final PlayerInteractEvent.RightClickItem event) {
		if (!(event.getPlayer() instanceof ServerPlayer player))
			return;

		checkCollections(player, event.getItemStack());
	}

	@SubscribeEvent
	public static void beforeEntityUse(final PlayerInteractEvent.EntityInteract event) {
		if (!(event.getPlayer() instanceof ServerPlayer player))
			return;

		checkCollections(player, event.getItemStack());
	}

	@SubscribeEvent
	public static void onToss(ItemTossEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player))
			return;

		// The stack of the dropped item entity is what gets checked as the observed stack.
		checkCollections(player, event.getEntityItem().m_32055_());
	}

	public static void checkCollections(final ServerPlayer sPlayer, ItemStack observedStack) {
		// FakePlayer instances never report observations or gain quest progress here.
		if (sPlayer instanceof FakePlayer)
			return;

		QuestState state = QuestStatesData.get().getState(sPlayer);

		Set<String> inProgressQuests = state.getInProgress();

		// Quests sharing a target item share one list, so a single stack counts toward each of
		// them.
		Map<Item, List<CollectionQuest>> itemQuestMap = new HashMap<>();

		state.getConfig(sPlayer.m_183503_()).getQuests().stream()
				.filter(quest -> inProgressQuests.contains(quest.getId()))
				.filter(quest -> quest instanceof CollectionQuest)
				.map(quest -> (CollectionQuest) quest)
				.forEach(quest -> {
					Item target = ForgeRegistries.ITEMS.getValue(quest.targetId);
					// A targetId missing from the item registry leaves that quest out, so it never
					// progresses through this path.
					if (target == null)
						return;
					itemQuestMap.computeIfAbsent(target, k -> new ArrayList<>()).add(quest);
				});

		boolean observingItems = state.awaitsActivity(ITEM_OBSERVED);
		// With nothing to observe and no collection quest in progress, the inventory is never
		// scanned.
		if (!observingItems && itemQuestMap.isEmpty())
			return;

		// An observed item that no collection quest targets only needs to be reported, not counted.
		if (!observedStack.m_41619_() && !itemQuestMap.containsKey(observedStack.m_41720_())) {
			if (observingItems)
				observeOnce(sPlayer, observedStack, new HashSet<>());
			return;
		}

		List<ItemStack> inventory = InventoryUtil.findAllItems(sPlayer).stream()
				.map(InventoryUtil.ItemAccess::getStack)
				.toList();
		ItemStack carried = sPlayer.f_36096_.m_142621_();

		if (observingItems) {
			// Shared across all observeOnce calls below, so an item held in several stacks fires
			// the activity only once per check.
			Set<Item> observedItems = new HashSet<>();
			for (ItemStack stack : inventory)
				observeOnce(sPlayer, stack, observedItems);
			observeOnce(sPlayer, observedStack, observedItems);
			observeOnce(sPlayer, carried, observedItems);
		}

		// Observation may still have run when no quest needs counting.
		if (itemQuestMap.isEmpty())
			return;

		Map<CollectionQuest, Integer> countMap = new HashMap<>();
		// Sums m_41613_ across matching stacks, e.g. two target stacks of 32 and 16 give a quest
		// 48.
		inventory.stream()
				.filter(invStack -> itemQuestMap.containsKey(invStack.m_41720_()))
				.forEach(invStack -> {
					List<CollectionQuest> quests = itemQuestMap.get(invStack.m_41720_());
					if (quests == null)
						return;

					quests.forEach(quest -> {
						int existing = countMap.getOrDefault(quest, 0);
						countMap.put(quest, existing + invStack.m_41613_());
					});
				});

		// The carried stack adds to the inventory total instead of replacing it.
		List<CollectionQuest> carriedQuests = itemQuestMap.getOrDefault(carried.m_41720_(), List.of());
		for (CollectionQuest quest : carriedQuests)
			countMap.merge(quest, carried.m_41613_(), Integer::sum);

		// The observed stack counts at least with its own size, without adding to the inventory count.
		for (CollectionQuest quest : itemQuestMap.getOrDefault(observedStack.m_41720_(), List.of()))
			countMap.merge(quest, observedStack.m_41613_(), Math::max);

		countMap.forEach((quest, count) -> {
			// The full count is passed on, e.g. a target of 64 with 48 collected calls nothing.
			if (count >= quest.targetProgress) {
				quest.progress(sPlayer, count);
			}
		});
	}

	private static void observeOnce(ServerPlayer player, ItemStack stack, Set<Item> observedItems) {
		// Set.add returns false for an Item already reported, which skips duplicates. Empty stacks
		// are skipped too.
		if (stack.m_41619_() || !observedItems.add(stack.m_41720_()))
			return;

		CommonEvents.PLAYER_ACTIVITY.invoke(player, ITEM_OBSERVED, stack);
	}

	@Override
	public MutableComponent getTypeDescription() {
		return new TextComponent("Collect the item(s).");
	}
}
