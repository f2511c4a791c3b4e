/*
 * Runs the mod from the command line through a whole world creation and writes two images.
 * Depending on the first argument it reads Forge's mods.toml or Fabric's fabric.mod.json and
 * starts the mod's entry class. Only after that does it load the registries, look up the
 * terrainforged:terrainforged preset and open the world-creation screen. If the preset offers an
 * editor, it drives the editor's screen with clicks, waits for the terrainforged:preview texture
 * to change and renders the screen. Then it builds a server from the settings the UI state holds
 * and maps the ground around the spawn.
 */
package net.dalmetia.terrainforged.example;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterPresetEditorsEvent;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Runs the mod as a loader would, on the stand-ins: {@code Host fabric|forge <output folder>}. Starts the mod,
 * creates a world with the TerrainForged preset (through its Customize screen where the loader offers one,
 * saving {@code screen.png}), starts the server and saves {@code map.png}, a top-down view around the spawn.
 */
public final class Host {
    /**
     * With 8, the map spans 2 * 8 + 1 = 17 chunks a side, so it is 272 x 272 blocks, one pixel per
     * block.
     */
    private static final int RADIUS = 8; // chunks around the spawn chunk on the map
    /**
     * Keys are block registry paths without the namespace, and values are 24-bit RGB. A surface
     * block not listed here is drawn 0xFF00FF through getOrDefault.
     */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(Map.entry("grass_block", 0x5B8C32),
            Map.entry("dirt", 0x86603C), Map.entry("coarse_dirt", 0x6E4E34), Map.entry("stone", 0x7D7D7D),
            Map.entry("gravel", 0x9A928C), Map.entry("sand", 0xDBCF9F), Map.entry("red_sand", 0xBE6621),
            Map.entry("sandstone", 0xC8B77E), Map.entry("clay", 0xA0A6B3), Map.entry("water", 0x3F76E4),
            Map.entry("snow", 0xF4F8F8));

    public static void main(String[] args) throws Exception {
        // The run needs exactly two arguments, and matches must cover the whole first argument, so
        // a value such as "forged" is rejected.
        if (args.length != 2 || !args[0].matches("fabric|forge"))
            throw new IllegalArgumentException("usage: Host fabric|forge <output folder>");
        boolean forge = args[0].equals("forge");
        Path out = Path.of(args[1]).toAbsolutePath();
        Files.createDirectories(out);

        // The loader's part: read the mod's metadata, start its entry class, apply its biome additions.
        if (forge) {
            FMLPaths.loadAbsolutePaths(out);
            FMLEnvironment.dist = Dist.CLIENT;
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
            // The (?s) flag lets dot span newlines, so the whole file text is replaced by the
            // captured id; the greedy leading .* means the last modId entry wins. If no line
            // matches, the text comes back unchanged and modClass then throws for lack of a class
            // with that id.
            String modId = resource("META-INF/mods.toml").replaceAll("(?s).*modId\\s*=\\s*\"([^\"]+)\".*", "$1");
            // The class must declare a public constructor taking the loading context; otherwise
            // getConstructor throws.
            modClass(modId).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            // This is posted only after the mod's constructor has run, so anything the constructor
            // registered on the context's bus group is in place to receive it.
            RegisterPresetEditorsEvent.getBus(context.getModBusGroup()).post(new RegisterPresetEditorsEvent());
            ForgeBiomeModifiers.apply().forEach(a -> System.out.println("Biome modifier: " + a));
        } else {
            FabricLoader.getInstance().setGameDir(out);
            // Only the first entry of entrypoints.main is started. An empty array makes get(0)
            // throw, and a missing "entrypoints" object leads to a NullPointerException.
            String main = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
            ((ModInitializer) Class.forName(main).getConstructor().newInstance()).onInitialize();
        }
        // The registries are loaded only after the mod's entry code has run, and the preset lookup
        // below throws if the key is absent.
        RegistryAccess access = RegistryAccess.load();

        // The world-creation screen with the TerrainForged preset.
        Holder<WorldPreset> preset = access.<WorldPreset>lookupOrThrow(Registries.WORLD_PRESET)
                .getOrThrow(ResourceKey.create(Registries.WORLD_PRESET, Identifier.parse("terrainforged:terrainforged")));
        Minecraft mc = Minecraft.getInstance();
        CreateWorldScreen create = new CreateWorldScreen(mc, null,
                new WorldCreationContext(new WorldOptions(0), preset.value().createWorldDimensions(), access));
        mc.setScreen(create);
        WorldCreationUiState ui = create.getUiState();
        ui.setSeed("2024");
        ui.setWorldType(new WorldCreationUiState.WorldTypeEntry(preset));
        PresetEditor editor = ui.getPresetEditor();
        // Without an editor no screen is driven or saved, but the world below is still created
        // from the UI state's settings.
        if (editor == null) {
            System.out.println("No preset editor on this path (the host weaves no mixins): no screen.png");
        } else {
            Screen screen = editor.createEditScreen(create, ui.getSettings());
            mc.setScreen(screen);
            // Passing null as the old value waits only until some preview texture exists.
            awaitPreview(screen, null);
            // The first slider among the screen's children is the one moved; a screen with no
            // slider throws here.
            AbstractSliderButton slider = (AbstractSliderButton) screen.children().stream()
                    .filter(w -> w instanceof AbstractSliderButton).findFirst().orElseThrow();
            // The point 120 pixels right of the slider at mid-height is both the right-click
            // target and the mouse position given to render.
            int mx = slider.getX() + slider.getWidth() + 120, my = screen.height / 2;
            // The texture object is kept so that the second wait can compare by identity and
            // return only once a different object is registered.
            Object shown = preview();
            // This is a left click 10 pixels below the slider's top, at 70% of its width.
            click(screen, slider.getX() + slider.getWidth() * 0.7, slider.getY() + 10, 0);
            System.out.println("Moved a slider: " + slider.getMessage().getString());
            click(screen, mx, my, 1); // right click on the preview: the spawn
            awaitPreview(screen, shown);
            GuiGraphics g = new GuiGraphics(screen.width, screen.height);
            screen.render(g, mx, my, 0);
            ImageIO.write(g.image(), "png", out.resolve("screen.png").toFile());
            System.out.println("Wrote " + out.resolve("screen.png"));
            // The Done button is found by comparing its label text with the game's "Done" text;
            // orElseThrow fails if no widget carries that label.
            AbstractWidget done = screen.children().stream()
                    .filter(w -> w.getMessage().getString().equals(CommonComponents.GUI_DONE.getString())).findFirst().orElseThrow();
            click(screen, done.getX() + 2, done.getY() + 2, 0); // Done: the settings go into the world's generator
        }

        // Create the world from the chosen dimensions and start the server.
        WorldCreationContext chosen = ui.getSettings();
        Path world = out.resolve("world");
        if (Files.exists(world))
            try (Stream<Path> old = Files.walk(world)) {
                // Reverse path order puts deeper paths first, so each file is deleted before its
                // folder; a folder's delete fails while it still has contents.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        // The started event goes to Forge's bus or Fabric's callback, matching the loader chosen
        // at the start.
        MinecraftServer server = new MinecraftServer(world, access, chosen.options(), chosen.selectedDimensions());
        if (forge)
            ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        else
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        BlockPos spawn = server.getRespawnData().pos();
        System.out.println("Spawn: " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());

        // Generate the chunks around the spawn and draw their surface blocks, shaded by the slope.
        ServerLevel level = server.overworld();
        // The shift by 4 is floor division by 16 for negative coordinates too: x = -1 gives chunk
        // -1 and x = 17 gives chunk 1.
        int cx = spawn.getX() >> 4, cz = spawn.getZ() >> 4, size = (2 * RADIUS + 1) * 16;
        // Every chunk on the map is requested first, so the height and block reads below find
        // generated terrain.
        for (int x = cx - RADIUS; x <= cx + RADIUS; x++)
            for (int z = cz - RADIUS; z <= cz + RADIUS; z++)
                level.getChunk(x, z);
        // For example, cx = 3 gives x0 = (3 - 8) * 16 = -80, so pixel 0 is block -80.
        int x0 = (cx - RADIUS) * 16, z0 = (cz - RADIUS) * 16;
        BufferedImage map = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            // The height one block north of the map's first row seeds the slope, so row 0 is
            // shaded like the rest.
            int north = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x0 + x, z0 - 1);
            for (int z = 0; z < size; z++) {
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x0 + x, z0 + z);
                // The WORLD_SURFACE_WG height is the first y above the top block, so the block at
                // y - 1 is the one coloured.
                String block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(x0 + x, y - 1, z0 + z)).getBlock()).getPath();
                // The rise from the northern neighbour is clamped to [-3, 3] and scaled by 0.07,
                // giving factors from 0.79 to 1.21; a rise of 2 gives 1.14, and water is never
                // shaded.
                double f = block.equals("water") ? 1 : 1 + Math.max(-3, Math.min(3, y - north)) * 0.07;
                int rgb = COLOURS.getOrDefault(block, 0xFF00FF);
                // Each channel is scaled and capped at 255. For grass at f = 1.14 the green 0x8C =
                // 140 becomes 159.6, which is truncated to 159.
                map.setRGB(x, z, (int) Math.min(255, (rgb >> 16) * f) << 16 | (int) Math.min(255, (rgb >> 8 & 255) * f) << 8
                        | (int) Math.min(255, (rgb & 255) * f));
                // The inner loop walks z southward in one column, so this value becomes the
                // northern neighbour for the next row.
                north = y;
            }
        }
        // The spawn lies in the centre chunk, at least 128 pixels from every edge, so the arms of
        // 3 pixels each way stay inside the image.
        for (int d = -3; d <= 3; d++) { // a red cross on the spawn
            map.setRGB(spawn.getX() - x0 + d, spawn.getZ() - z0, 0xFF0000);
            map.setRGB(spawn.getX() - x0, spawn.getZ() - z0 + d, 0xFF0000);
        }
        ImageIO.write(map, "png", out.resolve("map.png").toFile());
        System.out.println("Wrote " + out.resolve("map.png") + " (" + size + " x " + size + " blocks around the spawn)");
        level.featureTally().forEach((id, n) -> System.out.println("Feature " + id + " changed " + n + " blocks"));
    }

    /**
     * A resource that cannot be found gives a null stream, and readAllBytes then throws a
     * NullPointerException; try-with-resources skips closing a null.
     */
    private static String resource(String name) throws Exception {
        try (var in = Host.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The class that carries {@code @Mod(modId)}, found as Forge does by scanning the mod's classes. */
    private static Class<?> modClass(String modId) throws Exception {
        // Two getParent calls step from META-INF/mods.toml up to the root of the classpath entry
        // that holds it, the folder the class scan walks.
        Path root = Path.of(Host.class.getClassLoader().getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                // A path relative to the root becomes a class name, so net/a/B.class turns into
                // net.a.B.
                String name = root.relativize(f).toString().replace(File.separatorChar, '.').replaceFirst("\\.class$", "");
                // With initialize false, static initialisers of scanned classes don't run merely
                // because they were checked.
                Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                // The first class in walk order whose @Mod value equals the id is returned.
                if (mod != null && mod.value().equals(modId))
                    return c;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class");
    }

    private static void click(Screen screen, double x, double y, int button) {
        // False marks this press as a single click, and the release at the same point completes
        // it.
        screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    private static Object preview() {
        return Minecraft.getInstance().getTextureManager().getTexture(Identifier.parse("terrainforged:preview"));
    }

    /** Ticks the screen, as the game does 20 times a second, until it shows a preview other than {@code old}. */
    private static void awaitPreview(Screen screen, Object old) throws InterruptedException {
        // 1200 ticks with 50 ms sleeps come to the minute named in the error. The loop also ends
        // as soon as a preview exists that is not the same object as old.
        for (int i = 0; i < 1200 && (preview() == null || preview() == old); i++) {
            screen.tick();
            Thread.sleep(50);
        }
        if (preview() == null || preview() == old)
            throw new IllegalStateException("No preview within a minute");
    }
}
