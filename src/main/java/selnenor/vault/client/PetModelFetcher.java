/*
 * Registers a GeckoLib model fetcher that gives the animation controller the geo model for any
 * PetEntity.
 */
package selnenor.vault.client;

import selnenor.vault.entity.entity.PetEntity;

import software.bernie.geckolib3.core.IAnimatableModel;
import software.bernie.geckolib3.core.controller.AnimationController;
import software.bernie.geckolib3.util.AnimationUtils;

public class PetModelFetcher {
    public static void register() {
        AnimationController.addModelFetcher(animatable -> {
            if (animatable instanceof PetEntity)
                return (IAnimatableModel) (Object) AnimationUtils.<PetEntity>getGeoModelForEntity((PetEntity) animatable);
            // Any animatable that is not a PetEntity gets null from this fetcher.
            return null;
        });
    }
}
