/*
 * Drives a brazier-lighting goal. Each MONOLITH_UPDATE for this world reaches tickBrazier while
 * the goal is unfinished. tickBrazier advances the brazier's waves, then continues a running hold
 * or starts one when a runner is inside the ring radius. BrazierHold and BrazierWaves call back
 * through the Host methods here: hold time and wave size both come from the level's config entry
 * at the current HEAT, and onLit records the brazier. Once the count in LIT reaches TARGET,
 * isCompleted turns true. From then on the children are ticked, rendered and counted as active,
 * and brazier events are ignored.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.client.render.hud.BrazierHud;
import selnenor.vault.config.MonolithConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.core.vault.objective.brazier.BrazierHold;
import selnenor.vault.core.vault.objective.brazier.BrazierWaves;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.ClientboundBrazierTickerMessage;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Light TARGET braziers (monoliths): a runner inside a brazier's ring starts its BrazierHold, held
 * against its waves for the hold time of the vault's level and HEAT; each lit brazier adds one HEAT.
 * Once enough are lit the children (crate, victory) take over.
 */
public class MonolithObjective extends Objective implements BrazierHold.Host {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("monolith", Objective.class).with(Version.v1_0, MonolithObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Never set here. While it is unset, getOr reads it as 0, so an empty LIT already counts as
     * completed.
     */
    public static final FieldKey<Integer> TARGET = FieldKey.of("target", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Read through getHeat, so an unset value counts as 0.
     */
    public static final FieldKey<Integer> HEAT = FieldKey.of("heat", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Positions of lit braziers. onLit adds each position only once, so LIT's size is the lit
     * count that is compared with TARGET.
     */
    public static final FieldKey<PosList> LIT = FieldKey.of("lit", PosList.class)
            .with(Version.v1_0, CompoundAdapter.of(PosList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final ResourceLocation HUD = VaultMod.id("textures/gui/monolith/hud.png");
    /**
     * The HUD texture is 200 by 100. The bar frame is the 156 by 26 region at its top left, and
     * the channel fill sits in the 26-pixel row below it, starting at x 13 and 130 wide.
     */
    private static final int HUD_TEXTURE_WIDTH = 200;
    private static final int HUD_TEXTURE_HEIGHT = 100;
    private static final int HUD_WIDTH = 156;
    private static final int HUD_HEIGHT = 26;
    private static final int CHANNEL_START_X = 13;
    private static final int CHANNEL_WIDTH = 130;
    /**
     * A fixed id for the health modifier that applyMobPower adds.
     */
    private static final UUID MOB_POWER = UUID.fromString("b3c1e7a2-5d4f-4e08-9c6a-2f7d1a9e4b53");

    protected MonolithObjective() {
        this.set(LIT, new PosList());
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public static Optional<MonolithObjective> findInVault(Vault vault) {
        return vault.has(Vault.OBJECTIVES) ? vault.get(Vault.OBJECTIVES).findFirst(MonolithObjective.class) : Optional.empty();
    }

    public static MonolithConfig.LevelEntry levelEntryOf(Vault vault) {
        // A vault with no LEVEL falls back to the level 0 entry.
        return ModConfigs.MONOLITH.forLevel(vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : 0);
    }

    public static int runnerCount(Vault vault) {
        return vault.get(Vault.LISTENERS).getAll(Runner.class).size();
    }

    public int getHeat() {
        return this.getOr(HEAT, 0);
    }

    /** Mob Power: a vault mob scaled now gets max health × (1 + HEAT × mob health per heat), as the HUD shows. */
    public void applyMobPower(LivingEntity mob) {
        // At HEAT 0 no modifier is added. At HEAT 3 with 0.1 health per heat, the MULTIPLY_TOTAL
        // amount is 0.3 and max health becomes 1.3 times the base.
        if (this.getHeat() > 0) {
            mob.m_21051_(Attributes.f_22276_).m_22125_(new AttributeModifier(MOB_POWER, "monolith_heat",
                    this.getHeat() * ModConfigs.MONOLITH.getMobHealthPerHeat(), AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Health is then set to the new maximum, so the mob does not start damaged.
            mob.m_21153_(mob.m_21233_());
        }
    }

    public boolean isCompleted() {
        // Example: with TARGET 3, two lit braziers give false and a third gives true.
        return this.get(LIT).size() >= this.getOr(TARGET, 0);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // This event is not scoped to a world, so the world check drops other vaults' braziers.
        // After completion, braziers are no longer ticked from here.
        CommonEvents.MONOLITH_UPDATE.register(this, data -> {
            if (data.getWorld() != world || this.isCompleted()) {
                return;
            }

            this.tickBrazier(world, vault, data.getPos(), data.getEntity());
        });

        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    private void tickBrazier(VirtualWorld world, Vault vault, BlockPos pos, MonolithTileEntity tile) {
        // Waves advance first on every update, even for a brazier that is already lit or holding.
        BrazierWaves.tickWave(world, vault, tile, pos);
        if (tile.isLit()) {
            return;
        }

        if (tile.isHolding()) {
            BrazierHold.tick(world, vault, this, tile, pos);
            return;
        }

        // Distances are compared squared, measured to the block centre (+0.5). Radius 4 gives a
        // limit of 16, so a player 3 blocks away (9) counts as inside.
        double radius = ModConfigs.MONOLITH.getRingRadius();
        // Runners with no player present are skipped, and a player must be in this same world.
        boolean inside = vault.get(Vault.LISTENERS).getAll(Runner.class).stream()
                .flatMap(runner -> runner.getPlayer().stream())
                .anyMatch(player -> player.f_19853_ == world && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= radius * radius);

        if (inside) {
            BrazierHold.start(world, vault, this, tile, pos);
        }
    }

    @Override
    public double holdSeconds(Vault vault) {
        // HEAT goes up with each brazier lit, so later holds are computed from a higher HEAT.
        return levelEntryOf(vault).holdSecondsAt(this.getHeat());
    }

    @Override
    public int mobsPerWave(Vault vault) {
        // Depends on both HEAT and the number of runner listeners.
        return levelEntryOf(vault).mobsPerWave(this.getHeat(), runnerCount(vault));
    }

    @Override
    public void markWaveMob(Mob mob) {
    }

    /** Counts the brazier, raises HEAT by one and tells the vault who kindled it and its blessing, with any tier reached. */
    @Override
    public void onLit(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos pos, String lighterName) {
        // The contains check keeps a re-lit position from counting twice toward TARGET. HEAT below
        // still rises on every call.
        if (!this.get(LIT).contains(pos)) {
            this.get(LIT).add(pos.m_7949_());
        }

        // Tiers are looked up before and after the HEAT increment, so a tier is announced only on
        // the call that crosses into it.
        BrazierHeatTier before = ModConfigs.MONOLITH.tierAt(this.getHeat());
        this.set(HEAT, this.getHeat() + 1);
        BrazierHeatTier reached = ModConfigs.MONOLITH.tierAt(this.getHeat());
        // Without a blessing on the tile, no message is sent, even though the brazier has still
        // been counted.
        tile.getBlessing().ifPresent(blessing -> BrazierHold.sendToVault(vault, ClientboundBrazierTickerMessage.lit(lighterName, blessing,
                reached != before ? Optional.of(reached) : Optional.empty(), this.isCompleted()), true));
    }

    @Override
    public void onWentCold(VirtualWorld world, Vault vault, BlockPos pos) {
        BrazierHold.sendToVault(vault, ClientboundBrazierTickerMessage.wentCold(), false);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // Children tick only after completion.
        if (this.isCompleted()) {
            super.tickServer(world, vault);
        }
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // A runner whose priority for this objective is below zero gets this objective added to
        // it.
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        if (listener instanceof Runner && this.isCompleted()) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Before completion, only this objective is active and its children are not.
        if (!this.isCompleted()) {
            return objective == this;
        }

        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        // After completion the children draw first. If none of them drew, the brazier HUD is drawn
        // instead, and before completion it is the only thing drawn.
        if (this.isCompleted() && super.render(vault, matrixStack, window, partialTicks, player)) {
            return true;
        }

        BrazierHud.render(matrixStack, this.get(LIT).size(), this.getOr(TARGET, 0), this.getHeat());
        return true;
    }

    /**
     * Draws the bar frame with its two braziers (top row of HUD) and over it the lit share of the
     * channel from the row below, left to right.
     */
    @OnlyIn(Dist.CLIENT)
    public static void blitHudBar(PoseStack poseStack, float progress) {
        // Clamps progress to [0, 1]: 1.4 draws as 1 and -0.2 as 0.
        float share = Math.max(0.0F, Math.min(1.0F, progress));
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 0, HUD_WIDTH, HUD_HEIGHT, HUD_TEXTURE_WIDTH, HUD_TEXTURE_HEIGHT);
        // Example: a share of 0.5 copies Math.round(130 × 0.5) = 65 pixels of fill, starting at x
        // 13 of the row at v 26.
        GuiComponent.m_93133_(poseStack, CHANNEL_START_X, 0, CHANNEL_START_X, HUD_HEIGHT, Math.round(CHANNEL_WIDTH * share), HUD_HEIGHT,
                HUD_TEXTURE_WIDTH, HUD_TEXTURE_HEIGHT);
    }

    /**
     * Block positions, stored one after another in list order.
     */
    public static class PosList extends DataList<PosList, BlockPos> {
        public PosList() {
            super(new ArrayList<>(), Adapters.BLOCK_POS);
        }
    }
}
