/*
 * A world-creation settings editor: one TerrainSettings value is edited through paged per-category
 * sliders, a preset browser of built-in and user presets, and spawn tools on a terrain preview.
 * Each edit marks the preview dirty. tick() waits out a short quiet period, then startPreview()
 * hands a snapshot of the settings, zoom and centre to a shared single-thread worker. The worker
 * builds or reuses a TerrainEngine, samples a map, colours it and publishes map and pixels through
 * atomic references, which tick() picks up and uploads as a dynamic texture. A generation counter
 * retires stale renders, and Done writes the settings into the parent screen's overworld
 * generator.
 */
package net.dalmetia.terrainforged.mc.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.dalmetia.terrainforged.engine.config.BuiltInPresets;
import net.dalmetia.terrainforged.engine.config.TerrainSettings;
import net.dalmetia.terrainforged.engine.config.TerrainSettings.Key;
import net.dalmetia.terrainforged.engine.preview.ReliefRenderer;
import net.dalmetia.terrainforged.engine.preview.SpawnPicker;
import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;
import net.dalmetia.terrainforged.mc.EngineDensityFunction;
import net.dalmetia.terrainforged.mc.GeneratorSettingsUtil;
import net.dalmetia.terrainforged.mc.TerrainForgedConfig;
import net.dalmetia.terrainforged.mc.TerrainForgedMod;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The pre-world settings editor: sliders on the left, the generated terrain rendered as a texture
 * on the right, re-rendered (on a worker thread, cancellable by generation counter) shortly after
 * any change.
 *
 * <p>The preview is zoomed with the mouse wheel and panned by dragging on it. Colour is re-derived
 * from the retained column samples when the display mode changes — no recompute.
 *
 * <p>Done replaces the overworld generator with one carrying the edited settings. The preview's
 * engine seed is derived from the world seed through a RandomState.
 */
public final class TerrainForgedSettingsScreen extends Screen {
    /**
     * Texture id that upload() registers after every finished render and that removed() releases
     * when the screen closes.
     */
    private static final Identifier PREVIEW_TEXTURE = TerrainForgedMod.id("preview");
    /** Noise key looked up through a RandomState to derive the engine seed. */
    private static final ResourceKey<NormalNoise.NoiseParameters> SEED_PROBE =
            ResourceKey.create(Registries.NOISE, TerrainForgedMod.id("seed_probe"));
    /**
     * Passed unchanged to every ReliefRenderer.preview call.
     */
    private static final int TILES = 2;
    /**
     * Side of the uploaded square image; upload() reads the colour array row-major as z * 256 + x,
     * so every colour result must hold 256 * 256 entries.
     */
    private static final int PREVIEW_PIXELS = 256;
    /** Zoom levels as blocks-per-preview-pixel (i.e. a 256-pixel view spans ×256 blocks). */
    private static final int[] ZOOMS = {2, 4, 8, 16, 32, 64};
    /** Daemon, low-priority: the worker never keeps the client open. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        // The executor is static and single-threaded, so renders from any screen instance run one
        // at a time in submission order, and queued stale ones return at their first generation
        // check.
        Thread t = new Thread(r, "TerrainForged preview");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private final CreateWorldScreen parent;
    private final WorldCreationContext context;
    private final TerrainForgedConfig.Profile profile;
    /**
     * Vertical bounds of the edited overworld, or -64..320 when it has no engine function; every
     * preview fits settings to them and builds its engine with minY.
     */
    private final int minY;
    private final int maxY;

    /**
     * Replaced rather than mutated in this class: every edit assigns the result of with,
     * withSpawn, withSpawnOf or withoutSpawn.
     */
    private TerrainSettings settings;
    private Category category = Category.TERRAIN;
    /**
     * Page within the current category's slider list; init() clamps it to the page count on each
     * rebuild.
     */
    private int page;
    private int zoom = 4;        // blocksPerPixel = ZOOMS[zoom]
    /**
     * World block coordinates of the view centre, moved only by a finished drag and reset by
     * Recenter.
     */
    private int centerX;
    private int centerZ;
    /**
     * Volatile because the worker reads it for the second, stream-overlay colouring pass.
     */
    private volatile ReliefRenderer.Mode mode = ReliefRenderer.Mode.RELIEF;

    /** Ordered preset store: built-ins, then saved ones. */
    private final Map<String, TerrainSettings> presets = new LinkedHashMap<>();
    /** Subset of {@code presets} that the user saved (and may delete). */
    private final List<String> userPresets = new ArrayList<>();
    /**
     * Position in the iteration order of presets; callers wrap it with floorMod, so it can be
     * stepped past either end.
     */
    private int presetIndex;
    /** Name box for the Save action; its text is kept across widget rebuilds. */
    private EditBox presetName;
    /**
     * Copied into each new EditBox by init() and updated by its responder, so typed text survives
     * rebuildWidgets().
     */
    private String typedPresetName = "";

    /**
     * Bumped by every startPreview() and by removed(); each worker task captures its value and
     * drops its result once the counter has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Worker-to-client handoff: tick() takes the pixels with getAndSet(null), so each finished
     * render is uploaded exactly once.
     */
    private final AtomicReference<int[]> finishedPixels = new AtomicReference<>();
    private final AtomicReference<ReliefRenderer.Map> finishedMap = new AtomicReference<>();
    /**
     * The map whose colours are currently on the texture; spawn picking, the readout, the spawn
     * pin and recolouring all read it, and it stays null until the first render lands.
     */
    private ReliefRenderer.Map shownMap;
    /**
     * Cleared only by the task whose generation is still current, so an older task finishing late
     * cannot hide the label of a newer one.
     */
    private volatile boolean computing;
    /**
     * Starts true so the first tick renders at once, since lastChange is still 0.
     */
    private boolean dirty = true;
    private long lastChange;
    private boolean hasTexture;
    private boolean dragging;
    /** Drag pan is free-form (redraw-only) while held; the click-fallback threshold. */
    private double dragAccumX, dragAccumZ, dragMoved;
    /** Spawn-picking mode, toggled by the Spawn button: a left click on the map sets the spawn. */
    private boolean pickingSpawn;
    /**
     * Status text shown above the preset row until statusUntil (epoch millis), after which tick()
     * clears it.
     */
    private String status = "";
    private long statusUntil;
    /** The world seed the cached engine seed was derived from; null = none yet. */
    private Long cachedWorldSeed;
    /**
     * Like cachedWorldSeed and the engine cache below, touched only from worker tasks, which the
     * single-thread executor serialises.
     */
    private long cachedEngineSeed;
    /**
     * Source of randomness for SpawnPicker when Random spawn is pressed.
     */
    private final Random random = new Random();
    /** Preview engine cache: a rebuild only when seed or config changed. */
    private TerrainEngine lastEngine;
    private long lastEngineSeed;
    private TerrainSettings lastEngineSettings;

    public TerrainForgedSettingsScreen(final CreateWorldScreen parent,
            final WorldCreationContext context, final TerrainForgedConfig.Profile profile) {
        super(Component.translatable("terrainforged.screen.title"));
        this.parent = parent;
        this.context = context;
        this.profile = profile;
        // The settings come from the overworld's current engine function when it has one, so
        // reopening the screen resumes earlier edits.
        EngineDensityFunction f = GeneratorSettingsUtil.findEngineFunction(context.selectedDimensions().overworld());
        this.settings = f != null ? f.settings() : TerrainForgedConfig.defaults(profile);
        this.minY = f != null ? f.minY() : -64;
        this.maxY = f != null ? f.maxY() : 320;
        reloadPresets();
    }

    /** (Re)builds the preset store: built-ins first, then saved presets. A saved name that would
     *  collide with a built-in keeps the built-in and lists the user version as "(saved)". */
    private void reloadPresets() {
        presets.clear();
        userPresets.clear();
        presets.putAll(BuiltInPresets.all());
        for (String name : TerrainForgedConfig.listUserPresets()) {
            TerrainSettings s = TerrainForgedConfig.loadUserPreset(name);
            if (s == null) {
                continue;
            }
            // A saved "Flat" beside a built-in "Flat" becomes "Flat (saved)"; deleting and
            // re-saving strip or look up this suffix.
            String key = presets.containsKey(name) ? name + " (saved)" : name;
            presets.put(key, s);
            userPresets.add(key);
        }
        // Keeps the selection in range after the store shrinks, e.g. index 5 with 6 entries
        // becomes 4 once a deletion leaves 5.
        presetIndex = Math.min(presetIndex, presets.size() - 1);
    }

    private String presetAt(int index) {
        // Copies the key order on each call, and floorMod wraps both ways: with 5 presets, index
        // -1 gives the last and 5 gives the first.
        return new ArrayList<>(presets.keySet())
                .get(Math.floorMod(index, presets.size()));
    }

    /** Under the Tall profile, built-in presets take the Tall default terrain height; only
     *  TERRAIN_HEIGHT changes, and user presets come back exactly as saved. */
    private TerrainSettings adaptToProfile(TerrainSettings s, boolean builtIn) {
        // A preset counts as built-in here when it is not in userPresets; user presets pass
        // through untouched.
        if (builtIn && profile == TerrainForgedConfig.Profile.TALL) {
            TerrainSettings tall = TerrainForgedConfig.defaults(profile);
            return s.with(TerrainSettings.Key.TERRAIN_HEIGHT,
                    tall.get(TerrainSettings.Key.TERRAIN_HEIGHT));
        }
        return s;
    }

    /** Loads a preset, keeping the current spawn; selecting a saved preset stages its name in
     *  the edit box for follow-up edits. */
    private void loadPreset(int index) {
        // The arrows pass presetIndex ± 1 and the label button passes presetIndex itself, which
        // reloads the current preset and discards unsaved edits.
        presetIndex = Math.floorMod(index, presets.size());
        String name = presetAt(presetIndex);
        settings = adaptToProfile(presets.get(name), !userPresets.contains(name)).withSpawnOf(settings);
        if (userPresets.contains(name)) {
            // The suffix is stripped so a later Save writes back to the same user preset file.
            typedPresetName = name.replace(" (saved)", "");
        }
        showStatus(Component.translatable("terrainforged.screen.preset_loaded", name).getString());
        // Sliders take their start positions from settings only when rebuilt, so a rebuild is
        // needed for them to show the loaded values.
        rebuildWidgets();
        markDirty(true);
    }

    /** Saves the current settings under the typed name and selects the saved preset afterwards. */
    private void savePreset() {
        // Prefers the live box text and falls back to typedPresetName before the box exists;
        // sanitising may shorten the name to empty, which is refused.
        String name = TerrainForgedConfig.sanitizePresetName(
                presetName != null ? presetName.getValue() : typedPresetName);
        if (name.isEmpty()) {
            showStatus(Component.translatable("terrainforged.screen.preset_name_needed").getString());
            return;
        }
        boolean ok = TerrainForgedConfig.saveUserPreset(name, settings);
        // Reloaded from storage so the new preset appears; the suffixed key is looked up first
        // because a same-named built-in keeps the plain key.
        reloadPresets();
        List<String> keys = new ArrayList<>(presets.keySet());
        int idx = keys.indexOf(name + " (saved)");     // name collides with a built-in
        if (idx < 0) {
            idx = keys.indexOf(name);
        }
        if (idx >= 0) {
            presetIndex = idx;
        }
        // The sanitised name goes back into the box, so the user sees what was actually saved.
        typedPresetName = name;
        showStatus(Component.translatable(ok ? "terrainforged.screen.preset_saved"
                : "terrainforged.screen.save_failed", name).getString());
        rebuildWidgets();
    }

    /** Deletes the currently selected preset if it is user-made (built-ins are not deletable). */
    private void deletePreset() {
        String name = presetAt(presetIndex);
        if (!userPresets.contains(name)) {
            showStatus(Component.translatable("terrainforged.screen.preset_builtin").getString());
            return;
        }
        // Storage knows the preset by its plain name, so the " (saved)" display suffix is removed
        // before deleting.
        boolean ok = TerrainForgedConfig.deleteUserPreset(name.replace(" (saved)", ""));
        reloadPresets();
        // The deleted entry's slot may no longer exist, so the selection falls back to the first
        // entry.
        presetIndex = 0;
        showStatus(Component.translatable(ok ? "terrainforged.screen.preset_deleted"
                : "terrainforged.screen.save_failed", name).getString());
        rebuildWidgets();
    }

    private void showStatus(String text) {
        status = text;
        // Shown for 4 seconds; tick() clears it after that.
        statusUntil = System.currentTimeMillis() + 4000;
    }

    private int panelWidth() {
        // 42% of the window clamped to 160..260, e.g. width 500 gives 210 and width 854 gives 260.
        return Math.max(160, Math.min(260, (int) (width * 0.42)));
    }

    private int top() {
        return 44;
    }

    private int bottomReserved() {
        return 82;      // preset row, status line and bottom button row
    }

    private int rowsPerPage() {
        // Each slider row takes 22 px, and one more row is kept for the pager; e.g. height 400
        // gives (400 - 44 - 82 - 22) / 22 = 11 rows, never fewer than 3.
        return Math.max(3, (height - top() - bottomReserved() - 22) / 22);
    }

    private int previewX() {
        // 10 px left margin, the slider panel, then a 14 px gap before the preview square.
        return 10 + panelWidth() + 14;
    }

    /**
     * E.g. an 854 × 480 window: previewX = 284, and the size is min(854 - 284 - 10, 480 - 44 - 82
     * - 12) = min(560, 342) = 342.
     */
    private int previewSize() {
        // Keep the square inside the window and above the spawn readout.
        return Math.max(64, Math.min(width - previewX() - 10, height - top() - bottomReserved() - 12));
    }

    @Override
    protected void init() {
        // Runs again on every rebuildWidgets(), recreating all widgets from the screen's fields,
        // so any state a widget must keep lives in a field.
        int left = 10;
        int pw = panelWidth();

        // Category cycler (top)
        addRenderableWidget(Button.builder(categoryLabel(), b -> {
                    // Cycles through the categories and wraps, restarting at the first page since
                    // page counts differ per category.
                    category = Category.values()[(category.ordinal() + 1) % Category.values().length];
                    page = 0;
                    rebuildWidgets();
                }).bounds(left, 20, pw, 20).build());

        // Slider rows
        List<Key> keys = category.keys();
        int rows = rowsPerPage();
        // Ceiling division, e.g. 13 keys at 11 rows per page gives 2 pages; with no keys the clamp
        // below still leaves page 0.
        int pages = (keys.size() + rows - 1) / rows;
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = page * rows, r = 0; i < keys.size() && r < rows; i++, r++) {
            addRenderableWidget(new SettingSlider(left, top() + r * 22, pw, keys.get(i)));
        }
        if (pages > 1) {
            // The pager row sits directly under the last possible slider row, in the spare row
            // that rowsPerPage() leaves.
            int y = top() + rows * 22;
            Button prev = addRenderableWidget(Button.builder(Component.literal("<"),
                    b -> { page--; rebuildWidgets(); }).bounds(left, y, 20, 20).build());
            Button next = addRenderableWidget(Button.builder(Component.literal(">"),
                    b -> { page++; rebuildWidgets(); }).bounds(left + pw - 20, y, 20, 20).build());
            prev.active = page > 0;
            next.active = page < pages - 1;
        }

        // Preview toolbar above the map; the row width is shared in proportion to the labels,
        // measured with an "8.2k" span filled in.
        int px = previewX();
        int size = previewSize();
        int[] tw = buttonWidths(size, "terrainforged.screen.mode.height",
                "terrainforged.screen.zoom", "terrainforged.screen.recenter",
                "terrainforged.screen.spawn_clear", "terrainforged.screen.spawn_random");
        int[] bx = new int[5];
        // bx holds each button's left offset: the running sum of earlier widths plus a 4 px gap
        // per button.
        for (int k = 1; k < 5; k++) {
            bx[k] = bx[k - 1] + tw[k - 1] + 4;
        }
        addRenderableWidget(Button.builder(modeLabel(), b -> {
                    // Only the colouring changes, so the retained map is recoloured in place
                    // without starting a render.
                    mode = ReliefRenderer.Mode.values()[(mode.ordinal() + 1) % ReliefRenderer.Mode.values().length];
                    b.setMessage(modeLabel());
                    recolour();
                }).bounds(px, 20, tw[0], 20).build())
                .setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.mode.desc")));
        addRenderableWidget(Button.builder(zoomLabel(), b -> {
                    // Cycles the zoom and wraps from the widest span back to the closest, starting
                    // a render at once.
                    zoom = (zoom + 1) % ZOOMS.length;
                    b.setMessage(zoomLabel());
                    markDirty(true);
                }).bounds(px + bx[1], 20, tw[1], 20).build())
                .setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.zoom.desc")));
        addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.recenter"),
                        b -> { centerX = 0; centerZ = 0; markDirty(true); })
                .bounds(px + bx[2], 20, tw[2], 20).build())
                .setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.recenter.desc")));
        addRenderableWidget(Button.builder(spawnLabel(), b -> {
                    // While a spawn is set, the button clears it; otherwise it toggles pick mode,
                    // where the next left click on the map without dragging places the spawn.
                    if (settings.hasSpawn()) {
                        settings = settings.withoutSpawn();
                        pickingSpawn = false;
                        showStatus(Component.translatable("terrainforged.screen.spawn_cleared").getString());
                    } else {
                        pickingSpawn = !pickingSpawn;
                        if (pickingSpawn) {
                            showStatus(Component.translatable("terrainforged.screen.spawn_pick_hint").getString());
                        }
                    }
                    b.setMessage(spawnLabel());
                }).bounds(px + bx[3], 20, tw[3], 20).build())
                .setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.spawn.desc")));
        addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.spawn_random"),
                        b -> randomSpawn())
                .bounds(px + bx[4], 20, tw[4], 20).build())
                .setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.spawn_random.desc")));

        // Preset browser: < label > | name box | Save | Delete. Widths fit the full
        // span; the label absorbs the rest and floors readably.
        int y1 = height - 54;
        int full = width - 20;
        final int arrowW = 20;
        final int nameW = Math.max(80, full / 4);
        final int saveW = Math.max(70, full / 7);
        final int delW = Math.max(60, full / 8);
        // The label absorbs whatever is left after the other widths and five 4 px gaps, e.g. full
        // = 834 gives 834 - 40 - 208 - 119 - 104 - 20 = 343.
        int labelW = Math.max(80, full - 2 * arrowW - nameW - saveW - delW - 5 * 4);
        int x = left;
        addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> loadPreset(presetIndex - 1))
                .bounds(x, y1, arrowW, 20).build());
        x += arrowW + 4;
        Button presetButton = addRenderableWidget(Button.builder(presetLabel(),
                        b -> loadPreset(presetIndex))
                .bounds(x, y1, labelW, 20).build());
        presetButton.setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.preset.desc")));
        x += labelW + 4;
        addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> loadPreset(presetIndex + 1))
                .bounds(x, y1, arrowW, 20).build());
        x += arrowW + 4;
        presetName = new EditBox(font, x, y1, nameW, 20,
                Component.translatable("terrainforged.screen.preset_name"));
        presetName.setMaxLength(40);
        presetName.setHint(Component.translatable("terrainforged.screen.preset_name"));
        // Restores the text the user had typed before the rebuild; the responder then keeps the
        // field current on every keystroke.
        presetName.setValue(typedPresetName);
        presetName.setResponder(v -> typedPresetName = v);
        addRenderableWidget(presetName);
        x += nameW + 4;
        addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.preset_save"),
                        b -> savePreset())
                .bounds(x, y1, saveW, 20).build());
        x += saveW + 4;
        Button delete = addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.preset_delete"),
                        b -> deletePreset())
                .bounds(x, y1, delW, 20).build());
        // Delete is enabled only while a user preset is selected; deletePreset() rechecks this
        // anyway.
        delete.active = userPresets.contains(presetAt(presetIndex));

        // Actions (widths fit the full screen span)
        int bw = Math.min(110, (width - 40) / 4);
        int y2 = height - 28;
        x = width / 2 - 2 * bw - 6;
        addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.reset"), b -> {
                    // Reset restores the profile defaults and keeps the current spawn.
                    settings = TerrainForgedConfig.defaults(profile).withSpawnOf(settings);
                    rebuildWidgets();
                    markDirty(true);
                }).bounds(x, y2, bw, 20).build());
        Button save = addRenderableWidget(Button.builder(Component.translatable("terrainforged.screen.save_default"),
                        b -> {
                            // Stores the settings as this profile's default; this is separate from
                            // Done and does not touch the world being created.
                            boolean ok = TerrainForgedConfig.save(profile, settings);
                            showStatus(Language.getInstance().getOrDefault(
                                    ok ? "terrainforged.screen.saved" : "terrainforged.screen.save_failed"));
                        })
                .bounds(x + bw + 4, y2, bw, 20).build());
        save.setTooltip(Tooltip.create(Component.translatable("terrainforged.screen.save_default.desc")));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> applyAndClose())
                .bounds(x + 2 * (bw + 4), y2, bw, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x + 3 * (bw + 4), y2, bw, 20).build());
    }

    private Component categoryLabel() {
        return Component.translatable("terrainforged.screen.category",
                Component.translatable("terrainforged.category." + category.id));
    }

    private Component presetLabel() {
        String name = presetAt(presetIndex);
        return Component.translatable(
                userPresets.contains(name) ? "terrainforged.screen.preset_user"
                        : "terrainforged.screen.preset",
                name);
    }

    /** Proportional widths for a toolbar row: each button gets its label's preferred width, the
     *  whole row shares {@code total} (the plain width() readings could exceed it). */
    private int[] buttonWidths(int total, String... keys) {
        int[] want = new int[keys.length];
        int sum = 0;
        for (int k = 0; k < keys.length; k++) {
            // Each label is measured with "8.2k" as its argument, the widest zoom span zoomLabel()
            // produces, plus 10 px of padding.
            want[k] = font.width(Component.translatable(keys[k], "8.2k")) + 10;
            sum += want[k];
        }
        // Room left after the 4 px gaps, e.g. total 342 with five buttons leaves 326 to share by
        // each label's share of the summed widths.
        int avail = total - 4 * (keys.length - 1);
        int used = 0;
        int[] out = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            // Every button keeps a readable floor: actions must never collapse to nothing.
            out[k] = k == keys.length - 1
                    ? Math.max(20, avail - used)
                    : Math.max(20, (want[k] * avail) / sum);
            // The last button gets avail - used, so rounding loss from the integer divisions goes
            // to it.
            used += out[k];
        }
        return out;
    }

    /** Picks a random spawn spot on the shown preview map. */
    private void randomSpawn() {
        // Read once into a local so the whole pick uses one map; before the first render there is
        // none and the press does nothing.
        ReliefRenderer.Map map = shownMap;
        if (map == null) {
            return;
        }
        // SpawnPicker returns the chosen world {x, z}, or null when the map offers no suitable
        // spot, which is reported as a status.
        int[] spot = SpawnPicker.pick(map, random);
        if (spot == null) {
            showStatus(Component.translatable("terrainforged.screen.spawn_random_none").getString());
            return;
        }
        int wx = spot[0];
        int wz = spot[1];
        settings = settings.withSpawn(wx, wz);
        pickingSpawn = false;
        showStatus(Component.translatable("terrainforged.screen.spawn_random_set", wx, wz).getString());
        rebuildWidgets();   // toolbar label flips to "Clear spawn"
    }

    private Component spawnLabel() {
        return Component.translatable(settings.hasSpawn()
                ? "terrainforged.screen.spawn_clear"
                : pickingSpawn ? "terrainforged.screen.spawn_picking" : "terrainforged.screen.spawn_set");
    }

    private Component modeLabel() {
        return Component.translatable("terrainforged.screen.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private Component zoomLabel() {
        // Blocks across the full view, e.g. ZOOMS[4] = 32 gives 8192, shown as "8.2k"; ZOOMS[0] =
        // 2 gives "512".
        int span = ZOOMS[zoom] * PREVIEW_PIXELS;
        return Component.translatable("terrainforged.screen.zoom",
                span >= 1000 ? String.format(Locale.ROOT, "%.1fk", span / 1000.0)
                        : Integer.toString(span));
    }

    private void applyAndClose() {
        // The settings are captured before the callback runs so it applies exactly the value shown
        // when Done was pressed.
        TerrainSettings chosen = settings;
        // Swap in an overworld generator carrying the chosen settings; keep the dimensions as
        // they are when none can be built.
        parent.getUiState().updateDimensions((access, dims) -> {
            ChunkGenerator g = GeneratorSettingsUtil.withSettings(dims.overworld(), chosen);
            return g == null ? dims : dims.replaceOverworldGenerator(access, g);
        });
        // Done and Cancel both return to the parent; only Done has changed its dimensions first.
        minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        generation.incrementAndGet();       // cancel any worker mid-flight
        if (hasTexture) {
            // The preview texture is released so it does not stay registered after the screen is
            // gone.
            minecraft.getTextureManager().release(PREVIEW_TEXTURE);
            hasTexture = false;
        }
        super.removed();
    }

    private boolean overPreview(double mx, double my) {
        int px = previewX();
        int size = previewSize();
        // Half-open bounds, so a point at px + size is already outside and pixel indices derived
        // from it stay below the map size.
        return mx >= px && my >= top() && mx < px + size && my < top() + size;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (overPreview(mx, my) && scrollY != 0) {
            // Scrolling up zooms in (a lower index) and stops at either end, unlike the zoom
            // button, which wraps.
            int next = Math.max(0, Math.min(ZOOMS.length - 1, zoom + (scrollY > 0 ? -1 : 1)));
            if (next != zoom) {
                zoom = next;
                rebuildWidgets();   // zoom button label
                // Delayed rather than immediate, so a burst of wheel steps leads to a single
                // render 350 ms after the last one.
                markDirty(false);
            }
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    // Mouse events carry a MouseButtonEvent (coords + button), not raw args.
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 1 is the right button, which sets the spawn without needing pick mode.
        if (event.button() == 1 && overPreview(event.x(), event.y())) {
            setSpawnAt(event.x(), event.y()); // right-click sets the spawn directly
            return true;
        }
        // A left press only starts a drag; whether it pans or picks a spawn is decided on release.
        if (event.button() == 0 && overPreview(event.x(), event.y())) {
            dragging = true;
            dragAccumX = 0;
            dragAccumZ = 0;
            dragMoved = 0;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // Screen delta * blocks per screen pixel (the preview square spans the whole view) = world delta.
            double blocksPerScreenPixel = (double) (ZOOMS[zoom] * PREVIEW_PIXELS) / previewSize();
            dragAccumX -= dx * blocksPerScreenPixel;
            dragAccumZ -= dy * blocksPerScreenPixel;
            // Total cursor travel in screen pixels, used on release to tell a click from a pan.
            dragMoved += Math.abs(dx) + Math.abs(dy);
            return true;    // free-form in-frame panning: no recompute per step
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            if (pickingSpawn && dragMoved < 4) { // a click, not a pan: it sets the spawn
                dragAccumX = 0;
                dragAccumZ = 0;
                setSpawnAt(event.x(), event.y());
                return true;
            }
            // Moves under one block in total are dropped, so a tiny accidental drag starts no
            // render.
            if (Math.abs(dragAccumX) >= 1 || Math.abs(dragAccumZ) >= 1) {
                // Rounded to whole blocks, since the centre is kept in integers.
                centerX += (int) Math.round(dragAccumX);
                centerZ += (int) Math.round(dragAccumZ);
                markDirty(true); // the only recompute of the whole drag
            }
            dragAccumX = 0;
            dragAccumZ = 0;
            return true;
        }
        return super.mouseReleased(event);
    }

    private void setSpawnAt(double mx, double my) {
        ReliefRenderer.Map map = shownMap;
        if (map == null) {
            return;
        }
        int size = previewSize();
        // Screen position to map pixel, clamped into the map, e.g. 171 px into a 342 px square on
        // a 256-wide map gives pixel 128.
        int pxl = Math.max(0, Math.min(map.width - 1, (int) ((mx - previewX()) * map.width / size)));
        int pzl = Math.max(0, Math.min(map.height - 1, (int) ((my - top()) * map.height / size)));
        // Pixel centre in world space, e.g. originX -4096, 32 blocks per pixel and pixel 128 give
        // -4096 + 128.5 * 32 = 16.
        int wx = Math.round(map.originX + (pxl + 0.5f) * map.blocksPerPixel);
        int wz = Math.round(map.originZ + (pzl + 0.5f) * map.blocksPerPixel);
        settings = settings.withSpawn(wx, wz);
        pickingSpawn = false;
        // Warn when the spawn lands in water: below sea level or an ocean, river, lake or wetland flag.
        ColumnSample c = map.at(pxl, pzl);
        boolean wet = c.height < map.seaLevel + 1
                || c.is(RtfTerrain.OCEAN)
                || c.is(RtfTerrain.RIVER)
                || c.is(RtfTerrain.LAKE)
                || c.is(RtfTerrain.WETLAND);
        showStatus(Component.translatable(wet
                        ? "terrainforged.screen.spawn_set_water" : "terrainforged.screen.spawn_set_to",
                wx, wz).getString());
        rebuildWidgets();   // toolbar label flips to "Clear spawn"
    }

    private void markDirty(boolean immediate) {
        dirty = true;
        // A lastChange of 0 makes the debounce in tick() pass on the next tick; otherwise the
        // render waits until 350 ms pass with no further change.
        lastChange = immediate ? 0 : System.currentTimeMillis();
    }

    @Override
    public void tick() {
        super.tick();
        // The worker publishes the map before the pixels, so once the pixels are seen here the
        // matching map is already in finishedMap.
        int[] pixels = finishedPixels.getAndSet(null);
        if (pixels != null) {
            ReliefRenderer.Map map = finishedMap.getAndSet(null);
            if (map != null) {
                shownMap = map;
            }
            upload(pixels);
        }
        // Debounce: a render starts only once changes have been quiet for more than 350 ms or were
        // marked immediate.
        if (dirty && System.currentTimeMillis() - lastChange > 350) {
            dirty = false;
            startPreview();
        }
        if (!status.isEmpty() && System.currentTimeMillis() > statusUntil) {
            status = "";
        }
    }

    private void recolour() {
        ReliefRenderer.Map map = shownMap;
        if (map != null) {
            // Runs on the client thread from the retained samples, so a mode change shows at once
            // even while a render is in flight.
            upload(ReliefRenderer.colour(map, mode));
        }
    }

    private void startPreview() {
        int gen = generation.incrementAndGet();      // retire any in-flight render
        // Every value the worker needs is copied into locals here, because the fields keep
        // changing on the client thread while it runs.
        TerrainSettings s = settings.fitToWorld(minY, maxY);
        int bpp = ZOOMS[zoom];
        int cx = centerX;
        int cz = centerZ;
        ReliefRenderer.Mode m = mode;
        long worldSeed = worldSeed();
        computing = true;
        WORKER.execute(() -> {
            // Checked before each expensive stage, so a task overtaken by a newer change exits
            // early and never publishes.
            if (generation.get() != gen) {
                return;
            }
            try {
                // Spawn is stripped so that moving the spawn leaves the settings equal to the
                // cached ones and the engine is reused.
                TerrainEngine engine = previewEngine(engineSeed(worldSeed), s.withoutSpawn());
                if (generation.get() != gen) {
                    return;
                }
                ReliefRenderer.Map map = ReliefRenderer.preview(engine, cx, cz, bpp, TILES);
                if (generation.get() != gen) {
                    return;
                }
                finishedMap.set(map);
                finishedPixels.set(ReliefRenderer.colour(map, m));
                if (bpp <= ReliefRenderer.STREAM_MAX_BPP && engine.streams().enabled()) {
                    // Close zooms get streams overlaid in a second pass, on a map of its own: the first is on show.
                    map = ReliefRenderer.preview(engine, cx, cz, bpp, TILES);
                    ReliefRenderer.overlayStreams(map, engine);
                    if (generation.get() == gen) {
                        finishedMap.set(map);
                        finishedPixels.set(ReliefRenderer.colour(map, mode));
                    }
                }
            } catch (RuntimeException ex) {
                // A failed render is only logged; the old texture stays on screen, and the finally
                // block still clears computing for the current generation.
                TerrainForgedMod.LOGGER.warn("TerrainForged preview failed", ex);
            } finally {
                if (generation.get() == gen) {
                    computing = false;
                }
            }
        });
    }

    private TerrainEngine previewEngine(long seed, TerrainSettings s) {
        // Rebuilds only when the seed or settings differ; equal settings from a slider moved back
        // and forth reuse the engine.
        if (lastEngine == null || lastEngineSeed != seed || !s.equals(lastEngineSettings)) {
            lastEngine = new TerrainEngine(seed, s, minY);
            lastEngineSeed = seed;
            lastEngineSettings = s;
        }
        return lastEngine;
    }

    /** The seed currently typed on the vanilla screen (re-read each refresh: re-rolls count). */
    private long worldSeed() {
        // Re-read on every render so editing or re-rolling the seed on the vanilla screen takes
        // effect; text that yields no seed falls back to the context's seed.
        OptionalLong parsed = WorldOptions.parseSeed(parent.getUiState().getSeed());
        return parsed.isPresent() ? parsed.getAsLong() : context.options().seed();
    }

    /**
     * The engine seed for {@code worldSeed}, derived from a RandomState built for that world seed
     * (cached per world seed; falls back to the world seed itself if derivation fails).
     */
    private long engineSeed(long worldSeed) {
        // cachedWorldSeed is boxed, so the null check must come before the comparison unboxes it.
        if (cachedWorldSeed != null && cachedWorldSeed == worldSeed) {
            return cachedEngineSeed;
        }
        long result;
        try {
            // A RandomState built from dummy noise settings and the world's noise registry, for
            // the given seed, only to resolve the probe noise.
            RandomState state = RandomState.create(NoiseGeneratorSettings.dummy(),
                    context.worldgenLoadContext().lookupOrThrow(Registries.NOISE), worldSeed);
            // The engine seed is taken from the probe noise that the RandomState builds for this
            // world seed.
            result = EngineDensityFunction.seedFrom(state.getOrCreateNoise(SEED_PROBE));
        } catch (RuntimeException ex) {
            result = worldSeed;     // never crash the preview over seed derivation
        }
        cachedWorldSeed = worldSeed;
        cachedEngineSeed = result;
        return result;
    }

    private void upload(int[] argb) {
        // Copies the colours row by row, z as the row and x as the column, matching the z * 256 +
        // x layout.
        NativeImage image = new NativeImage(PREVIEW_PIXELS, PREVIEW_PIXELS, false);
        for (int z = 0; z < PREVIEW_PIXELS; z++) {
            for (int x = 0; x < PREVIEW_PIXELS; x++) {
                image.setPixel(x, z, argb[z * PREVIEW_PIXELS + x]);
            }
        }
        // The previous texture under the same id is released before the new one is registered.
        if (hasTexture) {
            minecraft.getTextureManager().release(PREVIEW_TEXTURE);
        }
        minecraft.getTextureManager().register(PREVIEW_TEXTURE, new DynamicTexture(() -> "terrainforged_preview", image));
        hasTexture = true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; the title, preview, labels and status are then drawn over them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 6, 0xFFFFFFFF);

        int px = previewX();
        int py = top();
        int size = previewSize();
        // A 1 px black frame just outside the preview square.
        g.fill(px - 1, py - 1, px + size + 1, py + size + 1, 0xFF000000);
        if (hasTexture) {
            int ox = 0;
            int oz = 0;
            if (dragging) {
                // Screen pixels per block, the inverse of the drag factor, so the texture moves
                // with the cursor during a drag; the scissor keeps the shifted image inside the
                // square.
                double s = (double) size / (ZOOMS[zoom] * PREVIEW_PIXELS);
                ox = (int) Math.round(-dragAccumX * s);
                oz = (int) Math.round(-dragAccumZ * s);
                g.enableScissor(px, py, px + size, py + size);
            }
            // The whole 256 × 256 texture is scaled into the size × size square.
            g.blit(RenderPipelines.GUI_TEXTURED, PREVIEW_TEXTURE, px + ox, py + oz, 0, 0, size, size,
                    PREVIEW_PIXELS, PREVIEW_PIXELS, PREVIEW_PIXELS, PREVIEW_PIXELS);
            if (dragging) {
                g.disableScissor();
            }
            // Center crosshair: marks the center of the current view.
            int c = px + size / 2;
            int d = py + size / 2;
            g.fill(c - 4, d, c + 5, d + 1, 0xB0FFFFFF);
            g.fill(c, d - 4, c + 1, d + 5, 0xB0FFFFFF);
            drawSpawnMarker(g, px, py, size, ox, oz);
        }
        // Dirty is included so the label also shows during the debounce wait, before any task has
        // started.
        if (computing || dirty) {
            g.drawString(font, Component.translatable("terrainforged.screen.generating"), px + 4, py + 4, 0xFFFFFFFF);
        }

        // Readout line: under the cursor while hovering the map.
        String info = readout(mouseX, mouseY);
        g.drawString(font, info, px, py + size + 4, 0xFFC8C8C8);

        // Context line: the spawn state.
        Component spawn = settings.hasSpawn()
                ? Component.translatable("terrainforged.screen.spawn_at", settings.spawnX(), settings.spawnZ())
                : Component.translatable(pickingSpawn
                        ? "terrainforged.screen.spawn_pick_hint" : "terrainforged.screen.spawn_auto");
        g.drawString(font, spawn, px, py + size + 15, settings.hasSpawn() ? 0xFFFFD866 : 0xFFA0A0A0);

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, width / 2, height - 66, 0xFF80FF80);
        }
    }

    /** The spawn pin, drawn only while it is inside the currently shown area. */
    private void drawSpawnMarker(GuiGraphics g, int px, int py, int size, int ox, int oz) {
        ReliefRenderer.Map map = shownMap;
        if (map == null || !settings.hasSpawn()) {
            return;
        }
        // Screen pixels per map pixel, applied after converting block offsets to map pixels.
        double scale = (double) size / map.width;   // screen px per preview px
        // E.g. spawnX 16, originX -4096, 32 blocks per pixel and scale 342 / 256 give 128.5 map
        // pixels, about 171 px from px.
        int sx = px + ox + (int) Math.floor(
                (settings.spawnX() - map.originX) / map.blocksPerPixel * scale);
        int sz = py + oz + (int) Math.floor(
                (settings.spawnZ() - map.originZ) / map.blocksPerPixel * scale);
        // The 3 px / 4 px margins keep the whole pin and its flag from drawing outside the frame.
        if (sx < px + 3 || sz < py + 3 || sx > px + size - 4 || sz > py + size - 4) {
            return; // off the current view: the spawn line still names the coordinates
        }
        // Map pin: outlined square at the block with a flag above it.
        g.fill(sx - 3, sz - 3, sx + 4, sz + 4, 0xFF000000);
        g.fill(sx - 2, sz - 2, sx + 3, sz + 3, 0xFFFFD020);
        g.fill(sx, sz - 9, sx + 1, sz - 3, 0xFF000000);
        g.fill(sx + 1, sz - 9, sx + 5, sz - 6, 0xFFFF4040);
    }

    private String readout(int mouseX, int mouseY) {
        ReliefRenderer.Map map = shownMap;
        // Without a map, away from the preview or mid-drag, the line shows the view centre
        // instead.
        if (map == null || !overPreview(mouseX, mouseY) || dragging) {
            return Component.translatable("terrainforged.screen.center", centerX, centerZ).getString();
        }
        int size = previewSize();
        // overPreview() guarantees 0 <= offset < size here, so both indices stay inside the map.
        int pxl = (int) ((mouseX - previewX()) * (double) map.width / size);
        int pzl = (int) ((mouseY - top()) * (double) map.height / size);
        ColumnSample c = map.at(pxl, pzl);
        // Uses the pixel's corner, whereas setSpawnAt() uses its centre, so the two coordinates
        // can differ by half a pixel's span.
        int wx = Math.round(map.originX + pxl * map.blocksPerPixel);
        int wz = Math.round(map.originZ + pzl * map.blocksPerPixel);
        // Streams only count at or above sea level.
        String feature = c.is((byte) -128) && c.height >= map.seaLevel ? "stream"
                : c.is(RtfTerrain.RIVER) ? "river"
                : c.is(RtfTerrain.LAKE) ? "lake"
                : c.is(RtfTerrain.WETLAND) ? "wetland"
                : c.is(RtfTerrain.OCEAN) ? "ocean"
                : c.is(RtfTerrain.VOLCANO) ? "volcano"
                : c.is(RtfTerrain.COAST) ? "coast" : "land";
        // Bands are tested in ascending order, e.g. a vTemperature of 0.3 fails the first three
        // tests and reads "warm".
        String temp = c.vTemperature < -0.45 ? "frozen" : c.vTemperature < -0.15 ? "cold"
                : c.vTemperature < 0.2 ? "temperate" : c.vTemperature < 0.55 ? "warm" : "hot";
        String wet = c.vHumidity < -0.35 ? "arid" : c.vHumidity < -0.1 ? "dry"
                : c.vHumidity < 0.1 ? "average" : c.vHumidity < 0.3 ? "humid" : "wet";
        return Component.translatable("terrainforged.screen.readout",
                wx, wz, (int) Math.floor(c.height),
                Component.translatable("terrainforged.feature." + feature),
                Component.translatable("terrainforged.climate." + temp),
                Component.translatable("terrainforged.climate." + wet)).getString();
    }

    // -------------------------------------------------------------------- slider widget

    private static boolean isLog(Key k) {
        // Wide ranges get a log scale, e.g. min 0.1 and max 10 give a ratio of 100; keys with
        // choices and ranges starting at or below zero stay linear.
        return k.choices() == null && k.min > 0 && k.max / k.min >= 20;
    }

    private static double toSlider(Key k, double v) {
        if (isLog(k)) {
            // E.g. min 1, max 100, value 10 gives log(10) / log(100) = 0.5, so each decade takes
            // an equal share of the track.
            return Math.log(v / k.min) / Math.log(k.max / k.min);
        }
        return (v - k.min) / (k.max - k.min);
    }

    private static double fromSlider(Key k, double t) {
        double v = isLog(k) ? k.min * Math.pow(k.max / k.min, t) : k.min + t * (k.max - k.min);
        if (k.isInteger()) {
            // Integer keys snap to coarser steps as values grow, e.g. 1234 is at least 1000, so it
            // rounds to a multiple of 50 and becomes 1250.
            double step = (k.choices() == null && !k.isToggle())
                    ? (v >= 5000 ? 100 : v >= 1000 ? 50 : v >= 300 ? 10 : 1) : 1;
            v = Math.round(v / step) * step;
        } else {
            // Fractional values are rounded to three decimals.
            v = Math.round(v * 1000.0) / 1000.0;
        }
        // Rounding can overshoot the range, e.g. snapping near max, so the result is clamped back
        // into [min, max].
        return Math.max(k.min, Math.min(k.max, v));
    }

    private static String pretty(Key k) {
        // Drops the first dotted segment and turns underscores into spaces, e.g.
        // "terrain.mountain_scale" becomes "Mountain scale"; it is the fallback when no
        // translation exists.
        String[] parts = k.id.split("\\.");
        String s = String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private final class SettingSlider extends AbstractSliderButton {
        private final Key key;

        SettingSlider(int x, int y, int w, Key key) {
            // The handle starts at the current setting's position, which is why sliders must be
            // rebuilt after settings change from elsewhere.
            super(x, y, w, 20, Component.empty(), toSlider(key, settings.get(key)));
            this.key = key;
            this.updateMessage();
            String desc = "terrainforged.setting." + key.id + ".desc";
            // A tooltip is attached only when the language file has a description for the key, so
            // keys without one show none.
            if (Language.getInstance().has(desc)) {
                this.setTooltip(Tooltip.create(Component.translatable(desc)));
            }
        }

        @Override
        protected void updateMessage() {
            double v = fromSlider(key, this.value);
            String[] choices = key.choices();
            // A choice index is the rounded value clamped into the array, so a value past either
            // end still picks the nearest label.
            String text = choices != null
                    ? choices[(int) Math.max(0, Math.min(choices.length - 1, Math.round(v)))]
                    : key.isToggle() ? (v >= 0.5 ? "ON" : "OFF")
                    : key.isInteger() ? Long.toString(Math.round(v))
                    : String.format(Locale.ROOT, "%.2f", v);
            this.setMessage(Component.translatableWithFallback(
                    "terrainforged.setting." + key.id, pretty(key)).append(": " + text));
        }

        @Override
        protected void applyValue() {
            double v = fromSlider(key, this.value);
            // Several handle positions snap to one value, so the settings change and a render is
            // queued only when the snapped value differs.
            if (v != settings.get(key)) {
                settings = settings.with(key, v);
                markDirty(false);
            }
        }
    }

    // -------------------------------------------------------------------- categories

    private enum Category {
        WORLD("world"), CLIMATE("climate"), TERRAIN("terrain"),
        TERRAIN_TYPES("terrain_types"), RIVERS("rivers"), EROSION("erosion"), DECORATION("decoration");

        final String id;

        Category(String id) {
            this.id = id;
        }

        /**
         * Chosen from the first dotted segment of the key id; unknown prefixes land in DECORATION.
         */
        static Category of(Key k) {
            return switch (k.id.split("\\.")[0]) {
                case "world" -> WORLD;
                case "climate" -> CLIMATE;
                // Terrain ids with more than two segments, such as "terrain.x.y", go to
                // TERRAIN_TYPES and the rest to TERRAIN.
                case "terrain" -> k.id.split("\\.").length > 2 ? TERRAIN_TYPES : TERRAIN;
                case "rivers" -> RIVERS;
                case "erosion" -> EROSION;
                default -> DECORATION;
            };
        }

        /**
         * Keeps Key.values() order and leaves out world-only keys, so those never get a slider
         * here.
         */
        List<Key> keys() {
            List<Key> out = new ArrayList<>();
            for (Key k : Key.values()) {
                if (of(k) == this && !k.isWorldOnly()) {
                    out.add(k);
                }
            }
            return out;
        }
    }
}
