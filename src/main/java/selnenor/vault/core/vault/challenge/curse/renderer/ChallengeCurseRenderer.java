package selnenor.vault.core.vault.challenge.curse.renderer;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a curse on the HUD of the players in its challenge room. The base has no fields of its
 * own, so subclasses add theirs after calling the super methods. PASS draws nothing and stands in
 * for a curse without a renderer.
 */
public abstract class ChallengeCurseRenderer<T, C> implements ISerializable<CompoundTag, JsonObject> {
    public static final ChallengeCurseRenderer<Object, Object> PASS = new Pass();

    @OnlyIn(Dist.CLIENT)
    public abstract void onRender(T target, C context);

    @Override
    public void writeBits(BitBuffer buffer) {
    }

    @Override
    public void readBits(BitBuffer buffer) {
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return Optional.of(new JsonObject());
    }

    @Override
    public void readJson(JsonObject json) {
    }

    /**
     * Draws nothing.
     */
    public static class Pass extends ChallengeCurseRenderer<Object, Object> {
        @Override
        @OnlyIn(Dist.CLIENT)
        public void onRender(Object target, Object context) {
        }
    }

    /**
     * Picks the renderer type by the "type" key, as configs and saved curses name it.
     */
    public static class Adapter extends TypeSupplierAdapter<ChallengeCurseRenderer<?, ?>> {
        public Adapter() {
            super("type", true);
            this.register("pass", Pass.class, Pass::new);
            this.register("vignette", VignetteChallengeCurseRenderer.class, VignetteChallengeCurseRenderer::new);
        }
    }
}
