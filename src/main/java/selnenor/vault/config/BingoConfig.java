package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.config.entry.LevelEntryList;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.KillEntityTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.counter.TaskCounterPredicate;
import selnenor.vault.task.renderer.BingoRenderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Bingo cards by pool id, each a LevelEntryList of cards chosen by vault level.
 */
public class BingoConfig extends Config {

    @Expose
    public Map<ResourceLocation, LevelEntryList<BingoTask>> pools;

    @Override
    public String getName() {
        return "bingo";
    }

    /** A copy of the card for this level from the pool; empty for an unknown pool or level. */
    public Optional<BingoTask> generate(ResourceLocation pool, int level) {
        if (!this.pools.containsKey(pool)) {
            return Optional.empty();
        }
        return this.pools.get(pool).getForLevel(level).map(Task::copy);
    }

    @Override
    protected void reset() {
        this.pools = new LinkedHashMap<>();
        // The pool the bingo crystal draws its card from, holding one card of one task (the team
        // task config's horde kill task) from level 0, drawn by the bingo renderers.
        KillEntityTask killHordeMobs = new KillEntityTask(
                new KillEntityTask.Config(EntityPredicate.of("@horde", true).orElseThrow()),
                TaskCounter.ofTargetInt(IntRoll.ofConstant(40), TaskCounterPredicate.GREATER_OR_EQUAL_TO));
        killHordeMobs.setId("defeat_horde_mobs");
        killHordeMobs.setRenderer(new BingoRenderer.Leaf("Defeat [{n} Horde mobs]", VaultMod.id("textures/gui/mob_groups/horde.png"), 0xFF4444));
        BingoTask card = new BingoTask(new BingoTask.Config().addTask(0, killHordeMobs, 1));
        card.setRenderer(new BingoRenderer.Root());
        this.pools.put(VaultMod.id("default"), LevelEntryList.of(card));
    }
}
