/*
 * Keeps one record per companion, keyed by companion UUID, in a single saved-data object that is
 * written into a "data" compound keyed by UUID string and rebuilt from it on load. Each
 * CompanionData holds level, XP, hearts, a wall-clock cooldown, relic and cosmetic slot contents,
 * a temporal modifier and spawn data. Most of its setters call markUpdated, which does nothing
 * without a running server; otherwise it calls m_77762_ on the server instance and broadcasts that
 * one companion to every connected client. On login, a player is sent only the companions whose
 * owner matches them. With no server, get returns the static CLIENT instance, which putAll can
 * fill.
 */
package selnenor.vault.world.data;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.config.CompanionsConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionParticleTrailItem;
import selnenor.vault.item.CompanionSeries;
import selnenor.vault.item.gear.TemporalShardItem;
import selnenor.vault.network.message.UpdateCompanionDataMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.CommanderPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge bus, so the static onPlayerLoggedIn handler runs for each login without
 * an instance.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerCompanionData extends SavedData {
    /**
     * Lookup key passed by get; a different value would make get look under another name, and
     * companions stored under this one would not be loaded.
     */
    private static final String NAME = "the_vault_PlayerCompanions";

    /**
     * Returned by get when the server argument is null; it starts empty, is public and mutable,
     * and is shared by every such caller.
     */
    public static PlayerCompanionData CLIENT = new PlayerCompanionData();

    /**
     * Keyed by companion id, which is also stored inside each value as companionId; load rejects a
     * record whose stored id differs from its key.
     */
    private final Map<UUID, CompanionData> companionMap = new HashMap<>();

    /**
     * Merges only: entries with the same id are replaced and all others are kept, so nothing is
     * ever removed here.
     */
    public void putAll(Map<UUID, CompanionData> data) {
        this.companionMap.putAll(data);
    }

    /**
     * A null server yields CLIENT; otherwise the chained lookup uses NAME and is given both
     * constructors, the no-arg one for an empty instance and the tag one for loading a stored
     * instance.
     */
    public static PlayerCompanionData get(MinecraftServer server) {
        if (server == null) return CLIENT;
        return server.m_129783_()
                .m_8895_()
                .m_164861_(PlayerCompanionData::new, PlayerCompanionData::new, NAME);
    }

    private PlayerCompanionData() {}

    /**
     * Builds an instance straight from a stored tag by delegating to load.
     */
    private PlayerCompanionData(CompoundTag tag) {
        this.load(tag);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        this.companionMap.forEach((uuid, data) -> all.m_128365_(uuid.toString(), data.save()));
        tag.m_128365_("data", all);
        return tag;
    }

    private void load(CompoundTag tag) {
        // Cleared first, so the result reflects only the tag. A key that is not a UUID string
        // makes UUID.fromString throw, and a record whose stored id differs from its key makes
        // CompanionData.load throw, aborting the rest of the load.
        this.companionMap.clear();
        CompoundTag all = tag.m_128469_("data");
        for (String key : all.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            CompanionData data = new CompanionData(uuid);
            data.load(all.m_128469_(key));
            this.companionMap.put(uuid, data);
        }
    }

    /**
     * Absent ids get a fresh record with constructor defaults; creating it does not call
     * markUpdated, so nothing is flagged or broadcast until a setter runs.
     */
    public CompanionData getOrCreate(UUID id) {
        return this.companionMap.computeIfAbsent(id, __ -> new CompanionData(id));
    }

    /**
     * Lookup only: unknown ids give an empty Optional and no record is created.
     */
    public Optional<CompanionData> get(UUID id) {
        return Optional.ofNullable(this.companionMap.get(id));
    }

    public void sync(UUID id) {
        // Unknown ids send nothing.
        CompanionData data = this.companionMap.get(id);
        if (data != null) {
            this.sync(Map.of(id, data));
        }
    }

    public void sync(Map<UUID, CompanionData> data) {
        // Empty maps send nothing; otherwise the message goes to every connected player through
        // PacketDistributor.ALL, not only to the owner.
        if (!data.isEmpty()) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.ALL.noArg(),
                    new UpdateCompanionDataMessage(data)
            );
        }
    }

    @Override
    public boolean m_77764_() {
        return true;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; anything else returns at once.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        PlayerCompanionData serverData = PlayerCompanionData.get(player.m_20194_());
        Map<UUID, CompanionData> playerCompanions = new HashMap<>();
        // Matches each record's owner against the value from m_142081_; records with a null owner
        // never match, because equals with null is false.
        serverData.companionMap.entrySet()
                .stream()
                .filter(entry -> player.m_142081_().equals(entry.getValue().getOwner()))
                .forEach(entry -> playerCompanions.put(entry.getKey(), entry.getValue()));

        // A player owning no companions gets no message; otherwise the filtered map goes only to
        // that player's connection.
        if (!playerCompanions.isEmpty()) {
            UpdateCompanionDataMessage message = new UpdateCompanionDataMessage(playerCompanions);
            ModNetwork.CHANNEL.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    private static MinecraftServer getCurrentServer() {
        // Null when no server is running, which is why every caller below checks for null before
        // using the result.
        return ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * Mutable record of one companion. Setters persist and broadcast through markUpdated, while
     * load and a few plain setters change fields without doing so.
     */
    public static class CompanionData {
        /**
         * Fixed at construction and cross-checked against the "id" string on load.
         */
        private final UUID companionId;
        private UUID lastTemporalVault;
        private String name;
        private String type;
        private UUID owner;
        private CompanionSeries series;
        private int level;
        private int xp;
        private int hearts;
        private int maxHearts;
        private int baseCooldownMinutes;
        private long cooldownExpiry; // epoch millis UTC
        private ResourceLocation temporalModifier;
        private int relicSlots;
        /**
         * Slot index to (model, modifier ids); setRelic and load store only non-empty lists, so an
         * absent slot means empty.
         */
        private final Map<Integer, Pair<Integer, List<ResourceLocation>>> relics = new HashMap<>();
        private int cosmeticSlots;
        /**
         * Slot index to colour; -1 is never stored, and an absent slot reads back as -1.
         */
        private final Map<Integer, Integer> cosmeticColours = new HashMap<>();
        /**
         * Absent slots read back as DUST through getCosmeticTrailType.
         */
        private final Map<Integer, CompanionParticleTrailItem.TrailType> cosmeticTrailTypes = new HashMap<>();
        private CompoundTag spawnData;
        private int vaultRuns;
        private String hatchedDate;
        /**
         * Neither saved nor loaded and setActive does not call markUpdated, so this flag is never
         * persisted or broadcast.
         */
        private boolean active = false;

        /**
         * Defaults: level 1, one heart out of one, no relic or cosmetic slots, and a
         * cooldownExpiry of 0, so a new record is not on cooldown; name, type, owner and temporal
         * modifier stay null.
         */
        public CompanionData(UUID companionId) {
            this.companionId = companionId;
            this.series = CompanionSeries.LEGEND;
            this.level = 1;
            this.hearts = 1;
            this.maxHearts = 1;
            this.relicSlots = 0;
            this.cosmeticSlots = 0;
            this.cosmeticColours.clear();
            this.cosmeticTrailTypes.clear();
            this.vaultRuns = 0;
            this.hatchedDate = "";
            this.active = false;
        }


        private void markUpdated() {
            // Without a server, for example on the client, changes stay local and are neither
            // flagged nor sent.
            MinecraftServer server = getCurrentServer();
            if (server != null) {
                PlayerCompanionData data = PlayerCompanionData.get(server);
                data.m_77762_();
                // Sends only this companion, but to all players, through sync(Map).
                data.sync(Map.of(companionId, this));
            }
        }

        /**
         * Null strings are written as "", which load turns back into null for owner,
         * lastTemporalVault and temporal, but into "" for name and type. series must be non-null
         * because name() is called on it.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", this.name != null ? this.name : "");
            tag.m_128359_("type", this.type != null ? this.type : "");
            tag.m_128359_("owner", this.owner != null ? this.owner.toString() : "");
            tag.m_128359_("series", this.series.name());
            tag.m_128405_("level", this.level);
            tag.m_128405_("xp", this.xp);
            tag.m_128405_("hearts", this.hearts);
            tag.m_128405_("maxHearts", this.maxHearts);
            tag.m_128405_("baseCooldown", this.baseCooldownMinutes);
            tag.m_128356_("cooldownExpiry", this.cooldownExpiry);
            tag.m_128359_("lastTemporalVault", this.lastTemporalVault != null ? this.lastTemporalVault.toString() : "");
            tag.m_128359_("temporal", this.temporalModifier != null ? this.temporalModifier.toString() : "");
            tag.m_128359_("id", this.companionId.toString());
            tag.m_128405_("vaultRuns", this.vaultRuns);
            tag.m_128359_("hatchedDate", this.hatchedDate != null ? this.hatchedDate : "");
            tag.m_128405_("relicSlots", this.relicSlots);
            tag.m_128405_("cosmeticSlots", this.cosmeticSlots);

            CompoundTag relicTag = new CompoundTag();
            // Slot keys are written as decimal strings, and load skips any key that does not parse
            // back to an int.
            for (var entry : this.relics.entrySet()) {
                CompoundTag relicData = new CompoundTag();
                var pair = entry.getValue();
                ListTag list = new ListTag();
                for (ResourceLocation id : pair.getSecond()) {
                    list.add(StringTag.m_129297_(id.toString()));
                }
                relicData.m_128405_("model", pair.getFirst());
                relicData.m_128365_("modifiers", list);
                relicTag.m_128365_(String.valueOf(entry.getKey()), relicData);
            }
            tag.m_128365_("relics", relicTag);

            // Save cosmetic colours
            CompoundTag cosmeticTag = new CompoundTag();
            for (var entry : this.cosmeticColours.entrySet()) {
                cosmeticTag.m_128405_(String.valueOf(entry.getKey()), entry.getValue());
            }
            tag.m_128365_("cosmeticColours", cosmeticTag);

            // Save cosmetic trail types
            CompoundTag cosmeticTypeTag = new CompoundTag();
            for (var entry : this.cosmeticTrailTypes.entrySet()) {
                // Trail types are stored by ordinal, so reordering the enum changes what existing
                // saves load as.
                cosmeticTypeTag.m_128405_(String.valueOf(entry.getKey()), entry.getValue().ordinal());
            }
            tag.m_128365_("cosmeticTrailTypes", cosmeticTypeTag);

            // The key is omitted when null, and load then leaves spawnData untouched.
            if (this.spawnData != null) tag.m_128365_("spawnData", this.spawnData);
            return tag;
        }

        public void load(CompoundTag tag) {
            this.name = tag.m_128461_("name");
            this.type = tag.m_128461_("type");

            String ownerStr = tag.m_128461_("owner");
            // An empty owner string means no owner. A non-empty string that is not a UUID is
            // passed to the lookup on m_129927_(); if that yields a profile, its id becomes the
            // owner, otherwise the owner stays null.
            try {
                this.owner = ownerStr.isEmpty() ? null : UUID.fromString(ownerStr);
            } catch (IllegalArgumentException e) {
                this.owner = null;
                MinecraftServer server = getCurrentServer();
                if (server != null) {
                    server.m_129927_().m_10996_(ownerStr).ifPresent(profile -> this.owner = profile.getId());
                }
            }

            try {
                // A missing, empty or unknown series name falls back to LEGEND rather than failing
                // the load.
                this.series = CompanionSeries.valueOf(tag.m_128461_("series"));
            } catch (IllegalArgumentException e) {
                this.series = CompanionSeries.LEGEND;
            }

            this.level = tag.m_128451_("level");
            this.xp = tag.m_128451_("xp");
            this.hearts = tag.m_128451_("hearts");
            this.maxHearts = tag.m_128451_("maxHearts");
            this.vaultRuns = tag.m_128451_("vaultRuns");
            this.hatchedDate = tag.m_128461_("hatchedDate");
            this.baseCooldownMinutes = tag.m_128451_("baseCooldown");
            this.cooldownExpiry = tag.m_128454_("cooldownExpiry");
            String lastVault = tag.m_128461_("lastTemporalVault");
            // An empty string means no vault recorded; a non-empty value must parse as a UUID or
            // fromString throws.
            this.lastTemporalVault = lastVault.isEmpty() ? null : UUID.fromString(lastVault);

            // A missing "id" reads as "", which UUID.fromString rejects with
            // IllegalArgumentException; a well-formed but different id throws
            // IllegalStateException.
            UUID tagId = UUID.fromString(tag.m_128461_("id"));
            if (!tagId.equals(this.companionId)) {
                throw new IllegalStateException("CompanionData ID mismatch: " + tagId + " vs " + this.companionId);
            }

            String temporalId = tag.m_128461_("temporal");
            // An empty string leaves temporalModifier as it already was.
            if (!temporalId.isEmpty()) this.temporalModifier = ResourceLocation.m_135820_(temporalId);

            this.relicSlots = tag.m_128451_("relicSlots");
            // Records saved without this key load with one cosmetic slot, unlike the constructor's
            // zero.
            this.cosmeticSlots = tag.m_128441_("cosmeticSlots") ? tag.m_128451_("cosmeticSlots") : 1;

            // Cleared before filling, so slots absent from the tag end up empty.
            this.relics.clear();
            CompoundTag relicTag = tag.m_128469_("relics");
            for (String key : relicTag.m_128431_()) {
                try {
                    int slot = Integer.parseInt(key);
                    CompoundTag relicData = relicTag.m_128469_(key);

                    int model = relicData.m_128451_("model");
                    List<ResourceLocation> ids = new ArrayList<>();
                    ListTag list = relicData.m_128437_("modifiers", 8); // 8 = TAG_String

                    for (Tag t : list) {
                        if (t instanceof StringTag str) {
                            ResourceLocation id = ResourceLocation.m_135820_(str.m_7916_());
                            if (id != null) ids.add(id);
                        }
                    }

                    // A slot whose modifier list is empty or unreadable is dropped, matching the
                    // rule setRelic keeps.
                    if (!ids.isEmpty()) {
                        this.relics.put(slot, Pair.of(model, ids));
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            // Load cosmetic colours
            this.cosmeticColours.clear();
            // Both cosmetic maps are cleared here, before either branch, so a tag with neither key
            // leaves them empty.
            this.cosmeticTrailTypes.clear();
            if (tag.m_128441_("cosmeticColours")) {
                CompoundTag cosmeticTag = tag.m_128469_("cosmeticColours");
                for (String key : cosmeticTag.m_128431_()) {
                    try {
                        int slot = Integer.parseInt(key);
                        this.cosmeticColours.put(slot, cosmeticTag.m_128451_(key));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (tag.m_128441_("trailColour")) {
                // Migration from old single-trail system
                this.cosmeticColours.put(0, tag.m_128451_("trailColour"));
                // Ensures the migrated colour in slot 0 sits inside the slot range that
                // setCosmeticColour and getAllCosmeticColours use.
                if (this.cosmeticSlots < 1) this.cosmeticSlots = 1;
            }

            // Load cosmetic trail types
            if (tag.m_128441_("cosmeticTrailTypes")) {
                CompoundTag cosmeticTypeTag = tag.m_128469_("cosmeticTrailTypes");
                for (String key : cosmeticTypeTag.m_128431_()) {
                    try {
                        int slot = Integer.parseInt(key);
                        int ord = cosmeticTypeTag.m_128451_(key);
                        // Out-of-range ordinals are skipped, so that slot reads back as DUST.
                        if (ord >= 0 && ord < CompanionParticleTrailItem.TrailType.values().length) {
                            this.cosmeticTrailTypes.put(slot, CompanionParticleTrailItem.TrailType.values()[ord]);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            if (tag.m_128441_("spawnData")) this.spawnData = tag.m_128469_("spawnData");
        }

        // XP and levelling
        public void addXP(int xpToAdd) {
            // At max level XP is zeroed and nothing else happens: no reward and no markUpdated.
            if (this.level >= ModConfigs.COMPANIONS.getMaxLevel()) {
                this.xp = 0;
                return;
            }

            // The multiplier applies to the new amount only. For example, xp 10 plus 20 at a
            // multiplier of 1.5 gives 10 + round(30) = 40.
            int newXP = this.xp + Math.round(xpToAdd * ModConfigs.COMPANIONS.getExpMultiplier());

            // Each pass spends the requirement of the current level. For example, at level 1 with
            // a requirement of 100, then 200 at level 2, a newXP of 250 reaches level 2 with 150
            // left, and 150 < 200 stops the loop.
            while (this.level < ModConfigs.COMPANIONS.getMaxLevel()) {
                CompanionsConfig.CompanionLevelMeta levelMeta = ModConfigs.COMPANIONS.getLevelMeta(this.level);
                int requiredXPForNextLevel = levelMeta.getTnl();

                if (newXP >= requiredXPForNextLevel) {
                    newXP -= requiredXPForNextLevel;
                    level++;

                    List<String> rewards = new ArrayList<>();

                    // Relic slot rewards
                    if (this.level == 2 || this.level == 4 || this.level == 7 || this.level == 9) {
                        this.addRelicSlot();
                        rewards.add("Relic Slot");
                    }

                    // Cosmetic slot rewards
                    if (this.level == 3 || this.level == 6 || this.level == 10) {
                        this.addCosmeticSlot();
                        rewards.add("Particle Slot");
                    }

                    // Heart rewards
                    if (this.level == 4 || this.level == 5 || this.level == 8 || this.level == 10) {
                        this.addMaxHeart(1);
                        rewards.add("Heart");
                    }

                    // Notify the owner
                    if (!rewards.isEmpty()) {
                        notifyOwnerLevelUp(String.join(" and ", rewards));
                    }
                } else {
                    break;
                }
            }

            // Drops any surplus once max level is reached, so XP at the cap is always 0.
            if (this.level >= ModConfigs.COMPANIONS.getMaxLevel()) {
                newXP = 0;
            }

            this.xp = newXP;
            this.markUpdated();
        }

        // Notification method
        private void notifyOwnerLevelUp(String reward) {
            MinecraftServer server = getCurrentServer();
            // The notice is sent only when a server is running and the owner is set and online;
            // otherwise the level-up is silent.
            if (server == null || this.owner == null) return;

            ServerPlayer player = server.m_6846_().m_11259_(this.owner);
            if (player == null) return;

            // A null or empty name is shown as "Companion".
            String compName = this.name != null && !this.name.isEmpty() ? this.name : "Companion";
            Component msg = new TextComponent("<" + compName + "> ")
                    .m_7220_(new TextComponent("I have levelled up! I gained an extra ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(reward)
                            .m_130940_(ChatFormatting.GOLD));

            player.m_6352_(msg, player.m_142081_());
        }

        public int getXPRequiredForNextLevel() {
            // Returns 0 at max level; otherwise it is the same per-level requirement that addXP
            // subtracts.
            if (this.level >= ModConfigs.COMPANIONS.getMaxLevel()) return 0;
            CompanionsConfig.CompanionLevelMeta levelMeta = ModConfigs.COMPANIONS.getLevelMeta(this.level);
            return levelMeta.getTnl();
        }

        // Cooldown
        public long getCooldownMs() {
            // The zone conversion does not change the instant, so this is plain epoch
            // milliseconds. The result is clamped at 0 once the expiry has passed.
            long now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli();
            return Math.max(0, this.cooldownExpiry - now);
        }

        public long getCooldownExpiry() {
            return cooldownExpiry;
        }

        public int getCooldownSeconds() {
            // Truncates, so 1999 ms remaining reads as 1 second.
            return (int) (this.getCooldownMs() / 1000);
        }

        public boolean isOnCooldown() {
            return this.getCooldownMs() > 0;
        }

        public void startCooldown() {

            // A running cooldown is never restarted or extended here.
            if (this.isOnCooldown()) {
                return;
            }

            int base = this.baseCooldownMinutes;
            float multiplier = ModConfigs.COMPANIONS.getCooldownMultiplier();
            // Each level above 1 adds base × multiplier, rounded. For example, base 30 with
            // multiplier 0.1 at level 5 gives round(12) = 12, for 42 minutes in total; level 1
            // gets the base alone.
            int extra = Math.round(base * multiplier * (this.level - 1));
            int total = base + extra;
            this.setCooldown(total);
        }

        public void setCooldown(int minutes) {
            // The 60L promotes the product to long, so large minute counts do not overflow int; a
            // negative value sets an expiry in the past, meaning no cooldown.
            long cooldownMs = minutes * 60L * 1000L;
            // Counts from now and replaces any remaining time.
            this.cooldownExpiry = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli() + cooldownMs;
            this.markUpdated();
        }

        public void addCooldownTime(int seconds) {
            // Adds to the stored expiry, even one already in the past. An expiry 10 minutes ago
            // plus 300 seconds is still in the past, so the companion stays off cooldown.
            this.cooldownExpiry += seconds * 1000L;
            this.markUpdated();
        }

        public void reduceCooldown(int seconds) {
            this.cooldownExpiry -= seconds * 1000L;
            long now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC")).toInstant().toEpochMilli();
            // Never leaves the expiry before now, so an over-reduction simply ends the cooldown.
            if (this.cooldownExpiry < now) this.cooldownExpiry = now;
            this.markUpdated();
        }

        // Relic management (max 4)
        public void addRelicSlot() {
            // Caps at four slots; at the cap nothing is flagged or broadcast.
            if (this.relicSlots < 4) {
                this.relicSlots++;
                this.markUpdated();
            }
        }

        public void setRelic(int slot, int model, List<ResourceLocation> ids) {
            // Checks against the stored relicSlots field, not getRelicSlots, so slots only raised
            // lazily by that getter are refused until it has run.
            if (slot < 0 || slot >= this.relicSlots) return;

            if (ids != null && !ids.isEmpty()) {
                // Stores a copy, so later changes to the caller's list do not reach this record.
                this.relics.put(slot, Pair.of(model, new ArrayList<>(ids)));
            } else {
                // A null or empty list clears the slot instead of storing an empty entry.
                this.relics.remove(slot);
            }

            this.markUpdated();
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setRelic(int slot, int model, ResourceLocation id) {
            // A null id clears the slot through the empty-list path.
            this.setRelic(slot, model, id == null ? Collections.emptyList() : List.of(id));
        }

        public Optional<Pair<Integer, List<ResourceLocation>>> getRelic(int slot) {
            return Optional.ofNullable(this.relics.get(slot));
        }

        public Map<Integer, Pair<Integer, List<ResourceLocation>>> getAllRelics() {
            // A new map, but the pairs and lists inside are shared with this record.
            return new HashMap<>(this.relics);
        }

        public void clearAllRelics() {
            this.relics.clear();
            this.markUpdated();
        }

        // Temporal modifiers
        public void activateTemporalModifier(ServerPlayer player, Vault vault) {
            // With no modifier stored, the else branch picks one from the pool, stores it and
            // recurses once. An id missing from the registry makes the method return with no
            // effect and no message.
            if (this.temporalModifier != null) {
                VaultModifier<?> vaultModifier = VaultModifierRegistry.get(this.temporalModifier);
                if (vaultModifier == null) return;

                int duration = this.getTemporalDuration();
                // Each unlocked power scales the duration, rounding after every step. For example,
                // 1200 with two 1.5 multipliers gives 1800 and then 2700.
                for (CommanderPrestigePower power : PrestigeHelper.getPrestige(player)
                        .getAll(CommanderPrestigePower.class, Skill::isUnlocked)) {
                    duration = Math.round(duration * power.getDurationMultiplier());
                }

                // Copied into a final local so the lambda below can capture it.
                int finalDuration = duration;
                vault.get(Vault.MODIFIERS)
                        .addModifier(vaultModifier, 1, true, JavaRandom.ofNanoTime(),
                                (context) -> {
                                    // A duration of zero or less leaves TICKS_LEFT unset on the
                                    // added modifier.
                                    if (finalDuration > 0) {
                                        context.set(ModifierContext.TICKS_LEFT, finalDuration);
                                    }
                                });

                // Pending modifiers are applied only when a world is found for this vault.
                ServerVaults.getWorld(vault).ifPresent(world -> vault.get(Vault.MODIFIERS)
                        .applyPending(world, vault));

                // The shown time uses the scaled duration divided by 20 before formatting.
                Component text = new TextComponent("")
                        .m_7220_(player.m_5446_())
                        .m_7220_(new TextComponent("'s Companion added ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(vaultModifier.getChatDisplayNameComponent(1))
                        .m_7220_(new TextComponent(" for ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(new TextComponent(TemporalShardItem.formatTime(duration / 20)))
                        .m_7220_(new TextComponent(".").m_130940_(ChatFormatting.GRAY));

                for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
                    listener.getPlayer().ifPresent(other -> {
                        // Only listeners that are Runners and have a present player get the chat
                        // line.
                        if (!(listener instanceof Runner)) return;
                        other.m_5661_(text, false);
                    });
                }
            } else {
                this.setTemporalModifier(getRandomTemporalModifier().getId());
                this.activateTemporalModifier(player, vault);
            }
        }

        public int getTemporalDuration() {
            // Taken from config by current level, before any prestige scaling.
            return ModConfigs.COMPANIONS.getTemporalModifierTime(this.level);
        }

        private static VaultModifier<?> getRandomTemporalModifier() {
            // Uses the first entry of one random draw from the pool; an empty draw throws
            // IllegalStateException, which also propagates out of activateTemporalModifier.
            return ModConfigs.VAULT_MODIFIER_POOLS.getRandom(
                            ResourceLocation.m_135820_("the_vault:companion_temporal"),
                            0, JavaRandom.ofNanoTime()
                    )
                    .stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No temporal modifier found"));
        }

        private static VaultModifier<?> getRandomModifier() {
            // Same draw pattern as above, but from the "the_vault:companion_modifiers" pool.
            return ModConfigs.VAULT_MODIFIER_POOLS.getRandom(
                            ResourceLocation.m_135820_("the_vault:companion_modifiers"),
                            0, JavaRandom.ofNanoTime()
                    )
                    .stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No modifier found"));
        }

        // Getters and setters
        public UUID getCompanionId() {
            return companionId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
            this.markUpdated();
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
            this.markUpdated();
        }

        public UUID getOwner() {
            return owner;
        }

        public void setOwner(UUID owner) {
            // The login handler's owner filter decides which player receives this record on
            // joining.
            this.owner = owner;
            this.markUpdated();
        }

        public CompanionSeries getSeries() {
            return series;
        }

        public void setSeries(CompanionSeries series) {
            this.series = series;
            this.markUpdated();
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            // Sets the level directly: no rewards are granted and slot counts are only raised
            // later by getRelicSlots and getCosmeticSlots.
            this.level = level;
            this.markUpdated();
        }

        public int getXp() {
            return xp;
        }

        public void setXp(int xp) {
            // No level-up check runs here, so XP may exceed the current requirement until addXP is
            // next called.
            this.xp = xp;
            this.markUpdated();
        }

        public int getHearts() {
            return hearts;
        }

        public void setHearts(int hearts) {
            this.hearts = hearts;
            this.markUpdated();
        }

        public void setMaxHearts(int maxHearts) {
            // Also refills hearts to the new maximum.
            this.maxHearts = maxHearts;
            this.hearts = maxHearts;
            this.markUpdated();
        }

        public void addMaxHeart(int maxHearts) {
            // Raises both values by the same amount, so missing hearts stay missing. For example,
            // 2 out of 3 plus 1 gives 3 out of 4.
            this.maxHearts += maxHearts;
            this.hearts += maxHearts;
            this.markUpdated();
        }

        public int getMaxHearts() {
            return maxHearts;
        }

        public int getBaseCooldownMinutes() {
            return baseCooldownMinutes;
        }

        public int getVaultRuns() {
            return vaultRuns;
        }

        public void incrementVaultRuns() {
            this.vaultRuns++;
            this.markUpdated();
        }

        public void setVaultRuns(int runs) {
            this.vaultRuns = runs;
            this.markUpdated();
        }

        public String getHatchedDate() {
            return hatchedDate;
        }

        public void setHatchedDate(String date) {
            this.hatchedDate = date;
            this.markUpdated();
        }

        /**
         * Returns the relic slots, raised to at least the count expected for the current level
         */
        public int getRelicSlots() {
            // A read can flag and broadcast the record when the stored count is below the count
            // CompanionItem expects for the level.
            int expected = CompanionItem.getExpectedRelicSlots(this.level);
            if (this.relicSlots < expected) {
                this.relicSlots = expected;
                this.markUpdated();
            }

            return this.relicSlots;
        }

        public void setBaseCooldownMinutes(int minutes) {
            this.baseCooldownMinutes = minutes;
            this.markUpdated();
        }

        public void setRelicSlots(int slots) {
            // No range check, and relics in slots at or above the new count are kept.
            this.relicSlots = slots;
            this.markUpdated();
        }

        // Single-trail methods, mapped to index 0
        public int getTrailColour() {
            // -1 means no colour set for slot 0.
            return this.cosmeticColours.getOrDefault(0, -1);
        }

        public void setTrailColour(int colour) {
            setCosmeticColour(0, colour);
        }

        // Cosmetic management
        public void setCosmeticColour(int slot, int colour) {
            // Checks the stored field, not the level-raised getCosmeticSlots; colour -1 removes
            // the entry, keeping the map free of -1 values.
            if (slot < 0 || slot >= this.cosmeticSlots) return;

            if (colour == -1) {
                this.cosmeticColours.remove(slot);
            } else {
                this.cosmeticColours.put(slot, colour);
            }
            this.markUpdated();
        }

        public void setCosmeticTrailType(int slot, CompanionParticleTrailItem.TrailType type) {
            if (slot < 0 || slot >= this.cosmeticSlots) return;

            // Null clears the slot, which then reads back as DUST.
            if (type == null) {
                this.cosmeticTrailTypes.remove(slot);
            } else {
                this.cosmeticTrailTypes.put(slot, type);
            }
            this.markUpdated();
        }

        public int getCosmeticColour(int slot) {
            return this.cosmeticColours.getOrDefault(slot, -1);
        }

        public CompanionParticleTrailItem.TrailType getCosmeticTrailType(int slot) {
            return this.cosmeticTrailTypes.getOrDefault(slot, CompanionParticleTrailItem.TrailType.DUST);
        }

        public List<Integer> getAllCosmeticColours() {
            List<Integer> cols = new ArrayList<>();
            // One entry per stored slot, with -1 for unset slots, so list index equals slot index.
            for (int i = 0; i < this.cosmeticSlots; i++) {
                // Return -1 if not set, so index matches
                int c = getCosmeticColour(i);
                cols.add(c);
            }
            return cols;
        }

        public List<CompanionParticleTrailItem.TrailType> getAllCosmeticTrailTypes() {
            List<CompanionParticleTrailItem.TrailType> list = new ArrayList<>();
            for (int i = 0; i < this.cosmeticSlots; i++) {
                list.add(getCosmeticTrailType(i));
            }
            return list;
        }

        public int getCosmeticSlots() {
            // Raised lazily to the level's expected count, broadcasting when it changes, like
            // getRelicSlots.
            int expected = CompanionItem.getExpectedCosmeticSlots(this.level);
            if (this.cosmeticSlots < expected) {
                this.cosmeticSlots = expected;
                this.markUpdated();
            }

            return this.cosmeticSlots;
        }

        public void addCosmeticSlot() {
            // Caps at three; at the cap nothing is flagged or broadcast.
            if (this.cosmeticSlots < 3) {
                this.cosmeticSlots++;
                this.markUpdated();
            }
        }

        public void setCosmeticSlots(int slots) {
            // No range check; colours and trail types in removed slots stay stored.
            this.cosmeticSlots = slots;
            this.markUpdated();
        }

        public Optional<ResourceLocation> getTemporalModifier() {
            return Optional.ofNullable(this.temporalModifier);
        }

        public void setTemporalModifier(ResourceLocation id) {
            this.temporalModifier = id;
            this.markUpdated();
        }

        public CompoundTag getSpawnData() {
            return this.spawnData == null ? null : this.spawnData.m_6426_();
        }

        public void setSpawnData(CompoundTag tag) {
            this.spawnData = tag == null ? null : tag.m_6426_();
            this.markUpdated();
        }

        public Map<Integer, Pair<Integer, List<ResourceLocation>>> getAllRelicMap() {
            // Same shallow copy as getAllRelics.
            return new HashMap<>(this.relics);
        }

        public boolean hasUsedTemporalIn(UUID vaultId) {
            // False for a null vault id or when no vault has been recorded.
            return vaultId != null && vaultId.equals(this.lastTemporalVault);
        }

        public void markTemporalUsed(UUID vaultId) {
            // Overwrites any earlier vault, so only the most recent one is remembered.
            this.lastTemporalVault = vaultId;
            this.markUpdated();
        }
    }
}
