/*
 * Implements the companion curio item, keeping all of a companion's state in the stack's tag:
 * identity, owner, level and XP, hearts, cooldown expiry, temporal modifier, relics and cosmetics.
 * Static accessors read and write that tag, so callers need only the stack. While the stack sits
 * in the vault_pet curio slot, curioTick copies legacy world-save data onto it once, then spawns
 * or despawns the pet entity through CompanionPetManager. applyRelicModifiers sets the active flag
 * that grantVaultCompletionXP and joinedCurrentVault later read. addCompanionXP drives level-ups
 * that unlock slots and hearts, and startCompanionCooldown writes the epoch-millisecond expiry
 * that the tooltip and cooldown checks count down from.
 */
package selnenor.vault.item;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.config.CompanionsConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.pet.PetHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.TemporalShardItem;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.expertise.type.CompanionCooldownExpertise;
import selnenor.vault.skill.prestige.CommanderPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.world.data.PlayerCompanionData;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.www.patreon.PatreonManager;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib3.core.IAnimatable;
import software.bernie.geckolib3.core.manager.AnimationData;
import software.bernie.geckolib3.core.manager.AnimationFactory;
import software.bernie.geckolib3.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * One item class serves every companion; each stack tells companions apart only through its tag.
 * IAnimatable supplies the animation factory, and ICurioItem supplies the equip, unequip and tick
 * hooks for the curio slot.
 */
public class CompanionItem extends BasicItem implements IAnimatable, ICurioItem {
   
    /**
     * Modifier pool from which getRandomTemporalModifier draws a companion's temporal modifier. A
     * stack's modifier is rolled here at generation, or later if the tag has none.
     */
    private static final ResourceLocation TEMPORAL_POOL = VaultMod.id("companion_temporal");
    /**
     * Tag keys. Owner is stored as a UUID string, the series as an enum name, and the companion id
     * as a UUID string created at generation; legacy data is looked up by that id.
     */
    private static final String PLAYER_PROFILE_TAG = "playerProfile";
    private static final String OWNER_TAG = "Owner";
    private static final String SERIES_TAG = "PetSeries";
    private static final String TYPE_TAG = "PetType";
    private static final String NAME_TAG = "PetName";
    private static final String COMPANION_UUID = "CompanionUUID";
    private static final String OWNER_NAME_TAG = "OwnerName";

    /**
     * Keys for progression and state. Cooldown expiry is an absolute epoch-millisecond time rather
     * than a countdown, so it keeps running while the item is unequipped or the server is down.
     * lastTemporalVault holds the UUID of the vault where the temporal modifier was last used.
     */
    private static final String LEVEL_TAG = "level";
    private static final String XP_TAG = "xp";
    private static final String HEARTS_TAG = "hearts";
    private static final String MAX_HEARTS_TAG = "maxHearts";
    private static final String COOLDOWN_BASE_TAG = "baseCooldown";
    private static final String COOLDOWN_EXPIRY_TAG = "cooldownExpiry";
    private static final String LAST_TEMPORAL_VAULT_TAG = "lastTemporalVault";
    private static final String TEMPORAL_MODIFIER_TAG = "temporal";
    /**
     * Relic and cosmetic data are compounds whose child keys are slot indices written as decimal
     * strings, such as "0" or "1". The ancient relic always uses the single key "0".
     */
    private static final String RELIC_SLOTS_TAG = "relicSlots";
    private static final String COSMETIC_SLOTS_TAG = "cosmeticSlots";
    private static final String RELICS_TAG = "relics";
    private static final String COSMETIC_COLOURS_TAG = "cosmeticColours";
    private static final String COSMETIC_TRAIL_TYPES_TAG = "cosmeticTrailTypes";
    private static final String SPAWN_DATA_TAG = "spawnData";
    private static final String VAULT_RUNS_TAG = "vaultRuns";
    private static final String HATCHED_DATE_TAG = "hatchedDate";
    private static final String ACTIVE_TAG = "active";
    /**
     * Boolean flag set after the one-time copy from world data. When it is set,
     * migrateFromWorldData returns at once.
     */
    private static final String MIGRATED_TAG = "DataMigrated";
    private static final String ANCIENT_RELIC_SLOTS_TAG = "ancientRelicSlots";
    private static final String ANCIENT_RELICS_TAG = "ancientRelics";

    /**
     * Curio slot identifier. canEquip, getCompanion and the slot-visibility lookup all rely on
     * this exact string.
     */
    public static final String SLOT = "vault_pet";
    /**
     * Per-instance animation factory returned by getFactory; GeckoLib uses it to track animation
     * state for this item.
     */
    private final AnimationFactory factory = GeckoLibUtil.createFactory(this);

    public CompanionItem(ResourceLocation id, Item.Properties properties) {
        super(id, properties);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Rejects any slot other than vault_pet first, so the owner and visibility checks below
        // only ever run for the companion slot.
        if (!SLOT.equals(slotContext.identifier())) {
            return false;
        }

        // Only players are held to ownership. Another kind of entity skips this check and goes
        // straight to the slot-visibility test.
        if (slotContext.entity() instanceof Player player) {
            // An unowned stack also fails here, because isOwner returns false when getOwner yields
            // null.
            if (!isOwner(stack, player)) {
                return false;
            }
        }

        // If the slot helper is unavailable the visibility test is skipped. If it is available, a
        // vault_pet slot type that is missing or hidden blocks equipping.
        if (CuriosApi.getSlotHelper() != null) {
            boolean vaultPetSlotAvailable = CuriosApi.getSlotHelper().getSlotType(SLOT)
                    .map(ISlotType::isVisible)
                    .orElse(false);
            if (!vaultPetSlotAvailable) {
                return false;
            }
        }

        // All custom checks passed, so the final answer is left to the interface's default rule.
        return ICurioItem.super.canEquip(slotContext, stack);
    }


    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        // Records the player who receives the stack through this callback as its owner, which
        // replaces any owner already stored.
        setOwner(stack, player.m_142081_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Migration writes shared state, so it runs only under the same guard that protects the
        // owner assignment below. It is cheap after the first run because of the migrated flag.
        if (!level.f_46443_) {
            migrateFromWorldData(stack);
        }
        
        // Assigns an owner only when none is stored, so a stack that passes to another player's
        // inventory keeps its first owner. A stack whose Owner string fails to parse also counts
        // as unowned here and gets the holder.
        if (entity instanceof Player player && !level.f_46443_) {
            UUID currentOwner = getOwner(stack);
            if (currentOwner == null) {
         
                setOwner(stack, player.m_142081_());
            }
        }

    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        // The cast to ServerPlayer is valid only under the f_46443_ guard. Removing the item from
        // the slot always removes its pet entity.
        if (slotContext.entity() instanceof Player player && !player.f_19853_.f_46443_) {
            CompanionPetManager.despawnPet((ServerPlayer) player);
        }
        ICurioItem.super.onUnequip(slotContext, newStack, stack);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // Unequipping is refused whenever the player's level maps to a vault, so a companion stays
        // equipped for the whole run once the player is inside one.
        if (slotContext.entity() instanceof Player player) {
            Optional<Vault> vault = ServerVaults.get(player.f_19853_);
            if (vault.isPresent()) {
                return false;
            }
        }
        return ICurioItem.super.canUnequip(slotContext, stack);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        // All entity work is server-side. Migration runs first, so the manager below always sees
        // stack data that has already been migrated.
        if (slotContext.entity() instanceof Player player && !player.f_19853_.f_46443_) {
            migrateFromWorldData(stack);
            Optional<Vault> vault = ServerVaults.get(player.f_19853_);
            // A vault that forbids companions despawns the pet on every tick and skips the
            // visibility logic entirely.
            if (vault.isPresent() && VaultUtils.hasNoCompanionModifier(vault.get())) {
                CompanionPetManager.despawnPet((ServerPlayer) player);
            } else {
                // Defaults to visible, so if the reflective lookup fails the pet is still kept
                // alive.
                boolean shouldRender = true;

                // The slot visibility accessor is looked up reflectively since not every Curios version has it
                try {
                    // The Method lookup repeats on every tick. Any exception from a missing
                    // method, access or cast lands in the catch block and leaves shouldRender
                    // true.
                    shouldRender = (boolean) SlotContext.class.getMethod("visible").invoke(slotContext);
                } catch (Exception e) {
                    VaultMod.LOGGER.debug("Could not determine curio visibility: {}", e.getMessage());
                }

                if (shouldRender) {
                    // Existence is checked only every tenth tick of f_19797_. A despawned pet can
                    // therefore take up to ten ticks to reappear, while hiding despawns it on the
                    // same tick.
                    if (player.f_19797_ % 10 == 0) {
                        CompanionPetManager.ensurePetExists((ServerPlayer) player, stack);
                    }
                } else {
                    CompanionPetManager.despawnPet((ServerPlayer) player);
                }
            }
        }

        ICurioItem.super.curioTick(slotContext, stack);
    }

    // Copies companion data kept in the world save onto the stack, once per stack
    public static void migrateFromWorldData(ItemStack stack) {
        // Non-companion stacks are ignored, so it is harmless to call this on any stack.
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            return;
        }

        CompoundTag tag = stack.m_41784_();
        
       
        // A set flag means the stack has already been handled, whether or not any data was copied,
        // so each stack is migrated at most once.
        if (tag.m_128471_(MIGRATED_TAG)) {
            return;
        }

        // Off the server logical side the world data cannot be read. The stack is only flagged and
        // returned without copying.
        if (EffectiveSide.get() != LogicalSide.SERVER) {
         
            tag.m_128379_(MIGRATED_TAG, true);
            return;
        }
        
        // A stack with no CompanionUUID, or with an unparsable one, falls through to the flag at
        // the end with nothing copied.
        UUID companionId = getCompanionUUID(stack);
        if (companionId != null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                try {
                    PlayerCompanionData companionData = PlayerCompanionData.get(server);
                    // An id with no saved record yields null, and the stack keeps whatever its tag
                    // already had.
                    PlayerCompanionData.CompanionData data = companionData.get(companionId).orElse(null);
                    
                    if (data != null) {
                       
                        // Each copied scalar overwrites the matching tag entry, so world data wins
                        // over any value generation put on the stack.
                        tag.m_128405_(LEVEL_TAG, data.getLevel());
                        tag.m_128405_(XP_TAG, data.getXp());
                        tag.m_128405_(HEARTS_TAG, data.getHearts());
                        tag.m_128405_(MAX_HEARTS_TAG, data.getMaxHearts());
                        tag.m_128405_(COOLDOWN_BASE_TAG, data.getBaseCooldownMinutes());
                        tag.m_128356_(COOLDOWN_EXPIRY_TAG, data.getCooldownExpiry());
                        tag.m_128405_(RELIC_SLOTS_TAG, data.getRelicSlots());
                        tag.m_128405_(COSMETIC_SLOTS_TAG, data.getCosmeticSlots());
                        tag.m_128405_(VAULT_RUNS_TAG, data.getVaultRuns());
                        tag.m_128359_(HATCHED_DATE_TAG, data.getHatchedDate());
                        tag.m_128379_(ACTIVE_TAG, data.isActive());
                        
                   
                        // The temporal modifier is written only when the world record has one;
                        // otherwise the stack's own modifier is kept.
                        data.getTemporalModifier().ifPresent(modifier -> 
                            tag.m_128359_(TEMPORAL_MODIFIER_TAG, modifier.toString()));
                        
          
                        CompoundTag spawnData = data.getSpawnData();
                        if (spawnData != null) {
                            tag.m_128365_(SPAWN_DATA_TAG, spawnData);
                        }
                        
                  
                        // Relics go into the same layout that setRelic and getAllRelics use: a
                        // compound keyed by slot number. An empty map writes nothing.
                        migrateRelicsToNBT(stack, data.getAllRelicMap());
                        
         
                        migrateCosmeticsToNBT(stack, data);
                        
                    }
                } catch (Exception e) {

                    // A failure part-way leaves any fields already copied on the stack. The flag
                    // is still set below, so migration is not retried.
                    VaultMod.LOGGER.warn("Failed to migrate companion data for UUID: " + companionId, e);
                }
            }
        }

        // Reached on every server path, including a missing server, id or record, so the world
        // save is consulted only once per stack.
        tag.m_128379_(MIGRATED_TAG, true);
    }
    
    /**
     * For each slot, writes the model int and the modifier ids as a list of string tags. This
     * replaces the whole relics compound with one built from the map.
     */
    private static void migrateRelicsToNBT(ItemStack stack, Map<Integer, Pair<Integer, List<ResourceLocation>>> relics) {
        if (relics.isEmpty()) {
            return;
        }
        
        CompoundTag relicsTag = new CompoundTag();
        for (Map.Entry<Integer, Pair<Integer, List<ResourceLocation>>> entry : relics.entrySet()) {
            CompoundTag relicData = new CompoundTag();
            Pair<Integer, List<ResourceLocation>> pair = entry.getValue();
            relicData.m_128405_("model", pair.getFirst());
            
            ListTag modifiersList = new ListTag();
            for (ResourceLocation id : pair.getSecond()) {
                modifiersList.add(StringTag.m_129297_(id.toString()));
            }
            relicData.m_128365_("modifiers", modifiersList);
            
            relicsTag.m_128365_(String.valueOf(entry.getKey()), relicData);
        }
        stack.m_41784_().m_128365_(RELICS_TAG, relicsTag);
    }
    
    /**
     * Only slots below the world record's cosmetic slot count are copied. Colour -1 and a null
     * trail type mean the slot is empty and are left out.
     */
    private static void migrateCosmeticsToNBT(ItemStack stack, PlayerCompanionData.CompanionData data) {
        CompoundTag tag = stack.m_41784_();
        
  
        CompoundTag coloursTag = new CompoundTag();
        for (int i = 0; i < data.getCosmeticSlots(); i++) {
            int colour = data.getCosmeticColour(i);
            if (colour != -1) { 
                coloursTag.m_128405_(String.valueOf(i), colour);
            }
        }
        // An empty compound is not written, which matches setCosmeticColour dropping the key once
        // its last entry is removed.
        if (!coloursTag.m_128456_()) { 
            tag.m_128365_(COSMETIC_COLOURS_TAG, coloursTag);
        }
        

        CompoundTag trailTypesTag = new CompoundTag();
        for (int i = 0; i < data.getCosmeticSlots(); i++) {
            CompanionParticleTrailItem.TrailType trailType = data.getCosmeticTrailType(i);
            if (trailType != null) {
                // Trail types are stored by enum ordinal, the same encoding that
                // setCosmeticTrailType writes and getCosmeticTrailType reads back.
                trailTypesTag.m_128405_(String.valueOf(i), trailType.ordinal());
            }
        }
        if (!trailTypesTag.m_128456_()) {
            tag.m_128365_(COSMETIC_TRAIL_TYPES_TAG, trailTypesTag);
        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // getOwnerName falls back to the owner UUID string, or to "Unknown" when there is no
        // owner. "Unknown" does not match the UUID pattern, so it shows as "Unknown's Companion".
        String name = getOwnerName(stack);
        if (name != null && !name.isEmpty()) {
            // A bare UUID means no owner name is known
            if (name.matches("^[0-9a-fA-F\\-]{36}$")) {
                return new TextComponent("Companion").m_130940_(ChatFormatting.WHITE);
            }
            return new TextComponent(name + "'s Companion").m_130940_(ChatFormatting.AQUA);
        }
        return new TextComponent("Companion").m_130940_(ChatFormatting.WHITE);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Stacks missing any of name, type or series get only the base tooltip, so a blank item
        // shows no companion stats.
        if (!hasCompanionData(stack)) {
            return;
        }
        // Level, health and cooldown come from tag data and are built on both sides. Series,
        // temporal and passive lines need client-only classes, so they run only on the client
        // distribution through DistExecutor.
        addLevelTooltip(stack, tooltip);
        addHealthTooltip(stack, tooltip);
        addCooldownTooltip(stack, tooltip);

        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            CompanionItemClient.addSeriesTooltip(stack, tooltip);
        });
        // Blank line that separates the stats block from the modifier lines.
        tooltip.add(TextComponent.f_131282_);

        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            CompanionItemClient.addTemporalModifierTooltip(stack, tooltip);
            CompanionItemClient.addPassiveModifiersTooltip(stack, tooltip);
        });
    }

    private void addCooldownTooltip(ItemStack stack, List<Component> tooltip) {
        // Retired companions, those with zero or fewer hearts, show no cooldown line at all.
        if (getCompanionHearts(stack) <= 0) {
            return;
        }
        int current = getCurrentCooldown(stack);

        if (current <= 0) {
            tooltip.add(new TextComponent("Cooldown: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent("Ready!").m_130940_(ChatFormatting.GREEN)));
        } else {
            // current is in seconds. It is scaled to ticks and each unit then divides by 20 again,
            // so the result equals plain seconds arithmetic. For example 3725 seconds gives hours
            // 1, minutes 2, seconds 5, shown as 01:02:05, while 125 seconds shows 02:05.
            long remainingTicks = (long) current * 20L;

            long seconds = remainingTicks / 20L % 60L;
            long minutes = remainingTicks / 20L / 60L % 60L;
            long hours = remainingTicks / 20L / 60L / 60L;

            String time = hours > 0L ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    : String.format("%02d:%02d", minutes, seconds);
            tooltip.add(new TextComponent("Cooldown: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(time).m_130940_(ChatFormatting.RED)));
        }
    }

    private void addLevelTooltip(ItemStack stack, List<Component> tooltip) {
        int companionLevel = getCompanionLevel(stack);
        tooltip.add(new TextComponent("Level: ").m_130940_(ChatFormatting.WHITE)
                .m_7220_(new TextComponent(String.valueOf(companionLevel))
                        .m_130948_(Style.f_131099_.m_178520_(11583738))));
    }

    private void addHealthTooltip(ItemStack stack, List<Component> tooltip) {
        int hearts = getCompanionHearts(stack);

        // One heart glyph per current heart, so 3 hearts shows three glyphs. Zero or negative
        // hearts show Retired, the same condition that blocks cooldown, XP and modifiers
        // elsewhere.
        if (hearts > 0) {
            tooltip.add(new TextComponent("Health: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent("❤".repeat(hearts)).m_130940_(ChatFormatting.RED)));
        } else {
            tooltip.add(new TextComponent("Health: ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent("Retired").m_130940_(ChatFormatting.GRAY)));
        }
    }

    /**
     * Picks a series with the given random source, then fills the stack exactly as
     * generateCompanionDataForSeries does.
     */
    public static void generateCompanionData(ItemStack stack, RandomSource rand) {
        CompanionSeries series = CompanionSeries.getRandomSeries(rand);
        generateCompanionDataForSeries(stack, rand, series);
    }

    public static void generateCompanionDataForSeries(ItemStack stack, RandomSource rand, CompanionSeries series) {
        // Writes a complete fresh record: new companion UUID, level 1, 0 XP, 1 of 1 hearts, no
        // slots, zero runs and inactive. Any existing values under these keys are overwritten.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(SERIES_TAG, series.name());

        tag.m_128359_(COMPANION_UUID, UUID.randomUUID().toString());
       
        tag.m_128405_(LEVEL_TAG, 1);
        tag.m_128405_(XP_TAG, 0);
        tag.m_128405_(HEARTS_TAG, 1);
        tag.m_128405_(MAX_HEARTS_TAG, 1);
        tag.m_128405_(RELIC_SLOTS_TAG, 0);
        tag.m_128405_(COSMETIC_SLOTS_TAG, 0);
        tag.m_128405_(VAULT_RUNS_TAG, 0);
        tag.m_128405_(ANCIENT_RELIC_SLOTS_TAG, 0);
        tag.m_128379_(ACTIVE_TAG, false);
     
        // The base cooldown is stored in minutes. startCompanionCooldown later scales it by level
        // and by the owner's expertise.
        int cooldownMinutes = ModConfigs.COMPANIONS.getRandomCooldown(rand);
        tag.m_128405_(COOLDOWN_BASE_TAG, cooldownMinutes);
        
       
        // Throws IllegalStateException when the pool yields nothing, which aborts generation after
        // the earlier fields have been written.
        VaultModifier<?> temporal = getRandomTemporalModifier();
        tag.m_128359_(TEMPORAL_MODIFIER_TAG, temporal.getId().toString());
  
        // The hatch date is today's date in UTC as an ISO local-date string, the same format
        // migration copies from world data.
        String date = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toLocalDate().toString();
        tag.m_128359_(HATCHED_DATE_TAG, date);
        
        // Only LEGEND and PET have a branch. Any other series value leaves name and type unset, so
        // hasCompanionData stays false for that stack.
        switch (series) {
            case LEGEND -> generateLegendCompanion(stack, rand);
            case PET -> generatePetCompanion(tag, rand);
        }
    }

    private static void generateLegendCompanion(ItemStack stack, RandomSource rand) {
        CompoundTag tag = stack.m_41784_();

        // Takes a random key from the manager's player map as the companion's name. When the map
        // is empty it keeps "Legend".
        Map<String, PatreonManager.PatreonRewardSet> players = PatreonManager.getInstance().getAllPlayers();

        List<Map.Entry<String, PatreonManager.PatreonRewardSet>> entries = new ArrayList<>(players.entrySet());
        
        String username = "Legend";

        if (!entries.isEmpty()) {
            Map.Entry<String, PatreonManager.PatreonRewardSet> randomEntry = entries
                    .get(rand.nextInt(entries.size()));
            username = randomEntry.getKey();

        }

        // The type is drawn uniformly from these four strings with the caller's random source.
        String[] types = { "Eternal", "Minion", "Antlion", "Giant" };
        String type = types[rand.nextInt(types.length)];

        tag.m_128359_(NAME_TAG, username);
        tag.m_128359_(TYPE_TAG, type);
        
        // The profile is built with a null id and only a name. getPetName and getSkinName later
        // read that name back from it.
        GameProfile profile = new GameProfile(null, username);
        setUserProfile(stack, profile);
    }

    private static void generatePetCompanion(CompoundTag tag, RandomSource rand) {
        // The variant is rolled by PetHelper and does not use the rand argument. The stack takes
        // its display name and type.
        PetHelper.PetVariant variant = PetHelper.rollVariant();
        tag.m_128359_(NAME_TAG, variant.displayName());
        tag.m_128359_(TYPE_TAG, variant.type());
    }

    public static VaultModifier<?> getRandomTemporalModifier() {
        // Asks the pool for a draw with a fresh nano-time random, not with any caller's random
        // source, and keeps only the first result.
        return ModConfigs.VAULT_MODIFIER_POOLS.getRandom(TEMPORAL_POOL, 0, JavaRandom.ofNanoTime())
                .stream()
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No temporal modifier found in pool: " + TEMPORAL_POOL));
    }

    public static int getTemporalDuration(ItemStack stack) {
        // The duration is in ticks and comes from config for the companion's level.
        int duration = ModConfigs.COMPANIONS.getTemporalModifierTime(getCompanionLevel(stack));
        
        // On the client the prestige multiplier is applied through client-only code, for display.
        // On the server the raw config value is returned, and activateTemporalModifier applies
        // Commander prestige multipliers itself.
        if (EffectiveSide.get() == LogicalSide.CLIENT) {
            return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> 
                () -> CompanionItemClient.applyPrestigeMultiplier(duration));
        }
        
        return duration;
    }

    public static void applyRelicModifiers(ServerPlayer player, Vault vault, VirtualWorld world) {
        // A player with no companion in the slot is left untouched, and no chat message is sent.
        Optional<ItemStack> optional = getCompanion(player);
        optional.ifPresent(stack -> {
            String petName = getPetName(stack);
            boolean onCd = isOnCooldown(stack);
            // The active flag is reset at every call from the cooldown alone. The checks below may
            // then clear it again, or keep it while skipping relics.
            setActive(stack, !onCd);

            // Checks run in order and the first match wins. On cooldown: inactive, message.
            // No-companion vault: forced inactive. Relics disabled or special vault: stays active
            // but adds no relics. Otherwise relics apply if hearts remain.
            if (onCd) {
                player.m_6352_(new TextComponent("<" + petName + "> I'm resting and cannot help you"),
                        player.m_142081_());
            } else if (VaultUtils.hasNoCompanionModifier(vault)) {
                setActive(stack, false);
                player.m_6352_(new TextComponent("<" + petName + "> Something is preventing me from entering this vault"),
                        player.m_142081_());
            } else if (VaultUtils.shouldDisableCompanionRelics(vault)) {
                player.m_6352_(new TextComponent("<" + petName + "> My relics don’t seem to work in this vault"),
                        player.m_142081_());
            } else if (VaultUtils.isSpecialVault(vault)) {
                player.m_6352_(new TextComponent("<" + petName + "> I am too weak to modify this vault"),
                        player.m_142081_());
            } else if (getCompanionHearts(stack) > 0 && isActive(stack)) {
                // Every modifier id from every relic slot is added once. Ids the registry does not
                // know are skipped.
                getAllRelics(stack).values().forEach(list -> list.getSecond().forEach(id -> {
                            VaultModifier<?> modifier = VaultModifierRegistry.get(id);
                            if (modifier != null) {
                                vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, JavaRandom.ofNanoTime());
                            }
                        }));

                // The ancient relic's modifiers are added the same way, after the regular relics.
                getAncientRelic(stack).ifPresent(relic -> relic.getSecond().forEach(id -> {
                        VaultModifier<?> modifier = VaultModifierRegistry.get(id);
                        if (modifier != null) {
                            vault.get(Vault.MODIFIERS).addModifier(modifier, 1, true, JavaRandom.ofNanoTime());
                        }
                    }));

                // Modifiers are queued by addModifier and only take effect in the vault world when
                // applyPending runs, once for the whole batch.
                vault.get(Vault.MODIFIERS).applyPending(world, vault);
            }
        });
    }

    public static void activateTemporalModifier(ServerPlayer player, ItemStack stack, Vault vault) {
        // Retired companions add no modifier and do not record the vault as used.
        if (getCompanionHearts(stack) <= 0) {
            return;
        }
        Optional<ResourceLocation> temporalModOpt = getTemporalModifier(stack);
        
        // A stack with no stored temporal modifier rolls one now and saves it, so later
        // activations reuse the same modifier.
        if (temporalModOpt.isEmpty()) {
            VaultModifier<?> newTemporal = getRandomTemporalModifier();
            
            setTemporalModifier(stack, newTemporal.getId());
            
            temporalModOpt = Optional.of(newTemporal.getId());
        }
        
        ResourceLocation temporalModifier = temporalModOpt.get();
        
        VaultModifier<?> vaultModifier = VaultModifierRegistry.get(temporalModifier);
        // An id missing from the registry skips the modifier and the announcement, but the vault
        // is still marked used below.
        if (vaultModifier != null) {
            int duration = getTemporalDuration(stack);

            // Each unlocked Commander power multiplies the duration in turn, rounding after each
            // step. For example 6000 ticks with one 1.5 multiplier becomes 9000, announced as
            // formatTime(450) since the value is divided by 20.
            for (CommanderPrestigePower power : PrestigeHelper.getPrestige(player)
                    .getAll(CommanderPrestigePower.class, Skill::isUnlocked)) {
                duration = Math.round(duration * power.getDurationMultiplier());
            }
            int finalDuration = duration;
            vault.get(Vault.MODIFIERS).addModifier(vaultModifier, 1, true, JavaRandom.ofNanoTime(), context -> {
                // Only a positive duration sets TICKS_LEFT. Zero or less leaves the context as
                // addModifier built it.
                if (finalDuration > 0) {
                    context.set(ModifierContext.TICKS_LEFT, finalDuration);
                }
            });
            // Applies right away if the vault's world is found; otherwise the modifier stays
            // pending.
            ServerVaults.getWorld(vault).ifPresent(world -> vault.get(Vault.MODIFIERS).applyPending(world, vault));
            Component text = new TextComponent("").m_7220_(player.m_5446_())
                    .m_7220_(new TextComponent("'s Companion added ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(vaultModifier.getChatDisplayNameComponent(1))
                    .m_7220_(new TextComponent(" for ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(TemporalShardItem.formatTime(duration / 20)))
                    .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY));
            // The announcement goes only to listeners that are Runner instances and whose player
            // is present.
            vault.get(Vault.LISTENERS).getAll().forEach(listener -> {
                listener.getPlayer().ifPresent(other -> {
                    if (!(listener instanceof Runner)) {
                        return;
                    }
                    other.m_5661_(text, false);
                });
            });
        }

        // Recorded on every path past the hearts check, so hasUsedTemporalIn compares against this
        // vault's ID from now on.
        markTemporalUsed(stack, vault.get(Vault.ID));
    }

    public static Optional<ItemStack> getCompanion(LivingEntity entity) {
        // Returns empty when m_5833_() is true for the entity, before any curio lookup.
        if (entity.m_5833_()) {
            return Optional.empty();
        }
        
        return CuriosApi.getCuriosHelper().getCuriosHandler(entity)
            .map(curiosHandler -> curiosHandler)
            .flatMap(handler -> handler.getStacksHandler(SLOT))
            .map(handler -> {
                // Returns the first stack in the vault_pet slot whose item is exactly
                // ModItems.COMPANION. Returning null from map turns the Optional empty when no
                // slot matches.
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStacks().getStackInSlot(i);
                    if (stack.m_41720_() == ModItems.COMPANION) {
                        return stack;
                    }
                }
                return null;
            });
    }
    
    public static UUID getCompanionUUID(ItemStack stack) {
        // Non-companion stacks, a missing tag, a missing key and a malformed UUID string all give
        // null, never an exception.
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            return null;
        }
        
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(COMPANION_UUID)) {
            try {
                return UUID.fromString(tag.m_128461_(COMPANION_UUID));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the profile as a nested compound. Nothing is written for stacks of other items.
     */
    public static void setUserProfile(ItemStack stack, GameProfile gameProfile) {
        if (stack.m_41720_() instanceof CompanionItem) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128365_(PLAYER_PROFILE_TAG, NbtUtils.m_129230_(new CompoundTag(), gameProfile));
        }
    }

    public static Optional<GameProfile> getUserProfile(ItemStack stack) {
        if (stack.m_41720_() instanceof CompanionItem) {
            CompoundTag tag = stack.m_41784_();
            if (tag.m_128441_(PLAYER_PROFILE_TAG)) {
                // Returns empty when the stored compound does not convert back to a profile.
                return Optional.ofNullable(NbtUtils.m_129228_(tag.m_128469_(PLAYER_PROFILE_TAG)));
            }
        }
        return Optional.empty();
    }

    public static void setCompanionLevel(ItemStack stack, int level) {
        stack.m_41784_().m_128405_(LEVEL_TAG, level);
    }

    public static int getCompanionLevel(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // A missing level entry counts as level 1, the generation default, so slot and cooldown
        // formulas treat unknown stacks as fresh.
        return tag.m_128441_(LEVEL_TAG) ? tag.m_128451_(LEVEL_TAG) : 1;
    }

    public static void setCompanionXP(ItemStack stack, int xp) {
        stack.m_41784_().m_128405_(XP_TAG, xp);
    }

    public static void addCompanionXP(ItemStack stack, int xpToAdd) {
        // Retired companions gain nothing, so their level and XP are frozen.
        if (getCompanionHearts(stack) <= 0) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        int level = getCompanionLevel(stack);
        int xp = tag.m_128451_(XP_TAG);
        int relicSlots = tag.m_128451_(RELIC_SLOTS_TAG);
        int cosmeticSlots = tag.m_128451_(COSMETIC_SLOTS_TAG);
        int ancientRelicSlots = tag.m_128451_(ANCIENT_RELIC_SLOTS_TAG);
        int hearts = tag.m_128451_(HEARTS_TAG);
        int maxHearts = tag.m_128451_(MAX_HEARTS_TAG);
        int newXP = xp + xpToAdd;
        // The multiplier is applied to the added xp only, before the level loop.
        newXP = xp + Math.round(xpToAdd * ModConfigs.COMPANIONS.getExpMultiplier());
        // Each pass through the loop spends the XP needed for the current level and moves up one
        // level. For example, with thresholds of 100 and 200 at levels 1 and 2, adding 350 at
        // level 1 with no XP reaches level 3 with 50 left over, earning a relic slot then a
        // particle slot.
        boolean unlockedAncientSlot = false;
        List<String> rewards = new ArrayList<>();
        // The loop stops at max level or when the remaining XP cannot pay for the next level, so
        // one large award can cross several levels.
        while (level < ModConfigs.COMPANIONS.getMaxLevel()) {
            CompanionsConfig.CompanionLevelMeta meta = ModConfigs.COMPANIONS.getLevelMeta(level);
            int required = meta.getTnl();
            if (newXP < required) {
                break;
            }
            newXP -= required;
            // Relic slots are granted at levels 2, 4, 7 and 9 and capped at 4. These are the same
            // levels getExpectedRelicSlots counts.
            if (++level == 2 || level == 4 || level == 7 || level == 9) {
                relicSlots = Math.min(4, relicSlots + 1);
                rewards.add("Relic Slot");
            }

            // Particle slots are granted at levels 3, 6 and 10 and capped at 3, matching
            // getExpectedCosmeticSlots.
            if (level == 3 || level == 6 || level == 10) {
                cosmeticSlots = Math.min(3, cosmeticSlots + 1);
                rewards.add("Particle Slot");
            }

            // Hearts at levels 4, 5, 8 and 10 raise both the maximum and the current count, so a
            // damaged companion keeps its deficit.
            if (level == 4 || level == 5 || level == 8 || level == 10) {
                maxHearts++;
                hearts++;
                rewards.add("Heart");
            }
            
            // The ancient slot opens once at level 10. The flag remembers this so the special
            // message is sent only when the slot is newly unlocked.
            if (level == 10 && ancientRelicSlots < 1) {
                ancientRelicSlots = 1;
                unlockedAncientSlot = true;
            }
        }
        
        // At max level any leftover XP is discarded, so the stored XP is 0 rather than counting
        // toward a level that does not exist.
        if (level >= ModConfigs.COMPANIONS.getMaxLevel()) {
            newXP = 0;
        }

        tag.m_128405_(LEVEL_TAG, level);
        tag.m_128405_(XP_TAG, newXP);
        tag.m_128405_(RELIC_SLOTS_TAG, relicSlots);
        tag.m_128405_(COSMETIC_SLOTS_TAG, cosmeticSlots);
        tag.m_128405_(ANCIENT_RELIC_SLOTS_TAG, ancientRelicSlots);
        tag.m_128405_(MAX_HEARTS_TAG, maxHearts);
        tag.m_128405_(HEARTS_TAG, hearts);
        
        // A pass that earned several rewards sends one message joined with "and". Level-ups that
        // add nothing, such as from level 5 to 6 on hearts alone... no, any level without slots or
        // hearts, send no message.
        if (!rewards.isEmpty()) {
            notifyOwnerLevelUp(stack, String.join(" and ", rewards));
        }
        
        if (unlockedAncientSlot) {
            notifyAncientRelicSlotUnlock(stack);
        }
    }


    private static MinecraftServer getCurrentServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    private static void notifyOwnerLevelUp(ItemStack stack, String reward) {
        // Does nothing when there is no running server, when the stack has no owner, or when the
        // owner is not online.
        MinecraftServer server = getCurrentServer();
        UUID owner = getOwner(stack);
        if (server != null && owner != null) {
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            if (player == null) {
                return;
            }
            String name = getPetName(stack);
            // Falls back to "Companion" when the stack has no name or an empty one.
            String compName = name != null && !name.isEmpty() ? name : "Companion";
            Component msg = new TextComponent("<" + compName + "> ")
                    .m_7220_(new TextComponent("I have levelled up! I gained an extra ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(reward).m_130940_(ChatFormatting.GOLD));
            player.m_6352_(msg, player.m_142081_());
        }
    }
    
    private static void notifyAncientRelicSlotUnlock(ItemStack stack) {
        // Same delivery rules as notifyOwnerLevelUp: the message reaches only an online owner.
        MinecraftServer server = getCurrentServer();
        UUID owner = getOwner(stack);
        if (server != null && owner != null) {
            ServerPlayer player = server.m_6846_().m_11259_(owner);
            if (player == null) {
                return;
            }
            String name = getPetName(stack);
            String compName = name != null && !name.isEmpty() ? name : "Companion";
            Component msg = new TextComponent("<" + compName + "> ")
                    .m_7220_(new TextComponent("I have unlocked the ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent("Ancient Relic Slot")
                            .m_130948_(Style.f_131099_.m_178520_(0xFFD700).m_131136_(true)))
                    .m_7220_(new TextComponent("!").m_130940_(ChatFormatting.GRAY));
            player.m_6352_(msg, player.m_142081_());
        }
    }

    public static int getXPRequiredForNextLevel(ItemStack stack) {
        int level = getCompanionLevel(stack);
        // At or above max level nothing more is needed, so 0 is returned instead of reading level
        // metadata.
        if (level >= ModConfigs.COMPANIONS.getMaxLevel()) {
            return 0;
        }
        CompanionsConfig.CompanionLevelMeta meta = ModConfigs.COMPANIONS.getLevelMeta(level);
        return meta.getTnl();
    }

    public static int getCompanionXP(ItemStack stack) {
        return stack.m_41784_().m_128451_(XP_TAG);
    }

  
    public static void startCompanionCooldown(ItemStack stack) {
        // A running cooldown is never restarted or extended by this call. Only an expired one
        // starts again.
        if(isOnCooldown(stack))
            return;
        
        int base = getBaseCooldown(stack);
        float multiplier = ModConfigs.COMPANIONS.getCooldownMultiplier();
   
        // The extra time grows linearly with levels above 1. For example, base 30 with multiplier
        // 0.1 at level 5 gives extra round(30 × 0.1 × 4) = 12, for a total of 42 minutes.
        int extra = Math.round(base * multiplier * (getCompanionLevel(stack) - 1));
        int total = base + extra;
        // The owner's learnt Companion Cooldown expertise takes its share off the whole cooldown.
        MinecraftServer server = getCurrentServer();
        UUID owner = getOwner(stack);
        if (server != null && owner != null) {
            for (CompanionCooldownExpertise expertise : PlayerExpertisesData.get(server).getExpertises(owner).getAll(CompanionCooldownExpertise.class, Skill::isUnlocked)) {
                // Each unlocked expertise reduces the running total in turn. For example, 42
                // minutes with a 0.25 reduction gives round(31.5) = 32. No owner or no server
                // means no reduction.
                total = Math.round(total * (1.0F - expertise.getCooldownReduction()));
            }
        }
        setCompanionCooldown(stack, total);
    }
    
    public static void incrementVaultRuns(ItemStack stack) {
        int runs = getVaultRuns(stack);
        stack.m_41784_().m_128405_(VAULT_RUNS_TAG, runs + 1);
    }
    
    public static int getVaultRuns(ItemStack stack) {
        return stack.m_41784_().m_128451_(VAULT_RUNS_TAG);
    }
    
    public static void setVaultRuns(ItemStack stack, int amount) {
        stack.m_41784_().m_128405_(VAULT_RUNS_TAG, amount);
    }
    
    public static String getHatchedDate(ItemStack stack) {
        return stack.m_41784_().m_128461_(HATCHED_DATE_TAG);
    }
    
    public static void setHatchedDate(ItemStack stack, String date) {
        stack.m_41784_().m_128359_(HATCHED_DATE_TAG, date);
    }

    public static void setCompanionCooldown(ItemStack stack, int minutes) {
        // The expiry is an absolute epoch-millisecond time, now plus minutes × 60000. The UTC zone
        // conversion does not change the epoch value.
        long expiry = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli()
                + (minutes * 60L * 1000L);
        stack.m_41784_().m_128356_(COOLDOWN_EXPIRY_TAG, expiry);
    }

    public static void addCooldownTime(ItemStack stack, int seconds) {
        // Shifts the stored expiry without clamping. If the expiry is already in the past, the
        // shifted time may still be past, and then no cooldown shows.
        long expiry = stack.m_41784_().m_128454_(COOLDOWN_EXPIRY_TAG);
        expiry += (long) seconds * 1000L;
        stack.m_41784_().m_128356_(COOLDOWN_EXPIRY_TAG, expiry);
    }

    public static void reduceCooldown(ItemStack stack, int seconds) {
        long expiry = stack.m_41784_().m_128454_(COOLDOWN_EXPIRY_TAG);
        expiry -= (long) seconds * 1000L;
        long now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli();

        // Reductions never push the expiry before now, so a later addCooldownTime starts from the
        // present rather than an earlier time.
        if (expiry < now) {
            expiry = now;
        }
        stack.m_41784_().m_128356_(COOLDOWN_EXPIRY_TAG, expiry);
    }

    public static int getCurrentCooldown(ItemStack stack) {
        long now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli();
        long expiry = stack.m_41784_().m_128454_(COOLDOWN_EXPIRY_TAG);
        // Whole seconds remaining, truncated and floored at 0. An expiry 999 ms away reads 0 and
        // so counts as off cooldown.
        return (int) Math.max(0, (expiry - now) / 1000L);
    }

    public static int getBaseCooldown(ItemStack stack) {
        return stack.m_41784_().m_128451_(COOLDOWN_BASE_TAG);
    }

    public static boolean isOnCooldown(ItemStack stack) {
        return getCurrentCooldown(stack) > 0;
    }

    public static void setTemporalModifier(ItemStack stack, ResourceLocation modifierId) {
        if (modifierId == null) {
            // Passing null removes the key. activateTemporalModifier will then roll a new modifier
            // the next time it runs.
            stack.m_41784_().m_128473_(TEMPORAL_MODIFIER_TAG);
        } else {
            stack.m_41784_().m_128359_(TEMPORAL_MODIFIER_TAG, modifierId.toString());
        }
    }

    public static Optional<ResourceLocation> getTemporalModifier(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(TEMPORAL_MODIFIER_TAG)) {
            return Optional.empty();
        }
        // A string that does not parse to an id gives empty, just like a missing key.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(TEMPORAL_MODIFIER_TAG));
        return id != null ? Optional.of(id) : Optional.empty();
    }

    public static boolean hasUsedTemporalIn(ItemStack stack, UUID vaultId) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(LAST_TEMPORAL_VAULT_TAG)) {
            return false;
        }
        try {
            UUID lastVault = UUID.fromString(tag.m_128461_(LAST_TEMPORAL_VAULT_TAG));
            // False for a missing or malformed stored id and for a null vaultId, so the check only
            // passes on a real match.
            return vaultId != null && vaultId.equals(lastVault);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static void markTemporalUsed(ItemStack stack, UUID vaultId) {
        // Overwrites the single stored vault id, so only the most recent vault is remembered.
        stack.m_41784_().m_128359_(LAST_TEMPORAL_VAULT_TAG, vaultId.toString());
    }

    public static void setRelic(ItemStack stack, int slot, int model, ResourceLocation id) {
        // A null id becomes an empty list, which the overload below treats as clearing the slot.
        setRelic(stack, slot, model, id == null ? Collections.emptyList() : List.of(id));
    }

    public static void setRelic(ItemStack stack, int slot, int model, List<ResourceLocation> ids) {
        // The slot must be below getRelicSlots. That call may first raise the stored count to the
        // level's expected value, so a slot unlocked by level is always writable.
        if (slot < 0 || slot >= getRelicSlots(stack)) {
            return;
        }
        CompoundTag relics = stack.m_41784_().m_128469_(RELICS_TAG);
        // An empty or null id list removes the slot's entry instead of storing a relic with no
        // modifiers.
        if (ids == null || ids.isEmpty()) {
            relics.m_128473_(String.valueOf(slot));
        } else {
            CompoundTag r = new CompoundTag();
            r.m_128405_("model", model);
            ListTag list = new ListTag();
            for (ResourceLocation id : ids) {
                list.add(StringTag.m_129297_(id.toString()));
            }
            r.m_128365_("modifiers", list);
            relics.m_128365_(String.valueOf(slot), r);
        }
        stack.m_41784_().m_128365_(RELICS_TAG, relics);
    }

    public static Optional<Pair<Integer, List<ResourceLocation>>> getRelic(ItemStack stack, int slot) {
        CompoundTag relics = stack.m_41784_().m_128469_(RELICS_TAG);
        if (!relics.m_128441_(String.valueOf(slot))) {
            return Optional.empty();
        }
        CompoundTag r = relics.m_128469_(String.valueOf(slot));
        int model = r.m_128451_("model");
        List<ResourceLocation> ids = new ArrayList<>();
        // Reads the list with element type 8, the NBT string type. Ids that fail to parse are
        // dropped, so the list returned can be shorter than the one stored.
        ListTag list = r.m_128437_("modifiers", 8);
        for (Tag t : list) {
            ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
            if (id != null) {
                ids.add(id);
            }
        }
        return Optional.of(Pair.of(model, ids));
    }

    public static Map<Integer, Pair<Integer, List<ResourceLocation>>> getAllRelics(ItemStack stack) {
        Map<Integer, Pair<Integer, List<ResourceLocation>>> map = new HashMap<>();
        CompoundTag relics = stack.m_41784_().m_128469_(RELICS_TAG);
        // Non-numeric keys are skipped by the catch below. Keys are not checked against the
        // current slot count.
        for (String key : relics.m_128431_()) {
            try {
                int s = Integer.parseInt(key);
                CompoundTag r = relics.m_128469_(key);
                int model = r.m_128451_("model");
                List<ResourceLocation> ids = new ArrayList<>();
                ListTag list = r.m_128437_("modifiers", 8);
                for (Tag t : list) {
                    ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
                    if (id != null) {
                        ids.add(id);
                    }
                }
                map.put(s, Pair.of(model, ids));
            } catch (NumberFormatException e) {
            }
        }
        return map;
    }

    public static int getRelicSlots(ItemStack stack) {
        // Self-healing: if the stored count is below what the level implies, the expected value is
        // written back and returned. A higher stored count is kept as it is.
        int stored = stack.m_41784_().m_128451_(RELIC_SLOTS_TAG);
        int expected = getExpectedRelicSlots(getCompanionLevel(stack));
        if (stored < expected) {
            stack.m_41784_().m_128405_(RELIC_SLOTS_TAG, expected);
            return expected;
        }
        return stored;
    }

    /**
     * Counts thresholds reached. For example, level 7 has passed 2, 4 and 7, giving 3 slots, and
     * level 9 or higher gives the maximum of 4.
     */
    public static int getExpectedRelicSlots(int level) {
        int slots = 0;
        if (level >= 2) {
            slots++;
        }
        if (level >= 4) {
            slots++;
        }
        if (level >= 7) {
            slots++;
        }
        if (level >= 9) {
            slots++;
        }
        return slots;
    }

    public static void clearAllRelics(ItemStack stack) {
        stack.m_41784_().m_128473_(RELICS_TAG);
    }
    
    public static int getAncientRelicSlots(ItemStack stack) {
        // Heals the same way as getRelicSlots: a level-10 companion without the slot is given one
        // on read.
        int slots = stack.m_41784_().m_128451_(ANCIENT_RELIC_SLOTS_TAG);
   
        if (slots < 1 && getCompanionLevel(stack) >= 10) {
            stack.m_41784_().m_128405_(ANCIENT_RELIC_SLOTS_TAG, 1);
            return 1;
        }
        return slots;
    }

    public static void setAncientRelic(ItemStack stack, int model, List<ResourceLocation> ids) {
        // The ancient relic always lives under key "0". This method does not check
        // getAncientRelicSlots.
        CompoundTag ancientRelics = stack.m_41784_().m_128469_(ANCIENT_RELICS_TAG);
        if (ids == null || ids.isEmpty()) {
            ancientRelics.m_128473_("0");
        } else {
            CompoundTag r = new CompoundTag();
            r.m_128405_("model", model);
            ListTag list = new ListTag();
            for (ResourceLocation id : ids) {
                list.add(StringTag.m_129297_(id.toString()));
            }
            r.m_128365_("modifiers", list);
            ancientRelics.m_128365_("0", r);
        }
        stack.m_41784_().m_128365_(ANCIENT_RELICS_TAG, ancientRelics);
    }

    public static Optional<Pair<Integer, List<ResourceLocation>>> getAncientRelic(ItemStack stack) {
        CompoundTag ancientRelics = stack.m_41784_().m_128469_(ANCIENT_RELICS_TAG);
        if (!ancientRelics.m_128441_("0")) {
            return Optional.empty();
        }
        CompoundTag r = ancientRelics.m_128469_("0");
        int model = r.m_128451_("model");
        List<ResourceLocation> ids = new ArrayList<>();
        ListTag list = r.m_128437_("modifiers", 8);
        for (Tag t : list) {
            ResourceLocation id = ResourceLocation.m_135820_(t.m_7916_());
            if (id != null) {
                ids.add(id);
            }
        }
        return Optional.of(Pair.of(model, ids));
    }

    public static void setCosmeticColour(ItemStack stack, int slot, int colour) {
        // Writes only to slots inside the current cosmetic count, which may itself be healed up by
        // getCosmeticSlots.
        if (slot < 0 || slot >= getCosmeticSlots(stack)) {
            return;
        }
        CompoundTag cosmetics = stack.m_41784_().m_128469_(COSMETIC_COLOURS_TAG);
        // Colour -1 means no colour and deletes the slot's entry. The whole compound is removed
        // once empty, so the empty map is never stored.
        if (colour == -1) {
            cosmetics.m_128473_(String.valueOf(slot));
            if (cosmetics.m_128456_()) {
                stack.m_41784_().m_128473_(COSMETIC_COLOURS_TAG);
            } else {
                stack.m_41784_().m_128365_(COSMETIC_COLOURS_TAG, cosmetics);
            }
        } else {
            cosmetics.m_128405_(String.valueOf(slot), colour);
            stack.m_41784_().m_128365_(COSMETIC_COLOURS_TAG, cosmetics);
        }
    }
    
    public static void setCosmeticTrailType(ItemStack stack, int slot, CompanionParticleTrailItem.TrailType type) {
        if (slot < 0 || slot >= getCosmeticSlots(stack)) {
            return;
        }
        CompoundTag types = stack.m_41784_().m_128469_(COSMETIC_TRAIL_TYPES_TAG);
        // A null type deletes the entry in the same way colour -1 does. Any other type is stored
        // by ordinal, so reordering the enum changes what stored stacks mean.
        if (type == null) {
            types.m_128473_(String.valueOf(slot));
            if (types.m_128456_()) {
                stack.m_41784_().m_128473_(COSMETIC_TRAIL_TYPES_TAG);
            } else {
                stack.m_41784_().m_128365_(COSMETIC_TRAIL_TYPES_TAG, types);
            }
        } else {
            types.m_128405_(String.valueOf(slot), type.ordinal());
            stack.m_41784_().m_128365_(COSMETIC_TRAIL_TYPES_TAG, types);
        }
    }
    
    public static CompanionParticleTrailItem.TrailType getCosmeticTrailType(ItemStack stack, int slot) {
        CompoundTag types = stack.m_41784_().m_128469_(COSMETIC_TRAIL_TYPES_TAG);
        if (!types.m_128441_(String.valueOf(slot))) {
            return null;
        }
        int ordinal = types.m_128451_(String.valueOf(slot));
        // Ordinals outside the enum's range read as null, the same as an unset slot.
        if (ordinal >= 0 && ordinal < CompanionParticleTrailItem.TrailType.values().length) {
            return CompanionParticleTrailItem.TrailType.values()[ordinal];
        }
        return null;
    }

    public static int getCosmeticColour(ItemStack stack, int slot) {
        CompoundTag cosmetics = stack.m_41784_().m_128469_(COSMETIC_COLOURS_TAG);
        if (!cosmetics.m_128441_(String.valueOf(slot))) {
            // -1 is the no-colour value for both a missing entry and a cleared one.
            return -1;
        }
        return cosmetics.m_128451_(String.valueOf(slot));
    }

    public static List<Integer> getAllCosmeticColours(ItemStack stack) {
        List<Integer> cols = new ArrayList<>();
        // The list has one entry per current slot and uses -1 for slots without a colour, so
        // indices line up with slot numbers.
        for (int i = 0; i < getCosmeticSlots(stack); i++) {
            cols.add(getCosmeticColour(stack, i));
        }
        return cols;
    }

    public static List<CompanionParticleTrailItem.TrailType> getAllCosmeticTrailTypes(ItemStack stack) {
        List<CompanionParticleTrailItem.TrailType> list = new ArrayList<>();
        // Unset or out-of-range slots appear as null entries, which keeps indices aligned with
        // slots.
        for (int i = 0; i < getCosmeticSlots(stack); i++) {
            list.add(getCosmeticTrailType(stack, i));
        }
        return list;
    }

    public static int getCosmeticSlots(ItemStack stack) {
        int stored = stack.m_41784_().m_128451_(COSMETIC_SLOTS_TAG);
        // Same self-healing rule as relic slots. For example, a level-6 stack with 0 stored is
        // raised to 2.
        int expected = getExpectedCosmeticSlots(getCompanionLevel(stack));
        if (stored < expected) {
            stack.m_41784_().m_128405_(COSMETIC_SLOTS_TAG, expected);
            return expected;
        }
        return stored;
    }

    public static int getExpectedCosmeticSlots(int level) {
        int slots = 0;
        if (level >= 3) {
            slots++;
        }
        if (level >= 6) {
            slots++;
        }
        if (level >= 10) {
            slots++;
        }
        return slots;
    }

    public static void addCosmeticSlot(ItemStack stack) {
        int current = getCosmeticSlots(stack);
        // Manual additions stop at 3, the same cap that addCompanionXP applies.
        if (current < 3) {
            stack.m_41784_().m_128405_(COSMETIC_SLOTS_TAG, current + 1);
        }
    }
    
    public static void setCosmeticSlots(ItemStack stack, int slots) {
        stack.m_41784_().m_128405_(COSMETIC_SLOTS_TAG, slots);
    }

    public static CompoundTag getSpawnData(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // Returns null, not an empty compound, when no spawn data is stored.
        if (!tag.m_128441_(SPAWN_DATA_TAG)) {
            return null;
        }
        return tag.m_128469_(SPAWN_DATA_TAG).m_6426_();
    }

    public static void setSpawnData(ItemStack stack, CompoundTag spawnData) {
        // A null argument removes the stored spawn data.
        if (spawnData == null) {
            stack.m_41784_().m_128473_(SPAWN_DATA_TAG);
        } else {
            stack.m_41784_().m_128365_(SPAWN_DATA_TAG, spawnData.m_6426_());
        }
    }

    public static void grantVaultCompletionXP(Player player, int experience) {
        // Runs only under the server-side guard on f_46443_.
        if (player.f_19853_.f_46443_) {
            return;
        }

        getCompanion(player).ifPresent(stack -> {
            // XP goes only to a companion that is flagged active, which applyRelicModifiers
            // decides, and only when the player holding it is its owner.
            if (!isActive(stack) || !isOwner(stack, player)) {
                return;
            }

            // Takes a share of the vault's experience. For example, 1000 × 0.1 gives 100. A share
            // that rounds to 0 or less grants nothing.
            int xp = Math.round(experience * ModConfigs.COMPANIONS.getCompletionXpShare());

            if (xp <= 0) {
                return;
            }
            addCompanionXP(stack, xp);
        });
    }

    /**
     * Whether the companion came along into the vault the player is in: applyRelicModifiers marks
     * it active at the vault's start only when it was off cooldown and allowed in.
     */
    public static boolean joinedCurrentVault(ItemStack stack) {
        return isActive(stack);
    }

    public static boolean isActive(ItemStack stack) {
        // A missing flag reads as inactive, the same state generation writes.
        return stack.m_41784_().m_128471_(ACTIVE_TAG);
    }

    public static void setActive(ItemStack stack, boolean active) {
        stack.m_41784_().m_128379_(ACTIVE_TAG, active);
    }

    public static void setCompanionHearts(ItemStack stack, int hearts) {
        stack.m_41784_().m_128405_(HEARTS_TAG, hearts);
    }

    public static int getCompanionHearts(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // A missing entry counts as 1 heart, so older stacks are not treated as retired.
        return tag.m_128441_(HEARTS_TAG) ? tag.m_128451_(HEARTS_TAG) : 1;
    }

    public static int getCompanionMaxHearts(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128441_(MAX_HEARTS_TAG) ? tag.m_128451_(MAX_HEARTS_TAG) : 1;
    }

    public static void setCompanionMaxHearts(ItemStack stack, int maxHearts) {
        // Setting the maximum also refills current hearts to that maximum.
        stack.m_41784_().m_128405_(MAX_HEARTS_TAG, maxHearts);
        stack.m_41784_().m_128405_(HEARTS_TAG, maxHearts);
    }

    public static void addMaxHeart(ItemStack stack, int hearts) {
        int currentMax = getCompanionMaxHearts(stack);
        int currentHearts = getCompanionHearts(stack);
        // The refill done by setCompanionMaxHearts is then overwritten by the old count plus the
        // added amount. For example, with 1 of 2 hearts, adding 1 gives 2 of 3.
        setCompanionMaxHearts(stack, currentMax + hearts);
        setCompanionHearts(stack, currentHearts + hearts);
    }

    public static UUID getOwner(ItemStack stack) {
        if (stack.m_41720_() instanceof CompanionItem) {
            // An empty or malformed Owner string reads as no owner, which lets the inventory tick
            // claim the stack.
            String str = stack.m_41784_().m_128461_(OWNER_TAG);
            try {
                return str.isEmpty() ? null : UUID.fromString(str);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    public static void setOwner(ItemStack stack, UUID owner) {
        if (stack.m_41720_() instanceof CompanionItem) {
            stack.m_41784_().m_128359_(OWNER_TAG, owner.toString());
        }
    }

    public static boolean isOwner(ItemStack stack, Player player) {
        // False for other items and for unowned stacks.
        if (stack.m_41720_() instanceof CompanionItem) {
            UUID owner = getOwner(stack);
            return owner != null && owner.equals(player.m_142081_());
        }
        return false;
    }

    public static String getOwnerName(ItemStack stack) {
        if (stack.m_41720_() instanceof CompanionItem) {
            // An explicit owner name is used first, then the owner UUID as a string, then
            // "Unknown".
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128441_(OWNER_NAME_TAG)) {
                return tag.m_128461_(OWNER_NAME_TAG);
            }
            UUID owner = getOwner(stack);
            return owner != null ? owner.toString() : "Unknown";
        }
        return "Unknown";
    }

    public static void setOwnerName(ItemStack stack, String name) {
        if (stack.m_41720_() instanceof CompanionItem) {
            stack.m_41784_().m_128359_(OWNER_NAME_TAG, name);
        }
    }

    public static boolean hasCompanionData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // All three generation keys must be present. This gates the companion tooltip.
        return tag != null && tag.m_128441_(NAME_TAG) &&
                tag.m_128441_(TYPE_TAG) &&
                tag.m_128441_(SERIES_TAG);
    }

    public static String getPetName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        
        CompanionSeries series = getPetSeries(stack);
        
        // For LEGEND stacks the profile's name wins over the stored name tag, since setPetName and
        // setSkinName both rewrite the profile.
        if (series == CompanionSeries.LEGEND && getUserProfile(stack).isPresent()) {
            return getUserProfile(stack).get().getName();
        }
        
        return tag != null ? tag.m_128461_(NAME_TAG) : null;
    }

    public static String getPetType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(TYPE_TAG) : null;
    }

    public static CompanionSeries getPetSeries(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Both a missing series and an unknown series name read as LEGEND.
        if (tag != null && tag.m_128441_(SERIES_TAG)) {
            try {
                return CompanionSeries.valueOf(tag.m_128461_(SERIES_TAG));
            } catch (IllegalArgumentException ignored) {
                return CompanionSeries.LEGEND;
            }
        }
        return CompanionSeries.LEGEND;
    }

    public static String getPetId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128461_(COMPANION_UUID) : null;
    }

    public static void setSkinName(ItemStack stack, String skinName) {
        // Only LEGEND stacks that already have a profile take a new skin name. Other stacks and
        // blank names are ignored.
        if (!(stack.m_41720_() instanceof CompanionItem)
                || getPetSeries(stack) != CompanionSeries.LEGEND
                || skinName == null || skinName.trim().isEmpty()) {
            return;
        }

        Optional<GameProfile> currentProfile = getUserProfile(stack);
        if (currentProfile.isPresent()) {
            // The new profile holds only the trimmed name. The two skin-related keys are removed
            // along with the old profile.
            GameProfile newProfile = new GameProfile(null, skinName.trim());
            setUserProfile(stack, newProfile);

            CompoundTag tag = stack.m_41784_();
            tag.m_128473_("defaultSkin");
            tag.m_128473_("updatingSkin");
        }
    }


    public static String getSkinName(ItemStack stack) {
        Optional<GameProfile> profile = getUserProfile(stack);
        // Stacks without a profile report "Steve".
        return profile.map(GameProfile::getName).orElse("Steve");
    }

    public static void setPetName(ItemStack stack, String name) {
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            return;
        }
        // Blank or null names are ignored, and the stored name is trimmed.
        if (name == null || name.trim().isEmpty()) {
            return;
        }

        String trimmed = name.trim();
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(NAME_TAG, trimmed);


        // For LEGEND stacks the profile is replaced too, so getPetName returns the new name
        // instead of the old profile name.
        if (getPetSeries(stack) == CompanionSeries.LEGEND) {
        
            GameProfile profile = new GameProfile(null, trimmed);
            setUserProfile(stack, profile);

            tag.m_128473_("defaultSkin");
            tag.m_128473_("updatingSkin");
        }
    }


    public static void setPetType(ItemStack stack, String type) {
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            return;
        }
        // Blank or null types are ignored, and the stored type is trimmed.
        if (type == null || type.trim().isEmpty()) {
            return;
        }
        String trimmed = type.trim();
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TYPE_TAG, trimmed);
    }

    public static void setPetSeries(ItemStack stack, CompanionSeries series) {
        if (!(stack.m_41720_() instanceof CompanionItem)) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // Stores the enum name, which getPetSeries reads back with valueOf.
        tag.m_128359_(SERIES_TAG, series.name());
    }

    /**
     * No animation controllers are registered for this item.
     */
    public void registerControllers(AnimationData data) {
    }

    public AnimationFactory getFactory() {
        return this.factory;
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        // The client-only render setup is delegated so that client classes load only on the client
        // distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CompanionItemClient.initializeClient(consumer));
    }

}
