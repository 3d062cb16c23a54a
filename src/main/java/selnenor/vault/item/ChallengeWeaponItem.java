/*
 * Implements the Wild West duel hand cannon, an item whose data sits under one root compound and
 * binds it to a vault, a challenge, an owner and a round while tracking ammo against a max.
 * createWildWestHandCannon builds the stack, and bindOwner must set the owner before the server
 * lets it fire. Each shot spends one ammo and spawns an arrow that carries copies of those IDs in
 * its persistent data. projectileMatches and isWildWestProjectile later read those copies back
 * from an entity.
 */
package selnenor.vault.item;

import selnenor.vault.config.ChallengeWeaponsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSounds;
import selnenor.vault.world.data.ServerVaults;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ChallengeWeaponItem extends Item {
    /**
     * This is the key of the compound that holds all weapon data, both on the stack and on an
     * arrow. Every other TAG_ key lives inside it.
     */
    private static final String TAG_ROOT = "the_vault_challenge_weapon";
    private static final String TAG_VAULT_ID = "vault_id";
    private static final String TAG_CHALLENGE_ID = "challenge_id";
    private static final String TAG_OWNER_ID = "owner_id";
    private static final String TAG_AMMO = "ammo";
    private static final String TAG_MAX_AMMO = "max_ammo";
    /**
     * The bar width scales ammo into the range 0 to 13.
     */
    private static final int FULL_BAR_WIDTH = 13;
    private static final int AMMO_BAR_RGB = 0xD8A548;

    public ChallengeWeaponItem(ResourceLocation id, Properties properties) {
        super(properties);
        this.setRegistryName(id);
    }

    /**
     * Ammo is clamped to zero or more and stored as both current and max, so a new cannon shows a
     * full bar. No owner is set here, so the stack cannot fire until bindOwner runs.
     */
    public static ItemStack createWildWestHandCannon(UUID vaultId, UUID challengeId, int ammo, int round) {
        ItemStack stack = new ItemStack(ModItems.WILD_WEST_HAND_CANNON);
        CompoundTag tag = getOrCreateRoot(stack);
        tag.m_128359_("type", "wild_west_hand_cannon");
        tag.m_128362_(TAG_VAULT_ID, vaultId);
        tag.m_128362_(TAG_CHALLENGE_ID, challengeId);
        tag.m_128405_(TAG_AMMO, Math.max(0, ammo));
        tag.m_128405_(TAG_MAX_AMMO, Math.max(0, ammo));
        tag.m_128405_(TAG_ROUND, round);
        return stack;
    }

    public static void bindOwner(ItemStack stack, UUID ownerId) {
        if (!(stack.m_41720_() instanceof ChallengeWeaponItem)) return;
        getOrCreateRoot(stack).m_128362_(TAG_OWNER_ID, ownerId);
    }

    public static void setRound(ItemStack stack, int round) {
        if (!(stack.m_41720_() instanceof ChallengeWeaponItem)) return;
        getOrCreateRoot(stack).m_128405_(TAG_ROUND, round);
    }

    /**
     * Returns false for other items and for stacks without a challenge ID.
     */
    public static boolean belongsToChallenge(ItemStack stack, UUID challengeId) {
        if (!(stack.m_41720_() instanceof ChallengeWeaponItem)) return false;

        Optional<UUID> stackChallengeId = getUuid(stack, TAG_CHALLENGE_ID);
        return stackChallengeId.isPresent() && stackChallengeId.get().equals(challengeId);
    }

    /**
     * Only the presence of a challenge UUID is tested, through the non-creating accessor, so
     * checking an untagged entity adds nothing to it.
     */
    public static boolean isWildWestProjectile(Entity entity) {
        return entity != null && getExistingProjectileTag(entity).m_128403_(TAG_CHALLENGE_ID);
    }

    /**
     * All three UUIDs must be present before they are compared. The round has no presence check
     * and a missing one reads as 0, so an untagged round matches round 0.
     */
    public static boolean projectileMatches(Entity entity, UUID vaultId, UUID challengeId, UUID ownerId, int round) {
        if (entity == null) return false;

        CompoundTag tag = getExistingProjectileTag(entity);
        return tag.m_128403_(TAG_VAULT_ID)
                && tag.m_128403_(TAG_CHALLENGE_ID)
                && tag.m_128403_(TAG_OWNER_ID)
                && tag.m_128342_(TAG_VAULT_ID).equals(vaultId)
                && tag.m_128342_(TAG_CHALLENGE_ID).equals(challengeId)
                && tag.m_128342_(TAG_OWNER_ID).equals(ownerId)
                && tag.m_128451_(TAG_ROUND) == round;
    }

    /**
     * The client side always passes, so firing, ammo use and cooldown happen only on the server.
     * Ownership and vault binding are checked first, then ammo. Either failure shows an action-bar
     * message and leaves the stack untouched.
     */
    @Nonnull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(@Nonnull Level world, @Nonnull Player player, @Nonnull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (!canUse(stack, serverPlayer)) {
            serverPlayer.m_5661_(new TextComponent("This weapon belongs to another duel.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        int ammo = getAmmo(stack);
        if (ammo <= 0) {
            serverPlayer.m_5661_(new TextComponent("The hand cannon is empty.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Falls back to built-in values when the challenge weapons config is not loaded.
        ChallengeWeaponsConfig.Entry config = ModConfigs.CHALLENGE_WEAPONS == null
                ? new ChallengeWeaponsConfig.Entry(9, 8, 3.0F)
                : ModConfigs.CHALLENGE_WEAPONS.getWildWestHandCannon();

        // The cooldown is set and ammo is taken before the arrow spawns. For example, a stack with
        // ammo 1 drops to 0, and the next use stops at the empty check.
        player.m_36335_().m_41524_(this, config.getCooldownTicks());
        setAmmo(stack, ammo - 1);
        this.shoot(serverPlayer, stack, config);

        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * The owner, vault and challenge IDs must all be present, so a stack that never went through
     * bindOwner is refused. The owner must be this player, and the vault found for the player's
     * current level must carry the stored vault ID. The challenge ID is required but never
     * compared.
     */
    private boolean canUse(ItemStack stack, ServerPlayer player) {
        Optional<UUID> ownerId = getUuid(stack, TAG_OWNER_ID);
        Optional<UUID> vaultId = getUuid(stack, TAG_VAULT_ID);
        Optional<UUID> challengeId = getUuid(stack, TAG_CHALLENGE_ID);
        if (ownerId.isEmpty() || vaultId.isEmpty() || challengeId.isEmpty()) return false;
        if (!ownerId.get().equals(player.m_142081_())) return false;

        Optional<Vault> vault = ServerVaults.get(player.m_183503_());
        return vault.isPresent() && vault.get().get(Vault.ID).equals(vaultId.get());
    }

    private void shoot(ServerPlayer player, ItemStack stack, ChallengeWeaponsConfig.Entry config) {
        Arrow arrow = new Arrow(player.f_19853_, player);
        // The arrow cannot be picked up, has a fixed base damage of 1.0 and is never critical.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_36781_(1.0);
        arrow.m_36762_(false);
        // Aims along the player's pitch and yaw with zero offset and zero inaccuracy, at the
        // configured speed.
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F,
                config.getProjectileSpeed(), 0.0F);

        // Each ID is copied only when the stack has it, so an arrow from an incomplete stack fails
        // projectileMatches.
        CompoundTag projectileTag = getProjectileTag(arrow);
        Optional<UUID> vaultId = getUuid(stack, TAG_VAULT_ID);
        Optional<UUID> challengeId = getUuid(stack, TAG_CHALLENGE_ID);
        Optional<UUID> ownerId = getUuid(stack, TAG_OWNER_ID);
        if (vaultId.isPresent()) {
            projectileTag.m_128362_(TAG_VAULT_ID, vaultId.get());
        }
        if (challengeId.isPresent()) {
            projectileTag.m_128362_(TAG_CHALLENGE_ID, challengeId.get());
        }
        if (ownerId.isPresent()) {
            projectileTag.m_128362_(TAG_OWNER_ID, ownerId.get());
        }
        projectileTag.m_128405_(TAG_ROUND, getRound(stack));

        player.f_19853_.m_7967_(arrow);
        // The pitch is 1 / (r * 0.4 + 0.8) with r in [0, 1), so it ranges from about 0.83 to 1.25.
        player.f_19853_.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.WILD_WEST_SHOOT, SoundSource.PLAYERS, 1.0F,
                1.0F / (player.m_21187_().nextFloat() * 0.4F + 0.8F));
    }

    @Override
    public void m_7373_(@Nonnull ItemStack stack, @Nullable Level world, @Nonnull List<Component> tooltip,
                                @Nonnull TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        if (!(stack.m_41720_() instanceof ChallengeWeaponItem)) {
            return;
        }

        tooltip.add(new TextComponent("Ammo: " + getAmmo(stack)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("Wild West duel weapon").m_130940_(ChatFormatting.GOLD));
    }

    @Override
    public boolean m_142522_(@Nonnull ItemStack stack) {
        return true;
    }

    /**
     * The divisor is the larger of the stored max and the current ammo, and never below 1, so a
     * missing max cannot divide by zero and ammo above max cannot overflow the bar. For example,
     * ammo 3 with max 6 gives round(13 * 3 / 6.0) = round(6.5) = 7.
     */
    @Override
    public int m_142158_(@Nonnull ItemStack stack) {
        int maxAmmo = Math.max(1, Math.max(getRoot(stack).m_128451_(TAG_MAX_AMMO), getAmmo(stack)));
        return Math.round(FULL_BAR_WIDTH * getAmmo(stack) / (float) maxAmmo);
    }

    @Override
    public int m_142159_(@Nonnull ItemStack stack) {
        return AMMO_BAR_RGB;
    }

    @Nonnull
    @Override
    public Rarity m_41460_(@Nonnull ItemStack stack) {
        return Rarity.UNCOMMON;
    }

    @Override
    public boolean m_5812_(@Nonnull ItemStack stack) {
        return true;
    }

    /**
     * A missing root reads back as a detached empty compound, so writes to it would be lost. An
     * empty root is therefore replaced with a new compound attached to the stack, which creates
     * the stack's tag if needed.
     */
    private static CompoundTag getOrCreateRoot(ItemStack stack) {
        if (!stack.m_41784_().m_128469_(TAG_ROOT).m_128456_()) {
            return stack.m_41784_().m_128469_(TAG_ROOT);
        }

        return createRoot(stack);
    }

    private static CompoundTag createRoot(ItemStack stack) {
        CompoundTag root = new CompoundTag();
        stack.m_41784_().m_128365_(TAG_ROOT, root);
        return root;
    }

    /**
     * This is read-only. A stack without a tag gets a throwaway compound, so the getters return 0
     * or no UUID instead of adding a tag.
     */
    private static CompoundTag getRoot(ItemStack stack) {
        return stack.m_41782_() ? stack.m_41784_().m_128469_(TAG_ROOT) : new CompoundTag();
    }

    /**
     * Attaches the root compound to the entity's persistent data when it is absent, so writes
     * persist.
     */
    private static CompoundTag getProjectileTag(Entity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.m_128441_(TAG_ROOT)) {
            persistent.m_128365_(TAG_ROOT, new CompoundTag());
        }
        return persistent.m_128469_(TAG_ROOT);
    }

    private static CompoundTag getExistingProjectileTag(Entity entity) {
        CompoundTag persistent = entity.getPersistentData();
        return persistent.m_128441_(TAG_ROOT) ? persistent.m_128469_(TAG_ROOT) : new CompoundTag();
    }

    private static Optional<UUID> getUuid(ItemStack stack, String key) {
        CompoundTag tag = getRoot(stack);
        return tag.m_128403_(key) ? Optional.of(tag.m_128342_(key)) : Optional.empty();
    }

    public static int getAmmo(ItemStack stack) {
        return getRoot(stack).m_128451_(TAG_AMMO);
    }

    /**
     * The value is clamped at zero.
     */
    private static void setAmmo(ItemStack stack, int ammo) {
        getOrCreateRoot(stack).m_128405_(TAG_AMMO, Math.max(0, ammo));
    }

    // Round of the duel the weapon is bound to.
    private static final String TAG_ROUND = "round";

    /**
     * Reads 0 when no round was stored, and shoot copies that 0 to the arrow.
     */
    private static int getRound(ItemStack stack) {
        return getRoot(stack).m_128451_(TAG_ROUND);
    }

}
