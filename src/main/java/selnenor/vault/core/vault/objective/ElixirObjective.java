/*
 * Tracks one shared fill bar: addProgress raises CURRENT towards TARGET, clamping each gain to the
 * remaining gap and crediting it to the contributor in CONTRIBUTIONS. Each runner is enrolled on
 * tick. The first time a runner is seen in this server run, every ElixirTask in TASKS is started
 * for them; the in-memory started set tracks this and is cleared on init and release. Until
 * isFilled, only this objective is active and the children get no ticks; after that the superclass
 * takes part too. The client draws the bar from the HUD texture unless a filled bar's children
 * draw first.
 */
package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataMap;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.elixir.ElixirTask;
import selnenor.vault.core.vault.objective.elixir.OreElixirTask;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The party gathers elixir (TASKS say how: each runner earns ELIXIR per ore and so on) into one
 * bar. Once CURRENT reaches TARGET the bar is full and the children (the lodestone) take over.
 * CONTRIBUTIONS keeps what each runner put in.
 */
public class ElixirObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("elixir", Objective.class).with(Version.v1_0, ElixirObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Not set by the constructor. A missing TARGET reads as 0, which makes isFilled true at once.
     */
    public static final FieldKey<Integer> TARGET = FieldKey.of("target", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> CURRENT = FieldKey.of("current", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Disk only, so clients receive the bar values and contributions but not the tasks.
     */
    public static final FieldKey<ElixirTask.List> TASKS = FieldKey.of("tasks", ElixirTask.List.class)
            .with(Version.v1_0, CompoundAdapter.of(ElixirTask.List::new), DISK.all())
            .register(FIELDS);
    public static final FieldKey<Contributions> CONTRIBUTIONS = FieldKey.of("contributions", Contributions.class)
            .with(Version.v1_0, CompoundAdapter.of(Contributions::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final ResourceLocation HUD = VaultMod.id("textures/gui/elixir/hud.png");
    /**
     * The texture sheet is 200 by 100. The empty bar is the 130 by 26 region at its top-left, and
     * the filled bar is the same size directly below, at v = 26.
     */
    private static final int HUD_TEXTURE_WIDTH = 200;
    private static final int HUD_TEXTURE_HEIGHT = 100;
    private static final int HUD_BAR_WIDTH = 130;
    private static final int HUD_BAR_HEIGHT = 26;

    static {
        // Runs when the class loads, so OreElixirTask.KEY is in ElixirTask.REGISTRY before any
        // task list is built.
        ElixirTask.REGISTRY.register(OreElixirTask.KEY);
    }

    /** The runners whose tasks are started in this server run; started again after a reload. */
    private final Set<UUID> started = new HashSet<>();

    protected ElixirObjective() {
        this.set(TASKS, new ElixirTask.List());
        this.set(CONTRIBUTIONS, new Contributions());
        this.set(CURRENT, 0);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Also true when TARGET is absent or 0, since both sides then default to 0.
     */
    public boolean isFilled() {
        return this.getOr(CURRENT, 0) >= this.getOr(TARGET, 0);
    }

    /**
     * Pours elixir earned by the listener into the bar, up to the target.
     */
    public void addProgress(UUID listener, int amount, Vault vault) {
        // Zero or negative amounts and a full bar add nothing, so no contribution of zero or less
        // is ever recorded.
        if (amount <= 0 || this.isFilled()) {
            return;
        }

        // Clamps to the gap: with TARGET 100, CURRENT 95 and amount 10, added is 5, CURRENT
        // becomes 100 and the runner's share rises by 5.
        int added = Math.min(amount, this.getOr(TARGET, 0) - this.getOr(CURRENT, 0));
        this.set(CURRENT, this.getOr(CURRENT, 0) + added);
        // merge inserts a first share or adds to the existing one.
        this.get(CONTRIBUTIONS).merge(listener, added, Integer::sum);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Emptied so tasks are started again for each runner once the objective is initialised
        // after a load.
        this.started.clear();
        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        if (this.isFilled()) {
            super.tickServer(world, vault);
        }
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (!(listener instanceof Runner)) {
            return;
        }

        if (listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        // Set.add returns true only for an id not yet present, so tasks start once per runner per
        // server run.
        if (this.started.add(listener.getId())) {
            for (ElixirTask task : this.get(TASKS)) {
                task.initServer(world, vault, this, listener.getId());
            }
        }

        // Children see listeners only once the bar is full.
        if (this.isFilled()) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public void releaseServer() {
        this.get(TASKS).forEach(ElixirTask::releaseServer);
        this.started.clear();
        super.releaseServer();
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // While filling, children are never consulted.
        if (!this.isFilled()) {
            return objective == this;
        }

        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // Always drawn, so the full bar stays on screen when no child draws.
        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        if (this.isFilled() && super.render(vault, matrixStack, window, partialTicks, player)) {
            return true;
        }

        // Avoids division by zero: TARGET 0 becomes 1. CURRENT 50 of TARGET 200 gives a fill of
        // 0.25, capped at 1.
        int target = Math.max(1, this.getOr(TARGET, 0));
        float fill = Math.min(1.0F, this.getOr(CURRENT, 0) / (float) target);
        matrixStack.m_85836_();
        // Horizontally centres the 130-wide bar by taking half of what the window's m_85445_ value
        // leaves after the bar width, 8 down from the top.
        matrixStack.m_85837_((window.m_85445_() - HUD_BAR_WIDTH) / 2.0D, 8.0D, 0.0D);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, HUD);
        blitHudBar(matrixStack, fill);
        matrixStack.m_85849_();
        return true;
    }

    /**
     * Draws the empty bar (top row of HUD) and over it the filled share from the row below, left
     * to right.
     */
    @OnlyIn(Dist.CLIENT)
    public static void blitHudBar(PoseStack poseStack, float fill) {
        // Clamped again because this public method may be passed values outside 0 to 1.
        float share = Math.max(0.0F, Math.min(1.0F, fill));
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 0, HUD_BAR_WIDTH, HUD_BAR_HEIGHT, HUD_TEXTURE_WIDTH, HUD_TEXTURE_HEIGHT);
        // The filled width is rounded: a fill of 0.25 gives Math.round(32.5) = 33 pixels.
        GuiComponent.m_93133_(poseStack, 0, 0, 0, HUD_BAR_HEIGHT, Math.round(HUD_BAR_WIDTH * share), HUD_BAR_HEIGHT, HUD_TEXTURE_WIDTH, HUD_TEXTURE_HEIGHT);
    }

    /**
     * A UUID-to-int map read and written with the UUID and segmented-int adapters; the
     * CONTRIBUTIONS key saves it and sends it to clients.
     */
    public static class Contributions extends DataMap<Contributions, UUID, Integer> {
        public Contributions() {
            super(new HashMap<>(), Adapters.UUID, Adapters.INT_SEGMENTED_7);
        }
    }
}
