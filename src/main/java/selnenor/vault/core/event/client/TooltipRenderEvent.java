/*
 * Defines the data passed to tooltip listeners in two shapes, Pre and Post, which share every
 * field through the abstract Data. The class adds no invoke of its own, so callers build a Pre or
 * a Post and hand it to the inherited invoke. Listeners tell the two apart with instanceof, or
 * register on a view made by filter(d -> d instanceof TooltipRenderEvent.Post). All fields are
 * final, so listeners only read them and draw; they cannot move or resize the tooltip.
 */
package selnenor.vault.core.event.client;

import selnenor.vault.core.event.Event;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Fired around drawing an item's tooltip: Pre before it is drawn, Post after, with where it was
 * drawn (x, y, width and height of the tooltip box).
 */
public class TooltipRenderEvent extends Event<TooltipRenderEvent, TooltipRenderEvent.Data> {
    public TooltipRenderEvent() {
    }

    protected TooltipRenderEvent(TooltipRenderEvent parent) {
        super(parent);
    }

    @Override
    public TooltipRenderEvent createChild() {
        return new TooltipRenderEvent(this);
    }

    /**
     * Abstract, so every invocation carries either a Pre or a Post.
     */
    public abstract static class Data {
        private final ItemStack itemStack;
        private final PoseStack poseStack;
        private final Font font;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final List<ClientTooltipComponent> components;

        protected Data(ItemStack itemStack, PoseStack poseStack, Font font, int x, int y, int width, int height) {
            // Without components the list is List.of(), an immutable empty list. So Pre always
            // reports no lines, and adding to its list throws UnsupportedOperationException.
            this(itemStack, poseStack, font, x, y, width, height, List.of());
        }

        protected Data(ItemStack itemStack, PoseStack poseStack, Font font, int x, int y, int width, int height,
                       List<ClientTooltipComponent> components) {
            // The caller's list is stored as passed, not copied, so later changes to it show
            // through getComponents.
            this.components = components;
            this.itemStack = itemStack;
            this.poseStack = poseStack;
            this.font = font;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public ItemStack getItemStack() {
            return this.itemStack;
        }

        public PoseStack getPoseStack() {
            return this.poseStack;
        }

        public Font getFont() {
            return this.font;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        /** The tooltip's lines as drawn, first line first. */
        public List<ClientTooltipComponent> getComponents() {
            return this.components;
        }
    }

    public static class Pre extends Data {
        public Pre(ItemStack itemStack, PoseStack poseStack, Font font, int x, int y, int width, int height) {
            super(itemStack, poseStack, font, x, y, width, height);
        }
    }

    /**
     * Only Post can carry the drawn lines; its short constructor leaves them empty, as Pre does.
     */
    public static class Post extends Data {
        public Post(ItemStack itemStack, PoseStack poseStack, Font font, int x, int y, int width, int height) {
            super(itemStack, poseStack, font, x, y, width, height);
        }

        public Post(ItemStack itemStack, PoseStack poseStack, Font font, int x, int y, int width, int height,
                    List<ClientTooltipComponent> components) {
            super(itemStack, poseStack, font, x, y, width, height, components);
        }
    }
}
