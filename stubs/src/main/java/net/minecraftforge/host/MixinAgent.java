// Part of the host example: applies the mod's mixins as Forge's launcher does. It boots Mixin with the host's service
// (MixinHostService), adds the mod's mixin config and runs each class, as it loads, through Mixin's transformer: as a
// Java agent (java -javaagent:<agent jar built by the pom> ..., used by the tests) or through MixinLauncher's class
// loader (the start). An agent argument, if given, names the mixin configs, comma-separated.
package net.minecraftforge.host;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class MixinAgent implements ClassFileTransformer {
    public static final String CONFIGS = "the_vault.mixins.json";
    /** Packages of the JDK, of the libraries and of this loader, which no mixin targets. */
    static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/",
        "com/google/", "org/apache/", "it/unimi/", "io/netty/", "org/lwjgl/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "lombok/", "net/minecraftforge/host/Mixin"};
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private static IMixinTransformer transformer;

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        boot(args);
        instrumentation.addTransformer(new MixinAgent());
    }

    /** Boots Mixin once: the service, the configs, the side being run and the phases up to DEFAULT. */
    static synchronized void boot(String configs) throws Exception {
        if (transformer != null) {
            return;
        }
        MixinBootstrap.init();
        for (String config : (configs == null || configs.isBlank() ? CONFIGS : configs).split(",")) {
            Mixins.addConfiguration(config.trim());
        }
        boolean client = "CLIENT".equalsIgnoreCase(System.getProperty("forge.dist"));
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = MixinHostService.transformerFactory.createTransformer();
        System.err.println("[Host] mixins ready: " + Mixins.getConfigs().size() + " config(s)");
    }

    /** Whether the class belongs to the JDK, the libraries or this loader. */
    static boolean skipped(String internalName) {
        for (String prefix : SKIPPED) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The class with the mixins that target it applied; the same bytes if none do (or they failed, which is logged). */
    static byte[] transform(String internalName, byte[] bytes) {
        if (skipped(internalName) || BUSY.get()) {
            return bytes;
        }
        BUSY.set(true);
        try {
            String name = internalName.replace('/', '.');
            return transformer.transformClassBytes(name, name, bytes);
        } catch (Throwable t) {
            System.err.println("[Mixin] could not transform " + internalName + ": " + t);
            return bytes;
        } finally {
            BUSY.set(false);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null) {
            return null;
        }
        byte[] result = transform(className, bytes);
        return result == bytes ? null : result;
    }
}
