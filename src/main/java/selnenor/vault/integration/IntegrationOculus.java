/*
 * Reports whether a shader pack is active and whether the shadow pass is rendering by binding
 * reflectively to the Iris API when the oculus mod is loaded, so nothing here links to that API at
 * compile time. The first query does the lookup and caches two method handles bound to the API
 * instance. If the mod is absent or the lookup fails, the handles stay null and both queries
 * answer false. A failure during an actual call is rethrown as IllegalStateException.
 */
package selnenor.vault.integration;

import selnenor.vault.VaultMod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraftforge.fml.ModList;

public final class IntegrationOculus {
    private static final String OCULUS_MOD_ID = "oculus";
    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    private static boolean lookedUp;
    private static MethodHandle isShaderPackInUse;
    private static MethodHandle isRenderingShadowPass;

    private IntegrationOculus() {
    }

    public static boolean isShaderPackInUse() {
        lookUpOnce();
        return ask(isShaderPackInUse);
    }

    public static boolean isRenderingShadowPass() {
        lookUpOnce();
        return ask(isRenderingShadowPass);
    }

    private static boolean ask(MethodHandle question) {
        if (question == null) {
            return false;
        }

        try {
            // invokeExact needs the call-site type to be exactly ()boolean, which the boolean cast
            // supplies and bindTo produced.
            return (boolean) question.invokeExact();
        } catch (Throwable error) {
            throw new IllegalStateException("Oculus API call failed", error);
        }
    }

    private static void lookUpOnce() {
        if (lookedUp) {
            return;
        }

        // The flag is set before the lookup, so an absent mod or a failed lookup is not retried on
        // later queries.
        lookedUp = true;

        if (!ModList.get().isLoaded(OCULUS_MOD_ID)) {
            return;
        }

        try {
            Class<?> apiClass = Class.forName(IRIS_API_CLASS);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Plain invoke is used here because the result is taken as Object, not the exact API
            // type.
            Object irisApi = lookup.findStatic(apiClass, "getInstance", MethodType.methodType(apiClass)).invoke();
            // bindTo fixes the API instance as receiver, which turns the handle's type into
            // ()boolean.
            isShaderPackInUse = lookup.findVirtual(apiClass, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(irisApi);
            isRenderingShadowPass = lookup.findVirtual(apiClass, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                    .bindTo(irisApi);
        } catch (Throwable error) {
            VaultMod.LOGGER.error("Oculus is loaded but its Iris API could not be found, shader-aware effects fall back to no shaders", error);
            isShaderPackInUse = null;
            isRenderingShadowPass = null;
        }
    }
}
