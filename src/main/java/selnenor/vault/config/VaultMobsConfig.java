package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * How vault mobs are scaled with the vault level: from each level on, per entity type, attribute
 * values rolled between a minimum and a maximum and applied to the mob's base value; plus the pool
 * of mob types vault effects borrow stats from. An entity type without its own list uses the
 * "default" list.
 */
public class VaultMobsConfig extends Config {

    private static final ResourceLocation DEFAULT_KEY = new ResourceLocation("default");

    @Expose
    public LevelEntryList<Level> LEVEL_OVERRIDES;

    @Override
    public String getName() {
        return "vault_mobs";
    }

    @Override
    protected void reset() {
        this.LEVEL_OVERRIDES = new LevelEntryList<>();
        double[] health = {1.0, 1.5, 2.5, 4.0, 6.0};
        double[] damage = {1.0, 1.25, 1.75, 2.5, 3.5};
        int[] levels = {0, 25, 50, 75, 100};
        for (int i = 0; i < levels.length; i++) {
            Level level = new Level(levels[i]);
            List<AttributeScale> scales = new ArrayList<>();
            scales.add(new AttributeScale(Attributes.f_22276_.getRegistryName(), health[i], health[i] * 1.2, "multiply"));
            scales.add(new AttributeScale(Attributes.f_22281_.getRegistryName(), damage[i], damage[i] * 1.2, "multiply"));
            level.ATTRIBUTES.put(DEFAULT_KEY, scales);
            for (EntityType<?> type : ModEntities.VAULT_FIGHTER_TYPES) {
                level.MOB_POOL.add(new MobEntry(EntityType.m_20613_(type)), 1.0);
            }
            this.LEVEL_OVERRIDES.add(level);
        }
    }

    @Override
    protected boolean isValid() {
        return this.LEVEL_OVERRIDES != null && !this.LEVEL_OVERRIDES.isEmpty();
    }

    /** The settings for this level; below every entry, the lowest one. */
    public Level getForLevel(int level) {
        return this.LEVEL_OVERRIDES.getForLevel(level).orElseGet(() -> this.LEVEL_OVERRIDES.get(0));
    }

    /**
     * The attribute value a mob of this type gets at this level, from the given base value. Each
     * matching scale rolls its value with the world's random and applies it in list order; with no
     * matching scale the base comes back unchanged.
     */
    public static double scaledAttributeValue(Vault vault, ServerLevel world, int level, ResourceLocation type, Attribute attribute, double base) {
        VaultMobsConfig config = ModConfigs.VAULT_MOBS;
        if (config == null) {
            return base;
        }
        ResourceLocation attributeId = attribute.getRegistryName();
        double value = base;
        for (AttributeScale scale : config.getForLevel(level).scalesFor(type)) {
            if (attributeId != null && attributeId.equals(scale.NAME)) {
                value = scale.apply(value, world.f_46441_);
            }
        }
        return value;
    }

    /** Scales one attribute of the mob as if it were a mob of the given type. */
    public static void scaleAttributeAs(Vault vault, LivingEntity mob, int level, ResourceLocation type, Attribute attribute) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance == null || !(mob.f_19853_ instanceof ServerLevel world)) {
            return;
        }
        instance.m_22100_(scaledAttributeValue(vault, world, level, type, attribute, instance.m_22115_()));
        if (attribute == Attributes.f_22276_) {
            mob.m_21153_(mob.m_21233_());
        }
    }

    /** Scales every attribute the type's list names, as if the mob were of that type. */
    public static void scaleAs(Vault vault, LivingEntity mob, int level, ResourceLocation type) {
        VaultMobsConfig config = ModConfigs.VAULT_MOBS;
        if (config == null) {
            return;
        }
        List<Attribute> done = new ArrayList<>();
        for (AttributeScale scale : config.getForLevel(level).scalesFor(type)) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(scale.NAME);
            if (attribute != null && !done.contains(attribute)) {
                done.add(attribute);
                scaleAttributeAs(vault, mob, level, type, attribute);
            }
        }
    }

    public static class Level implements LevelEntryList.ILevelEntry {
        @Expose
        public int MIN_LEVEL;
        @Expose
        public Map<ResourceLocation, List<AttributeScale>> ATTRIBUTES = new LinkedHashMap<>();
        @Expose
        public WeightedList<MobEntry> MOB_POOL = new WeightedList<>();

        public Level(int minLevel) {
            this.MIN_LEVEL = minLevel;
        }

        @Override
        public int getLevel() {
            return this.MIN_LEVEL;
        }

        /** The scales of this entity type, else the default ones, else none. */
        public List<AttributeScale> scalesFor(ResourceLocation type) {
            List<AttributeScale> scales = this.ATTRIBUTES.get(type);
            if (scales == null) {
                scales = this.ATTRIBUTES.getOrDefault(DEFAULT_KEY, List.of());
            }
            return scales;
        }
    }

    /** An attribute value rolled between MIN and MAX and applied with OPERATOR (set, add, multiply). */
    public static class AttributeScale {
        @Expose
        public ResourceLocation NAME;
        @Expose
        public double MIN;
        @Expose
        public double MAX;
        @Expose
        public String OPERATOR;

        public AttributeScale(ResourceLocation name, double min, double max, String operator) {
            this.NAME = name;
            this.MIN = min;
            this.MAX = max;
            this.OPERATOR = operator;
        }

        public double apply(double base, Random random) {
            double rolled = this.MAX <= this.MIN ? this.MIN : this.MIN + random.nextDouble() * (this.MAX - this.MIN);
            if ("multiply".equalsIgnoreCase(this.OPERATOR)) {
                return base * rolled;
            } else if ("add".equalsIgnoreCase(this.OPERATOR)) {
                return base + rolled;
            } else if ("set".equalsIgnoreCase(this.OPERATOR)) {
                return rolled;
            }
            return base;
        }
    }

    public static class MobEntry {
        @Expose
        public ResourceLocation TYPE;

        public MobEntry(ResourceLocation type) {
            this.TYPE = type;
        }

        /** The entity type, or the first vault fighter when the id names none. */
        public EntityType<?> getType() {
            EntityType<?> type = ForgeRegistries.ENTITIES.getValue(this.TYPE);
            return type != null ? type : ModEntities.VAULT_FIGHTER_TYPES.get(0);
        }
    }
}
