package selnenor.vault.core.vault.time;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Completion;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.time.modifier.ClockModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The clock of a vault, in ticks. GLOBAL_TIME counts every tick of the running vault,
 * LOGICAL_TIME only the ticks while the clock is not PAUSED, and DISPLAY_TIME is the time shown,
 * moved by each kind of clock its own way (a timer counts down, a stopwatch counts up). An
 * INFINITE clock never moves its display time. Clock modifiers change the time once each. When
 * the time runs out, the runners still in the vault fail and the vault is finished.
 */
public abstract class TickClock extends DataObject<TickClock> implements ISupplierKey<TickClock> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Integer> GLOBAL_TIME = FieldKey.of("global_time", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> LOGICAL_TIME = FieldKey.of("logical_time", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> DISPLAY_TIME = FieldKey.of("display_time", Integer.class)
            .with(Version.v1_0, Adapters.INT, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Void> PAUSED = FieldKey.of("paused", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Void> VISIBLE = FieldKey.of("visible", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Void> INFINITE = FieldKey.of("infinite", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ClockModifier.List> MODIFIERS = FieldKey.of("modifiers", ClockModifier.List.class)
            .with(Version.v1_0, CompoundAdapter.of(ClockModifier.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected TickClock() {
        this.set(GLOBAL_TIME, 0);
        this.set(LOGICAL_TIME, 0);
        this.set(DISPLAY_TIME, 0);
        this.set(VISIBLE);
        this.set(MODIFIERS, new ClockModifier.List());
    }

    /**
     * The display time after one running tick.
     */
    protected abstract int tickTime(int time);

    public void addModifier(ClockModifier modifier) {
        this.get(MODIFIERS).add(modifier);
    }

    public void tickServer(VirtualWorld world, Vault vault) {
        this.modify(GLOBAL_TIME, time -> time + 1);

        for (ClockModifier modifier : this.get(MODIFIERS)) {
            modifier.tick(world, this);
        }

        if (this.has(PAUSED)) {
            return;
        }

        this.modify(LOGICAL_TIME, time -> time + 1);

        if (!this.has(INFINITE)) {
            boolean before = this.hasRunOut();
            this.modify(DISPLAY_TIME, this::tickTime);

            if (!before && this.hasRunOut()) {
                this.onRunOut(world, vault);
            }
        }
    }

    /**
     * Whether the clock has no time left.
     */
    protected abstract boolean hasRunOut();

    /**
     * The time is up: every runner who has not completed the vault fails and leaves it, and the
     * vault is finished.
     */
    protected void onRunOut(VirtualWorld world, Vault vault) {
        vault.ifPresent(Vault.LISTENERS, listeners -> {
            for (Runner runner : listeners.getAll(Runner.class)) {
                StatCollector stats = vault.has(Vault.STATS) ? vault.get(Vault.STATS).get(runner) : null;

                if (stats != null && stats.getCompletion() != Completion.COMPLETED) {
                    stats.set(StatCollector.COMPLETION, Completion.FAILED);
                }

                listeners.remove(world, vault, runner);
            }
        });

        vault.set(Vault.FINISHED);
    }

    /**
     * The colour the time is drawn in (ARGB).
     */
    protected int getTextColor(int time) {
        return 0xFFFFFFFF;
    }

    /**
     * The display time as minutes and seconds, or hours, minutes and seconds past an hour.
     */
    public static String format(int ticks) {
        int seconds = Math.abs(ticks) / 20;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        String text = hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60) : String.format("%02d:%02d", minutes, seconds % 60);
        return ticks < 0 ? "-" + text : text;
    }

    /**
     * Draws the display time centred on the pose's origin ("∞" for an infinite clock).
     */
    @OnlyIn(Dist.CLIENT)
    public void render(PoseStack poseStack) {
        if (!this.has(VISIBLE)) {
            return;
        }

        int time = this.get(DISPLAY_TIME);
        String text = this.has(INFINITE) ? "\u221e" : format(time);
        Minecraft minecraft = Minecraft.m_91087_();
        int width = minecraft.f_91062_.m_92895_(text);
        minecraft.f_91062_.m_92750_(poseStack, text, -width / 2.0F, 0.0F, this.getTextColor(time));
    }
}
