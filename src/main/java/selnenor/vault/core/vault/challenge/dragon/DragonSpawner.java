/*
 * Runs a wave-based encounter that spawns treasure goblins at offsets around a controller position
 * and tracks them by UUID until they die or leave the world. startNextWave spawns one goblin per
 * offset, applying a randomly chosen variant's NBT and attribute overrides, and may pre-roll a
 * drop pool for that goblin. Event handlers registered in onAttach count kills and drop departed
 * goblins, and onTick prunes dead or unloaded ones and sums their health for display. Wave
 * counters, tracked UUIDs, offsets and drop pools are saved and restored through writeNbt and
 * readNbt.
 */
package selnenor.vault.core.vault.challenge.dragon;

import com.google.gson.JsonObject;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.block.entity.challenge.DragonRoomControllerTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.init.ModEntities;
import selnenor.vault.util.LootInitialization;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.WorldSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class DragonSpawner implements ISerializable<CompoundTag, JsonObject> {

    public static final String TAG_DRAGON_SUMMONED = "dragon_summoned";

    /**
     * UUIDs of goblins spawned here and not yet removed; the leave and death handlers, onTick
     * pruning, removeAll and onDetach all take entries out of it.
     */
    private final Set<UUID> mobs = ConcurrentHashMap.newKeySet();
    /**
     * Pre-rolled loot keyed by goblin UUID, present only for goblins that got a variant; each path
     * that stops tracking a goblin also removes its entry.
     */
    private final Map<UUID, NonNullList<ItemStack>> mobDrops = new ConcurrentHashMap<>();
    /**
     * A LinkedHashMap, so goblins spawn, and offsets are saved, in the order the map given to
     * setSpawnOffsets iterated.
     */
    private final Map<String, BlockPos> spawnOffsets = new LinkedHashMap<>();

    private WeightedList<DragonRoomControllerTileEntity.GoblinVariant> goblinVariants = new WeightedList<>();
    /**
     * Origin that every spawn offset is added to; it is also where the controller block entity is
     * looked up.
     */
    private BlockPos controllerPos = BlockPos.f_121853_;
    private int maxWaves = 4;

    private int currentWave = 0;
    private int killsThisWave = 0;
    private int spawnedThisWave = 0;
    /**
     * Equals the wave number once a wave starts, so wave 3 needs 3 kills.
     */
    private int requiredKills = 0;
    private double currentHealth = 0;
    /**
     * Highest total seen by onTick; it only grows and is not reset between waves.
     */
    private double totalHealth = 0;
    private ServerLevel attachedWorld;
    /**
     * Counts kills across all waves, unlike killsThisWave, which startNextWave resets.
     */
    private int killedMobs = 0;

    public void setControllerPos(BlockPos pos) {
        this.controllerPos = pos == null ? BlockPos.f_121853_ : pos;
    }

    public void setSpawnOffsets(Map<String, BlockPos> offsets) {
        this.spawnOffsets.clear();
        this.spawnOffsets.putAll(offsets);
    }

    public int getKilledMobs() {
        return this.killedMobs;
    }

    public void setMaxWaves(int maxWaves) {
        // A value of 0 or less becomes a single wave.
        this.maxWaves = Math.max(1, maxWaves);
    }

    public void setGoblinVariants(WeightedList<DragonRoomControllerTileEntity.GoblinVariant> variants) {
        this.goblinVariants = variants;
    }

    /**
     * Empty when the goblin had no variant or is no longer tracked.
     */
    public Optional<NonNullList<ItemStack>> getDropPool(UUID id) {
        return Optional.ofNullable(this.mobDrops.get(id));
    }

    public boolean hasActiveWave() {
        // Wave 0 means no wave has started, so nothing is active.
        return this.currentWave > 0 && this.killsThisWave < this.requiredKills;
    }

    /**
     * The wave cap is checked first; after the first wave, the next one also needs the kill quota
     * met and no tracked goblins left.
     */
    public boolean canStartNextWave() {
        if (this.currentWave >= this.maxWaves) return false;
        if (this.currentWave == 0) return true;
        return this.killsThisWave >= this.requiredKills && this.mobs.isEmpty();
    }

    /**
     * Returns the new wave number, or 0 when a wave cannot start. Example: after wave 2 is
     * cleared, currentWave becomes 3 and requiredKills becomes 3 before the goblins spawn.
     */
    public int startNextWave(ServerLevel world) {
        if (!this.canStartNextWave()) return 0;
        this.currentWave++;
        this.killsThisWave = 0;
        this.spawnedThisWave = 0;
        this.requiredKills = Math.max(1, this.currentWave);
        this.spawnWaveMobs(world);
        return this.currentWave;
    }

    /**
     * True when every goblin is gone but the quota is short, for example when goblins leave the
     * world without dying (the leave handler counts no kill), or when wave 3 has only two offsets
     * and so at most 2 kills.
     */
    public boolean cantContinue() {
        return this.mobs.isEmpty() && this.killsThisWave < this.requiredKills;
    }

    public boolean isFinished() {
        return this.currentWave >= this.maxWaves && this.killsThisWave >= this.requiredKills && this.mobs.isEmpty();
    }

    /**
     * Returns null without tracking anything if the entity type's factory yields nothing;
     * otherwise the UUID is tracked before scaling, and scaling happens only when the world
     * belongs to a vault.
     */
    public DragonTreasureGoblinEntity spawn(ServerLevel world, BlockPos pos) {
        DragonTreasureGoblinEntity goblin = ModEntities.DRAGON_TREASURE_GOBLIN
                .m_20600_(world, null, null, null, pos, MobSpawnType.SPAWNER, false, false);
        if (goblin == null) {
            VaultMod.LOGGER.error("Unable to spawn Treasure Goblin (Dragon spawner) because its factory returned null");
            return null;
        }
        goblin.m_21373_();
        this.mobs.add(goblin.m_142081_());
        VaultUtils.getVault(world).ifPresent(vault -> EntityScaler.scale(vault, goblin));
        return goblin;
    }

    /**
     * All three handlers are registered with this object as key, so CommonEvents.release(this) in
     * onDetach removes them together.
     */
    public void onAttach(ServerLevel world) {
        this.attachedWorld = world;
        // Fires for any entity in this world; untracked UUIDs are simply not found, and no kill is
        // counted.
        CommonEvents.ENTITY_LEAVE.register(this, event -> {
            if (event.getEntity().f_19853_ != world) return;
            UUID uuid = event.getEntity().m_142081_();
            this.mobs.remove(uuid);
            this.mobDrops.remove(uuid);
        });
        // Only entities carrying TAG_DRAGON_SUMMONED in this world pass; handleGoblinDeath then
        // requires a tracked goblin.
        CommonEvents.ENTITY_DEATH.register(this, data -> {
            LivingEntity entity = data.getEntityLiving();
            if (!entity.m_19880_().contains(TAG_DRAGON_SUMMONED)) return;
            if (entity.f_19853_ != world) return;
            this.handleGoblinDeath(world, entity, data);
        });
        // Unlike the other handlers, this checks neither world nor tag: any
        // DragonTreasureGoblinEntity damaged by a player gets the effect for 40 ticks at amplifier
        // 1.
        CommonEvents.ENTITY_HURT.register(this, event -> {
            Entity damageSource = event.getSource().m_7639_();
            if (damageSource instanceof ServerPlayer) {
                LivingEntity target = event.getEntityLiving();
                if (target instanceof DragonTreasureGoblinEntity goblin) {
                    goblin.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, true, false, false));
                }
            }
        });
    }

    /**
     * Wave counters are kept and goblins are left in the world; only tracking and drop pools are
     * dropped.
     */
    public void onDetach() {
        this.attachedWorld = null;
        CommonEvents.release(this);
        this.mobs.clear();
        this.mobDrops.clear();
    }

    /**
     * Example: goblins at 10 of 20 and 5 of 20 give currentHealth 15 and totalHealth 40; after one
     * dies the sum is 20, so totalHealth stays 40.
     */
    public void onTick(ServerLevel world) {
        this.mobs.removeIf(id -> {
            Entity entity = world.m_8791_(id);
            // Pruning comes first so the health sums below cover only goblins that are still
            // present.
            if (entity == null || !entity.m_6084_()) {
                this.mobDrops.remove(id);
                return true;
            }
            return false;
        });

        double total = 0;
        this.currentHealth = 0;
        for (UUID id : this.mobs) {
            Entity entity = world.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                this.currentHealth += living.m_21223_();
                total += living.m_21233_();
            }
        }
        if (total > this.totalHealth) {
            this.totalHealth = total;
        }
    }

    public double getCurrentHealth() {
        return this.currentHealth;
    }

    public double getTotalHealth() {
        return this.totalHealth;
    }

    public int getMobsAlive() {
        return this.mobs.size();
    }

    /**
     * Goblins that are not loaded cannot be found and are just forgotten; no kills are counted, so
     * the wave counters stay as they were.
     */
    public void removeAll(ServerLevel level) {
        this.mobs.forEach(uuid -> {
            Entity mob = level.m_8791_(uuid);
            if (mob != null) mob.m_142687_(Entity.RemovalReason.DISCARDED);
        });
        this.mobs.clear();
        this.mobDrops.clear();
    }

    /**
     * Spawns exactly one goblin per offset whatever the wave number; with no offsets, a started
     * wave spawns nothing.
     */
    private void spawnWaveMobs(ServerLevel world) {
        if (this.spawnOffsets.isEmpty()) return;
        // The controller is looked up once per wave; if it is missing, goblins still spawn but get
        // no path goal.
        DragonRoomControllerTileEntity controller = world.m_7702_(this.controllerPos) instanceof DragonRoomControllerTileEntity tile ? tile : null;
        for (Map.Entry<String, BlockPos> entry : this.spawnOffsets.entrySet()) {
            // Offsets are relative to the controller: a controller at (100, 64, 100) and offset
            // (3, 0, -2) give (103, 64, 98).
            BlockPos spawnPos = this.controllerPos.m_142082_(
                    entry.getValue().m_123341_(),
                    entry.getValue().m_123342_(),
                    entry.getValue().m_123343_()
            );
            DragonTreasureGoblinEntity goblin = this.spawn(world, spawnPos);
            // A failed spawn ends the whole wave here, so spawnedThisWave counts only the goblins
            // that did spawn.
            if (goblin == null) return;
            DragonRoomControllerTileEntity.GoblinVariant variant = this.selectVariant(world).orElse(null);
            if (variant != null) this.applyVariantData(goblin, variant);
            goblin.m_19880_().add("no_champion");
            // The death handler ignores entities without this tag.
            goblin.m_19880_().add(TAG_DRAGON_SUMMONED);
            if (controller != null) {
                String pathKey = null;
                // The path node must be the block entity at the spawn position itself; only then
                // does the goblin get a path goal.
                if (world.m_7702_(spawnPos) instanceof DragonPathNodeBlockEntity node) {
                    pathKey = node.getPathKey();
                }
                if (pathKey != null) {
                    controller.createPathGoal(goblin, spawnPos, pathKey)
                            .ifPresent(goal -> goblin.addCustomGoal(1, goal));
                }
            }
            if (variant != null) {
                this.mobDrops.put(goblin.m_142081_(), this.createDropPool(
                        VaultUtils.getVault(world).orElse(null),
                        variant.getDropLootTable()
                ));
            }
            this.spawnedThisWave++;
        }
    }

    /**
     * Each call takes one long from the world's random to seed a fresh JavaRandom for the weighted
     * pick.
     */
    private Optional<DragonRoomControllerTileEntity.GoblinVariant> selectVariant(ServerLevel world) {
        if (this.goblinVariants.isEmpty()) return Optional.empty();
        return this.goblinVariants.getRandom(JavaRandom.ofInternal(world.m_5822_().nextLong()));
    }

    /**
     * Returns an empty list outside a vault. The random is seeded from the vault seed on every
     * call, so goblins sharing a loot table in one vault get identical rolls.
     */
    private NonNullList<ItemStack> createDropPool(Vault vault, ResourceLocation lootTableId) {
        if (vault == null) return NonNullList.m_122779_();
        RandomSource random = JavaRandom.ofInternal(vault.get(Vault.SEED));
        NonNullList<ItemStack> loot = NonNullList.m_122779_();
        LootTableGenerator generator = new LootTableGenerator(
                vault.get(Vault.VERSION),
                VaultRegistry.LOOT_TABLE.getKey(lootTableId),
                0f
        );
        generator.generate(random);
        generator.getItems().forEachRemaining(lootStack -> loot.add(
                LootInitialization.initializeVaultLoot(lootStack, vault, null, random)
        ));
        return loot;
    }

    /**
     * First merges the variant's NBT over the goblin's saved NBT and loads it back, so its
     * top-level keys replace the goblin's own. Attribute overrides then need a vault, a controller
     * block entity at controllerPos and a non-null override list.
     */
    private void applyVariantData(DragonTreasureGoblinEntity goblin, DragonRoomControllerTileEntity.GoblinVariant variant) {
        variant.getEntityNbt().ifPresent(nbt -> {
            CompoundTag entityNbt = new CompoundTag();
            goblin.m_20240_(entityNbt);
            CompoundTag tag = nbt.m_6426_();
            tag.m_128431_().forEach(key -> entityNbt.m_128365_(key, Objects.requireNonNull(tag.m_128423_(key))));
            goblin.m_20258_(entityNbt);
        });

        Vault vault = VaultUtils.getVault(goblin.f_19853_).orElse(null);
        if (vault == null) return;
        JavaRandom random = JavaRandom.ofInternal(goblin.m_21187_().nextLong());
        UUID playerUuid = vault.get(Vault.OWNER);
        VaultDifficulty difficulty = WorldSettings.get(goblin.f_19853_).getPlayerDifficulty(playerUuid);
        if (!(goblin.m_183503_().m_7702_(this.controllerPos) instanceof DragonRoomControllerTileEntity)) return;
        if (variant.getAttributeOverrides() == null) return;

        variant.getAttributeOverrides().forEach(attributeOverride -> {
            // Overrides naming an unregistered attribute, or one the goblin lacks, are skipped.
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attributeOverride.name));
            if (attribute == null) return;
            AttributeInstance instance = goblin.m_21051_(attribute);
            if (instance == null) return;
            double value = attributeOverride.roll.get(random);
            // Only these two attributes are scaled by the owner's difficulty, by
            // getHeathMultiplier and getDamageMultiplier respectively; other rolls are used as
            // they are.
            if (instance.m_22099_() == Attributes.f_22276_) {
                value *= difficulty.getHeathMultiplier();
            } else if (instance.m_22099_() == Attributes.f_22281_) {
                value *= difficulty.getDamageMultiplier();
            }
            // Operation.valueOf throws IllegalArgumentException when the operator string names no
            // constant.
            instance.m_22125_(new AttributeModifier(
                    "Goblin Variant Modifier",
                    value,
                    AttributeModifier.Operation.valueOf(attributeOverride.operator)
            ));
        });
    }

    /**
     * The goblin is untracked before the counters go up, so a second death event for the same UUID
     * fails the contains check and is not counted twice.
     */
    private void handleGoblinDeath(ServerLevel world, LivingEntity entity, LivingDeathEvent event) {
        if (!(entity instanceof DragonTreasureGoblinEntity)) return;
        if (!this.mobs.contains(entity.m_142081_())) return;
        UUID uuid = entity.m_142081_();
        this.mobs.remove(uuid);
        this.mobDrops.remove(uuid);
        this.killsThisWave++;
        this.killedMobs++;
    }

    private final ListAdapter<ItemStack> ITEM_STACK_ADAPTER = Adapters.ofList(ArrayList::new, Adapters.ITEM_STACK);

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        ListTag mobsNbt = new ListTag();
        for (UUID uuid : this.mobs) {
            mobsNbt.add(StringTag.m_129297_(uuid.toString()));
        }
        nbt.m_128365_("mobs", mobsNbt);
        Adapters.DOUBLE.writeNbt(this.currentHealth).ifPresent(t -> nbt.m_128365_("currentHealth", t));
        Adapters.DOUBLE.writeNbt(this.totalHealth).ifPresent(t -> nbt.m_128365_("totalHealth", t));
        Adapters.INT.writeNbt(this.currentWave).ifPresent(t -> nbt.m_128365_("currentWave", t));
        Adapters.INT.writeNbt(this.killsThisWave).ifPresent(t -> nbt.m_128365_("killsThisWave", t));
        Adapters.INT.writeNbt(this.spawnedThisWave).ifPresent(t -> nbt.m_128365_("spawnedThisWave", t));
        Adapters.INT.writeNbt(this.requiredKills).ifPresent(t -> nbt.m_128365_("requiredKills", t));
        Adapters.INT.writeNbt(this.maxWaves).ifPresent(t -> nbt.m_128365_("maxWaves", t));
        Adapters.BLOCK_POS.writeNbt(this.controllerPos).ifPresent(t -> nbt.m_128365_("controllerPos", t));
        ListTag offsets = new ListTag();
        this.spawnOffsets.forEach((key, pos) -> {
            CompoundTag tag = new CompoundTag();
            Adapters.BLOCK_POS.writeNbt(pos).ifPresent(t -> tag.m_128365_("pos", t));
            tag.m_128359_("key", key);
            offsets.add(tag);
        });
        nbt.m_128365_("spawnOffsets", offsets);
        ListTag drops = new ListTag();
        this.mobDrops.forEach((uuid, items) -> {
            CompoundTag tag = new CompoundTag();
            // Stored as a UUID tag under "mob" and read back by m_128342_ in readNbt.
            tag.m_128362_("mob", uuid);
            ListTag itemsNbt = new ListTag();
            items.forEach(stack -> Adapters.ITEM_STACK.writeNbt(stack).ifPresent(itemsNbt::add));
            tag.m_128365_("items", itemsNbt);
            drops.add(tag);
        });
        nbt.m_128365_("mobDrops", drops);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.mobs.clear();
        ListTag mobsNbt = nbt.m_128437_("mobs", 8);
        for (int i = 0; i < mobsNbt.size(); i++) {
            // A malformed UUID string makes UUID.fromString throw, which aborts the rest of the
            // read.
            this.mobs.add(UUID.fromString(mobsNbt.m_128778_(i)));
        }
        this.currentHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("currentHealth")).orElse(0d);
        this.totalHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("totalHealth")).orElse(0d);
        this.currentWave = Adapters.INT.readNbt(nbt.m_128423_("currentWave")).orElse(0);
        this.killsThisWave = Adapters.INT.readNbt(nbt.m_128423_("killsThisWave")).orElse(0);
        this.spawnedThisWave = Adapters.INT.readNbt(nbt.m_128423_("spawnedThisWave")).orElse(0);
        // A missing key falls back to the same rule startNextWave uses: a saved wave 3 needs 3
        // kills.
        this.requiredKills = Adapters.INT.readNbt(nbt.m_128423_("requiredKills")).orElse(Math.max(1, this.currentWave));
        // Unlike setMaxWaves, no lower bound is applied to the loaded value.
        this.maxWaves = Adapters.INT.readNbt(nbt.m_128423_("maxWaves")).orElse(4);
        this.controllerPos = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("controllerPos")).orElse(BlockPos.f_121853_);
        this.spawnOffsets.clear();
        ListTag offsets = nbt.m_128437_("spawnOffsets", 10);
        for (Tag offsetTag : offsets) {
            if (offsetTag instanceof CompoundTag tag) {
                BlockPos pos = Adapters.BLOCK_POS.readNbt(tag.m_128423_("pos")).orElse(BlockPos.f_121853_);
                // If two entries share a key, the later one replaces the earlier.
                String key = tag.m_128461_("key");
                this.spawnOffsets.put(key, pos);
            }
        }
        this.mobDrops.clear();
        ListTag drops = nbt.m_128437_("mobDrops", 10);
        for (Tag dropTag : drops) {
            if (dropTag instanceof CompoundTag tag) {
                UUID uuid = tag.m_128342_("mob");
                ListTag items = tag.m_128437_("items", 10);
                NonNullList<ItemStack> stacks = NonNullList.m_122779_();
                for (Tag itemTag : items) {
                    Adapters.ITEM_STACK.readNbt(itemTag).ifPresent(stacks::add);
                }
                this.mobDrops.put(uuid, stacks);
            }
        }
    }
}
