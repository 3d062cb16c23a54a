// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.ScreenEvent.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return this.screen;
    }

    /** Fired as a screen is built; a mod's listener added here is drawn and takes input as the screen's own. */
    public static class InitScreenEvent extends ScreenEvent {
        private final Consumer<GuiEventListener> add;

        public InitScreenEvent(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        /**
         * The listener only goes to the consumer given at construction. Forge's InitScreenEvent
         * also offers removeListener, getListenersList and a cancelable Pre subtype, and this stub
         * has none of them.
         */
        public void addListener(GuiEventListener listener) {
            this.add.accept(listener);
        }

        public static class Post extends InitScreenEvent {
            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen, add);
            }
        }
    }

    public static class DrawScreenEvent extends ScreenEvent {
        private final PoseStack poseStack;
        private final int mouseX;
        private final int mouseY;
        private final float partialTicks;

        public DrawScreenEvent(Screen screen, PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            super(screen);
            this.poseStack = poseStack;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTicks = partialTicks;
        }

        public PoseStack getPoseStack() {
            return this.poseStack;
        }

        public int getMouseX() {
            return this.mouseX;
        }

        public int getMouseY() {
            return this.mouseY;
        }

        public float getPartialTicks() {
            return this.partialTicks;
        }

        @Cancelable
        public static class Pre extends DrawScreenEvent {
            public Pre(Screen screen, PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                super(screen, poseStack, mouseX, mouseY, partialTicks);
            }
        }

        public static class Post extends DrawScreenEvent {
            public Post(Screen screen, PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                super(screen, poseStack, mouseX, mouseY, partialTicks);
            }
        }
    }

    public static class MouseInputEvent extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        public MouseInputEvent(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() {
            return this.mouseX;
        }

        public double getMouseY() {
            return this.mouseY;
        }
    }

    public static class MouseClickedEvent extends MouseInputEvent {
        private final int button;

        public MouseClickedEvent(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        public int getButton() {
            return this.button;
        }

        @Cancelable
        public static class Pre extends MouseClickedEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    public static class MouseReleasedEvent extends MouseInputEvent {
        private final int button;

        public MouseReleasedEvent(Screen screen, double mouseX, double mouseY, int button) {
            super(screen, mouseX, mouseY);
            this.button = button;
        }

        public int getButton() {
            return this.button;
        }

        @Cancelable
        public static class Pre extends MouseReleasedEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }

    public static class MouseScrollEvent extends MouseInputEvent {
        private final double scrollDelta;

        public MouseScrollEvent(Screen screen, double mouseX, double mouseY, double scrollDelta) {
            super(screen, mouseX, mouseY);
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return this.scrollDelta;
        }

        @Cancelable
        public static class Pre extends MouseScrollEvent {
            public Pre(Screen screen, double mouseX, double mouseY, double scrollDelta) {
                super(screen, mouseX, mouseY, scrollDelta);
            }
        }
    }

    public static class KeyboardKeyEvent extends ScreenEvent {
        private final int keyCode;
        private final int scanCode;
        private final int modifiers;

        public KeyboardKeyEvent(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() {
            return this.keyCode;
        }

        public int getScanCode() {
            return this.scanCode;
        }

        public int getModifiers() {
            return this.modifiers;
        }
    }

    public static class KeyboardKeyPressedEvent extends KeyboardKeyEvent {
        public KeyboardKeyPressedEvent(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen, keyCode, scanCode, modifiers);
        }

        @Cancelable
        public static class Pre extends KeyboardKeyPressedEvent {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }

    public static class KeyboardKeyReleasedEvent extends KeyboardKeyEvent {
        public KeyboardKeyReleasedEvent(Screen screen, int keyCode, int scanCode, int modifiers) {
            super(screen, keyCode, scanCode, modifiers);
        }

        @Cancelable
        public static class Pre extends KeyboardKeyReleasedEvent {
            public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
                super(screen, keyCode, scanCode, modifiers);
            }
        }
    }
}
