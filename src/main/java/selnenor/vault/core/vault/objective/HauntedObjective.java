/*
 * Tracks a "rage" value for a vault that rises on a server timer and falls when players in the
 * vault's world loot chests, mine generated vault ores or kill entities. Rage dropping to zero or
 * below sets the HAUNTED flag, and reaching the configured maximum sets CURSED; either flag stops
 * the timed increase. initServer registers the event handlers and spawns a guardian at the first
 * joining runner, and releaseServer must release the same events. All state lives in registered
 * data fields, some of which sync to the client so that render can draw the rage bar and a status
 * message.
 */
package selnenor.vault.core.vault.objective;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.config.HauntedObjectiveConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.TreasureGoblinEntity;
import selnenor.vault.entity.entity.guardian.AbstractGuardianEntity;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.EventPriority;

public class HauntedObjective extends Objective {
    
    /**
     * Deserialization builds instances through the empty protected constructor; create is the path
     * that seeds starting values for a new objective.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("haunted", Objective.class)
                .with(Version.v1_44, HauntedObjective::new);

    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    /**
     * The tick counter is saved to disk only, since the client never reads it.
     */
    public static final FieldKey<Integer> TICKS_ELAPSED = FieldKey.of("ticks_elapsed", Integer.class)
            .with(Version.v1_44, Adapters.INT_SEGMENTED_3, DISK.all())
            .register(FIELDS);

    /**
     * Rage and its maximum are also sent to the client because render divides one by the other to
     * size the bar.
     */
    public static final FieldKey<Float> RAGE = FieldKey.of("rage", Float.class)
            .with(Version.v1_44, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Holds the spawned guardian's id; it is nullable and its presence is what keeps initServer
     * from spawning a second guardian.
     */
    public static final FieldKey<UUID> ENTITY_ID = FieldKey.of("entity_id", UUID.class)
            .with(Version.v1_44, Adapters.UUID.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Float> MAX_RAGE = FieldKey.of("max_rage", Float.class)
            .with(Version.v1_44, Adapters.FLOAT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Void-typed keys act as flags: only their presence, tested with has, carries meaning.
     */
    public static final FieldKey<Void> HAUNTED = FieldKey.of("is_haunted", Void.class)
            .with(Version.v1_44, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Void> CURSED = FieldKey.of("is_cursed", Void.class)
            .with(Version.v1_44, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Per-source rage reductions, keyed by config type; these are disk-only because only the
     * server-side reduceRage reads them.
     */
    public static final FieldKey<HauntedValuesMap> HAUNTED_VALUE_ROLLS = FieldKey.of("haunted_value_rolls", HauntedValuesMap.class)
            .with(Version.v1_44, CompoundAdapter.of(HauntedValuesMap::new), DISK.all())
            .register(FIELDS);

    protected HauntedObjective() {

    }

    /**
     * Starts rage at zero with the tick counter reset; neither flag is set, so the timer in
     * tickServer begins raising rage straight away.
     */
    public static HauntedObjective create(HauntedValuesMap values, float maxRage) {
        HauntedObjective objective = new HauntedObjective();
        objective.set(TICKS_ELAPSED, 0);
        objective.set(RAGE, 0.0f);
        objective.set(MAX_RAGE, maxRage);
        objective.set(HAUNTED_VALUE_ROLLS, values);
        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Each handler first checks its vault or world by identity, so objectives in other vaults
        // that share CommonEvents ignore the event.
        CommonEvents.LISTENER_JOIN.register(this, data -> {
            if (data.getVault() != vault) return;
            if (!(data.getListener() instanceof Runner))
                return;
            if (has(ENTITY_ID)) return;

            // Spawn a single immortal guardian at the first runner that joins
            ((Runner) data.getListener()).getPlayer().ifPresent(player -> {
                AbstractGuardianEntity guardian = ModEntities.BASIC_BRUISER_GUARDIAN.m_20615_(world);

                if (guardian != null) {
                    guardian.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0);
                    guardian.m_7292_(new MobEffectInstance(ModEffects.IMMORTALITY, Integer.MAX_VALUE));
                    guardian.m_20331_(true);
                    guardian.m_21530_();
                    world.m_8847_(guardian);
                    this.set(ENTITY_ID, guardian.m_142081_());
                }

            });

        });

        // Reduction runs after chest loot is generated (post) and only for players whose level is
        // this vault's world.
        CommonEvents.CHEST_LOOT_GENERATION.post().register(this, data -> {
            if (data.getPlayer().f_19853_ != world) return;
            this.reduceRage(HauntedObjectiveConfig.Type.CHEST);
        });

        CommonEvents.PLAYER_MINE.register(this, EventPriority.LOW, data -> {
            if (data.getPlayer().f_19853_ != world) return;
            // Only generated VaultOreBlock states count, so ores that are placed by other means do
            // not lower rage.
            if(!(data.getState().m_60734_() instanceof VaultOreBlock && data.getState().m_61143_(VaultOreBlock.GENERATED))) return;

            this.reduceRage(HauntedObjectiveConfig.Type.ORE);
        });

        // A kill counts only when the damage source's causing entity is a Player; drops caused by
        // mobs or the environment are ignored.
        CommonEvents.ENTITY_DROPS.register(this, event -> {
            if (event.getEntity().f_19853_ != world) return;
            Entity attacker = event.getSource().m_7639_();

            if (!(attacker instanceof Player)) return;

            this.reduceRage(HauntedObjectiveConfig.Type.KILL);
        });


        // The handlers are registered before the superclass runs its own initialisation.
        super.initServer(world, vault);
    }

    @Override
    public void releaseServer() {
        CommonEvents.LISTENER_JOIN.release(this);
        CommonEvents.CHEST_LOOT_GENERATION.release(this);
        CommonEvents.PLAYER_MINE.release(this);
        CommonEvents.ENTITY_DROPS.release(this);
        super.releaseServer();
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // The counter increases once per server tick, and the modulo below uses it to schedule
        // rage growth.
        int ticksElapsed = this.get(TICKS_ELAPSED) + 1;
        this.set(TICKS_ELAPSED, ticksElapsed);

        // Rage below zero marks the objective haunted. From then on the 200-tick increase
        // below stops.
        if (get(RAGE) < 0.0f && !has(HAUNTED)) {
            set(HAUNTED);
        }

        // Every 200 ticks rage grows by 0.1 until a flag is set. For example, with max rage 0.3
        // the third step (tick 600) brings rage to about 0.3 and sets CURSED. Because the sum is a
        // float compared with >=, rounding can push the flag to a later step.
        if (ticksElapsed % 200 == 0) {
            if (!has(CURSED) && !has(HAUNTED)) {
                float newRage = get(RAGE) + 0.1f;
                if (newRage >= get(MAX_RAGE)) {
                    set(CURSED);
                }
                // Rage is stored even on the step that sets CURSED, so it can sit at or slightly
                // above the maximum.
                this.set(RAGE, newRage);
            }
        }



        super.tickServer(world, vault);
    }

    /**
     * Subtracts the configured amount for the source, and a type missing from the map subtracts 0.
     * For example, rage 0.5 with a CHEST value of 0.2 stores 0.3, while a value of 0.6 would reach
     * -0.1, which sets HAUNTED and leaves RAGE at 0.5.
     */
    private void reduceRage(HauntedObjectiveConfig.Type type) {
        if (!has(HAUNTED_VALUE_ROLLS)) return;

        float newRage = get(RAGE) - this.get(HAUNTED_VALUE_ROLLS).getOrDefault(type, 0.0f);
        if (newRage <= 0.0f) {
            set(HAUNTED);
        } else {
            set(RAGE, newRage);
        }
    }

    /**
     * Sets CURSED only when the stored id resolves in the given level to a TreasureGoblinEntity,
     * which is then switched to its attack goals; if the id is missing or the entity is another
     * type, nothing changes.
     */
    private void curse(ServerLevel level) {
        if (has(CURSED)) return;

        ifPresent(ENTITY_ID, id -> {
            Entity entity = level.m_8791_(id);

            if (entity instanceof TreasureGoblinEntity goblin) {
                this.set(CURSED);
                goblin.useAttackGoals();
            }
        });

    }

    /**
     * Apart from the early return, the id lookup runs an empty action, so a call changes no state.
     */
    private void haunt(ServerLevel level) {
        if (has(HAUNTED)) return;

        ifPresent(ENTITY_ID, id -> {});

    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {

    }



    public static final ResourceLocation HUD = VaultMod.id("textures/gui/haunted/hud.png");
    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        // HAUNTED takes precedence over the rage message. The run-away text needs rage strictly
        // above the maximum, so at exact equality the default hint still shows even though CURSED
        // is set.
        Component txt;

        if (has(HAUNTED)) {
            txt = new TextComponent("Find and kill the Goblin!").m_130940_(ChatFormatting.WHITE);
        } else {
            if (this.get(RAGE) > this.get(MAX_RAGE))
                txt = new TextComponent("You were unable to decrease the goblins rage! Run!").m_130940_(ChatFormatting.WHITE);
            else
                txt = new TextComponent("Loot, Kill Mobs, and Break Ores to reduce rage").m_130940_(ChatFormatting.WHITE);
        }

        int centerX = window.m_85445_() / 2;
        float scale = ModOptions.VAULT_OBJECTIVE_SIZE.getValue().floatValue();
        // Texture slot 0 is saved here so that it can be restored after drawing the HUD sheet.
        int baseTexture = RenderSystem.m_157203_(0);

        matrixStack.m_85836_();
        {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.m_157456_(0, HUD);

            // With rage 0.5 of a 1.0 maximum, progress is 0.5 and the fill is 15 + 65 = 80 texture
            // pixels wide.
            float cursedProgress = this.get(RAGE) / this.get(MAX_RAGE);

            // The bar is shifted left by 80 scaled units from the screen centre, then scaled, so
            // later offsets are in texture units.
            matrixStack.m_85837_(centerX - 80 * scale, 8 * scale, 0.0);
            matrixStack.m_85841_(scale, scale, scale);
            // Both blits read from a 200x50 sheet: the frame is the 200x26 region at v=0, and the
            // 10-pixel-high fill starts at v=28 and is drawn 8 units down.
            GuiComponent.m_93133_(matrixStack, 0, 0, 0, 0, 200, 26, 200, 50);
            GuiComponent.m_93133_(matrixStack, 0, 8, 0, 28, 15 + (int) (130 * cursedProgress), 10, 200, 50);
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.m_157453_(0, baseTexture);
        }
        matrixStack.m_85849_();

        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource source = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        matrixStack.m_85836_();
        {
            // Text is scaled by 0.6 of the user option, so the x position is divided by s to keep
            // the string centred in the scaled space.
            float s = 0.6F * scale;
            matrixStack.m_85841_(s, s, s);
            font.m_92733_(txt.m_7532_(), centerX / s - (float) font.m_92852_(txt) / 2.0F, 9 + 22, -1, true, matrixStack.m_85850_().m_85861_(), source, false, 0, LightmapHelper.getPackedFullbrightCoords());
            // The buffer is flushed before the pose is popped so the text draws with this
            // transform.
            source.m_109911_();
        }
        matrixStack.m_85849_();

        return true;
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Reports itself as active only when the vault asks about this exact instance.
        return objective == this;
    }

    /**
     * Serializes the enum keys by constant name, the same form that the NBT and JSON methods below
     * use.
     */
    public static final EnumAdapter<HauntedObjectiveConfig.Type> ADAPTER = Adapters.ofEnum(HauntedObjectiveConfig.Type.class, EnumAdapter.Mode.NAME);

    /**
     * Keys are stored by enum name in both NBT and JSON, and a write always yields a present
     * Optional, empty when the map has no entries.
     */
    public static class HauntedValuesMap extends DataMap<HauntedValuesMap, HauntedObjectiveConfig.Type, Float> implements ISerializable<CompoundTag, JsonObject> {


        public HauntedValuesMap() {
            super(new HashMap<>(), ADAPTER, Adapters.FLOAT);
        }


        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag tag = new CompoundTag();

            for (Map.Entry<HauntedObjectiveConfig.Type, Float> entry : this.entrySet()) {
                tag.m_128350_(entry.getKey().name(), entry.getValue());
            }

            return Optional.of(tag);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            // Reading visits every enum constant and only puts the keys that are present. Unknown
            // keys in the data are ignored, and existing entries are not cleared first.
            for (HauntedObjectiveConfig.Type type : HauntedObjectiveConfig.Type.values()) {
                if (nbt.m_128441_(type.name())) {
                    this.put(type, nbt.m_128457_(type.name()));
                }
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();

            for (Map.Entry<HauntedObjectiveConfig.Type, Float> entry : this.entrySet()) {
                json.addProperty(entry.getKey().name(), entry.getValue());
            }

            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            // JSON reading follows the NBT rules, and each present value is read as a float.
            for (HauntedObjectiveConfig.Type type : HauntedObjectiveConfig.Type.values()) {
                if (json.has(type.name())) {
                    this.put(type, json.get(type.name()).getAsFloat());
                }
            }
        }
    }
}
