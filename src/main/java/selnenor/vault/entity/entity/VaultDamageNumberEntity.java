package selnenor.vault.entity.entity;

import selnenor.vault.client.render.healthbar.DamageNumberGroup;

import java.awt.Color;
import java.util.Locale;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A floating damage number. It drifts sideways and upward and fades out over its life (the
 * renderer interpolates dx, dy and fadeout between ticks); its colour follows its damage type's
 * group. A number shown only to one player is invisible to everyone else.
 */
public class VaultDamageNumberEntity extends Entity {

    public static final int LIFETIME_TICKS = 30;

    private float number;
    public DamageType color = DamageType.GENERIC;
    @Nullable
    private UUID shownTo;

    public float dx;
    public float prevDx;
    public float dy;
    public float prevDy;
    public float fadeout = 1.0F;
    public float prevFadeout = 1.0F;
    private double driftX;

    public VaultDamageNumberEntity(EntityType<? extends VaultDamageNumberEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.driftX = (this.f_19796_.nextDouble() - 0.5D) * 0.04D;
    }

    /** Sets what this number shows, and to whom (null: every player). */
    public void setup(float number, DamageType type, @Nullable UUID shownTo) {
        this.number = number;
        this.color = type;
        this.shownTo = shownTo;
    }

    public float getNumber() {
        return this.number;
    }

    public boolean canPlayerSee(@Nullable Player player) {
        return player != null && (this.shownTo == null || this.shownTo.equals(player.m_142081_()));
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.prevDx = this.dx;
        this.prevDy = this.dy;
        this.prevFadeout = this.fadeout;
        this.dx += this.driftX;
        this.dy += 0.05F * (1.0F - (float) this.f_19797_ / LIFETIME_TICKS);
        if (this.f_19797_ > LIFETIME_TICKS / 2) {
            this.fadeout = Math.max(0.0F, 1.0F - (float) (this.f_19797_ - LIFETIME_TICKS / 2) / (LIFETIME_TICKS / 2.0F));
        }
        if (this.f_19797_ >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.number = tag.m_128457_("Number");
        this.color = DamageType.fromName(tag.m_128461_("Type"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Number", this.number);
        tag.m_128359_("Type", this.color.name());
    }

    @Override
    public Packet<?> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** What kind of hit a number shows; each maps to a DamageNumberGroup for its colour. */
    public enum DamageType {
        GENERIC,
        PROJECTILE,
        EXPLOSION,
        FALL,
        DROWNING,
        JAVELIN,
        CRITICAL,
        GREED_PROC,
        MAGIC,
        AOE,
        AP,
        SMITE,
        SMITE_BASE,
        EFFECT,
        TOTEM,
        CHARMED,
        FIRE,
        FIRESHOT,
        GLACIAL,
        POISON,
        CHAINING,
        THORNS,
        REFLECT,
        DOT,
        COIN_TAILS,
        IMMUNE,
        CRYSTAL_PERFECT,
        CRYSTAL_SO_CLOSE,
        CRYSTAL_TOO_EARLY,
        CRYSTAL_WEAK,
        CRYSTAL_TOO_GREEDY,
        CRYSTAL_JACKPOT,
        CRYSTAL_EH;

        /** The type a plain hit of this source shows as. */
        public static DamageType fromDamageSource(DamageSource source) {
            String id = source.m_19385_();
            if ("fall".equals(id)) {
                return FALL;
            }
            if ("drown".equals(id)) {
                return DROWNING;
            }
            if ("thorns".equals(id)) {
                return THORNS;
            }
            if (source.m_19372_()) {
                return EXPLOSION;
            }
            if (source.m_19384_()) {
                return source.m_19360_() ? FIRESHOT : FIRE;
            }
            if (source.m_19360_()) {
                return PROJECTILE;
            }
            if (source.m_19387_()) {
                return MAGIC;
            }
            return GENERIC;
        }

        public static DamageType fromName(String name) {
            for (DamageType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return GENERIC;
        }

        /** The colour numbers of this type are drawn in, as the player set it for its group. */
        public Color getColour() {
            return new Color(DamageNumberGroup.of(this).getColor());
        }

        public Color getDefaultColorObject() {
            return new Color(DamageNumberGroup.of(this).getDefaultColor());
        }

        /** E.g. CRYSTAL_SO_CLOSE gives "Crystal So Close". */
        public String getFormattedName() {
            StringBuilder out = new StringBuilder();
            for (String word : this.name().split("_")) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
            return out.toString();
        }
    }
}
