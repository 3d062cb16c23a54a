// Stand-in for Forge 1.18.2: net.minecraftforge.fml.ModLoader. Plain helper for the stand-in host: it does what
// Forge's loader does for a mod, one step per method, in this order:
//   ModContainer mod = ModLoader.get().constructMod(VaultMod.class, "1.0.0");
//   ModLoader.get().registerSubscribers(mod, "selnenor.vault");   // @Mod.EventBusSubscriber classes
//   ModLoader.get().fireRegistryEvents();                         // NewRegistryEvent + RegistryEvent.Register
//   ModLoader.get().fireRegisterCapabilities();
//   ModLoader.get().fireEntityAttributeCreation();                // fills DefaultAttributes
//   ModLoader.get().fireCommonSetup();
//   ModLoader.get().fireSidedSetup();                             // client setup only when the side is CLIENT
//   ModLoader.get().fireInterModEnqueue();
//   ModLoader.get().fireInterModProcess();
//   ModLoader.get().fireLoadComplete();
// (or ModLoader.get().loadMod(VaultMod.class, "1.0.0", "selnenor.vault") for all of it).
package net.minecraftforge.fml;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;
import net.minecraftforge.registries.NewRegistryEvent;
import top.theillusivec4.curios.common.event.CuriosEventHandler;
import net.minecraftforge.registries.RegistryManager;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    public static ModLoader get() {
        return INSTANCE;
    }

    // ---- construction ----

    // Makes the mod known to ModList, makes it the active mod (so FMLJavaModLoadingContext.get() answers for it)
    // and runs its constructor. The mod id comes from its @Mod annotation.
    public ModContainer constructMod(Class<?> modClass, String version) {
        // On the first call this adds minecraft, forge and curios, so they come before the mod in
        // ModList's insertion order, which is the order in which every later event reaches the
        // buses.
        this.addHostMods();
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) {
            throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        }
        String modId = annotation.value();
        ModFileInfo fileInfo = new ModFileInfo(new ModFile(codeRoot(modClass)));
        ModInfo info = new ModInfo(fileInfo, modId, modId, "", version);
        ModContainer container = new ModContainer(info);
        ModList.get().addMod(container);
        // Set before the constructor runs, so calls it makes to ModLoadingContext, such as
        // registerConfig, act on this container.
        ModLoadingContext.get().setActiveContainer(container);
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            container.setMod(constructor.newInstance());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException("Failed to construct mod " + modId, cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + modId, e);
        }
        this.postToMod(container, new FMLConstructModEvent(container));
        return container;
    }

    // "minecraft" and "forge" are loaded mods too; Forge's own registrations go through the forge mod's bus.
    private synchronized void addHostMods() {
        if (ModList.get().isLoaded("forge")) {
            return;
        }
        Path root = Paths.get(".").toAbsolutePath().normalize();
        ModList.get().addMod(new ModContainer(new ModInfo(new ModFileInfo(new ModFile(root)), "minecraft", "Minecraft", "", "1.18.2")));
        ModContainer forge = new ModContainer(new ModInfo(new ModFileInfo(new ModFile(root)), "forge", "Forge", "", ForgeMod.VERSION));
        ModList.get().addMod(forge);
        ForgeMod.init(forge.getEventBus());
        // Curios is loaded beside the mod: its slot types come from the mod's IMC, its handler gives players their slots.
        ModList.get().addMod(new ModContainer(new ModInfo(new ModFileInfo(new ModFile(root)), "curios", "Curios API", "", "1.18.2")));
        MinecraftForge.EVENT_BUS.register(CuriosEventHandler.class);
    }

    private static Path codeRoot(Class<?> modClass) {
        try {
            // Falls back to the working directory when the class has no code source location or
            // the location is not a valid URI.
            return Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | NullPointerException | SecurityException e) {
            return Paths.get(".").toAbsolutePath().normalize();
        }
    }

    // ---- @Mod.EventBusSubscriber ----

    // Registers each class carrying @Mod.EventBusSubscriber on the bus it names, when its modid (empty = this mod)
    // is this mod and its sides include the side being run, as Forge does.
    public void registerSubscribers(ModContainer mod, Class<?>... classes) {
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber annotation = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (annotation == null) {
                continue;
            }
            String modId = annotation.modid().isEmpty() ? mod.getModId() : annotation.modid();
            boolean onSide = List.of(annotation.value()).contains(FMLEnvironment.dist);
            if (modId.equals(mod.getModId()) && onSide) {
                IEventBus bus = annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? mod.getEventBus() : MinecraftForge.EVENT_BUS;
                bus.register(type);
            }
        }
    }

    // Finds the @Mod.EventBusSubscriber classes under a package on the class path (read with ASM, so classes for
    // the other side are not loaded), then registers those for this mod and side. Returns the registered classes.
    public List<Class<?>> registerSubscribers(ModContainer mod, String packagePrefix) {
        List<Class<?>> registered = new ArrayList<>();
        for (ScannedSubscriber found : this.scanSubscribers(packagePrefix)) {
            String modId = found.modId.isEmpty() ? mod.getModId() : found.modId;
            if (!modId.equals(mod.getModId()) || !found.sides.contains(FMLEnvironment.dist.name())) {
                continue;
            }
            try {
                Class<?> type = Class.forName(found.className, true, Thread.currentThread().getContextClassLoader());
                IEventBus bus = "MOD".equals(found.bus) ? mod.getEventBus() : MinecraftForge.EVENT_BUS;
                bus.register(type);
                registered.add(type);
            } catch (ClassNotFoundException | LinkageError e) {
                // Forge stops loading here; the stand-in host reports the class and goes on with the others.
                System.err.println("[ModLoader] failed to load @EventBusSubscriber " + found.className + ": " + e);
                e.printStackTrace();
            }
        }
        return registered;
    }

    private record ScannedSubscriber(String className, String modId, String bus, List<String> sides) {
    }

    // Reads every class under the package from the class loader's roots (directories or jars) that hold it, so the
    // scan also works where java.class.path is not the mod's class path (e.g. a launcher's own class loader).
    private List<ScannedSubscriber> scanSubscribers(String packagePrefix) {
        String prefix = packagePrefix.replace('.', '/');
        List<ScannedSubscriber> found = new ArrayList<>();
        try {
            // One URL per class-path root that holds the package, so a package split across a
            // directory and a jar is scanned in both.
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(prefix);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
                        // Sorted so that classes from a directory register in the same order on
                        // every run, whatever order the file system lists them in.
                        for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                            try (InputStream in = Files.newInputStream(file)) {
                                readSubscriber(in, found);
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    // For jar:file:/mods/a.jar!/selnenor/vault the path is
                    // file:/mods/a.jar!/selnenor/vault, which this cuts to /mods/a.jar.
                    String jar = root.getPath().substring("file:".length(), root.getPath().indexOf("!/"));
                    try (ZipFile zip = new ZipFile(Paths.get(new java.net.URI("file", null, jar, null)).toFile())) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry zipEntry = entries.nextElement();
                            if (zipEntry.getName().startsWith(prefix) && zipEntry.getName().endsWith(".class")) {
                                try (InputStream in = zip.getInputStream(zipEntry)) {
                                    readSubscriber(in, found);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void readSubscriber(InputStream in, List<ScannedSubscriber> found) throws IOException {
        ClassReader reader = new ClassReader(in);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!SUBSCRIBER_DESC.equals(descriptor)) {
                    return null;
                }
                String[] modId = {""};
                // FORGE and an empty modid are the annotation's defaults, and a class file leaves
                // defaults out when the source does not set them.
                String[] bus = {"FORGE"};
                List<String> sides = new ArrayList<>();
                boolean[] sidesGiven = {false};
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("modid".equals(name)) {
                            modId[0] = String.valueOf(value);
                        }
                    }

                    @Override
                    public void visitEnum(String name, String descriptor, String value) {
                        if ("bus".equals(name)) {
                            bus[0] = value;
                        } else if ("value".equals(name)) {
                            sidesGiven[0] = true;
                            sides.add(value);
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!"value".equals(name)) {
                            return null;
                        }
                        sidesGiven[0] = true;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String d, String value) {
                                sides.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        // With no value element, both sides apply, as in the annotation's default;
                        // an explicit empty array stays empty and matches no side.
                        List<String> effective = sidesGiven[0] ? sides : List.of("CLIENT", "DEDICATED_SERVER");
                        found.add(new ScannedSubscriber(className, modId[0], bus[0], effective));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    // ---- registry events ----

    // Fires NewRegistryEvent, then one RegistryEvent.Register per registry (blocks, items, then the others) on
    // every mod's event bus, then binds Forge's default tags (the host's tag data) and posts TagsUpdatedEvent.
    public void fireRegistryEvents() {
        // Minecraft's bootstrap: the game's own entries are in their registries before any mod's.
        for (String holder : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects", "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType")) {
            try {
                Class.forName(holder, true, ModLoader.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        NewRegistryEvent newRegistries = new NewRegistryEvent();
        for (ModContainer mod : ModList.get().getContainers()) {
            this.postToMod(mod, newRegistries);
        }
        newRegistries.fill();
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.getRegistries()) {
            this.fireRegister(registry);
        }
        Tags.bindDefaults();
        net.minecraft.tags.FluidTags.bindDefaults();
        net.minecraft.tags.BlockTags.bindDefaults();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TagsUpdatedEvent(net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
    }

    private <V extends IForgeRegistryEntry<V>> void fireRegister(ForgeRegistry<V> registry) {
        for (ModContainer mod : ModList.get().getContainers()) {
            this.postToMod(mod, new RegistryEvent.Register<>(registry.getRegistryName(), registry));
        }
    }

    // EntityAttributeCreationEvent on every mod bus; what the handlers put becomes each type's default attributes.
    public void fireEntityAttributeCreation() {
        // One map is shared by every mod's event, so entries from all mods collect in it.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();
        for (ModContainer mod : ModList.get().getContainers()) {
            this.postToMod(mod, new EntityAttributeCreationEvent(map));
        }
        // Then EntityAttributeModificationEvent adds attributes to the vanilla types' (the player's too) and the created defaults.
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();
        for (EntityType<?> type : net.minecraftforge.registries.ForgeRegistries.ENTITIES) {
            if (DefaultAttributes.m_22301_(type)) {
                @SuppressWarnings("unchecked") EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
                builders.put(living, new AttributeSupplier.Builder(DefaultAttributes.m_22297_(living)));
            }
        }
        // Runs after the loop above, so a type given attributes through the creation event gets a
        // builder from those, replacing the one started from its existing defaults.
        map.forEach((type, supplier) -> builders.put(type, new AttributeSupplier.Builder(supplier)));
        for (ModContainer mod : ModList.get().getContainers()) {
            this.postToMod(mod, new EntityAttributeModificationEvent(builders));
        }
        // Each builder, as left by the modification handlers, is built and stored as its type's
        // defaults, vanilla types included.
        builders.forEach((type, builder) -> DefaultAttributes.put(type, builder.m_22265_()));
    }

    // ---- lifecycle ----

    // RegisterCapabilitiesEvent on every mod bus (Forge fires it after the registries, before common setup).
    public void fireRegisterCapabilities() {
        for (ModContainer mod : ModList.get().getContainers()) {
            CapabilityManager.INSTANCE.injectCapabilities(event -> this.postToMod(mod, event));
        }
    }

    public void fireCommonSetup() {
        this.fireLifecycle(FMLCommonSetupEvent::new);
    }

    // On the client: the renderer, layer, model and particle registration events, then FMLClientSetupEvent;
    // FMLDedicatedServerSetupEvent otherwise.
    public void fireSidedSetup() {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            for (ModContainer mod : ModList.get().getContainers()) {
                this.postToMod(mod, new EntityRenderersEvent.RegisterLayerDefinitions(ForgeHooksClient.getLayerDefinitions()));
                this.postToMod(mod, new EntityRenderersEvent.RegisterRenderers());
                this.postToMod(mod, new ModelRegistryEvent());
                this.postToMod(mod, new ParticleFactoryRegisterEvent());
            }
            this.fireLifecycle(FMLClientSetupEvent::new);
        } else {
            this.fireLifecycle(FMLDedicatedServerSetupEvent::new);
        }
    }

    public void fireInterModEnqueue() {
        this.fireLifecycle(InterModEnqueueEvent::new);
    }

    public void fireInterModProcess() {
        this.fireLifecycle(InterModProcessEvent::new);
    }

    public void fireLoadComplete() {
        this.fireLifecycle(FMLLoadCompleteEvent::new);
    }

    /**
     * Mods are handled one at a time, with each mod's enqueued work running right after its own
     * post. Forge instead dispatches these events to mods in parallel and runs the enqueued work
     * once all of them have finished.
     */
    private void fireLifecycle(Function<ModContainer, ? extends ParallelDispatchEvent> factory) {
        for (ModContainer mod : ModList.get().getContainers()) {
            ParallelDispatchEvent event = factory.apply(mod);
            this.postToMod(mod, event);
            event.runEnqueuedWork();
        }
    }

    private void postToMod(ModContainer mod, Event event) {
        // The active mod is swapped in around the post, so a handler that calls ModLoadingContext
        // sees its own mod; when none was active before, the mod stays active afterwards.
        ModContainer previous = ModLoadingContext.get().getActiveContainer();
        ModLoadingContext.get().setActiveContainer(mod);
        try {
            mod.getEventBus().post(event);
        } finally {
            ModLoadingContext.get().setActiveContainer(previous != null ? previous : mod);
        }
    }

    // Everything above in order: construct, subscribers, registries, setup, IMC, load complete.
    public ModContainer loadMod(Class<?> modClass, String version, String subscriberPackage) {
        ModContainer mod = this.constructMod(modClass, version);
        this.registerSubscribers(mod, subscriberPackage);
        this.fireRegistryEvents();
        this.fireRegisterCapabilities();
        this.fireEntityAttributeCreation();
        this.fireCommonSetup();
        this.fireSidedSetup();
        this.fireInterModEnqueue();
        this.fireInterModProcess();
        this.fireLoadComplete();
        return mod;
    }
}
