/*
 * Turns a bingo task into the board the HUD draws and gives each tile its look. Root builds the
 * board from the card's children. For each child it finds the tile's progress and the first Leaf
 * renderer in that child or its descendants, and takes the tile's text, icon, colour and clamped
 * progress from them. Leaf holds only data (a name template, an icon and a colour) and saves it to
 * bits, NBT and JSON, while Root does the drawing. Scrolling over the card changes which line the
 * viewer has picked, tracked per viewer UUID in the task.
 */
package selnenor.vault.task.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.client.render.hud.BingoBoardHud;
import selnenor.vault.client.render.hud.HudItemGoal;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.ProgressConfiguredTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.counter.SlidingTimedTargetTaskCounter;
import selnenor.vault.task.renderer.context.TaskRendererContext;
import selnenor.vault.task.util.TaskProgress;
import selnenor.vault.task.board.TaskTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a bingo card: the {@link Root} renderer sits on the card, a {@link Leaf} on each task a
 * tile can hold and gives it its name, icon and colour.
 */
public class BingoRenderer {
    /**
     * Title of every board built in onRender.
     */
    private static final String TITLE = "Bingo";
    /**
     * Default colour for tiles without a Leaf and for a Leaf with no saved colour.
     */
    private static final int WHITE = 0xFFFFFF;

    public static class Root extends TaskRenderer<BingoTask, TaskRendererContext> {

        /**
         * The expanded card shows while no screen is open and the bingo key is held; the compact
         * card otherwise.
         */
        @Override
        @OnlyIn(Dist.CLIENT)
        public void onRender(BingoTask task, TaskRendererContext context) {
            // The task object itself is handed to the board as its reset key.
            Object resetKey = task;
            BingoBoardHud.Board board = boardOf(task, resetKey, TITLE, context.getUuid());
            if (Minecraft.m_91087_().f_91080_ == null && ModKeybinds.openBingo.m_90857_()) {
                BingoBoardHud.BINGO.renderExpanded(context.getMatrices(), board);
            } else {
                BingoBoardHud.BINGO.renderCompact(context.getMatrices(), board);
            }
        }

        /** Scrolling picks the viewer's line to look at; the scroll is used whenever there is a viewer. */
        @Override
        public boolean onMouseScrolled(BingoTask task, double delta, TaskRendererContext context) {
            if (context.getUuid() == null) {
                return false;
            }
            // A negative delta steps the line forward by one; any other delta, zero included,
            // steps it back by one.
            task.progressBingoLine(context.getUuid(), delta < 0 ? 1 : -1);
            return true;
        }

        /** The card as the HUD board draws it, for the given viewer's picked line (the first line until one is picked). */
        @OnlyIn(Dist.CLIENT)
        public static BingoBoardHud.Board boardOf(BingoTask card, Object resetKey, String title, UUID viewer) {
            List<BingoBoardHud.Tile> tiles = new ArrayList<>();
            // Tiles stop at the smaller of grid size and child count: a 5 by 5 card with 20
            // children gives 20 tiles, and children past the 25th are not drawn.
            int count = Math.min(card.getWidth() * card.getHeight(), sizeOf(card));
            for (int i = 0; i < count; i++) {
                Task tile = card.getChild(i);
                boolean done = card.isCompleted(i);
                // Without progress in the tile, a completed tile counts as 1/1 and an open one as
                // 0/1.
                TaskProgress progress = TaskTargets.findProgress(tile).orElse(new TaskProgress(done ? 1 : 0, 1));
                // The total is at least 1, and the current is clamped into 0..total, or set to
                // total once done: a target of 40 with 55 counted shows 40/40, and a negative
                // count shows 0.
                int total = Math.max(1, progress.getTarget().intValue());
                int current = done ? total : Math.max(0, Math.min(total, progress.getCurrent().intValue()));
                Optional<Leaf> leaf = leafOf(tile);
                // Tiles with no Leaf get white and a null icon.
                int color = leaf.map(l -> l.color).orElse(WHITE);
                ResourceLocation icon = leaf.map(l -> l.icon).orElse(null);
                HudItemGoal.Target target = HudItemGoal.Target.texture(icon, color, current, total);
                tiles.add(new BingoBoardHud.Tile(target, new TextComponent(sentenceOf(card, i)), null, done));
            }
            int selected = viewer == null ? 0 : card.getSelectedBingoIndices().getOrDefault(viewer, 0);
            return new BingoBoardHud.Board(resetKey, title, card.getWidth(), card.getHeight(), tiles,
                    selected, card.getCompletedBingos());
        }

        /**
         * The tile's line of text: its leaf name with {n} as its target and the highlight
         * brackets taken out, e.g. "Defeat [{n} Horde mobs]" with 40 gives "Defeat 40 Horde mobs".
         */
        public static String sentenceOf(BingoTask card, int index) {
            Task tile = card.getChild(index);
            // Without a Leaf the tile's id is the name, or "Task" when the id is null.
            String name = leafOf(tile).map(l -> l.name).orElse(tile.getId() == null ? "Task" : tile.getId());
            // A tile with no progress shows 1 for {n}.
            int target = TaskTargets.findProgress(tile).map(p -> p.getTarget().intValue()).orElse(1);
            // Every "{n}" is replaced and every square bracket is removed, not only matched pairs.
            return name.replace("{n}", String.valueOf(target)).replace("[", "").replace("]", "");
        }

        /** The window, in ticks, of the first sliding timed counter in the tile; 0 without one. */
        public static long windowTicksOf(BingoTask card, int index) {
            // Checks the tile itself first, then its descendants in stream order, and takes the
            // first task whose counter is a sliding timed counter.
            return card.getChild(index).streamSelfAndDescendants()
                    .filter(task -> task instanceof ProgressConfiguredTask<?, ?> progressive
                            && progressive.getCounter() instanceof SlidingTimedTargetTaskCounter<?, ?>)
                    .map(task -> ((SlidingTimedTargetTaskCounter<?, ?>) ((ProgressConfiguredTask<?, ?>) task).getCounter())
                            .getConfig().getWindowTicks())
                    .findFirst()
                    .orElse(0);
        }

        /**
         * Counts the children one by one over what getChildren returns.
         */
        private static int sizeOf(BingoTask card) {
            int size = 0;
            for (Task ignored : card.getChildren()) {
                size++;
            }
            return size;
        }

        /**
         * The first Leaf in self-then-descendants order is used, so a Leaf on the tile itself
         * beats one on a child.
         */
        private static Optional<Leaf> leafOf(Task task) {
            return task.streamSelfAndDescendants()
                    .filter(child -> child.getRenderer() instanceof Leaf)
                    .map(child -> (Leaf) child.getRenderer())
                    .findFirst();
        }
    }

    /** The look of one task on a card: its name (with {n} for the target), icon and colour. */
    public static class Leaf extends TaskRenderer<Task, TaskRendererContext> {
        /**
         * Template for the tile's text; when null, the tile's id is used instead.
         */
        public String name;
        public ResourceLocation icon;
        public int color = WHITE;

        public Leaf() {
        }

        public Leaf(String name, ResourceLocation icon, int color) {
            this.name = name;
            this.icon = icon;
            this.color = color;
        }

        /** A leaf is drawn by its card's root. */
        @Override
        public void onRender(Task task, TaskRendererContext context) {
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            // The order is name, icon, colour, and readBits reads them back in the same order.
            Adapters.UTF_8.asNullable().writeBits(this.name, buffer);
            Adapters.IDENTIFIER.asNullable().writeBits(this.icon, buffer);
            Adapters.INT.writeBits(this.color, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            this.name = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
            this.icon = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
            // The colour falls back to white if none can be read.
            this.color = Adapters.INT.readBits(buffer).orElse(WHITE);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            // A null name or icon is left out of the tag, while the colour is always written.
            if (this.name != null) {
                nbt.m_128359_("name", this.name);
            }
            if (this.icon != null) {
                nbt.m_128359_("icon", this.icon.toString());
            }
            nbt.m_128405_("color", this.color);
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            this.name = nbt.m_128441_("name") ? nbt.m_128461_("name") : null;
            this.icon = nbt.m_128441_("icon") ? new ResourceLocation(nbt.m_128461_("icon")) : null;
            // Missing keys read back as a null name, a null icon and white.
            this.color = nbt.m_128441_("color") ? nbt.m_128451_("color") : WHITE;
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();
            if (this.name != null) {
                json.addProperty("name", this.name);
            }
            if (this.icon != null) {
                // The icon is stored as its string form and parsed back into a ResourceLocation by
                // readJson and readNbt.
                json.addProperty("icon", this.icon.toString());
            }
            json.addProperty("color", this.color);
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            JsonElement name = json.get("name");
            JsonElement icon = json.get("icon");
            JsonElement color = json.get("color");
            // Absent properties give null or white, the same as readNbt.
            this.name = name == null ? null : name.getAsString();
            this.icon = icon == null ? null : new ResourceLocation(icon.getAsString());
            this.color = color == null ? WHITE : color.getAsInt();
        }
    }
}
