package selnenor.vault.stash;

import selnenor.vault.VaultMod;
import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.TextUtil;
import selnenor.vault.www.Reward;
import selnenor.vault.www.RewardsManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The things cosmetic about the stash: the crate goes in a {@link Kind#MODEL} look, and its contents
 * fly around in a {@link Kind#PARTICLES} look. Looks are defined in the stash config, and a player
 * wears whichever one they last picked.
 */
public final class StashLooks {

    /** The tint value meaning "no change". */
    public static final int NO_TINT = 0xFF_FF_FF;

    public static final int MOST_VARIANTS = 5;

    public enum Kind {
        MODEL,
        PARTICLES;

        /**
         * Locale.ROOT keeps the result "model" or "particles" whatever the default locale is.
         * Forge keys and reward ids are built from this string.
         */
        public String serializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A look as the client needs to draw it: its identity, whether it is owned, and how to spell
     * out unlocking it for someone who does not own it yet.
     */
    public record LookView(
            Kind kind, String id, String name, String variant,
            int tint, String trail, boolean owned, boolean reward,
            String unlockText) {

        /**
         * Positional encoding: the order here must match read.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130068_(this.kind);
            buf.m_130070_(this.id);
            buf.m_130070_(this.name);
            buf.m_130070_(this.variant);
            buf.writeInt(this.tint);
            buf.m_130070_(this.trail);
            buf.writeBoolean(this.owned);
            buf.writeBoolean(this.reward);
            buf.m_130070_(this.unlockText);
        }

        public static LookView read(FriendlyByteBuf buf) {
            return new LookView(
                    buf.m_130066_(Kind.class),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readInt(),
                    buf.m_130277_(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130277_());
        }

        /** True if this look has a variant name. */
        public boolean hasVariant() {
            // An empty string means no variant. viewFor turns a null config variant into "".
            return !this.variant.isEmpty();
        }
    }

    /**
     * The looks sharing one name, each of them a variant of it.
     */
    public record LookFamily(String name, List<LookView> variants) {

        public boolean contains(String lookId) {
            return this.variants.stream().anyMatch(look -> look.id().equals(lookId));
        }

        public boolean hasSeveralVariants() {
            return this.variants.size() > 1;
        }

        /** How many of the variants this player owns. */
        public int ownedCount() {
            return (int) this.variants.stream().filter(LookView::owned).count();
        }

        public boolean anyReward() {
            return this.variants.stream().anyMatch(LookView::reward);
        }

        /** Whether every variant is a reward look. */
        public boolean allRewards() {
            return this.variants.stream().allMatch(LookView::reward);
        }

        /**
         * The variant to show by default: the one they are wearing, else one they own, else
         * the first, so there is always something to print on the button.
         */
        public LookView shownVariant(String appliedLookId) {
            for (var variant : this.variants) {
                if (variant.id().equals(appliedLookId)) {
                    return variant;
                }
            }
            // The variants list is never empty when built by familiesOf, so get(0) has an element
            // to return.
            return this.variants.stream().filter(LookView::owned).findFirst().orElse(this.variants.get(0));
        }
    }

    private StashLooks() {
    }

    /**
     * Groups {@code looks} of one kind into the families they belong to, preserving their order.
     */
    public static List<LookFamily> familiesOf(List<LookView> looks, Kind kind) {
        // LinkedHashMap keeps families in the order their name first appears. A later look with
        // the same name joins the earlier family even if other looks come in between.
        var byName = new LinkedHashMap<String, List<LookView>>();
        for (var look : looks) {
            if (look.kind() == kind) {
                byName.computeIfAbsent(look.name(), name -> new ArrayList<>()).add(look);
            }
        }
        var families = new ArrayList<LookFamily>();
        // Each family has at least one variant, because an entry exists only once a look has been
        // added to it.
        byName.forEach((name, variants) -> families.add(new LookFamily(name, List.copyOf(variants))));
        return families;
    }

    /**
     * The full name of a look: its variant before its name.
     */
    public static String fullName(VaultStashConfig.Look look) {
        // Variant "Gold" and name "Crate" give "Gold Crate". With no variant, only "Crate".
        return look.variant == null ? look.name : look.variant + " " + look.name;
    }

    public static List<VaultStashConfig.Look> looksOf(Kind kind) {
        return kind == Kind.MODEL ? ModConfigs.VAULT_STASH.getModelLooks()
                : ModConfigs.VAULT_STASH.getParticleLooks();
    }

    /** The look an id names, or the first one if none matches. */
    public static VaultStashConfig.Look findOrDefault(Kind kind, String id) {
        var looks = looksOf(kind);
        for (var look : looks) {
            if (look.id.equals(id)) {
                return look;
            }
        }
        // Throws if the config defines no looks of this kind, so each kind needs at least one
        // look.
        return looks.get(0);
    }

    public static boolean exists(Kind kind, String id) {
        return looksOf(kind).stream().anyMatch(look -> look.id.equals(id));
    }

    /**
     * The key a look is known by in Ascension Forge listings and rewards: its kind, a slash and
     * its id.
     */
    public static String forgeKey(Kind kind, String id) {
        // For example, MODEL and "gold" give "model/gold".
        return kind.serializedName() + "/" + id;
    }

    /** Whether this key names a look unlocked through the Ascension Forge. */
    public static boolean isForgeLook(String forgeKey) {
        // A key that names a look with any other unlock type gives false.
        for (var kind : Kind.values()) {
            for (var look : looksOf(kind)) {
                if (look.unlock.type == VaultStashConfig.UnlockType.FORGE
                        && forgeKey(kind, look.id).equals(forgeKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The kind of the look a {@link #forgeKey} names, if it names one at all. */
    public static Optional<Kind> kindOfForgeKey(String forgeKey) {
        for (var kind : Kind.values()) {
            // The slash is part of the prefix, so "modelx/a" matches no kind.
            if (forgeKey.startsWith(kind.serializedName() + "/")) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }

    /** The look id a {@link #forgeKey} names. */
    public static String idOfForgeKey(String forgeKey) {
        // Cuts at the first slash: "particles/a/b" gives "a/b". With no slash, indexOf is -1 and
        // the whole key comes back.
        return forgeKey.substring(forgeKey.indexOf('/') + 1);
    }

    /** The tint in the 0xRRGGBB form the packet carries; {@link #NO_TINT} for none. */
    public static int tintOf(VaultStashConfig.Look look) {
        int tint = VaultStashConfig.parseTint(look.tint);

        // Any negative result from parseTint counts as no tint.
        return tint < 0 ? NO_TINT : tint;
    }

    /** The trail particle to layer on top of the style, or an empty string for none. */
    public static String trailOf(VaultStashConfig.Look look) {
        return look.trail == null ? "" : look.trail;
    }

    /** The sound this style makes, or the default stash sound if the style names none or an unknown one. */
    public static SoundEvent openSoundOf(VaultStashConfig.Look look) {
        // A null sound name, or a location with no registered sound, falls back to the default
        // stash sound.
        var location = look.sound == null ? null : ResourceLocation.m_135820_(look.sound);
        var sound = location == null ? null
                : ForgeRegistries.SOUND_EVENTS.getValue(location);

        return sound == null ? ModSounds.VAULT_STASH_OPEN : sound;
    }

    /** Whether the player has whatever this look takes to use it. Authoritative: server side. */
    public static boolean owns(ServerPlayer player, Kind kind,
            VaultStashConfig.Look look) {
        // A switch expression over an enum must cover every constant, so a new UnlockType will not
        // compile until it has a case here and in unlockText. A DISCOVERY look with no discovery
        // is never owned.
        return switch (look.unlock.type) {
            case DEFAULT -> true;
            case DISCOVERY -> look.unlock.discovery != null && look.unlock.discovery.test(player);
            case FORGE -> VaultStash.of(player).hasForgedLook(forgeKey(kind, look.id));
            // The reward model id is "vault_stash/" plus the forge key, for example
            // "vault_stash/model/gold".
            case REWARD -> RewardsManager.getInstance().getRewardData(player.m_142081_())
                    .hasModel(Reward.ArmorPiece.VAULT_STASH, VaultMod.id("vault_stash/" + forgeKey(kind, look.id)));
        };
    }

    /** What unlocking this look looks like, in words. */
    public static String unlockText(Kind kind, VaultStashConfig.Look look) {
        return switch (look.unlock.type) {
            case DEFAULT -> "Everyone has it";
            case DISCOVERY -> look.unlock.discovery == null ? "" : look.unlock.discovery.getShortRequirement();
            // Uses the listing price if there is one; otherwise the text is just "Ascension
            // Forge".
            case FORGE -> forgePrice(kind, look.id).stream()
                    .mapToObj(cost -> "Ascension Forge, " + TextUtil.fullNumber(cost) + " Embers")
                    .findFirst().orElse("Ascension Forge");
            case REWARD -> "A Twitch drop";
        };
    }

    /** The price of the forge listing that sells this look, if one does. */
    public static OptionalInt forgePrice(Kind kind, String id) {
        var key = forgeKey(kind, id);

        // The first listing that sells this look sets the price.
        for (var listing : ModConfigs.ASCENSION_FORGE.getListings()) {
            if (key.equals(listing.stashLook())) {
                return OptionalInt.of(listing.cost());
            }
        }

        return OptionalInt.empty();
    }

    /**
     * The looks a player may choose from: every look, except reward looks the player does not own.
     */
    public static List<LookView> viewFor(ServerPlayer player) {
        var views = new ArrayList<LookView>();

        for (var kind : Kind.values()) {
            for (var look : looksOf(kind)) {
                final boolean owned = owns(player, kind, look);
                final boolean reward = (look.unlock.type == VaultStashConfig.UnlockType.REWARD);

                // Reward looks the player lacks are left out entirely rather than shown as locked.
                // Owned reward looks stay.
                if (reward && !owned) {
                    continue;
                }

                views.add(new LookView(kind, look.id, look.name,
                        look.variant == null ? "" : look.variant,
                        tintOf(look), trailOf(look), owned, reward,
                        unlockText(kind, look)));
            }
        }

        return views;
    }
}
