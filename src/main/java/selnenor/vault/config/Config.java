package selnenor.vault.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.VaultMod;
import selnenor.vault.client.ClientLocale;
import selnenor.vault.core.util.WeightedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Base of every JSON config of the mod. A config has a name, which is its path below the config
 * folder without the ".json" suffix, and defaults set by reset(). Only fields marked with Expose are
 * read and written.
 *
 * <p>readConfig reads the file into a new instance of the same class. When the file is absent the
 * defaults bundled with the mod (see readBundledDefaults), or else those of reset(), are written to
 * it and used. A file that cannot be parsed, or that isValid rejects, is left untouched on disk;
 * the defaults of reset() are used instead and the problem is recorded in {@link #INVALID_CONFIGS}. Each loaded config gets onLoad and is added to
 * {@link #CONFIGS}.
 */
public abstract class Config {

    /** Random source the configs roll their defaults and picks with. */
    protected static final selnenor.vault.core.random.RandomSource randSrc = selnenor.vault.core.random.JavaRandom.ofNanoTime();

    /**
     * Folder every config lives in: the_vault in the game's config folder, written relative to the
     * working directory when it lies below it (as "config/the_vault/", the prefix ConfigPatches
     * strips from file names).
     */
    protected static final String root = configRoot();

    /**
     * Locales that may have their own copy of a config, named like the base file with the locale
     * appended, e.g. greed/trials_screen_de_de.json.
     */
    protected static final List<String> SUPPORTED_LOCALES = List.of(
        "de_de", "es_es", "fr_fr", "it_it", "ja_jp", "ko_kr", "pl_pl", "pt_br", "ru_ru", "tr_tr", "uk_ua", "zh_cn", "zh_tw");

    /** Every config read since start, in load order. ModConfigs exposes it as CONFIGS. */
    public static final List<Config> CONFIGS = new CopyOnWriteArrayList<>();

    /** Problems found while reading, one line each. ModConfigs exposes it as INVALID_CONFIGS. */
    public static final List<String> INVALID_CONFIGS = new CopyOnWriteArrayList<>();

    /**
     * Json forms of the mod's own value types (rolls, weighted lists, predicates...), added before
     * the configs are read. Looked up when Gson first meets a type, so the exact class or, failing
     * that, its closest registered superclass decides.
     */
    private static final Map<Class<?>, JsonCodec<?>> CODECS = new ConcurrentHashMap<>();

    public static final Gson GSON = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .registerTypeHierarchyAdapter(ResourceLocation.class, new ResourceLocationAdapter())
        .registerTypeHierarchyAdapter(TextColor.class, new TextColorAdapter())
        .registerTypeHierarchyAdapter(Item.class, new ItemAdapter())
        .registerTypeHierarchyAdapter(Block.class, new BlockAdapter())
        .registerTypeAdapter(ItemStack.class, new ItemStackAdapter())
        .registerTypeAdapterFactory(new WeightedListFactory())
        .registerTypeAdapterFactory(new CodecFactory())
        .enableComplexMapKeySerialization()
        .create();

    private static String configRoot() {
        Path folder = FMLPaths.CONFIGDIR.get().resolve("the_vault");
        Path workingDirectory = Paths.get("").toAbsolutePath();
        Path shown = folder.startsWith(workingDirectory) ? workingDirectory.relativize(folder) : folder;
        return shown.toString().replace('\\', '/') + "/";
    }

    public abstract String getName();

    /** Sets every field to its default. */
    protected abstract void reset();

    /** Runs on the instance in use after it was read or reset. */
    protected void onLoad(@Nullable Config oldConfigInstance) {
    }

    /** Whether a read file holds what the config needs. */
    protected boolean isValid() {
        return true;
    }

    public Gson getGson() {
        return GSON;
    }

    public File getConfigFile() {
        return new File(root + this.getName() + ".json");
    }

    public File getLocalizedConfigFile(String locale) {
        return new File(root + this.getName() + "_" + locale + ".json");
    }

    /** The client's language code, or en_us where there is no client. */
    protected static String getClientLocale() {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            return ClientLocale.get();
        }
        return "en_us";
    }

    /** Resets this instance and writes it to its file. */
    public void generateConfig() throws IOException {
        this.reset();
        this.writeConfig();
    }

    /** Writes this instance to its file, creating the folders on the way. */
    public void writeConfig() throws IOException {
        File file = this.getConfigFile();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Could not create config folder " + dir);
        }
        // Serialised first, so a value that cannot be written leaves the old file untouched.
        String json = this.getGson().toJson(this);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(json);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Config> T readConfig() {
        File file = this.getConfigFile();
        Config config = null;

        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                config = this.getGson().fromJson(ConfigPatches.patchedReader(file.getPath(), reader), this.getClass());
                if (config == null) {
                    INVALID_CONFIGS.add(file.getName() + " - empty file, using the defaults");
                } else if (!config.isValid()) {
                    VaultMod.LOGGER.error("Config {} is missing required values, using the defaults", file.getPath());
                    INVALID_CONFIGS.add(file.getName() + " - invalid, using the defaults");
                    config = null;
                }
            } catch (IOException | RuntimeException e) {
                VaultMod.LOGGER.error("Could not read config {}", file.getPath(), e);
                INVALID_CONFIGS.add(file.getName() + " - " + e.getMessage());
                config = null;
            }

            if (config == null) {
                // The file on disk is kept for its owner to mend.
                this.reset();
                config = this;
            }
        } else {
            config = this.readBundledDefaults();
            if (config == null) {
                this.reset();
                config = this;
            }
            try {
                config.writeConfig();
            } catch (IOException | RuntimeException e) {
                // The defaults stay in use; the file is written again on the next load.
                VaultMod.LOGGER.error("Could not write config {}", file.getPath(), e);
                INVALID_CONFIGS.add(file.getName() + " - " + e.getMessage());
            }
        }

        config.onLoad(config == this ? null : this);
        CONFIGS.add(config);
        return (T) config;
    }

    /**
     * The defaults shipped with the mod for a config with no file yet: the same JSON as the file,
     * bundled at the_vault/config_defaults/NAME.json. Null when there is none, so reset() decides.
     */
    @Nullable
    private Config readBundledDefaults() {
        String path = "/the_vault/config_defaults/" + this.getName().replace('\\', '/') + ".json";
        java.io.InputStream in = Config.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return this.getGson().fromJson(reader, this.getClass());
        } catch (IOException | JsonParseException e) {
            VaultMod.LOGGER.error("Could not read bundled defaults {}", path, e);
            INVALID_CONFIGS.add(path + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Lets a type of the mod be read and written by every config. Registered before the first config
     * that holds the type is read.
     */
    public static <T> void registerJsonCodec(Class<T> type, JsonSerializer<? super T> serializer, JsonDeserializer<? extends T> deserializer) {
        CODECS.put(type, new JsonCodec<>(serializer, deserializer));
    }

    private record JsonCodec<T>(JsonSerializer<? super T> serializer, JsonDeserializer<? extends T> deserializer) {
    }

    private static final JsonSerializationContext SERIALIZATION = new JsonSerializationContext() {
        @Override
        public JsonElement serialize(Object src) {
            return GSON.toJsonTree(src);
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc) {
            return GSON.toJsonTree(src, typeOfSrc);
        }
    };

    private static final JsonDeserializationContext DESERIALIZATION = new JsonDeserializationContext() {
        @Override
        public <R> R deserialize(JsonElement json, Type typeOfR) throws JsonParseException {
            return GSON.fromJson(json, typeOfR);
        }
    };

    private static class CodecFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            JsonCodec<?> found = null;
            for (Class<?> type = typeToken.getRawType(); type != null && found == null; type = type.getSuperclass()) {
                found = CODECS.get(type);
            }
            if (found == null) {
                return null;
            }
            JsonCodec codec = found;
            Type type = typeToken.getType();
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    elements.write(out, codec.serializer().serialize(value, type, SERIALIZATION));
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement json = elements.read(in);
                    if (json == null || json.isJsonNull()) {
                        return null;
                    }
                    return (T) codec.deserializer().deserialize(json, type, DESERIALIZATION);
                }
            };
        }
    }

    /**
     * A weighted list is written as [{"weight": w, "value": ...}, ...], the same shape its NBT and
     * data adapters use, since its values are often objects that cannot be map keys.
     */
    private static class WeightedListFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<? super T> raw = typeToken.getRawType();
            if (!WeightedList.class.isAssignableFrom(raw)) {
                return null;
            }
            TypeAdapter<Object> values = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(elementType(typeToken.getType())));
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<WeightedList<Object>>() {
                @Override
                public void write(JsonWriter out, WeightedList<Object> list) throws IOException {
                    if (list == null) {
                        out.nullValue();
                        return;
                    }
                    JsonArray array = new JsonArray();
                    for (Map.Entry<Object, Double> entry : list.entrySet()) {
                        JsonObject object = new JsonObject();
                        object.addProperty("weight", entry.getValue());
                        object.add("value", values.toJsonTree(entry.getKey()));
                        array.add(object);
                    }
                    elements.write(out, array);
                }

                @Override
                public WeightedList<Object> read(JsonReader in) throws IOException {
                    JsonElement json = elements.read(in);
                    if (json == null || json.isJsonNull()) {
                        return null;
                    }
                    WeightedList<Object> list = newList(raw);
                    for (JsonElement element : json.getAsJsonArray()) {
                        JsonObject object = element.getAsJsonObject();
                        list.add(values.fromJsonTree(object.get("value")), object.get("weight").getAsDouble());
                    }
                    return list;
                }
            };
        }

        @SuppressWarnings("unchecked")
        private static WeightedList<Object> newList(Class<?> raw) {
            if (raw == WeightedList.class || raw.isAnonymousClass()) {
                return new WeightedList<>();
            }
            try {
                java.lang.reflect.Constructor<?> constructor = raw.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (WeightedList<Object>) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JsonParseException("Cannot create " + raw.getName(), e);
            }
        }

        /** The value type of a WeightedList type, found through its superclasses. */
        private static Type elementType(Type type) {
            while (type != null) {
                if (type instanceof ParameterizedType parameterized) {
                    if (parameterized.getRawType() == WeightedList.class) {
                        return parameterized.getActualTypeArguments()[0] instanceof Class<?> || parameterized.getActualTypeArguments()[0] instanceof ParameterizedType
                            ? parameterized.getActualTypeArguments()[0]
                            : Object.class;
                    }
                    type = ((Class<?>) parameterized.getRawType()).getGenericSuperclass();
                } else if (type instanceof Class<?> clazz && clazz != WeightedList.class) {
                    type = clazz.getGenericSuperclass();
                } else {
                    break;
                }
            }
            return Object.class;
        }
    }

    private static class ResourceLocationAdapter implements JsonSerializer<ResourceLocation>, JsonDeserializer<ResourceLocation> {
        @Override
        public JsonElement serialize(ResourceLocation src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public ResourceLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new ResourceLocation(json.getAsString());
        }
    }

    /** Written as "#RRGGBB" or a formatting name, read by the same rules as chat colours. */
    private static class TextColorAdapter implements JsonSerializer<TextColor>, JsonDeserializer<TextColor> {
        @Override
        public JsonElement serialize(TextColor src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.m_131274_());
        }

        @Override
        public TextColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                return TextColor.m_131266_(json.getAsInt());
            }
            TextColor color = TextColor.m_131268_(json.getAsString());
            if (color == null) {
                throw new JsonParseException("Unknown colour " + json.getAsString());
            }
            return color;
        }
    }

    private static class ItemAdapter implements JsonSerializer<Item>, JsonDeserializer<Item> {
        @Override
        public JsonElement serialize(Item src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(String.valueOf(ForgeRegistries.ITEMS.getKey(src)));
        }

        @Override
        public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ResourceLocation id = new ResourceLocation(json.getAsString());
            if (!ForgeRegistries.ITEMS.containsKey(id)) {
                throw new JsonParseException("Unknown item " + id);
            }
            return ForgeRegistries.ITEMS.getValue(id);
        }
    }

    private static class BlockAdapter implements JsonSerializer<Block>, JsonDeserializer<Block> {
        @Override
        public JsonElement serialize(Block src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(String.valueOf(src.getRegistryName()));
        }

        @Override
        public Block deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            ResourceLocation id = new ResourceLocation(json.getAsString());
            Block block = ForgeRegistries.BLOCKS.getValue(id);
            if (block == null || !ForgeRegistries.BLOCKS.containsKey(id)) {
                throw new JsonParseException("Unknown block " + json.getAsString());
            }
            return block;
        }
    }

    /**
     * An item id, a count and, when the stack has one, its tag in SNBT:
     * {"item": "minecraft:diamond", "count": 2}. A plain id means one item.
     */
    private static class ItemStackAdapter implements JsonSerializer<ItemStack>, JsonDeserializer<ItemStack> {
        @Override
        public JsonElement serialize(ItemStack src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("item", String.valueOf(ForgeRegistries.ITEMS.getKey(src.m_41720_())));
            object.addProperty("count", src.m_41613_());
            if (src.m_41782_()) {
                object.addProperty("nbt", src.m_41783_().toString());
            }
            return object;
        }

        @Override
        public ItemStack deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            String id;
            int count = 1;
            String nbt = null;
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                id = object.get("item").getAsString();
                if (object.has("count")) {
                    count = object.get("count").getAsInt();
                }
                if (object.has("nbt")) {
                    nbt = object.get("nbt").getAsString();
                }
            } else {
                id = json.getAsString();
            }
            ResourceLocation key = new ResourceLocation(id);
            if (!ForgeRegistries.ITEMS.containsKey(key)) {
                throw new JsonParseException("Unknown item " + key);
            }
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(key), count);
            if (nbt != null) {
                try {
                    stack.m_41751_(TagParser.m_129359_(nbt));
                } catch (CommandSyntaxException e) {
                    throw new JsonParseException("Invalid item tag " + nbt, e);
                }
            }
            return stack;
        }
    }
}
