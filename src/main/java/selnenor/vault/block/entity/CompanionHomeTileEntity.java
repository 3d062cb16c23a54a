/*
 * Keeps one companion item and a display colour for a placed home block, saves both, and ships
 * them to clients as the block's update tag. On the client the companion becomes a frozen
 * PetEntity for rendering, rebuilt on load, on change and lazily on first request. On the server
 * the static tick recomputes a 0 to 10 cooldown level at most once per cache period, and writes it
 * into the block state's COOLDOWN_PERCENT only when it differs. Cooldown readings sit in two
 * static caches keyed by companion UUID and shared by every home; setCompanion clears the entries
 * for the new companion.
 */
package selnenor.vault.block.entity;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;

import selnenor.vault.block.CompanionHomeBlock;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CompanionHomeTileEntity extends BlockEntity {
    private static final String COMPANION_TAG = "companion";
    private static final String COLOUR_TAG = "Colour";
    /**
     * Empty until set or loaded; an empty or non-companion item gives no render pet and a cooldown
     * level of 10.
     */
    private ItemStack companion = ItemStack.f_41583_;
    /**
     * Kept as is when a loaded tag has no colour entry.
     */
    private int colour = 16777215;
    @Nullable
    private PetEntity renderPet;

    // Cached cooldown percent, recalculated periodically in tick()
    private static final int COOLDOWN_CACHE_TICKS = 200; // 10 seconds
    private int cachedCooldownPercent = 0;
    /**
     * Game time at or after which tick recomputes; starting at 0 makes the first server tick
     * compute at once.
     */
    private long nextCooldownUpdate = 0;

    // Per-UUID cooldown caches, invalidated when setCompanion() is called
    private static final Cache<UUID, Integer> CACHE_TOTAL_COOLDOWN = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build();
    private static final Cache<UUID, Integer> CACHE_CURRENT_COOLDOWN = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build();

    public CompanionHomeTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.COMPANION_HOME_TILE_ENTITY, pos, state);
    }

    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Ensure renderPet is initialized on client when chunk reloads
        if (this.f_58857_ != null && this.f_58857_.m_5776_()) {
            updateRenderPet();
        }
    }

    public ItemStack getCompanion() {
        return this.companion;
    }

    public void setCompanion(ItemStack stack) {
        this.companion = stack;
        // Client-side: immediately update renderPet
        if (this.f_58857_ != null && this.f_58857_.m_5776_()) {
            updateRenderPet();
        } else if (this.f_58857_ != null) {
            // Server-side: mark tile entity as updated so block updates are sent immediately
            this.m_6596_();
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
        // Invalidate cooldown caches so values are recalculated with the new companion data
        java.util.UUID uuid = CompanionItem.getCompanionUUID(stack);
        if (uuid != null) {
            CACHE_CURRENT_COOLDOWN.invalidate(uuid);
            CACHE_TOTAL_COOLDOWN.invalidate(uuid);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing companion key reads as an empty compound, which loads as an empty stack.
        this.companion = ItemStack.m_41712_(tag.m_128469_(COMPANION_TAG));
        if (tag.m_128441_(COLOUR_TAG)) {
            this.colour = tag.m_128451_(COLOUR_TAG);
        }
        // Ensure renderPet is updated when NBT is loaded
        updateRenderPet();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(COMPANION_TAG, this.companion.serializeNBT());
        tag.m_128405_(COLOUR_TAG, this.colour);
    }

    public int getColour() {
        return this.colour;
    }

    public void setColour(int colour) {
        this.colour = colour;
        if (this.f_58857_ != null) {
            this.m_6596_();
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Nullable
    public PetEntity getRenderPet() {
        // Lazy initialization: if renderPet is null, try to create it from current companion
        if (this.renderPet == null && this.f_58857_ != null && this.f_58857_.m_5776_()) {
            updateRenderPet();
        }
        return this.renderPet;
    }

    private void updateRenderPet() {
        // Cleared first so that any early return leaves no pet from an earlier companion; it also
        // returns with none while the tile has no level, and onLoad and getRenderPet retry later
        // on the client.
        this.renderPet = null;
        Level level = this.m_58904_();
        if (level == null || this.companion.m_41619_() || !(this.companion.m_41720_() instanceof CompanionItem)) {
            return;
        }

        CompanionSeries series = CompanionItem.getPetSeries(this.companion);

        // Use PetEntity for all series
        EntityType<PetEntity> entityType = ModEntities.PET;
        PetEntity pet = new PetEntity(entityType, level);
        // The entity is created in the tile's level but not added to it here; it carries the
        // companion data for rendering.
        pet.setCompanionData(this.companion);

        // Freeze companion for rendering while placed
        pet.freezeForDisplay();

        // For LEGEND series, set the GameProfile from the player name
        if (series == CompanionSeries.LEGEND) {
            String playerName = CompanionItem.getPetName(this.companion);
            if (playerName != null && !playerName.isEmpty()) {
                // A LEGEND companion with a non-empty pet name gets a profile with that name and
                // no id; with no name, no profile is set.
                pet.setGameProfile(new GameProfile(null, playerName));
            }
        }

        this.renderPet = pet;
    }

    private EntityType<PetEntity> getEntityTypeForCompanion(CompanionSeries series, String petType) {
        return ModEntities.PET;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CompanionHomeTileEntity tile) {
        // Cooldown levels are computed only on the server; clients see them through the block
        // state.
        if (level.m_5776_()) {
            return;
        }
        long time = level.m_46467_();
        int cooldownPercent = tile.cachedCooldownPercent;

        // Update cache if expired
        if (time >= tile.nextCooldownUpdate) {
            // Scheduling from the current time means a tile first ticked at game time 5000
            // recomputes at 5000, 5200, 5400 and so on, reusing the cached value in between.
            tile.nextCooldownUpdate = time + COOLDOWN_CACHE_TICKS;
            cooldownPercent = tile.cachedCooldownPercent = tile.calculateCooldownPercent();
        }

        // Update block state if cooldown percent changed
        if (state.m_61143_(CompanionHomeBlock.COOLDOWN_PERCENT) != cooldownPercent) {
            level.m_7731_(pos, state.m_61124_(CompanionHomeBlock.COOLDOWN_PERCENT, cooldownPercent), 3);
        }
    }

    /**
     * Returns 10 with no companion, and 0 when it is off cooldown or its total is not positive.
     * Otherwise the current-to-total share is scaled to 1 through 10: 300 of 1200 seconds gives
     * 2.5, which rounds to 3, while 30 of 1200 rounds to 0 and is clamped up to 1.
     */
    private int calculateCooldownPercent() {
        int cooldownPercent = 10;
        ItemStack stack = this.getCompanion();
        if (!stack.m_41619_() && stack.m_41720_() instanceof selnenor.vault.item.CompanionItem) {
            if (!CompanionItem.isOnCooldown(stack)) {
                cooldownPercent = 0;
            } else {
                int currentCooldown = getCurrentCooldown(stack);
                int totalCooldown = getTotalCooldownSeconds(stack);

                if (totalCooldown > 0) {
                    // Calculate percent: currentCooldown / totalCooldown gives progress, then multiply by 10
                    cooldownPercent = Mth.m_14045_(Math.round((float) currentCooldown / (float) totalCooldown * 10.0F), 1, 10);
                } else {
                    cooldownPercent = 0;
                }
            }
        }
        return cooldownPercent;
    }

    // Cached accessors for cooldown values
    private int getCurrentCooldown(ItemStack stack) {
        java.util.UUID uuid = CompanionItem.getCompanionUUID(stack);
        if (uuid == null) {
            return 0;
        }

        // Check cache first
        Integer cached = CACHE_CURRENT_COOLDOWN.getIfPresent(uuid);
        if (cached != null) {
            return cached;
        }

        // Cache miss - read from the companion and cache for this UUID
        int currentCooldown = selnenor.vault.item.CompanionItem.getCurrentCooldown(stack);
        CACHE_CURRENT_COOLDOWN.put(uuid, currentCooldown);
        return currentCooldown;
    }

    private int getTotalCooldownSeconds(ItemStack stack) {
        java.util.UUID uuid = CompanionItem.getCompanionUUID(stack);
        if (uuid == null) {
            return 0;
        }

        // Check cache first
        Integer cached = CACHE_TOTAL_COOLDOWN.getIfPresent(uuid);
        if (cached != null) {
            return cached;
        }

        // Cache miss - calculate and cache for this UUID
        int base = selnenor.vault.item.CompanionItem.getBaseCooldown(stack);
        float cooldownMultiplier = ModConfigs.COMPANIONS.getCooldownMultiplier();
        // Minutes grow linearly with companion level from the base: base 10, multiplier 0.5 and
        // level 3 give 10 + round(10 × 0.5 × 2) = 20 minutes, cached as 1200 seconds. At level 1
        // the total equals the base.
        int totalMinutes = base + Math.round(base * cooldownMultiplier * (selnenor.vault.item.CompanionItem.getCompanionLevel(stack) - 1));
        int totalSeconds = totalMinutes * 60;
        CACHE_TOTAL_COOLDOWN.put(uuid, totalSeconds);
        return totalSeconds;
    }

    /**
     * Returns the same packet as getUpdatePacket, so both packet accessors carry the update tag
     * built above.
     */
    @Nullable
    public Packet m_183216_() {
        return (Packet) this.getUpdatePacket();
    }
}
