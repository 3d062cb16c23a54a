/*
 * Holds every common event as a static field and wires two Forge events into the mod's own events.
 * Class initialization runs the field initializers top to bottom, and each one passes its event
 * through register so REGISTRY collects it. The static block then adds the Forge listeners that
 * forward right-click and break-speed events, so nothing is set up until this class is first
 * touched. Game code reaches the events through the fields, and release walks REGISTRY to clear an
 * owner everywhere. ClientEvents keeps a separate registry, so its events are not released from
 * here.
 */
package selnenor.vault.core.event;

import selnenor.vault.core.event.common.AbilityCastEvent;
import selnenor.vault.core.event.common.BlackMarketTradeEvent;
import selnenor.vault.core.event.common.BlockBreakSpeedEvent;
import selnenor.vault.core.event.common.BlockSetEvent;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.event.common.BountyCompletionEvent;
import selnenor.vault.core.event.common.ChallengeRoomCompleteEvent;
import selnenor.vault.core.event.common.ChallengeRoomFailEvent;
import selnenor.vault.core.event.common.ChampionPromoteEvent;
import selnenor.vault.core.event.common.ChestGenerationEvent;
import selnenor.vault.core.event.common.CoinStacksGenerationEvent;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.event.common.DungeonRoomOpenEvent;
import selnenor.vault.core.event.common.EntityDamageBlockEvent;
import selnenor.vault.core.event.common.EntityInitializeEvent;
import selnenor.vault.core.event.common.EntityReadEvent;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.event.common.FloatingItemPickupEvent;
import selnenor.vault.core.event.common.GrantedEffectEvent;
import selnenor.vault.core.event.common.GreedRushProgressEvent;
import selnenor.vault.core.event.common.GridGatewayUpdateEvent;
import selnenor.vault.core.event.common.ItemScavengeTaskEvent;
import selnenor.vault.core.event.common.LayoutTemplateGenerationEvent;
import selnenor.vault.core.event.common.ListenerJoinEvent;
import selnenor.vault.core.event.common.ListenerLeaveEvent;
import selnenor.vault.core.event.common.ListenerTickEvent;
import selnenor.vault.core.event.common.LootableBlockGenerationEvent;
import selnenor.vault.core.event.common.ManaModifyEvent;
import selnenor.vault.core.event.common.MonolithUpdateEvent;
import selnenor.vault.core.event.common.NewItemPickupEvent;
import selnenor.vault.core.event.common.ObjectivePieceGenerationEvent;
import selnenor.vault.core.event.common.ObjectiveTargetEvent;
import selnenor.vault.core.event.common.OreLootGenerationEvent;
import selnenor.vault.core.event.common.PandoraBreakEvent;
import selnenor.vault.core.event.common.PlaceholderGenerationEvent;
import selnenor.vault.core.event.common.PlayerActivityEvent;
import selnenor.vault.core.event.common.PlayerStatEvent;
import selnenor.vault.core.event.common.RuneBossGenerateRuneCountEvent;
import selnenor.vault.core.event.common.ShopPedestalPurchaseItemEvent;
import selnenor.vault.core.event.common.TemplateConfigurationEvent;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.event.common.UniqueCrateGenerationEvent;
import selnenor.vault.core.event.common.UsePylonEvent;
import selnenor.vault.core.event.common.VaultLevelUpEvent;
import selnenor.vault.core.event.common.VaultModifierItemUseEvent;
import selnenor.vault.core.event.common.VaultPortalCollideEvent;
import selnenor.vault.core.event.common.VaultRoyaleCrateGenerationEvent;
import selnenor.vault.core.event.common.VaultRoyalePillarConsumeEvent;
import selnenor.vault.core.event.common.VaultSpawnerEvent;
import selnenor.vault.core.event.common.VendorRoomOpenEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * The mod's common (both sides) events. Game objects register listeners under an owner and
 * release(owner) drops all of them at once. Events whose data is a Forge event are fed by the
 * Forge event bus; BLOCK_USE and BLOCK_BREAK_SPEED are fed from Forge's right-click and break
 * speed events; the others are invoked by the code that makes them happen.
 */
public final class CommonEvents {

    /**
     * Every common event, so release can reach all of them; events made elsewhere add themselves.
     */
    public static final Set<Event<?, ?>> REGISTRY = new CopyOnWriteArraySet<>();

    /**
     * Each ForgeEvent constructor adds one Forge bus listener per priority as soon as its field is
     * initialized, so these events work from the moment this class is loaded. Listeners get the
     * Forge event itself and may cancel or change it.
     */
    public static final ForgeEvent<LivingDamageEvent> ENTITY_DAMAGE = register(new ForgeEvent<>(LivingDamageEvent.class));
    public static final ForgeEvent<LivingHurtEvent> ENTITY_HURT = register(new ForgeEvent<>(LivingHurtEvent.class));
    public static final ForgeEvent<LivingDeathEvent> ENTITY_DEATH = register(new ForgeEvent<>(LivingDeathEvent.class));
    public static final ForgeEvent<LivingDropsEvent> ENTITY_DROPS = register(new ForgeEvent<>(LivingDropsEvent.class));
    /**
     * Forge fires this for every living entity on every tick, so a listener here runs once per
     * entity per tick.
     */
    public static final ForgeEvent<LivingEvent.LivingUpdateEvent> ENTITY_TICK = register(new ForgeEvent<>(LivingEvent.LivingUpdateEvent.class));
    /**
     * EntityJoinWorldEvent fires whenever an entity is added to a level, including entities loaded
     * back from saved chunks, not only freshly spawned ones.
     */
    public static final ForgeEvent<EntityJoinWorldEvent> ENTITY_SPAWN = register(new ForgeEvent<>(EntityJoinWorldEvent.class));
    public static final ForgeEvent<EntityLeaveWorldEvent> ENTITY_LEAVE = register(new ForgeEvent<>(EntityLeaveWorldEvent.class));
    /**
     * Forge fires the break event before the block is removed, so cancelling it here keeps the
     * block in place.
     */
    public static final ForgeEvent<BlockEvent.BreakEvent> PLAYER_MINE = register(new ForgeEvent<>(BlockEvent.BreakEvent.class));
    public static final ForgeEvent<AnvilRepairEvent> PLAYER_ANVIL = register(new ForgeEvent<>(AnvilRepairEvent.class));
    public static final ForgeEvent<EntityItemPickupEvent> PLAYER_ENTITY_PICKUP = register(new ForgeEvent<>(EntityItemPickupEvent.class));
    /**
     * TickForgeEvent adds at(phase), so a listener can take only the START or the END half of each
     * tick instead of being called twice per tick.
     */
    public static final TickForgeEvent<TickEvent.PlayerTickEvent> PLAYER_TICK = register(new TickForgeEvent<>(TickEvent.PlayerTickEvent.class));
    public static final TickForgeEvent<TickEvent.ServerTickEvent> SERVER_TICK = register(new TickForgeEvent<>(TickEvent.ServerTickEvent.class));

    /**
     * BLOCK_USE and BLOCK_BREAK_SPEED are read by the forwarding methods below. Static fields are
     * initialized before the static block that adds those Forge listeners, so the forwarding
     * methods never see these fields as null.
     */
    public static final BlockUseEvent BLOCK_USE = register(new BlockUseEvent());
    public static final BlockBreakSpeedEvent BLOCK_BREAK_SPEED = register(new BlockBreakSpeedEvent());
    public static final BlockSetEvent BLOCK_SET = register(new BlockSetEvent());
    public static final EntityReadEvent ENTITY_READ = register(new EntityReadEvent());
    public static final EntityInitializeEvent ENTITY_INITIALIZE = register(new EntityInitializeEvent());
    public static final EntityStunnedEvent ENTITY_STUNNED = register(new EntityStunnedEvent());
    public static final EntityDamageBlockEvent ENTITY_DAMAGE_BLOCK = register(new EntityDamageBlockEvent());
    public static final PlayerStatEvent PLAYER_STAT = register(new PlayerStatEvent());
    public static final PlayerActivityEvent PLAYER_ACTIVITY = register(new PlayerActivityEvent());
    public static final GrantedEffectEvent GRANTED_EFFECT = register(new GrantedEffectEvent());
    public static final ManaModifyEvent MANA_MODIFY = register(new ManaModifyEvent());
    public static final AbilityCastEvent ABILITY_CAST = register(new AbilityCastEvent());
    public static final NewItemPickupEvent NEW_PICKUP_EVENT = register(new NewItemPickupEvent());
    public static final FloatingItemPickupEvent FLOATING_ITEM_PICKUP = register(new FloatingItemPickupEvent());

    public static final ListenerJoinEvent LISTENER_JOIN = register(new ListenerJoinEvent());
    public static final ListenerLeaveEvent LISTENER_LEAVE = register(new ListenerLeaveEvent());
    public static final ListenerTickEvent LISTENER_TICK = register(new ListenerTickEvent());
    public static final VaultLevelUpEvent VAULT_LEVEL_UP = register(new VaultLevelUpEvent());
    public static final VaultModifierItemUseEvent VAULT_MODIFIER_ITEM_USE = register(new VaultModifierItemUseEvent());
    public static final VaultPortalCollideEvent VAULT_PORTAL_COLLIDE = register(new VaultPortalCollideEvent());
    public static final VaultSpawnerEvent VAULT_SPAWNER = register(new VaultSpawnerEvent());
    public static final DiscoverVaultRoomEvent DISCOVER_ROOM_EVENT = register(new DiscoverVaultRoomEvent());
    public static final ObjectiveTargetEvent OBJECTIVE_TARGET = register(new ObjectiveTargetEvent());
    public static final ObjectivePieceGenerationEvent OBJECTIVE_PIECE_GENERATION = register(new ObjectivePieceGenerationEvent());
    public static final PlaceholderGenerationEvent PLACEHOLDER_GENERATION = register(new PlaceholderGenerationEvent());
    public static final ChampionPromoteEvent CHAMPION_PROMOTE = register(new ChampionPromoteEvent());
    public static final LayoutTemplateGenerationEvent LAYOUT_TEMPLATE_GENERATION = register(new LayoutTemplateGenerationEvent());
    public static final TemplateGenerationEvent TEMPLATE_GENERATION = register(new TemplateGenerationEvent());
    public static final TemplateConfigurationEvent TEMPLATE_CONFIGURATION = register(new TemplateConfigurationEvent());

    public static final ChestGenerationEvent CHEST_LOOT_GENERATION = register(new ChestGenerationEvent());
    public static final CoinStacksGenerationEvent COIN_STACK_LOOT_GENERATION = register(new CoinStacksGenerationEvent());
    public static final OreLootGenerationEvent ORE_LOOT_GENERATION_EVENT = register(new OreLootGenerationEvent());
    public static final LootableBlockGenerationEvent LOOTABLE_BLOCK_GENERATION_EVENT = register(new LootableBlockGenerationEvent());
    public static final UniqueCrateGenerationEvent UNIQUE_CRATE_LOOT_GENERATION = register(new UniqueCrateGenerationEvent());
    public static final VaultRoyaleCrateGenerationEvent VAULT_ROYALE_CRATE_LOOT_GENERATION = register(new VaultRoyaleCrateGenerationEvent());
    public static final ItemScavengeTaskEvent ITEM_SCAVENGE_TASK = register(new ItemScavengeTaskEvent());

    public static final ChallengeRoomCompleteEvent CHALLENGE_ROOM_COMPLETE = register(new ChallengeRoomCompleteEvent());
    public static final ChallengeRoomFailEvent CHALLENGE_ROOM_FAIL = register(new ChallengeRoomFailEvent());
    public static final DungeonRoomOpenEvent DUNGEON_ROOM_OPEN = register(new DungeonRoomOpenEvent());
    public static final VendorRoomOpenEvent VENDOOR_ROOM_OPEN = register(new VendorRoomOpenEvent());
    public static final MonolithUpdateEvent MONOLITH_UPDATE = register(new MonolithUpdateEvent());
    public static final GridGatewayUpdateEvent GRID_GATEWAY_UPDATE = register(new GridGatewayUpdateEvent());
    public static final RuneBossGenerateRuneCountEvent RUNE_BOSS_GENERATE_RUNES = register(new RuneBossGenerateRuneCountEvent());
    public static final PandoraBreakEvent PANDORA_BREAK = register(new PandoraBreakEvent());
    public static final GreedRushProgressEvent GREED_RUSH_PROGRESS = register(new GreedRushProgressEvent());
    public static final BountyCompletionEvent BOUNTY_COMPLETION = register(new BountyCompletionEvent());
    public static final BlackMarketTradeEvent BLACK_MARKET_TRADE = register(new BlackMarketTradeEvent());
    public static final ShopPedestalPurchaseItemEvent SHOP_PEDESTAL_PURCHASE_ITEM = register(new ShopPedestalPurchaseItemEvent());
    public static final VaultRoyalePillarConsumeEvent VAULT_ROYALE_PILLAR_CONSUME = register(new VaultRoyalePillarConsumeEvent());
    public static final UsePylonEvent USE_PYLON = register(new UsePylonEvent());

    static {
        // Because receiveCanceled is false, a click already cancelled by a higher-priority Forge
        // handler never reaches BLOCK_USE. The mod's result is set at NORMAL priority, so LOW and
        // LOWEST Forge handlers run afterwards and can still override it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.RightClickBlock.class, CommonEvents::onRightClickBlock);
        // All of BLOCK_BREAK_SPEED's own priorities run inside this single NORMAL Forge handler,
        // because invoke with the data walks every EventPriority in one go. So even a HIGHEST mod
        // listener runs after Forge's HIGH handlers have set their speed.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.BreakSpeed.class, CommonEvents::onBreakSpeed);
    }

    /**
     * No instances are made; the class only holds the static events.
     */
    private CommonEvents() {
    }

    /**
     * Returns its argument unchanged, so a field can be declared, created and recorded in one
     * expression while keeping its concrete type. REGISTRY is declared above every field that
     * calls this. Static initializers run top to bottom, so moving REGISTRY below those fields
     * would leave it null here and make class initialization fail with a NullPointerException.
     */
    private static <E extends Event<?, ?>> E register(E event) {
        REGISTRY.add(event);
        return event;
    }

    /**
     * Drops every listener the owner registered on any common event.
     */
    public static void release(Object owner) {
        // CopyOnWriteArraySet iterates over a snapshot, so an event added to REGISTRY while this
        // loop runs is not visited, and no ConcurrentModificationException occurs. Each event's
        // release also clears the owner from its filtered views.
        for (Event<?, ?> event : REGISTRY) {
            event.release(owner);
        }
    }

    /**
     * A block use goes to BLOCK_USE first; a listener that sets a result consumes it.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The block state is read with the world's m_8055_ at the clicked position. It is handed
        // over with the world, player, hand, hit vector and position, along with
        // BlockUseEvent.Phase.HEAD and a null last argument.
        BlockUseEvent.Data data = BLOCK_USE.invoke(event.getWorld(), event.getPlayer(), event.getHand(), event.getHitVec(),
                event.getPos(), event.getWorld().m_8055_(event.getPos()), BlockUseEvent.Phase.HEAD, null);
        InteractionResult result = data.getResult();

        // A null result means no listener claimed the click, so the Forge event is left untouched
        // and the game's own block use goes on. Otherwise, cancelling the event stops that block
        // use, and setCancellationResult gives Forge the answer to use in its place; for example,
        // SUCCESS makes the click count as handled.
        if (result != null) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // This passes getNewSpeed, the speed as already changed by earlier Forge handlers rather
        // than the original speed, so mod listeners build on those changes.
        BlockBreakSpeedEvent.Data data = BLOCK_BREAK_SPEED.invoke(event.getPlayer(), event.getState(), event.getPos(), event.getNewSpeed());
        // The speed is written back every time; if no listener changed it, the value equals the
        // one read, so the event stays the same. Example: Forge reports 6.0, a listener halves it,
        // and Forge then uses 3.0 for this player mining this block.
        event.setNewSpeed(data.getSpeed());
    }
}
