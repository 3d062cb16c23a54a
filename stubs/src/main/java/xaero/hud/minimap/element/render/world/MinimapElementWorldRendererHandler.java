// Stand-in for Xaero's Minimap: xaero.hud.minimap.element.render.world.MinimapElementWorldRendererHandler (only the type is named by the mod).
package xaero.hud.minimap.element.render.world;

public class MinimapElementWorldRendererHandler {
}
