/*
 * Lists the local player's party members on the HUD, one row each: the member's name and, when
 * SHOW_VAULT_PARTY_HEALTH is on and the member is in the same level, a small health bar. The
 * member ids come from ClientPartyData; names come from the tab list, then from the level. When
 * the list is shown depends on VAULT_PARTY_DISPLAY_MODE; position, scale and anchor corner live in
 * ModOptions.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientPartyData;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.AbstractHudModule;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.Alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;

/**
 * Rows are rebuilt from ClientPartyData on every call. renderModule and baseHeight therefore each
 * build their own list, and both pick the same source, preview or live.
 */
public class VaultPartyModule extends AbstractHudModule<ModuleRenderContext> {

    /**
     * Both the module width and the full health-bar width. Names are drawn without being clipped
     * to it.
     */
    private static final int WIDTH = 90;
    /**
     * The bar starts one font line below the row's top. With a line height of 9 it takes y 9 to
     * 11, inside the 12-pixel row.
     */
    private static final int ROW_HEIGHT = 12;
    private static final int BAR_HEIGHT = 2;
    private static final int NAME_RGB = 0xFFFFFF;
    private static final int LEADER_RGB = 0xFFD700;
    private static final int ABSENT_RGB = 0x888888;
    private static final int BAR_BACK_ARGB = 0xA0000000;
    private static final int BAR_FILL_ARGB = 0xFFD83A3A;

    public VaultPartyModule() {
        super("vault_party", "Vault Party", "Lists your party members and their health.");
    }

    @Override
    protected void renderModule(ModuleRenderContext context) {
        // The sample rows appear only while editing with no party members, so the box has
        // something to show and drag.
        List<Row> rows = context.isEditing() && ClientPartyData.getMembers().isEmpty() ? previewRows() : currentRows();
        PoseStack poseStack = context.getPoseStack();
        Font font = Minecraft.m_91087_().f_91062_;
        boolean showHealth = ModOptions.SHOW_VAULT_PARTY_HEALTH.getValue();
        int y = 0;
        for (Row row : rows) {
            // An absent member is grey even when it is the leader. Gold marks only a leader who is
            // present.
            int color = row.present() ? (row.leader() ? LEADER_RGB : NAME_RGB) : ABSENT_RGB;
            font.m_92750_(poseStack, row.name(), 0, y, 0xFF000000 | color);
            if (showHealth && row.present()) {
                int barY = y + font.f_92710_;
                GuiComponent.m_93172_(poseStack, 0, barY, WIDTH, barY + BAR_HEIGHT, BAR_BACK_ARGB);
                // The fill is the rounded share of the 90-pixel width. A health of 0.6 fills 54
                // pixels over the dark backing.
                GuiComponent.m_93172_(poseStack, 0, barY, Math.round(WIDTH * row.health()), barY + BAR_HEIGHT, BAR_FILL_ARGB);
            }
            y += ROW_HEIGHT;
        }
    }

    /**
     * One row per party member other than the local player, in the order the server sent them.
     */
    private static List<Row> currentRows() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, self is null. id.equals(null) is false, so every member is listed.
        UUID self = mc.f_91074_ == null ? null : mc.f_91074_.m_142081_();
        UUID leader = ClientPartyData.getLeader();
        List<Row> rows = new ArrayList<>();
        for (UUID id : ClientPartyData.getMembers()) {
            if (id.equals(self)) {
                continue;
            }
            // A member not found in the current level is absent: health 0, grey name, no bar.
            Player player = mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(id);
            String name = nameOf(mc, id, player);
            // Current over maximum health, clamped to 0..1. For example, 15 of 20 gives 0.75.
            float health = player == null ? 0.0F : Math.max(0.0F, Math.min(1.0F, player.m_21223_() / player.m_21233_()));
            rows.add(new Row(name, player != null, id.equals(leader), health));
        }
        return rows;
    }

    /**
     * The tab-list profile name comes first, then the entity's display name. Failing both, the
     * first 8 characters of the UUID are used, which is its first hex group.
     */
    private static String nameOf(Minecraft mc, UUID id, Player player) {
        if (mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) {
                return info.m_105312_().getName();
            }
        }
        if (player != null) {
            return player.m_7755_().getString();
        }
        return id.toString().substring(0, 8);
    }

    private static List<Row> previewRows() {
        return List.of(new Row("Party Leader", true, true, 1.0F), new Row("Party Member", true, false, 0.6F));
    }

    private int rowCount(ModuleRenderContext context) {
        // Never less than 1, so an empty party still gives a 12-pixel-tall box.
        int count = context.isEditing() && ClientPartyData.getMembers().isEmpty() ? previewRows().size() : currentRows().size();
        return Math.max(1, count);
    }

    @Override
    public boolean isHidden(ModuleRenderContext context) {
        // IN_VAULT_ONLY hides the list while ClientVaults has no active vault. HOLD_TAB hides it
        // unless the key mapping read there is down.
        return switch (ModOptions.VAULT_PARTY_DISPLAY_MODE.getValue()) {
            case OFF -> true;
            case ALWAYS -> false;
            case IN_VAULT_ONLY -> ClientVaults.getActive().isEmpty();
            case HOLD_TAB -> !Minecraft.m_91087_().f_91066_.f_92099_.m_90857_();
        };
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        return WIDTH;
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        // For example, three listed members give 36 pixels.
        return rowCount(context) * ROW_HEIGHT;
    }

    @Override
    protected Alignment getAnchorPoint() {
        return ModOptions.VAULT_PARTY_ALIGNMENT.getValue();
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.VAULT_PARTY_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_PARTY_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.VAULT_PARTY_SCALE.getValue();
    }

    @Override
    public void resetToDefaultPosition() {
        // A reset restores the position, the scale and the anchor alignment.
        ModOptions.VAULT_PARTY_POSITION.resetToDefault();
        ModOptions.VAULT_PARTY_SCALE.resetToDefault();
        ModOptions.VAULT_PARTY_ALIGNMENT.resetToDefault();
    }

    @Override
    public List<ModuleSetting> getSettings() {
        return List.of(
                new ToggleButtonSetting(
                        "health",
                        new TextComponent("Show Health"),
                        new TextComponent("Draw a health bar under each party member's name."),
                        () -> ModOptions.SHOW_VAULT_PARTY_HEALTH.getValue() ? "On" : "Off",
                        () -> ModOptions.SHOW_VAULT_PARTY_HEALTH.setValue(!ModOptions.SHOW_VAULT_PARTY_HEALTH.getValue())
                ),
                new SliderSetting(
                        "size",
                        new TextComponent("Size"),
                        new TextComponent("Controls the size of the party list."),
                        () -> new TextComponent("Size"),
                        () -> ModOptions.VAULT_PARTY_SCALE.getValue() - 0.5f,
                        v -> ModOptions.VAULT_PARTY_SCALE.setValue(v + 0.5f)
                )
        );
    }

    /**
     * When the party list is drawn: only inside a vault, always, only while the player-list key is
     * held, or never.
     */
    public enum DisplayMode {
        IN_VAULT_ONLY,
        ALWAYS,
        HOLD_TAB,
        OFF
    }

    /**
     * present means the member's player entity was found in the current level. health is the
     * clamped 0..1 share and is 0 when the member is absent.
     */
    private record Row(String name, boolean present, boolean leader, float health) {
    }
}
