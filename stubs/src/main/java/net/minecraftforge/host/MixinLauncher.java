// Part of the host example: starts it (HostExample.main) in a class loader that applies the mod's mixins to each
// class it loads, as Forge's transforming class loader does; the JDK, the libraries and Mixin itself stay with the
// parent loader. The start (mvn compile exec:java) runs through it; the tests use MixinAgent as a Java agent instead.
package net.minecraftforge.host;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

public class MixinLauncher extends ClassLoader {
    private final Map<String, ProtectionDomain> domains = new HashMap<>();

    private MixinLauncher(ClassLoader parent) {
        super("host", parent);
    }

    public static void main(String[] args) throws Throwable {
        MixinAgent.boot(null);
        MixinLauncher loader = new MixinLauncher(MixinLauncher.class.getClassLoader());
        MixinHostService.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(HostExample.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (this.getClassLoadingLock(name)) {
            Class<?> type = this.findLoadedClass(name);
            if (type == null) {
                String path = name.replace('.', '/');
                URL url = this.getParent().getResource(path + ".class");
                if (url == null || MixinAgent.skipped(path)) {
                    return this.getParent().loadClass(name);
                }
                byte[] bytes;
                try (var in = url.openStream()) {
                    bytes = MixinAgent.transform(path, in.readAllBytes());
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                type = this.defineClass(name, bytes, 0, bytes.length, this.domain(url, path));
            }
            if (resolve) {
                this.resolveClass(type);
            }
            return type;
        }
    }

    /** The class path entry the class comes from, so code that looks up its own location (ModLoader) finds it. */
    private ProtectionDomain domain(URL url, String path) {
        String text = url.toString();
        String root = text.startsWith("jar:") ? text.substring(4, text.indexOf("!/")) : text.substring(0, text.length() - path.length() - 6);
        return this.domains.computeIfAbsent(root, key -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(key), (Certificate[]) null), null, this, null);
            } catch (java.net.MalformedURLException e) {
                return null;
            }
        });
    }
}
