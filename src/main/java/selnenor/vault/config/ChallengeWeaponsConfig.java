/*
 * Holds challenge weapon settings by weapon id, saved under "challenge_weapons". Only the hand
 * cannon is defined and read here. Entry getters clamp each stored value, and ammo prefers a
 * per-difficulty count over the flat one.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.world.VaultDifficulty;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChallengeWeaponsConfig extends Config {

    public static final String WILD_WEST_HAND_CANNON = "wild_west_hand_cannon";

    @Expose
    private Map<String, ChallengeWeaponsConfig.Entry> weapons = new LinkedHashMap<>();

    @Override
    public String getName() {
        return "challenge_weapons";
    }

    @Override
    protected void reset() {
        this.weapons = new LinkedHashMap<>();
        // The defaults are 9 ammo, an 8-tick cooldown and speed 3.0. Per-difficulty ammo runs from
        // 10 for PIECE_OF_CAKE down to 5 for FRAGGED.
        ChallengeWeaponsConfig.Entry handCannon = new ChallengeWeaponsConfig.Entry(9, 8, 3.0F);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.PIECE_OF_CAKE.getKey(), 10);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.EASY.getKey(), 9);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.NORMAL.getKey(), 8);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.HARD.getKey(), 7);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.IMPOSSIBLE.getKey(), 6);
        handCannon.ammoCountByDifficulty.put(VaultDifficulty.FRAGGED.getKey(), 5);
        this.weapons.put(WILD_WEST_HAND_CANNON, handCannon);
    }

    public ChallengeWeaponsConfig.Entry getWildWestHandCannon() {
        // The fallback has no per-difficulty counts, so every difficulty gets 9 ammo.
        return this.weapons.getOrDefault(WILD_WEST_HAND_CANNON, new ChallengeWeaponsConfig.Entry(9, 8, 3.0F));
    }

    public static class Entry {

        @Expose private int ammoCount;
        @Expose private Map<String, Integer> ammoCountByDifficulty = new LinkedHashMap<>();
        @Expose private int cooldownTicks;
        @Expose private float projectileSpeed;

        /**
         * Used by Gson. Unset numbers stay zero and are clamped by the getters.
         */
        public Entry() {
        }

        public Entry(int ammoCount, int cooldownTicks, float projectileSpeed) {
            this.ammoCount = ammoCount;
            this.cooldownTicks = cooldownTicks;
            this.projectileSpeed = projectileSpeed;
        }

        public int getAmmoCount() {
            return Math.max(1, this.ammoCount);
        }

        /**
         * A null difficulty, a null map or a missing key falls back to the flat count. NORMAL
         * reads 8, and a configured 0 becomes 1.
         */
        public int getAmmoCount(VaultDifficulty difficulty) {
            if (difficulty != null && this.ammoCountByDifficulty != null) {
                Integer value = this.ammoCountByDifficulty.get(difficulty.getKey());
                if (value != null) {
                    return Math.max(1, value);
                }
            }
            return this.getAmmoCount();
        }

        /**
         * A negative cooldown reads as 0.
         */
        public int getCooldownTicks() {
            return Math.max(0, this.cooldownTicks);
        }

        public float getProjectileSpeed() {
            // A zero or missing speed reads as 0.1.
            return Math.max(0.1F, this.projectileSpeed);
        }
    }
}
