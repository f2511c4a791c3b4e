package net.dalmetia.terrainforged.engine.preview;

import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import net.dalmetia.terrainforged.engine.terrain.RtfTerrain;
import net.dalmetia.terrainforged.engine.worldgen.ColumnSample;
import net.dalmetia.terrainforged.engine.worldgen.StreamNetwork;
import net.dalmetia.terrainforged.engine.worldgen.TerrainEngine;

/**
 * Colour and shaded-relief rendering of sampled terrain.
 *
 * <p>Lays out a {@code width × height} canvas with a constant {@code blocksPerPixel}
 * step and a fixed sea level. Shaded relief derives a surface normal from the
 * neighbouring heights and lights it from a fixed direction, multiplied by a base
 * colour chosen by the render mode.
 */
public final class ReliefRenderer {

    /** Coarsest scale (blocks per pixel) at which stream lines are overlaid. */
    public static final float STREAM_MAX_BPP = 8.0F;

    /** Terrain render mode. */
    public enum Mode {
        /** Biome-aware shaded relief (default). */
        RELIEF,
        /** Temperature–humidity climate map. */
        CLIMATE,
        /** Grayscale height map with contour lines. */
        HEIGHT
    }

    private ReliefRenderer() {}

    /** Sampled columns of a map, so hillshade can read neighbours. */
    public static final class Map {
        public final int width;
        public final int height;
        public final int seaLevel;
        /** Horizontal scale: world blocks per image pixel. */
        public final float blocksPerPixel;
        /** World X of the west edge (left column) and Z of the north edge (top row). */
        public final int originX;
        public final int originZ;
        public final ColumnSample[] columns; // row-major [y * width + x]

        Map(int w, int h, float bpp, int sea, int originX, int originZ, ColumnSample[] columns) {
            this.width = w;
            this.height = h;
            this.blocksPerPixel = bpp;
            this.seaLevel = sea;
            this.originX = originX;
            this.originZ = originZ;
            this.columns = columns;
        }

        public ColumnSample at(int px, int py) {
            // Out-of-range coordinates repeat the edge column, so border pixels get a one-sided
            // height difference instead of an exception.
            px = Math.max(0, Math.min(width - 1, px));
            py = Math.max(0, Math.min(height - 1, py));
            return columns[py * width + px];
        }
    }

    /** Preview tile resolution in pixels. */
    private static final int PREVIEW_TILE = 128;

    /**
     * Produce the preview at the requested {@code bpp}, composed of
     * {@code tilesPerSide × tilesPerSide} tiles of {@link #PREVIEW_TILE} px taken from
     * {@link TerrainEngine#previewTile} and centred on the given world position.
     */
    public static Map preview(TerrainEngine engine, int centerX, int centerZ,
                              float bpp, int tilesPerSide) {
        int t = PREVIEW_TILE;
        // Example: 2 tiles per side at bpp 4 gives a 256 px canvas; each tile spans 512 blocks and
        // startX is centerX - 512.
        int size = t * tilesPerSide;
        ColumnSample[] cols = new ColumnSample[size * size];
        float tileSpan = t * bpp;
        float startX = centerX - tilesPerSide * tileSpan / 2F;
        float startZ = centerZ - tilesPerSide * tileSpan / 2F;

        for (int ty = 0; ty < tilesPerSide; ty++){
            for (int tx = 0; tx < tilesPerSide; tx++){
                // Tile centres are rounded to whole blocks, and so is the origin, so placement can
                // be off by up to half a block.
                int tCenterX = Math.round(startX + (tx + 0.5f) * tileSpan);
                int tCenterZ = Math.round(startZ + (ty + 0.5f) * tileSpan);

                ColumnSample[] tile = engine.previewTile(tCenterX, tCenterZ, bpp);
                for(int z = 0; z < t; z++){
                    // Assumes each tile is t × t and row-major; row z of the tile lands in canvas
                    // row ty * t + z at column offset tx * t.
                    System.arraycopy(tile, z * t, cols, (ty * t + z) * size + tx * t, t);
                }
            }
        }

        return new Map(size, size, bpp, engine.settings().seaLevel(),
                Math.round(startX), Math.round(startZ), cols);
    }

    /**
     * Single-tile convenience overload.
     */
    public static Map preview(TerrainEngine engine, int centerX, int centerZ,
                              float bpp) {
        return preview(engine, centerX, centerZ, bpp, 1);
    }

    /**
     * Sample every pixel directly from the engine, rows in parallel.
     *
     * @return the map, or {@code null} when {@code cancelled} reports true
     */
    public static Map sample(TerrainEngine engine, int centerX, int centerZ, int bpp, int w, int h,
                             BooleanSupplier cancelled) {
        ColumnSample[] cols = new ColumnSample[w * h];
        // Each row writes only its own slice of cols, so rows need no locking. A cancelled row
        // leaves null entries, which is why the map is discarded below rather than returned partly
        // filled.
        IntStream.range(0, h).parallel().forEach(py -> {
            if (cancelled.getAsBoolean()) return;
            for (int px = 0; px < w; px++) {
                // Integer division puts pixel w / 2 on the centre. Example: w = 5, bpp = 4 puts px
                // 0 at centerX - 8.
                int x = centerX + (px - w / 2) * bpp;
                int z = centerZ + (py - h / 2) * bpp;
                cols[py * w + px] = engine.compute(x, z);
            }
        });
        if (cancelled.getAsBoolean()) return null;
        // Origin is (w / 2) * bpp, matching pixel 0 in the loop above.
        return new Map(w, h, bpp, engine.settings().seaLevel(),
                centerX - w / 2 * bpp, centerZ - h / 2 * bpp, cols);
    }

    /**
     * Overlay the traced river and lake outlines onto an already-rendered map by
     * marking those cells on land. The paths come from the engine's global stream
     * network.
     */
    public static void overlayStreams(Map m, TerrainEngine engine) {
        if (m.blocksPerPixel > STREAM_MAX_BPP || !engine.streams().enabled()) return;
        // The bounds cover the whole canvas, so paths starting anywhere on it are fetched.
        int maxX = Math.round(m.originX + m.width * m.blocksPerPixel);
        int maxZ = Math.round(m.originZ + m.height * m.blocksPerPixel);
        for (StreamNetwork.Path p : engine.streams().pathsStartingIn(m.originX, m.originZ, maxX, maxZ)) {
            for (int i = 0; i < p.length; i++) mark(m, p.x[i], p.z[i]);
            for (int i = 0; i < p.lakeX.length; i++) mark(m, p.lakeX[i], p.lakeZ[i]);
        }
    }

    private static void mark(Map m, int x, int z) {
        // floor, not truncation: an offset of -0.75 px becomes -1 and is rejected instead of
        // landing in column 0.
        int px = (int) Math.floor((x - m.originX) / m.blocksPerPixel);
        int pz = (int) Math.floor((z - m.originZ) / m.blocksPerPixel);
        if (px < 0 || pz < 0 || px >= m.width || pz >= m.height) return;
        ColumnSample c = m.columns[pz * m.width + px];
        // Sets the top bit of the flags byte on the shared ColumnSample. colour() shows it only if
        // it runs after this, and SpawnPicker then treats the column as a water source and never
        // picks it.
        if (c.height >= m.seaLevel) c.flags |= (byte) -128; // lines only over land
    }

    /** Render with the default {@link Mode#RELIEF} mode. */
    public static int[] colour(Map m) {
        return colour(m, Mode.RELIEF);
    }

    /** Render with a specific {@link Mode}. */
    public static int[] colour(Map m, Mode mode) {
        int w = m.width, h = m.height, sea = m.seaLevel;
        int[] out = new int[w * h];

        // Fixed light from the upper-left.
        double lx = -0.55, lz = -0.55, ly = 0.63;
        // Scale the slope with the block distance between pixels.
        double exaggeration = 1.6 / Math.max(1.0, m.blocksPerPixel);

        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                ColumnSample c = m.columns[py * w + px];
                double ht = c.height;

                // Slope from the four neighbours; clamped at edges.
                double dx = (m.at(px + 1, py).height - m.at(px - 1, py).height) * 0.5 * exaggeration;
                double dz = (m.at(px, py + 1).height - m.at(px, py - 1).height) * 0.5 * exaggeration;
                // Unnormalised heightfield normal; it is divided by len below. The light vector is
                // already close to unit length.
                double nx = -dx, nz = -dz, ny = 1.0;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                double light = Math.max(0, (nx * lx + ny * ly + nz * lz) / len);
                // shade ranges from 0.45 to 1.2; flat ground gives light 0.63 and shade about
                // 0.92. Channels above 255 are clamped by c8.
                double shade = 0.45 + 0.75 * light;

                double[] rgb = switch (mode) {
                    case RELIEF  -> relief(m, c, ht, sea);
                    case CLIMATE -> climate(c, ht, sea);
                    // Contours compare only the right and lower neighbours, so each band boundary
                    // is drawn once, on one side.
                    case HEIGHT  -> c.is((byte) -128) && ht >= sea
                            ? STREAM
                            : height(ht, sea, contour(ht, m.at(px + 1, py).height)
                            || contour(ht, m.at(px, py + 1).height));
                };
                boolean water = ht < sea;
                // Water shade stays between 0.85 and 1.03.
                if (water) shade = 0.85 + 0.15 * shade; // gentle relief on water
                // Overrides the hillshade computed above.
                if (mode == Mode.HEIGHT) shade = 1.0; // no hillshade

                int r = c8(rgb[0] * shade), g = c8(rgb[1] * shade), b = c8(rgb[2] * shade);
                out[py * w + px] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /** Inland standing water: rendered distinct from open seawater. */
    private static boolean inlandWater(ColumnSample c) {
        return c.is(RtfTerrain.RIVER)
                || c.is(RtfTerrain.LAKE)
                || c.is(RtfTerrain.WETLAND);
    }

    /** Water colouring: inland bodies stay one uniform colour, while the open
     *  sea darkens with depth over 55 blocks. */
    private static double[] water(ColumnSample c, double ht, int sea) {
        if (inlandWater(c)) return new double[]{58, 128, 218};
        // Example: depth 14 gives d ≈ 0.25 and a blend of 0.5, so half the colour change happens
        // in the first quarter of the depth.
        double d = Math.min(1, (sea - ht) / 55);
        // Fast ramp out of the shallows (sqrt).
        return lerp(new double[]{70, 150, 200},
                  new double[]{18, 44, 110}, Math.sqrt(d));
    }

    private static final double[] STREAM = {64, 140, 226}; // brighter than lakes

    /** Biome-aware colour for the shaded-relief mode. */
    private static double[] relief(Map m, ColumnSample c, double ht, int sea) {
        if (ht < sea) return water(c, ht, sea);                    // below sea level
        // Checked after the sea test, so a flagged column below sea level still renders as water.
        if (c.is((byte) -128)) return STREAM;                       // river
        // 170 blocks above sea gives e = 1; higher ground exceeds 1 and lerp clamps it.
        double e = (ht - sea) / 170.0;                  // land elevation 0..1
        double t = c.vTemperature;
        boolean cold = t < -0.45;

        // Snow: cold and high, or very cold.
        if (cold && (e > 0.30 || t < -0.6)) return new double[]{238, 240, 246};

        // Exposed rock: steep slopes at close range, or the high ground.
        if (m.blocksPerPixel <= 2f && c.gradient > 0.6 || e > 0.78) return new double[]{132, 128, 124};

        if (c.is(RtfTerrain.COAST) && ht < sea+4) return new double[]{220, 208, 160};        // sand rim near sea level

        if (c.is(RtfTerrain.WETLAND)) return new double[]{78, 112, 74}; // inland-water column above sea level

        // Dry + hot: desert, darker with elevation.
        if (c.vHumidity < -0.35 && t > 0.55)
            return lerp(new double[]{216, 190, 132}, new double[]{176, 140, 96}, e);

        // Green gradient: lowland green → olive (rising into the hills).
        if (e < 0.25) return lerp(new double[]{92, 150, 72}, new double[]{122, 160, 82}, e / 0.25);
        if (e < 0.50) return lerp(new double[]{122, 160, 82}, new double[]{150, 140, 92}, (e - 0.25) / 0.25);
        // Only e from 0.50 to 0.78 reaches here, since higher ground returned rock; 0.28 stretches
        // that span to the full blend.
        return lerp(new double[]{150, 140, 92}, new double[]{140, 132, 124}, (e - 0.50) / 0.28);
    }

    /** Temperature–humidity climate colour. */
    private static double[] climate(ColumnSample c, double ht, int sea) {
        if (ht < sea) {
            double[] w = water(c, ht, sea);
            // Surface ice on the open cold sea only — not inland water.
            if (c.vTemperature < -0.45 && !inlandWater(c))
                return lerp(w, new double[]{180, 205, 230}, 0.45);
            return w;
        }
        if (c.is((byte) -128)) return STREAM;
        double t = (c.vTemperature + 1.0) / 2.0;        // cold 0 → hot 1
        double h = (c.vHumidity + 1.0) / 2.0;           // dry 0 → wet 1
        double[] cold = lerp(new double[]{200, 210, 220}, new double[]{232, 240, 250}, h);
        double[] temperate = lerp(new double[]{170, 190, 100}, new double[]{40, 120, 60}, h);
        double[] hot = lerp(new double[]{226, 200, 130}, new double[]{30, 110, 40}, h);
        // Cold band below 0.3, plain temperate up to 0.65, then a blend reaching hot at 0.95.
        if (t < 0.3) return lerp(cold, temperate, t / 0.3);
        if (t < 0.65) return temperate;
        return lerp(temperate, hot, Math.min(1.0, (t - 0.65) / 0.3));
    }

    /** Whether {@code a}→{@code b} crosses a 16-block contour (height band). */
    private static boolean contour(double a, double b) {
        // floorDiv keeps negative heights in their own band: -1 is band -1, so -1 → 0 counts as a
        // crossing, just as 15 → 16 does.
        return Math.floorDiv((int) Math.floor(a), 16) != Math.floorDiv((int) Math.floor(b), 16);
    }

    /** Grayscale height map: fixed bright-high / dark-low gradient, with water
     *  blue-shifted and contour lines drawn darker. */
    private static double[] height(double ht, int sea, boolean contour) {
        // Heights 20 to 240 map to 0..1, whatever the sea level is.
        double v = Math.max(0, Math.min(1, (ht - 20) / 220.0)); // fixed scale, not world-relative
        double g = 40 + 200 * v; // dark floor → bright peaks, never pure black
        if (ht < sea) return contour
                ? new double[]{g * 0.40, g * 0.50, g * 0.80}
                : new double[]{g * 0.55, g * 0.65, g * 0.95};   // water: gray, blue-shifted
        if (contour) return new double[]{g * 0.55, g * 0.42, g * 0.30}; // contour = gray, muted red
        return new double[]{g, g, g * 0.95};
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        // Clamping lets callers pass ratios outside 0..1, such as e above 1.
        t = Math.max(0, Math.min(1, t));
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static int c8(double v) {
        // The cast truncates, so 254.9 becomes 254.
        return (int) Math.max(0, Math.min(255, v));
    }
}
