// Stand-in for Minecraft 1.18.2: net.minecraft.client.Minecraft (only what the mod uses).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.UUID;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.FolderResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    private static Minecraft instance;
    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public final Gui f_91065_;
    private final net.minecraft.client.gui.components.toasts.ToastComponent toasts = new net.minecraft.client.gui.components.toasts.ToastComponent();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    @Nullable
    public MultiPlayerGameMode f_91072_;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Entity f_91075_;
    @Nullable
    public HitResult f_91077_;
    @Nullable
    public Screen f_91080_;
    @Nullable
    private Overlay overlay;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private ServerData currentServer;
    private final User user;
    private final Window window = new Window();
    private final TextureManager textureManager;
    private final SoundManager soundManager;
    private final MusicManager musicManager;
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final ItemInHandRenderer itemInHandRenderer;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SkinManager skinManager;
    private final MobEffectTextureManager mobEffectTextures;
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final MinecraftSessionService sessionService;
    private ResourceManager resourceManager;
    private boolean pause;
    private float pausePartialTick;
    private float frameTime;

    public Minecraft(File gameDirectory, User user, MinecraftSessionService sessionService, ResourceManager resourceManager) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.user = user;
        this.sessionService = sessionService;
        this.resourceManager = resourceManager;
        this.f_91066_ = new Options(this, gameDirectory);
        this.f_91062_ = new Font();
        this.textureManager = new TextureManager(resourceManager);
        this.soundManager = new SoundManager(this.f_91066_);
        this.musicManager = new MusicManager(this);
        this.skinManager = new SkinManager(this.textureManager, new File(gameDirectory, "assets/skins"), sessionService);
        this.mobEffectTextures = new MobEffectTextureManager(this.textureManager);
        this.blockRenderer = new BlockRenderDispatcher(this.modelManager.m_119430_());
        this.itemRenderer = new ItemRenderer(this.textureManager, this.modelManager);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this.f_91062_, this.entityModels, () -> this.blockRenderer);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this.textureManager, this.itemRenderer, this.blockRenderer,
                this.f_91062_, this.f_91066_, this.entityModels);
        this.itemInHandRenderer = new ItemInHandRenderer(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this, this.renderBuffers);
        this.f_91061_ = new ParticleEngine(this.f_91073_, this.textureManager);
        // Forge installs its own in-game GUI in place of the vanilla one.
        this.f_91065_ = new net.minecraftforge.client.gui.ForgeIngameGui(this);
    }

    public static boolean m_91086_() {
        return true;
    }

    /**
     * Unlike the game's accessor, which only returns the stored instance, this builds one on first
     * call for an offline player named Player in the working directory.
     */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            File directory = new File(System.getProperty("user.dir", "."));
            String name = "Player";
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            new Minecraft(directory, new User(name, id.toString(), "0"), new OfflineSessionService(),
                    new FolderResourceManager(directory.toPath(), "assets"));
        }
        return instance;
    }

    /** Offline: no textures or properties are fetched for a profile. */
    private static final class OfflineSessionService implements MinecraftSessionService {
        @Override
        public java.util.Map<com.mojang.authlib.minecraft.MinecraftProfileTexture.Type, com.mojang.authlib.minecraft.MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure) {
            return new java.util.HashMap<>();
        }

        @Override
        public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
            return profile;
        }
    }

    /** getToasts */
    public net.minecraft.client.gui.components.toasts.ToastComponent m_91300_() {
        return this.toasts;
    }

    public Window m_91268_() {
        return this.window;
    }

    /**
     * The game also replaces a null screen with the title screen when no level is loaded and grabs
     * or releases the mouse; here the old screen is removed and the new one initialised at the
     * window's scaled size, nothing more.
     */
    public void m_91152_(@Nullable Screen screen) {
        if (this.f_91080_ != null) {
            this.f_91080_.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, this.window.m_85445_(), this.window.m_85446_());
        }
    }

    public void m_5741_() {
        this.window.m_85378_(this.window.m_85385_(this.f_91066_.f_92072_, this.m_91390_()));
        if (this.f_91080_ != null) {
            this.f_91080_.m_6574_(this, this.window.m_85445_(), this.window.m_85446_());
        }
    }

    /**
     * Far less than the game's tick: only the screen, level, particles, music and sound advance,
     * and as pause is never set the level ticks whenever loaded.
     */
    public void m_91398_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
        if (this.f_91080_ != null) {
            this.f_91080_.m_96624_();
        }
        if (!this.pause && this.f_91073_ != null) {
            this.f_91073_.tickContents();
            this.f_91061_.m_107388_();
        }
        this.musicManager.m_120183_();
        this.soundManager.m_120389_(this.pause);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END));
    }

    /**
     * Fixed false here; the game reads its force-Unicode font option.
     */
    public boolean m_91390_() {
        return false;
    }

    /**
     * Always null, as nothing here assigns the overlay; the game sets one while resources load.
     */
    @Nullable
    public Overlay m_91265_() {
        return this.overlay;
    }

    public boolean m_91104_() {
        return this.pause;
    }

    /**
     * Always 0 here, since pause, pausePartialTick and frameTime are never written; the game
     * returns the current partial tick.
     */
    public float m_91296_() {
        return this.pause ? this.pausePartialTick : this.frameTime;
    }

    public User m_91094_() {
        return this.user;
    }

    public MinecraftSessionService m_91108_() {
        return this.sessionService;
    }

    public TextureManager m_91097_() {
        return this.textureManager;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public SoundManager m_91106_() {
        return this.soundManager;
    }

    public MusicManager m_91397_() {
        return this.musicManager;
    }

    public ItemRenderer m_91291_() {
        return this.itemRenderer;
    }

    public ItemInHandRenderer m_91292_() {
        return this.itemInHandRenderer;
    }

    public RenderBuffers m_91269_() {
        return this.renderBuffers;
    }

    public BlockRenderDispatcher m_91289_() {
        return this.blockRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return this.entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return this.blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    public ModelManager m_91304_() {
        return this.modelManager;
    }

    public SkinManager m_91109_() {
        return this.skinManager;
    }

    public MobEffectTextureManager m_91306_() {
        return this.mobEffectTextures;
    }

    public LanguageManager m_91102_() {
        return this.languageManager;
    }

    public ProfilerFiller m_91307_() {
        return InactiveProfiler.f_18554_;
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return this.modelManager.m_119428_(atlas)::m_118316_;
    }

    @Nullable
    public Entity m_91288_() {
        return this.f_91075_;
    }

    /**
     * Always false, with m_91092_ and m_91089_ always null, because nothing here sets the server
     * fields; the game sets them on joining a world or server.
     */
    public boolean m_91091_() {
        return this.singleplayerServer != null;
    }

    @Nullable
    public IntegratedServer m_91092_() {
        return this.singleplayerServer;
    }

    @Nullable
    public ServerData m_91089_() {
        return this.currentServer;
    }

    /** getConnection: the local player's connection, none before the player joined. */
    @Nullable
    public ClientPacketListener m_91403_() {
        return this.f_91074_ == null ? null : this.f_91074_.f_108617_;
    }
}
