package selnenor.vault.fixes.client;

import selnenor.vault.entity.renderer.YetiRenderer;
import selnenor.vault.init.ModEntities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.host.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 36.1: a client builds every registered entity and block-entity renderer when it starts (a layer with no
 * definition stops it), and an entity is drawn through its model layer. Run in a JVM started as a client.
 */
class ClientStartRenderersTest {

    @Test
    void clientStartBuildsEveryRendererAndAYetiDrawsItsModel() throws Exception {
        // Its own game folder, so the shared host's world and settings stay apart.
        File gameDir = new File("target/client-start");
        gameDir.mkdirs();
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dforge.dist=CLIENT",
                "-javaagent:" + Path.of("target/the_vault-1.0-mixin-agent.jar").toAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), ClientStart.class.getName())
                .directory(gameDir).redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor(), out);
        assertTrue(out.contains("yeti renderer " + YetiRenderer.class.getName() + ", vertices 576"), out);
    }

    public static final class ClientStart {
        public static void main(String[] args) throws Exception {
            HostExample host = new HostExample();
            Minecraft minecraft = Minecraft.m_91087_();
            Entity yeti = ModEntities.YETI.m_20615_(minecraft.f_91073_);
            BufferBuilder builder = new BufferBuilder(256);
            minecraft.m_91290_().m_114384_(yeti, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, new PoseStack(), MultiBufferSource.m_109898_(builder), 15728880);
            System.out.println("yeti renderer " + minecraft.m_91290_().m_114382_(yeti).getClass().getName() + ", vertices " + builder.m_85729_());
            host.stop();
            System.exit(0);
        }
    }
}
