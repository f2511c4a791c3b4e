/*
 * Drives the Customize screen end to end: each test opens it from a real world-creation screen,
 * feeds it clicks, drags and wheel turns at GUI pixel positions, then checks the text it draws,
 * the preview texture's pixels, the preset files and the engine settings written back to the
 * world-creation state. The helpers build on each other: widget finds a child by label prefix,
 * press and slide turn that child into a click, shown renders one frame to collect its strings,
 * and preview ticks until sampling ends before reading the texture. The worldgen registries, the
 * preset holder and the temporary config folder are loaded once and shared by every test, while
 * each test calls open first to get its own parent and screen.
 */
package net.dalmetia.terrainforged.mc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;
import net.dalmetia.terrainforged.mc.GeneratorSettingsUtil;
import net.dalmetia.terrainforged.mc.TerrainForgedConfig;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Customize screen as the world-creation screen opens it, driven by the mouse. */
class TerrainForgedSettingsScreenTest {
    /** The preview square at the 854 x 480 window: its left, top and size in GUI pixels. */
    private static final int MAP_X = 284, MAP_Y = 44, MAP = 342;
    /**
     * Matches the hover readout: block X and Z, the height, then three words of which only the
     * first is captured, and the tests check that word for "stream".
     */
    private static final Pattern READOUT = Pattern.compile("X (-?\\d+), Z (-?\\d+): height (-?\\d+), (\\w+), \\w+, \\w+");

    /**
     * One folder for the whole class, so presets and defaults saved by one test remain for the
     * tests that run after it.
     */
    @TempDir
    static Path config;
    static RegistryAccess access;
    static Holder<WorldPreset> preset;

    /**
     * The shared client: setScreen calls removed on the screen it replaces and inits the new one
     * at 854 x 480, the window size the map constants assume.
     */
    final Minecraft mc = Minecraft.getInstance();
    CreateWorldScreen parent;
    Screen screen;

    @BeforeAll
    static void loadWorldgen() {
        TerrainForgedMod.init(() -> config);
        // The engine's density function type and its three features are registered before
        // RegistryAccess.load, so they exist when the registries used below are loaded.
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, TerrainForgedMod.id("engine"), TerrainForgedMod.DENSITY_FUNCTION_CODEC);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("erode"), TerrainForgedMod.ERODE);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("decorate_snow"), TerrainForgedMod.DECORATE_SNOW);
        Registry.register(BuiltInRegistries.FEATURE, TerrainForgedMod.id("streams"), TerrainForgedMod.STREAMS);
        access = RegistryAccess.load();
        preset = access.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(TerrainForgedPresetEditor.STANDARD);
        // Puts the mod's editors into the lookup keyed by Optional of each preset key;
        // getPresetEditor in open finds the Customize screen through it.
        TerrainForgedPresetEditor.editors().forEach((key, editor) -> PresetEditor.EDITORS.put(Optional.of(key), editor));
    }

    /** Opens the Customize screen through the world-creation screen's preset editor lookup. */
    void open() {
        parent = new CreateWorldScreen(mc, null,
                new WorldCreationContext(new WorldOptions(0), preset.value().createWorldDimensions(), access));
        mc.setScreen(parent);
        WorldCreationUiState ui = parent.getUiState();
        ui.setWorldType(new WorldCreationUiState.WorldTypeEntry(preset));
        ui.setSeed("5");
        // The world type and seed are set before the editor is built from the current settings;
        // Done and Cancel later return to parent, whose settings generatorValue reads.
        mc.setScreen(ui.getPresetEditor().createEditScreen(parent, ui.getSettings()));
        screen = mc.screen;
        // After these steps the 256-pixel texture covers 1024 blocks, 4 blocks per texture pixel,
        // so texture pixel p is block -512 + 4p; every coordinate the tests expect relies on this.
        for (int i = 0; i < 3; i++) {
            screen.mouseScrolled(MAP_X + 1, MAP_Y + 1, 0, 1);   // zoom in to 1024 blocks across: quick to sample
        }
    }

    AbstractWidget widget(String label) {
        // Matches by prefix and takes the first hit, so "Category: " finds the category button
        // whatever it reads; a missing label fails the test, naming the label.
        return screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
    }

    void click(double x, double y, int button) {
        // A press and a release at the same point make one click; button 0 is the left button, 1
        // the right.
        screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    /** Clicks a slider at a fraction of its track. */
    void slide(String label, double t) {
        AbstractWidget w = widget(label);
        // The track is taken as inset 4 pixels on each side, so t = 0 clicks its left end and t =
        // 1 its right end.
        click(w.getX() + 4 + t * (w.getWidth() - 8), w.getY() + 4, 0);
    }

    void press(String label) {
        AbstractWidget w = widget(label);
        click(w.getX() + 4, w.getY() + 4, 0);
    }

    /** The text the screen shows with the mouse at (mx, my). */
    List<String> shown(int mx, int my) {
        // A fresh frame on each call, so only this render's strings come back, in drawing order;
        // tooltip text is drawn only when image() finishes the frame, which is never called here,
        // so it is absent.
        GuiGraphics g = new GuiGraphics(screen.width, screen.height);
        screen.render(g, mx, my, 0);
        return g.texts;
    }

    /** Ticks until the preview is ready, then returns its pixels. */
    int[] preview() throws InterruptedException {
        // Polls every 10 ms while "Generating..." is drawn and gives up after 20 seconds; one more
        // tick follows before the texture is read.
        long until = System.currentTimeMillis() + 20_000;
        do {
            screen.tick();
            Thread.sleep(10);
        } while (shown(0, 0).contains("Generating...") && System.currentTimeMillis() < until);
        screen.tick();
        var image = mc.getTextureManager().getTexture(TerrainForgedMod.id("preview")).getPixels();
        // Row-major copy of the 256 x 256 texture: index i is x = i % 256, y = i / 256, so pixel
        // (px, pz) sits at pz * 256 + px.
        int[] out = new int[256 * 256];
        for (int i = 0; i < out.length; i++) {
            out[i] = image.getPixel(i % 256, i / 256);
        }
        return out;
    }

    double generatorValue(Key key) {
        // Reads the setting from the overworld in the parent's world-creation state, so it shows
        // what Done or Cancel left there, not what the screen currently shows.
        return GeneratorSettingsUtil.findEngineFunction(parent.getUiState().getSettings().selectedDimensions().overworld())
                .settings().get(key);
    }

    @Test
    void slidersCategoriesAndMapControlsReRenderThePreview() throws Exception {
        open();
        int[] first = preview();

        // The readout names the column under the cursor (water on the map where it reads below the sea
        // or a stream); off the map it names the view's centre.
        for (int[] at : new int[][] {{MAP / 2, MAP / 2}, {MAP / 2, MAP - 4}, {0, 0}, {100, 30}}) {
            Matcher m = READOUT.matcher(String.join("\n", shown(MAP_X + at[0], MAP_Y + at[1])));
            assertTrue(m.find());
            // Screen pixels scale to texture pixels by 256 / MAP, truncated: at 100, 30 that gives
            // 74, 22, so the readout must be X -216, Z -424; at MAP / 2 it gives 128, block 0.
            int px = at[0] * 256 / MAP;
            int pz = at[1] * 256 / MAP;
            assertEquals(List.of(-512 + 4 * px, -512 + 4 * pz), List.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
            int rgb = first[pz * 256 + px];
            // A pixel counts as water when its blue channel exceeds its red by more than 60, and
            // that must agree with a height below 63 or a stream.
            boolean blue = (rgb & 0xFF) - (rgb >> 16 & 0xFF) > 60;
            assertEquals(blue, Integer.parseInt(m.group(3)) < 63 || m.group(4).equals("stream"), m.group());
        }
        assertTrue(shown(0, 0).contains("Center: 0, 0"));

        // Dragging the map to the left moves the view east; Recenter brings the first view back.
        screen.mouseClicked(new MouseButtonEvent(MAP_X + 200, MAP_Y + 100, 0), false);
        // A drag of -100 GUI pixels moves the centre 100 * 1024 / 342 blocks, about 299.4, which
        // the label shows rounded as "Center: 299, 0".
        screen.mouseDragged(new MouseButtonEvent(MAP_X + 100, MAP_Y + 100, 0), -100, 0);
        screen.mouseReleased(new MouseButtonEvent(MAP_X + 100, MAP_Y + 100, 0));
        assertTrue(shown(0, 0).contains("Center: " + Math.round(100 * 4 * 256 / (double) MAP) + ", 0"));
        assertFalse(Arrays.equals(first, preview()));
        press("Recenter");
        assertTrue(shown(0, 0).contains("Center: 0, 0"));
        // Recentring must reproduce the first preview pixel for pixel, so the same view samples
        // the same way.
        assertArrayEquals(first, preview());

        press("Category: Terrain");
        String firstSlider = widget("Steppe weight").getMessage().getString();
        // Paging with > hides the first slider's label, and < brings it back.
        press(">");
        assertFalse(screen.children().stream().anyMatch(w -> w.getMessage().getString().equals(firstSlider)));
        press("<");
        widget("Steppe weight");
        // Six more presses step the category on to the page that holds Region size.
        for (int i = 0; i < 6; i++) {
            press("Category: ");
        }
        AbstractWidget region = widget("Region size");
        screen.mouseClicked(new MouseButtonEvent(region.getX() + 4, region.getY() + 4, 0), false);
        // Dragging 396 pixels right from the track's left end must leave the slider at 5000.
        screen.mouseDragged(new MouseButtonEvent(region.getX() + 400, region.getY() + 4, 0), 396, 0);
        screen.mouseReleased(new MouseButtonEvent(region.getX() + 400, region.getY() + 4, 0));
        assertEquals("Region size: 5000", widget("Region size").getMessage().getString());
        int[] slid = preview();
        assertFalse(Arrays.equals(first, slid));

        press("Relief");                                      // recoloured at once, no new sampling
        assertFalse(Arrays.equals(slid, preview()));
        press("Climate");
        // Stepping on through Climate to Height map gives back the pixels from before Relief, so
        // these modes only recolour.
        press("Height map");
        assertArrayEquals(slid, preview());

        screen.mouseScrolled(MAP_X + 10, MAP_Y + 10, 0, 1);   // the wheel zooms in to 512 blocks across
        widget("Zoom 512");
        assertFalse(Arrays.equals(slid, preview()));
        press("Zoom 512");                                    // the button zooms out again
        widget("Zoom 1.0k");
        assertArrayEquals(slid, preview());
    }

    @Test
    void spawnIsSetByClickOrRightClickClearedPickedAndKeptByDone() throws Exception {
        open();
        preview();
        click(MAP_X + MAP / 2, MAP_Y + MAP / 2, 0);         // a plain click on the map sets nothing
        assertTrue(shown(0, 0).contains("Spawn: automatic (nearest dry land)"));
        press("Set spawn");
        widget("Click map");
        // With Set spawn armed, a click on the map's centre, texture pixel 128, is block -512 + 4
        // * 128 = 0, and the spawn reads 2, 2.
        click(MAP_X + MAP / 2, MAP_Y + MAP / 2, 0);
        List<String> texts = shown(0, 0);
        assertTrue(texts.contains("Spawn: 2, 2"));
        // The message may add "(in water)" depending on the column, so either form is accepted.
        assertTrue(texts.contains("Spawn set to 2, 2") || texts.contains("Spawn set to 2, 2 (in water)"));
        press("Clear spawn");
        assertTrue(shown(0, 0).containsAll(List.of("Spawn: automatic (nearest dry land)", "Spawn cleared")));

        press("Random spawn");
        texts = shown(0, 0);
        Matcher m = Pattern.compile("Random spawn at (-?\\d+), (-?\\d+)").matcher(String.join("\n", texts));
        assertTrue(m.find(), texts::toString);
        assertTrue(texts.contains("Spawn: " + m.group(1) + ", " + m.group(2)));

        click(MAP_X + 10, MAP_Y + 10, 1);                    // right click: column 7 of 256 at 4 blocks each
        // -512 + 7 * 4 = -484, and the spawn reads two blocks further on, just as the centre click
        // read 2 rather than 0.
        assertTrue(shown(0, 0).contains("Spawn: -482, -482"));
        press("Done");
        assertEquals(parent, mc.screen);
        // Done stores the spawn as three settings: a set flag of 1, then X and Z.
        assertEquals(List.of(1.0, -482.0, -482.0),
                List.of(generatorValue(Key.SPAWN_SET), generatorValue(Key.SPAWN_X), generatorValue(Key.SPAWN_Z)));
    }

    @Test
    void presetsBrowseLoadSaveDeleteAndDoneWritesTheLegacyFigures() throws Exception {
        open();
        press("Preset: TerrainForged");
        press(">");
        // One step forward from TerrainForged reaches ReTerraForged, which loads its own region
        // size, and its Delete button is inactive.
        assertEquals("Preset: ReTerraForged", widget("Preset: ").getMessage().getString());
        assertEquals("Region size: 1200", widget("Region size").getMessage().getString());   // the legacy figure
        assertFalse(widget("Delete").active);

        press("Save preset");
        assertTrue(shown(0, 0).contains("Type a name to save a preset"));
        // The first Save preset press only asks for a name; the second, with a name typed into the
        // first EditBox, saves.
        EditBox name = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        name.setValue("My hills!");
        press("Save preset");
        // The "!" is dropped from the name, both in the message and in the file name under the
        // preset folder.
        assertTrue(shown(0, 0).contains("Saved preset My hills"));
        Path file = TerrainForgedConfig.presetDir().resolve("My hills.json");
        assertTrue(Files.exists(file));
        assertEquals("User preset: My hills", widget("User preset").getMessage().getString());
        press("Delete");
        assertTrue(shown(0, 0).contains("Deleted preset My hills"));
        assertFalse(Files.exists(file));

        press("<");
        assertEquals("Preset: Alpine", widget("Preset: ").getMessage().getString());
        press(">");
        // Two steps forward from Alpine land on a preset whose region size, 1200, Done writes to
        // the generator.
        press(">");
        press("Done");
        assertEquals(1200, generatorValue(Key.REGION_SIZE));
    }

    @Test
    void resetSaveAsDefaultAndCancel() throws Exception {
        open();
        // Taken before any change, so the test can show that Cancel leaves the world-creation
        // settings as they were.
        double before = generatorValue(Key.REGION_SIZE);
        slide("Region size", 0);
        // The slider's left end reads 125, and Reset brings it to 1350.
        assertEquals("Region size: 125", widget("Region size").getMessage().getString());
        press("Reset");
        assertEquals("Region size: 1350", widget("Region size").getMessage().getString());
        slide("Region size", 0);
        press("Save as default");
        assertTrue(shown(0, 0).contains("Saved as the default for new worlds"));
        // Save as default writes to the Standard profile in the shared config folder, where a
        // fresh load reads 125.
        assertEquals(125, TerrainForgedConfig.load(TerrainForgedConfig.Profile.STANDARD).get(Key.REGION_SIZE));
        press("Cancel");
        assertEquals(parent, mc.screen);
        assertEquals(before, generatorValue(Key.REGION_SIZE));
    }
}
