// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.TextureStitchEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import java.util.Set;

public class TextureStitchEvent extends Event implements IModBusEvent {
    private final TextureAtlas map;

    public TextureStitchEvent(TextureAtlas map) {
        this.map = map;
    }

    public TextureAtlas getAtlas() {
        return this.map;
    }

    public static class Pre extends TextureStitchEvent {
        private final Set<ResourceLocation> sprites;

        public Pre(TextureAtlas map, Set<ResourceLocation> sprites) {
            super(map);
            this.sprites = sprites;
        }

        public boolean addSprite(ResourceLocation sprite) {
            return this.sprites.add(sprite);
        }
    }

    public static class Post extends TextureStitchEvent {
        public Post(TextureAtlas map) {
            super(map);
        }
    }
}
