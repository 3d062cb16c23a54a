/*
 * Base type for a vault challenge curse. It holds a typed config, a populated flag and an optional
 * renderer, gives subclasses empty lifecycle hooks to override, and serializes itself to bits, NBT
 * and JSON. onPopulate sets the flag once, and the flag decides the saved layout: an unpopulated
 * curse writes its config fields flat at the top level, while a populated one nests them under
 * "config". The readers tell the two layouts apart only by whether that key exists. copy() clones
 * the curse through the bit encoding, and the nested Adapter maps type ids to subclass
 * constructors.
 */
package selnenor.vault.core.vault.challenge.curse;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.ChallengeCurseRenderer;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class ChallengeCurse<C extends ChallengeCurse.Config> implements ISerializable<CompoundTag, JsonObject> {
    /**
     * Final and set only by the constructor; the read methods fill this instance in place rather
     * than replacing it.
     */
    @Getter private final C config;

    @Getter @Setter
    private boolean populated;

    /**
     * Null means no renderer; getRenderer then returns ChallengeCurseRenderer.PASS instead.
     */
    private ChallengeCurseRenderer<?, ?> renderer;

    protected ChallengeCurse(C config) {
        this.config = config;
    }

    /**
     * Falls back to an empty string when the config has no display name, so callers never get
     * null.
     */
    public String getDisplayName() {
        String name = this.config.getDisplayName();
        return name != null ? name : "";
    }

    /**
     * Marks the curse populated and returns the previous flag value: the first call returns false
     * and every later call returns true, so subclasses can run one-time setup only on false.
     */
    public boolean onPopulate(RandomSource random, int vaultLevel) {
        boolean wasPopulated = this.isPopulated();
        this.setPopulated(true);
        return wasPopulated;
    }

    /**
     * The cast is unchecked and the caller chooses R, so asking for the wrong renderer type fails
     * with a ClassCastException where the result is assigned.
     */
    public <R extends ChallengeCurseRenderer<?, ?>> R getRenderer() {
        return this.renderer != null ? ((R) this.renderer) : (R) ChallengeCurseRenderer.PASS;
    }

    /**
     * Returns this for chaining; passing null brings back the PASS fallback.
     */
    public ChallengeCurse<C> setRenderer(ChallengeCurseRenderer<? super ChallengeCurse<C>, ?> renderer) {
        this.renderer = renderer;
        return this;
    }

    /**
     * These hooks do nothing here; subclasses override only the events they handle.
     */
    public void onAttach(ServerLevel world, ChallengeManager manager) {}
    public void onDetach(ServerLevel world, ChallengeManager manager) {}
    public void onTick(ServerLevel world, ChallengeManager manager) {}
    public void onPlayerEnter(ServerLevel world, ChallengeManager manager, ServerPlayer player) {}
    public void onPlayerLeave(ServerLevel world, ChallengeManager manager, ServerPlayer player) {}
    public void onVaultStart(ServerLevel world, ChallengeManager manager, Vault vault) {}
    public void onVaultEnd(ServerLevel world, ChallengeManager manager, Vault vault) {}

    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        // This assignment relies on getRenderer's unchecked cast to view the stored renderer with
        // this curse and ChallengeRenderContext as its types.
        ChallengeCurseRenderer<ChallengeCurse<C>, ChallengeRenderContext> curseRenderer = this.getRenderer();
        curseRenderer.onRender(this, context);
    }

    /**
     * Clones by writing this curse through the CHALLENGE_CURSE adapter into an empty buffer and
     * reading it back, so only state that writeBits emits survives the copy.
     */
    public <T extends ChallengeCurse<C>> T copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        Adapters.CHALLENGE_CURSE.writeBits(this, buffer);
        // Rewinds so the read starts at the data just written instead of after it.
        buffer.setPosition(0);
        // orElseThrow raises NoSuchElementException if the adapter yields no curse.
        return (T) Adapters.CHALLENGE_CURSE.readBits(buffer).orElseThrow();
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // This field order is the wire order: readBits must read the config, the populated flag
        // and the renderer in exactly this sequence.
        this.config.writeBits(buffer);
        Adapters.BOOLEAN.writeBits(this.populated, buffer);
        Adapters.CHALLENGE_CURSE_RENDERER.writeBits(this.renderer, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.config.readBits(buffer);
        // The flag is required, so a buffer without it throws instead of falling back to a
        // default.
        this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
        // An absent renderer is stored as null, which getRenderer maps to PASS.
        this.renderer = Adapters.CHALLENGE_CURSE_RENDERER.readBits(buffer).orElse(null);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Mirrors the two layouts of writeJson, but with NBT tags.
        return Optional.of(new CompoundTag())
                .map(nbt -> {
                    if(!this.populated) {
                        CompoundTag configNbt = this.config.writeNbt().orElseThrow();
                        configNbt.m_128431_().forEach(key -> nbt.m_128365_(key, Objects.requireNonNull(configNbt.m_128423_(key))));
                    }else {
                        nbt.m_128365_("config", this.config.writeNbt().orElseThrow());
                    }
                    // The renderer entry is written only when the adapter produces a value, so a
                    // null renderer leaves it out.
                    Adapters.CHALLENGE_CURSE_RENDERER.writeNbt(this.renderer).ifPresent(r -> nbt.m_128365_("renderer", r));
                    return nbt;
                });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // The "config" key is the only sign of populated state: a flat tag is read whole as the
        // config, and the curse comes back unpopulated.
        if (!nbt.m_128441_("config")) {
            this.config.readNbt(nbt);
            this.populated = false;
        } else {
            this.config.readNbt(nbt.m_128469_("config"));
            this.populated = true;
        }
        // A missing "renderer" entry, or one the adapter cannot read, leaves the renderer null.
        this.renderer = Optional.ofNullable(nbt.m_128423_("renderer"))
                .flatMap(tag -> Adapters.CHALLENGE_CURSE_RENDERER.readNbt(tag))
                .orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Example: with displayName "Ash" and no renderer output, an unpopulated curse writes
        // {"displayName":"Ash"} and a populated one writes {"config":{"displayName":"Ash"}}.
        return Optional.of(new JsonObject())
                .map(json -> {
                    if(!this.populated) {
                        JsonObject configJson = this.config.writeJson().orElseThrow();
                        // Each config entry goes to the top level, so subclass fields added later
                        // land in the same object and can share keys with the config.
                        configJson.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
                    }else {
                        json.add("config", this.config.writeJson().orElseThrow());
                    }
                    Adapters.CHALLENGE_CURSE_RENDERER.writeJson(this.renderer).ifPresent(r -> json.add("renderer", r));
                    return json;
                });
    }

    @Override
    public void readJson(JsonObject json) {
        // Same rule as readNbt: the "config" key alone sets the populated flag.
        if (!json.has("config")) {
            this.config.readJson(json);
            this.populated = false;
        } else {
            this.config.readJson(json.getAsJsonObject("config"));
            this.populated = true;
        }
        this.renderer = json.has("renderer")
                ? Adapters.CHALLENGE_CURSE_RENDERER.readJson(json.get("renderer")).orElse(null)
                : null;
    }

    /**
     * Settings shared by every curse; subclasses of this class append their own fields after
     * displayName in each format.
     */
    public static class Config implements ISerializable<CompoundTag, JsonObject> {
        @Nullable @Getter @Setter
        private String displayName;

        @Override
        public void writeBits(BitBuffer buffer) {
            // The nullable adapter lets a missing display name come back as null after the bit
            // round trip.
            Adapters.UTF_8.asNullable().writeBits(this.displayName, buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            this.displayName = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag())
                    .map(nbt -> {
                        // The key is left out when the adapter produces nothing for the value.
                        Adapters.UTF_8.asNullable().writeNbt(this.displayName).ifPresent(n -> nbt.m_128365_("displayName", n));
                        return nbt;
                    });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            // A missing "displayName" entry reads back as null whenever the adapter returns
            // nothing.
            this.displayName = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("displayName")).orElse(null);
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject())
                    .map(json -> {
                        Adapters.UTF_8.asNullable().writeJson(this.displayName).ifPresent(n -> json.add("displayName", n));
                        return json;
                    });
        }

        @Override
        public void readJson(JsonObject json) {
            this.displayName = Adapters.UTF_8.asNullable().readJson(json.get("displayName")).orElse(null);
        }
    }

    /**
     * Resolves curses by the ids registered below under the "type" key. Each entry pairs an id
     * with its class and a no-argument constructor reference, so every registered subclass must
     * provide such a constructor.
     */
    public static class Adapter extends TypeSupplierAdapter<ChallengeCurse<?>> {
        public Adapter() {
            super("type", true);
            this.register("player_stat", PlayerStatChallengeCurse.class, PlayerStatChallengeCurse::new);
            this.register("mob_effect", MobEffectChallengeCurse.class, MobEffectChallengeCurse::new);
            this.register("dummy", DummyChallengeCurse.class, DummyChallengeCurse::new);
            this.register("disable_trinket", DisableTrinketChallengeCurse.class, DisableTrinketChallengeCurse::new);
            this.register("disable_ability", DisableAbilityChallengeCurse.class, DisableAbilityChallengeCurse::new);
        }
    }
}
