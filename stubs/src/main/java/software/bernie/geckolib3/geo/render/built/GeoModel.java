// Stand-in for GeckoLib 3: software.bernie.geckolib3.geo.render.built.GeoModel (a built model; no geometry is loaded here).
package software.bernie.geckolib3.geo.render.built;

public class GeoModel {
}
