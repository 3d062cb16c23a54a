/*
 * Altar settings under the name vault_greed_altar: pull speed, player and item range checks,
 * infusion time, group display ticks, and a list of VaultAltarConfig.Interface input-to-output
 * rules.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class VaultGreedAltarConfig extends Config
{
    @Expose
    public float PULL_SPEED;

    @Expose
    public double PLAYER_RANGE_CHECK;

    @Expose
    public double ITEM_RANGE_CHECK;

    @Expose
    public int INFUSION_TIME;

    @Expose
    public int GROUP_DISPLAY_TICKS;

    @Expose
    public List<VaultAltarConfig.Interface> INTERFACES;

    @Override
    public String getName()
    {
        return "vault_greed_altar";
    }

    public Optional<ItemStack> getOutput(ItemStack in, UUID uuid)
    {
        // Interfaces are checked in list order and the first whose matchesInput accepts the stack
        // wins. With no match, or with the empty list that reset leaves, the result is empty.
        for (VaultAltarConfig.Interface element : INTERFACES)
        {
            if (element.matchesInput(in))
                return Optional.of(element.getOutput());
        }
        return Optional.empty();
    }

    @Override
    protected void reset()
    {
        this.PULL_SPEED = 1f;
        this.PLAYER_RANGE_CHECK = 32;
        this.ITEM_RANGE_CHECK = 8;
        this.INFUSION_TIME = 5;
        this.GROUP_DISPLAY_TICKS = 20;

        this.INTERFACES = new ArrayList<>();
    }
}
