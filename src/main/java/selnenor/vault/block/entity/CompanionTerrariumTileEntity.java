/*
 * Block entity holding up to four companion item stacks, a theme id and an owner, saved to and
 * read from NBT under "Companions", "ThemeId", "OwnerUUID" and "OwnerName". Each setter calls
 * markUpdated, which flags the entity and, on the side where m_5776_ is false, sends a block
 * update so the update tag and packet carry the new state. Where the level reports m_5776_, each
 * non-empty companion slot gets a cached PetEntity built from its stack; the cache is rebuilt on
 * set, on load and on tag read. The static tick runs only where m_5776_ holds and advances one
 * TerrariumPetMovement per slot. Each movement wanders its pet either inside a fixed interior
 * square or along breadth-first paths over a grid of walkable cells passed to
 * initializeWalkableData.
 */
package selnenor.vault.block.entity;

import com.mojang.authlib.GameProfile;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.item.CompanionSeries;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CompanionTerrariumTileEntity extends BlockEntity
{
    /**
     * Sizes all three per-slot arrays and every slot bounds check; TerrariumPetMovement's start
     * layout (slot < 2, slot % 2) assumes four slots, so a fifth slot would start on top of slot
     * 2.
     */
    public static final int MAX_COMPANIONS = 4;
    /**
     * Only the initial themeId; getThemeId may still report the config's default if this id is
     * unknown to the config.
     */
    private static final ResourceLocation DEFAULT_THEME = VaultMod.id("meadow");

    // Companion slots (4 max)
    private final ItemStack[] companions = new ItemStack[MAX_COMPANIONS];

    // Current theme
    private ResourceLocation themeId = DEFAULT_THEME;

    // Owner tracking
    @Nullable
    private UUID ownerUUID;
    private String ownerName = "";

    // Client-side render cache
    private final PetEntity[] renderPets = new PetEntity[MAX_COMPANIONS];
    /**
     * Filled for every slot in the constructor whatever the slot holds, so getPetMovement never
     * returns null for slots 0 to 3.
     */
    private final TerrariumPetMovement[] petMovements = new TerrariumPetMovement[MAX_COMPANIONS];

    public CompanionTerrariumTileEntity(BlockPos pos, BlockState state)
    {
        super(ModBlocks.COMPANION_TERRARIUM_TILE_ENTITY, pos, state);

        // Every slot starts as f_41583_ rather than null, so the m_41619_ calls elsewhere never
        // meet a null element.
        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            this.companions[i] = ItemStack.f_41583_;
            this.petMovements[i] = new TerrariumPetMovement(i);
        }
    }

    // ==================== Companion Management ====================

    public ItemStack getCompanion(int slot)
    {
        // Out-of-range slots give f_41583_ instead of throwing.
        if (slot >= 0 && slot < MAX_COMPANIONS)
        {
            return this.companions[slot];
        }

        return ItemStack.f_41583_;
    }

    public void setCompanion(int slot, ItemStack stack)
    {
        if (slot < 0 || slot >= MAX_COMPANIONS)
        {
            return;
        }

        // The stack reference is stored as passed; no copy is taken here.
        this.companions[slot] = stack;

        // Rebuilds the cached pet at once, because getRenderPet only builds when the cache is null
        // and would otherwise keep showing the previous stack's pet.
        if (this.f_58857_ != null && this.f_58857_.m_5776_())
        {
            this.updateRenderPet(slot);
        }

        this.markUpdated();
    }

    public int getCompanionCount()
    {
        int count = 0;

        for (ItemStack stack : this.companions)
        {
            if (!stack.m_41619_())
            {
                count++;
            }
        }

        return count;
    }

    public int getFirstEmptySlot()
    {
        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            if (this.companions[i].m_41619_())
            {
                return i;
            }
        }

        // -1 means all four slots hold a stack; callers must check for it before indexing.
        return -1;
    }

    // ==================== Theme ====================

    public ResourceLocation getThemeId()
    {
        // When the config is loaded and has no theme for the stored id, the config default is
        // reported; the stored field itself is left unchanged. With no config loaded, the stored
        // id is returned as is.
        if (ModConfigs.COMPANION_TERRARIUM != null && ModConfigs.COMPANION_TERRARIUM.getTheme(this.themeId).isEmpty())
        {
            return ModConfigs.COMPANION_TERRARIUM.getDefaultThemeId();
        }

        return this.themeId;
    }

    public void setThemeId(ResourceLocation themeId)
    {
        // No validation here; unknown ids are handled by the fallback in getThemeId.
        this.themeId = themeId;
        this.markUpdated();
    }

    // ==================== Owner ====================

    @Nullable
    public UUID getOwnerUUID()
    {
        return this.ownerUUID;
    }

    public String getOwnerName()
    {
        return this.ownerName;
    }

    public void setOwner(UUID uuid, String name)
    {
        this.ownerUUID = uuid;
        this.ownerName = name;
        this.markUpdated();
    }

    public boolean isOwner(UUID playerUUID)
    {
        // With no owner recorded, no player counts as owner.
        return this.ownerUUID != null && this.ownerUUID.equals(playerUUID);
    }

    // ==================== Render Pets ====================

    @Nullable
    public PetEntity getRenderPet(int slot)
    {
        if (slot < 0 || slot >= MAX_COMPANIONS)
        {
            return null;
        }

        // Lazy build on the m_5776_ side. If updateRenderPet declines the stack (not a
        // CompanionItem), the slot stays null and the build is retried on every call.
        if (this.renderPets[slot] == null && this.f_58857_ != null && this.f_58857_.m_5776_())
        {
            if (!this.companions[slot].m_41619_())
            {
                this.updateRenderPet(slot);
            }
        }

        if (this.renderPets[slot] != null && this.f_58857_ != null && this.f_58857_.m_5776_())
        {
            // Each call on the m_5776_ side advances the pet's animation tick by one, so calling
            // this more than once per frame for a slot speeds up that pet's animation.
            this.renderPets[slot].getFactory().getOrCreateAnimationData(this.renderPets[slot].m_142049_()).tick += 1.0;
        }

        return this.renderPets[slot];
    }

    public TerrariumPetMovement getPetMovement(int slot)
    {
        // Unlike the other slot accessors there is no bounds check; an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return this.petMovements[slot];
    }

    private void updateRenderPet(int slot)
    {
        // Cleared first so every early return below leaves the slot without a pet.
        this.renderPets[slot] = null;

        if (this.f_58857_ == null || this.companions[slot].m_41619_())
        {
            return;
        }

        if (!(this.companions[slot].m_41720_() instanceof CompanionItem))
        {
            return;
        }

        ItemStack companionStack = this.companions[slot];
        CompanionSeries series = CompanionItem.getPetSeries(companionStack);
        PetEntity pet = new PetEntity(ModEntities.PET, this.f_58857_);
        pet.setCompanionData(companionStack);

        // LEGEND companions get a GameProfile with a null id and the stored pet name, and only
        // when that name is non-empty.
        if (series == CompanionSeries.LEGEND)
        {
            String playerName = CompanionItem.getPetName(companionStack);

            if (playerName != null && !playerName.isEmpty())
            {
                pet.setGameProfile(new GameProfile(null, playerName));
            }
        }

        // Zero or fewer hearts puts the movement to sleep, so its tick only copies current to prev
        // and the pet stays in place. The flag is set only here, so it changes only when the pet
        // is rebuilt.
        boolean isRetired = CompanionItem.getCompanionHearts(companionStack) <= 0;
        this.petMovements[slot].sleeping = isRetired;
        this.renderPets[slot] = pet;
    }

    private void updateAllRenderPets()
    {
        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            this.updateRenderPet(i);
        }
    }

    // ==================== Persistence ====================

    private void markUpdated()
    {
        // Before a level is attached, the field change is kept but neither flagged nor sent.
        if (this.f_58857_ != null)
        {
            this.m_6596_();

            if (!this.f_58857_.m_5776_())
            {
                // Old and new state are passed the same, with flags 3, so the block update goes
                // out and the receiving side gets getUpdatePacket's data.
                this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            }
        }
    }

    /**
     * m_142466_ rebuilds pets only if a level is already attached; this covers a tag that was read
     * before that.
     */
    @Override
    public void onLoad()
    {
        super.onLoad();

        if (this.f_58857_ != null && this.f_58857_.m_5776_())
        {
            this.updateAllRenderPets();
        }
    }

    @Override
    public CompoundTag m_5995_()
    {
        // The update tag is the full saved data from m_183515_, so all four companions, theme and
        // owner travel together.
        return this.m_187482_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        // m_183216_ at the end of the class delegates to this method.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);

        // Type 10 selects compound elements; a missing key gives an empty list, which clears all
        // four slots below.
        ListTag companionList = tag.m_128437_("Companions", 10);

        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            // Entries past the fourth are ignored and missing ones become f_41583_. Because
            // m_183515_ writes all four slots, empty ones included, a save and read keep every
            // companion at its index.
            if (i < companionList.size())
            {
                this.companions[i] = ItemStack.m_41712_(companionList.m_128728_(i));
            }
            else
            {
                this.companions[i] = ItemStack.f_41583_;
            }
        }

        // An absent ThemeId keeps the current themeId rather than resetting it to DEFAULT_THEME.
        if (tag.m_128441_("ThemeId"))
        {
            this.themeId = new ResourceLocation(tag.m_128461_("ThemeId"));
        }

        // An absent OwnerUUID leaves any previous owner in place; the tag never clears it.
        if (tag.m_128403_("OwnerUUID"))
        {
            this.ownerUUID = tag.m_128342_("OwnerUUID");
        }

        // Read without a presence check, unlike ThemeId and OwnerUUID.
        this.ownerName = tag.m_128461_("OwnerName");

        if (this.f_58857_ != null && this.f_58857_.m_5776_())
        {
            this.updateAllRenderPets();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);

        ListTag companionList = new ListTag();

        // Empty slots are written too, so list position equals slot index on read.
        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            companionList.add(this.companions[i].serializeNBT());
        }

        tag.m_128365_("Companions", companionList);
        tag.m_128359_("ThemeId", this.themeId.toString());

        if (this.ownerUUID != null)
        {
            tag.m_128362_("OwnerUUID", this.ownerUUID);
        }

        tag.m_128359_("OwnerName", this.ownerName);
    }

    // ==================== Tick ====================

    public static void tick(Level level, BlockPos pos, BlockState state, CompanionTerrariumTileEntity tile)
    {
        // Movement and the pet's tick counter advance only where m_5776_ holds.
        if (!level.m_5776_())
        {
            return;
        }

        for (int i = 0; i < MAX_COMPANIONS; i++)
        {
            // A slot advances only when it has a stack and a built pet, so a non-CompanionItem
            // stack never moves.
            if (!tile.companions[i].m_41619_() && tile.renderPets[i] != null)
            {
                tile.petMovements[i].tick();
                tile.renderPets[i].f_19797_++;
            }
        }
    }

    // ==================== Movement Data ====================

    public static class TerrariumPetMovement
    {
        /**
         * Flat-mode targets fall in [0.3, 0.7) on both axes, in block-relative units with 0.5 at
         * the centre, matching the centre used by nbtToRenderX and nbtToRenderZ.
         */
        private static final float INTERIOR_MIN = 0.3F;
        private static final float INTERIOR_MAX = 0.7F;
        /**
         * Distance per moving tick; crossing the whole 0.4-wide interior takes about 100 ticks.
         */
        private static final float MOVE_SPEED = 0.004F;

        /**
         * prev values are overwritten at the start of every tick, so interpolation blends the last
         * tick's position with the current one.
         */
        float prevX;
        float prevZ;
        float currentX;
        float currentZ;
        float targetX;
        float targetZ;
        float bodyRotation;
        float animationPosition;
        /**
         * Ticks left before an idle pet starts its next move; it keeps counting down while
         * walking, but only idle pets wait on it.
         */
        int stateTimer;
        boolean walking;
        boolean sleeping;
        private final Random random;

        /**
         * The pathfinding fields below are meaningful only after initializeWalkableData has
         * received a non-empty list.
         */
        private boolean nbtPathfindingEnabled;
        private List<int[]> walkablePositionList;
        private Set<Long> walkablePositionSet;
        private List<int[]> currentPath;
        private int pathIndex;
        private double boundsMinX, boundsMaxX;
        private double boundsMinZ, boundsMaxZ;
        private double scale;
        private ResourceLocation initializedThemeId;

        TerrariumPetMovement(int slot)
        {
            // Fixed seed per slot (slot 1 gives 31344), so each slot wanders differently but
            // repeats the same sequence every time it is created.
            this.random = new Random((slot * 31337L) + 7L);
            // Start positions form a 2x2 square: slot 0 at (0.4, 0.4), 1 at (0.4, 0.6), 2 at (0.6,
            // 0.4), 3 at (0.6, 0.6).
            float baseX = slot < 2 ? 0.4F : 0.6F;
            float baseZ = slot % 2 == 0 ? 0.4F : 0.6F;
            this.prevX = baseX;
            this.currentX = baseX;
            this.prevZ = baseZ;
            this.currentZ = baseZ;
            this.targetX = baseX;
            this.targetZ = baseZ;
            // Initial idle of 40 to 99 ticks, so the pets do not all start moving together.
            this.stateTimer = this.random.nextInt(60) + 40;
            this.bodyRotation = this.random.nextFloat() * 360.0F;
        }

        public void initializeWalkableData(List<int[]> walkablePositions, double boundsMinX,
                                            double boundsMaxX, double boundsMinZ, double boundsMaxZ,
                                            double largestDimension, ResourceLocation themeId)
        {
            // Recorded before the empty check, so needsInitialization reports false for the same
            // theme even when the flat fallback was chosen, and that fallback is not retried each
            // frame.
            this.initializedThemeId = themeId;
            this.currentPath = null;
            this.pathIndex = 0;
            this.walking = false;

            // A null or empty list falls back to flat movement.
            if (walkablePositions == null || walkablePositions.isEmpty())
            {
                this.nbtPathfindingEnabled = false;
                return;
            }

            this.walkablePositionList = walkablePositions;
            // Packed keys give findPath constant-time membership tests.
            this.walkablePositionSet = new HashSet<>();

            for (int[] pos : walkablePositions)
            {
                this.walkablePositionSet.add(packXZ(pos[0], pos[1]));
            }

            this.boundsMinX = boundsMinX;
            this.boundsMaxX = boundsMaxX;
            this.boundsMinZ = boundsMinZ;
            this.boundsMaxZ = boundsMaxZ;
            // Fits the grid into 0.875 of the block width. For example, a largest dimension of 7
            // gives 0.125 per cell, so seven cells span 0.875 centred on 0.5.
            this.scale = 0.875 / largestDimension;
            this.nbtPathfindingEnabled = true;
            // Puts the pet on a cell before any path starts from it.
            this.snapToNearestWalkable();
            this.stateTimer = this.random.nextInt(40) + 20;
        }

        public boolean needsInitialization(ResourceLocation currentThemeId)
        {
            if (this.initializedThemeId == null)
            {
                return true;
            }

            return !this.initializedThemeId.equals(currentThemeId);
        }

        void tick()
        {
            // Copied before the sleeping check, so a sleeping pet interpolates as stationary.
            this.prevX = this.currentX;
            this.prevZ = this.currentZ;

            if (this.sleeping)
            {
                this.walking = false;
                return;
            }

            if (this.nbtPathfindingEnabled)
            {
                this.tickNbtPathfinding();
            }
            else
            {
                this.tickFlatMovement();
            }
        }

        private void tickFlatMovement()
        {
            if (this.stateTimer > 0)
            {
                this.stateTimer--;

                if (!this.walking)
                {
                    return;
                }
            }

            // Once the timer has run out, an idle pet picks a target and marks itself walking but
            // does not move until the next tick.
            if (!this.walking)
            {
                this.targetX = INTERIOR_MIN + this.random.nextFloat() * (INTERIOR_MAX - INTERIOR_MIN);
                this.targetZ = INTERIOR_MIN + this.random.nextFloat() * (INTERIOR_MAX - INTERIOR_MIN);
                this.walking = true;
                return;
            }

            float dx = this.targetX - this.currentX;
            float dz = this.targetZ - this.currentZ;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);

            // The threshold is twice MOVE_SPEED, so a pet that gets close always stops rather than
            // stepping back and forth over the target. It then rests 60 to 159 ticks.
            if (dist < 0.008F)
            {
                this.currentX = this.targetX;
                this.currentZ = this.targetZ;
                this.walking = false;
                this.stateTimer = this.random.nextInt(100) + 60;
            }
            else
            {
                this.currentX += (dx / dist) * MOVE_SPEED;
                this.currentZ += (dz / dist) * MOVE_SPEED;
                // Heading in degrees: moving toward +z gives 0 and moving toward +x gives -90.
                this.bodyRotation = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Grows by 0.6 on each moving tick and is never reset.
                this.animationPosition += 0.6F;
            }
        }

        private void tickNbtPathfinding()
        {
            if (this.stateTimer > 0)
            {
                this.stateTimer--;

                if (!this.walking)
                {
                    return;
                }
            }

            // Starts from the cell nearest the current render position. A target equal to that
            // cell, or one that cannot be reached, makes findPath return null; the pet then waits
            // 40 to 99 ticks and tries again.
            if (!this.walking && this.currentPath == null)
            {
                int[] target = this.pickRandomWalkableTarget();

                if (target == null)
                {
                    return;
                }

                int[] currentNbt = this.findNearestWalkableToRenderPos(this.currentX, this.currentZ);

                if (currentNbt == null)
                {
                    return;
                }

                this.currentPath = this.findPath(currentNbt[0], currentNbt[1], target[0], target[1]);

                if (this.currentPath == null || this.currentPath.isEmpty())
                {
                    this.stateTimer = this.random.nextInt(60) + 40;
                    return;
                }

                this.pathIndex = 0;
                this.walking = true;
                return;
            }

            if (!this.walking)
            {
                return;
            }

            if (this.currentPath != null && this.pathIndex < this.currentPath.size())
            {
                // Steps toward the waypoint at pathIndex; reaching the last one ends the walk with
                // a 60 to 159 tick rest.
                int[] nextStep = this.currentPath.get(this.pathIndex);
                float waypointX = this.nbtToRenderX(nextStep[0]);
                float waypointZ = this.nbtToRenderZ(nextStep[1]);
                float dx = waypointX - this.currentX;
                float dz = waypointZ - this.currentZ;
                float dist = (float) Math.sqrt(dx * dx + dz * dz);

                if (dist < 0.008F)
                {
                    this.currentX = waypointX;
                    this.currentZ = waypointZ;
                    this.pathIndex++;

                    if (this.pathIndex >= this.currentPath.size())
                    {
                        this.walking = false;
                        this.currentPath = null;
                        this.pathIndex = 0;
                        this.stateTimer = this.random.nextInt(100) + 60;
                    }
                }
                else
                {
                    this.currentX += (dx / dist) * MOVE_SPEED;
                    this.currentZ += (dz / dist) * MOVE_SPEED;
                    this.bodyRotation = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    this.animationPosition += 0.6F;
                }
            }
            else
            {
                this.walking = false;
                this.currentPath = null;
                this.pathIndex = 0;
                this.stateTimer = this.random.nextInt(100) + 60;
            }
        }

        /**
         * Four-neighbour moves only, with no diagonals, so paths run in axis-aligned steps between
         * cells.
         */
        private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        /**
         * Breadth-first search over walkable cells, returning a path with the fewest steps.
         * cameFrom is both the visited set and the parent map, so each cell is queued at most
         * once.
         */
        private List<int[]> findPath(int startX, int startZ, int goalX, int goalZ)
        {
            if (startX == goalX && startZ == goalZ)
            {
                return null;
            }

            long startKey = packXZ(startX, startZ);
            long goalKey = packXZ(goalX, goalZ);

            if (!this.walkablePositionSet.contains(startKey) || !this.walkablePositionSet.contains(goalKey))
            {
                return null;
            }

            Queue<long[]> queue = new ArrayDeque<>();
            Map<Long, Long> cameFrom = new HashMap<>();
            queue.add(new long[]{startX, startZ});
            // -1L marks the start as having no parent, which ends the walk back in
            // reconstructPath.
            cameFrom.put(startKey, -1L);

            while (!queue.isEmpty())
            {
                long[] current = queue.poll();
                int cx = (int) current[0];
                int cz = (int) current[1];
                long currentKey = packXZ(cx, cz);

                if (currentKey == goalKey)
                {
                    return this.reconstructPath(cameFrom, goalKey);
                }

                for (int[] dir : DIRECTIONS)
                {
                    int nx = cx + dir[0];
                    int nz = cz + dir[1];
                    long neighborKey = packXZ(nx, nz);

                    if (this.walkablePositionSet.contains(neighborKey) && !cameFrom.containsKey(neighborKey))
                    {
                        cameFrom.put(neighborKey, currentKey);
                        queue.add(new long[]{nx, nz});
                    }
                }
            }

            return null;
        }

        private List<int[]> reconstructPath(Map<Long, Long> cameFrom, long goalKey)
        {
            List<int[]> path = new ArrayList<>();
            long current = goalKey;

            while (current != -1L)
            {
                // Reverses packXZ: the low 32 bits are x and the high 32 bits are z. For example
                // packXZ(3, -2) unpacks to x 3 and z (int) 0xFFFFFFFE, which is -2.
                int x = (int) (current & 0xFFFFFFFFL);
                int z = (int) ((current >> 32) & 0xFFFFFFFFL);
                path.add(new int[]{x, z});
                current = cameFrom.get(current);
            }

            Collections.reverse(path);

            // Drops the start cell, where the pet already stands, so the first waypoint is the
            // first real move.
            if (path.size() > 1)
            {
                path.remove(0);
            }

            return path;
        }

        private int[] pickRandomWalkableTarget()
        {
            if (this.walkablePositionList.isEmpty())
            {
                return null;
            }

            // Up to five tries for a cell more than sqrt(0.001), about 0.032, away in render
            // space. After that any random cell is taken, which may be the pet's own cell.
            for (int attempt = 0; attempt < 5; attempt++)
            {
                int[] candidate = this.walkablePositionList.get(this.random.nextInt(this.walkablePositionList.size()));
                float rx = this.nbtToRenderX(candidate[0]);
                float rz = this.nbtToRenderZ(candidate[1]);
                float dx = rx - this.currentX;
                float dz = rz - this.currentZ;

                if (dx * dx + dz * dz > 0.001F)
                {
                    return candidate;
                }
            }

            return this.walkablePositionList.get(this.random.nextInt(this.walkablePositionList.size()));
        }

        /**
         * Linear scan by squared distance in render space; on ties the first cell in list order
         * wins.
         */
        private int[] findNearestWalkableToRenderPos(float renderX, float renderZ)
        {
            if (this.walkablePositionList.isEmpty())
            {
                return null;
            }

            int[] closest = null;
            float closestDist = Float.MAX_VALUE;

            for (int[] pos : this.walkablePositionList)
            {
                float rx = this.nbtToRenderX(pos[0]);
                float rz = this.nbtToRenderZ(pos[1]);
                float dx = rx - renderX;
                float dz = rz - renderZ;
                float dist = dx * dx + dz * dz;

                if (dist < closestDist)
                {
                    closestDist = dist;
                    closest = pos;
                }
            }

            return closest;
        }

        private void snapToNearestWalkable()
        {
            if (!this.nbtPathfindingEnabled || this.walkablePositionList.isEmpty())
            {
                return;
            }

            int[] closest = this.findNearestWalkableToRenderPos(this.currentX, this.currentZ);

            if (closest != null)
            {
                // Sets prev as well as current, so the snap does not appear as an interpolated
                // slide from the old spot.
                this.currentX = this.prevX = this.nbtToRenderX(closest[0]);
                this.currentZ = this.prevZ = this.nbtToRenderZ(closest[1]);
            }
        }

        private float nbtToRenderX(int nbtX)
        {
            double centerX = (this.boundsMinX + this.boundsMaxX) / 2.0;
            // Example: bounds 0 to 6 give centre 3; with scale 0.125, cell 3 maps to 0.5 + (3.5 -
            // 3) * 0.125 = 0.5625 and cell 0 maps to 0.1875. The +0.5 puts the pet at the cell's
            // middle.
            return (float) (0.5 + (nbtX + 0.5 - centerX) * this.scale);
        }

        private float nbtToRenderZ(int nbtZ)
        {
            double centerZ = (this.boundsMinZ + this.boundsMaxZ) / 2.0;
            return (float) (0.5 + (nbtZ + 0.5 - centerZ) * this.scale);
        }

        private static long packXZ(int x, int z)
        {
            // Masking stops a negative x from sign-extending into the z half.
            return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
        }

        public float getInterpolatedX(float partialTicks)
        {
            // partialTicks 0 gives prev and 1 gives current.
            return this.prevX + (this.currentX - this.prevX) * partialTicks;
        }

        public float getInterpolatedZ(float partialTicks)
        {
            return this.prevZ + (this.currentZ - this.prevZ) * partialTicks;
        }

        public float getBodyRotation()
        {
            return this.bodyRotation;
        }

        public boolean isWalking()
        {
            return this.walking;
        }

        public boolean isSleeping()
        {
            return this.sleeping;
        }

        public float getAnimationPosition()
        {
            return this.animationPosition;
        }
    }

    @Nullable
    public Packet m_183216_()
    {
        return (Packet) this.getUpdatePacket();
    }
}
