package net.dalmetia.terrainforged.engine.worldgen;

import java.util.Arrays;

/**
 * Turns the stream network's per-cell {@link StreamNetwork#waterLevels raw water levels}
 * into carved riverbeds for one tile.
 *
 * <p>Each wet cell's level is first capped by the surfaces of its dry neighbours, then
 * capped again against the propagated wet field, and finally lowered so it never stands
 * more than one block above the lowest open bank of a lower neighbour. The result is
 * turned into water surfaces, carve depths and source cells.</p>
 *
 * <p>All surface lookups go through {@link Terrain}, anchored at world positions, so
 * neighbouring tiles carve identical slices of a river.</p>
 */
public final class StreamCarver {

    /**
     * Marks a cell without water. It is also the "not yet sampled" value in the height caches;
     * cells are tested for it by equality.
     */
    public static final int NONE = Integer.MIN_VALUE;

    /** Surface lookups, anchored at world positions. */
    public interface Terrain {
        /** Highest solid block — the riverbed to cut down to. */
        int solidTop(int blockX, int blockZ);

        /** Surface in blocks, used for banks. */
        int surfaceTop(int blockX, int blockZ);
    }

    /**
     * Carving + paint-water decision for one tile, on a uniform grid.
     *
     * @param water   river surface y, or {@link #NONE}
     * @param bed     lowest block to carve to
     * @param top     the pre-carve solid top
     * @param source  this cell is not fed by any neighbouring water
     * @param shore   a dry cell next to lake water
     */
    public static final class Plan {
        public final int x0, z0, w, h;
        public final int[] water;
        public final int[] bed;
        public final int[] top;
        public final boolean[] source;
        public final boolean[] shore;

        /** Raw water-level field, 4 halo cells around the tile. */
        private final int[] levels;

        Plan(int x0, int z0, int w, int h, int[] levels) {
            this.x0 = x0;
            this.z0 = z0;
            this.w = w;
            this.h = h;
            this.water = new int[w * h];
            this.bed = new int[w * h];
            this.top = new int[w * h];
            this.source = new boolean[w * h];
            this.shore = new boolean[w * h];
            this.levels = levels;
            // Cells that plan() does not carve keep NONE, which is what any() looks for.
            Arrays.fill(this.water, NONE);
        }

        /** Whether this tile carves anything at all. */
        public boolean any() {
            for (int v : water) {
                if (v != NONE) return true;
            }
            return false;
        }

        /**
         * Whether world column (x, z), within the tile or its halo, has a raw water level.
         */
        public boolean isStream(int x, int z) {
            // The levels grid is the tile plus HALO (4) cells on each side, so it is w + 8 wide.
            // Positions outside it report no stream instead of reading out of bounds.
            int W = w + 8;
            int lx = x - x0 + 4;
            int lz = z - z0 + 4;
            if (lx < 0 || lz < 0 || lx >= W || lz >= h + 8) return false;
            return levels[lz * W + lx] != NONE;
        }
    }

    private StreamCarver() { }

    /** 4 halo cells around the tile so every neighbour of a tile cell is in-grid. */
    private static final int HALO = 4;

    /**
     * Builds the carving plan for the w×h tile at (x0, z0). The network is queried over the tile
     * plus a 4-cell halo. Each later pass covers one ring less, so every neighbour a pass reads
     * was filled by the pass before it.
     */
    public static Plan plan(StreamNetwork network, int x0, int z0, int w, int h, Terrain terrain) {
        int W = w + 2 * HALO;
        int H = h + 2 * HALO;
        int ox = x0 - HALO;
        int oz = z0 - HALO;
        int[] depth = new int[W * H];
        int[] flow = new int[W * H];
        int[] lv = network.waterLevels(ox, oz, W, H, depth, flow);
        Plan plan = new Plan(x0, z0, w, h, lv);
        boolean any = false;
        for (int v : lv) {
            if (v != NONE) {
                any = true;
                break;
            }
        }
        // With no raw level anywhere in the haloed grid, every water entry stays NONE and no
        // surface is sampled at all.
        if (!any) return plan;

        // Per-cell surfaces, each sampled at most once.
        int[] solid = new int[W * H];      // riverbed bottom
        int[] surface = new int[W * H];    // banks
        for (int k = 0; k < solid.length; k++) {
            // NONE marks an entry not yet read; height() fills each one on first use.
            solid[k] = surface[k] = NONE;
        }

        // The level capped by the surfaces of neighbours without a raw level.
        int[] wet = new int[W * H];
        Arrays.fill(wet, NONE);
        // Skips the outermost ring so the neighbours k±1 and k±W are always in the grid.
        for (int lz = 1; lz < H - 1; lz++) {
            for (int lx = 1; lx < W - 1; lx++) {
                int k = lz * W + lx;
                if (lv[k] != NONE) {
                    wet[k] = level(lv, k, W, ox, oz, lx, lz, terrain, solid, surface, null);
                }
            }
        }

        // The level against the wet field, over the tile plus two rings.
        int[] lvl = new int[W * H];
        Arrays.fill(lvl, NONE);
        // Spans ring 2 out to the tile plus two rings, because level() now reads wet at each
        // neighbour, and the first pass filled wet only from ring 1 inward.
        for (int lz = 2; lz <= HALO + h + 1; lz++) {
            for (int lx = 2; lx <= HALO + w + 1; lx++) {
                int k = lz * W + lx;
                if (wet[k] != NONE) {
                    lvl[k] = level(lv, k, W, ox, oz, lx, lz, terrain, solid, surface, wet);
                }
            }
        }

        // A cell never stands more than one block above the lowest open bank
        // of a lower neighbour (and never below that neighbour's level).
        int[] fin = new int[W * H];
        Arrays.fill(fin, NONE);
        // Spans the tile plus one ring, so every lower neighbour n lies in the ring-2 area that
        // the previous pass filled.
        for (int lz = HALO - 1; lz <= HALO + h; lz++) {
            for (int lx = HALO - 1; lx <= HALO + w; lx++) {
                int k = lz * W + lx;
                if (lvl[k] != NONE) {
                    int wl = lvl[k];
                    for (int n : new int[]{k - 1, k + 1, k - W, k + W}) {
                        if (lvl[n] != NONE && lvl[n] < wl) {
                            int bank = lowestBank(n, W, ox, oz, lv, wet, terrain, surface);
                            // MAX_VALUE means every neighbour of n is wet, so n has no open bank
                            // and sets no cap.
                            if (bank != Integer.MAX_VALUE) {
                                // Example: wl 70 next to a neighbour at level 64 whose lowest bank
                                // is 66 gives min(70, max(64, 67)) = 67.
                                wl = Math.min(wl, Math.max(lvl[n], bank + 1));
                            }
                        }
                    }
                    fin[k] = wl;
                }
            }
        }

        // Carving. A dry cell is a shore piece when a neighbouring water cell is in a lake.
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                int lx = x + HALO;
                int lz = z + HALO;
                int k = lz * W + lx;
                int i = z * w + x;
                if (fin[k] == NONE) {
                    if (lv[k] == NONE || wet[k] == NONE) {
                        for (int n : new int[]{k - 1, k + 1, k - W, k + W}) {
                            // One lake neighbour is enough to mark this dry cell as shore.
                            if (fin[n] != NONE && (flow[n] & StreamNetwork.FLOW_LAKE) != 0) {
                                plan.shore[i] = true;
                            }
                        }
                    }
                    continue;
                }
                int wl = fin[k];
                plan.water[i] = wl;
                int top = height(solid, k, ox + lx, oz + lz, terrain, true);
                // A cell on a still stretch that kept its raw level is still water.
                boolean still = (flow[k] & StreamNetwork.FLOW_STILL) != 0 && wl == lv[k];
                if (!still) {
                    boolean feeder = false;
                    for (int n : new int[]{k - 1, k + 1, k - W, k + W}) {
                        if (fin[n] != NONE) {
                            // Fed by a higher neighbour, or a level one that is still.
                            boolean nStill = (flow[n] & StreamNetwork.FLOW_STILL) != 0
                                && fin[n] == lv[n];
                            feeder |= fin[n] > wl
                                || fin[n] == wl && nStill;
                        }
                    }
                    // Otherwise nothing feeds this cell, so it is a source.
                    still = !feeder;
                }
                // A source is a still cell that kept its raw level, or a cell with no higher
                // neighbour and no level, still neighbour.
                plan.source[i] = still;
                // Sources are cut to the network's depth, other cells one block below the water.
                plan.bed[i] = still
                    ? Math.min(wl - Math.max(1, depth[k]), top)
                    : Math.min(wl - 1, top);
                plan.top[i] = top;
            }
        }
        return plan;
    }

    /** Lowest surface among the neighbours of cell n that are not wet. */
    private static int lowestBank(int n, int W, int ox, int oz, int[] lv, int[] wet,
                                  Terrain t, int[] surface) {
        // Converts the flat grid index back to world coordinates: column n % W and row n / W,
        // offset by the halo origin.
        int nx = ox + n % W;
        int nz = oz + n / W;
        int low = Integer.MAX_VALUE;
        int[] nk = {n - 1, n + 1, n - W, n + W};
        int[][] xz = {{nx - 1, nz}, {nx + 1, nz}, {nx, nz - 1}, {nx, nz + 1}};
        for (int d = 0; d < 4; d++) {
            int m = nk[d];
            // A neighbour is an open bank when it has no raw level, or when its first-pass level
            // was dropped.
            if (lv[m] == NONE || wet[m] == NONE) {
                low = Math.min(low, height(surface, m, xz[d][0], xz[d][1], t, false));
            }
        }
        return low;
    }

    /**
     * Water level of one grid cell, or {@link #NONE} for dry.
     *
     * <p>The cell is dry when its surface is above its solid top. Otherwise its raw level
     * is capped by the surfaces of neighbours without a raw level and, when {@code wet}
     * is given, also of neighbours that are not wet. Without {@code wet}, a level more
     * than {@link StreamNetwork#MAX_CUT} blocks below the solid top counts as dry.</p>
     */
    private static int level(int[] lv, int k, int W, int ox, int oz, int lx, int lz,
                             Terrain t, int[] solid, int[] surface, int[] wet) {
        int x = ox + lx;
        int z = oz + lz;
        int top = height(solid, k, x, z, t, true);
        // A surface above the solid top makes the cell dry, whatever its raw level.
        if (height(surface, k, x, z, t, false) > top) return NONE;
        int wl = lv[k];
        int[] nk = {k - 1, k + 1, k - W, k + W};
        int[][] nxz = {{x - 1, z}, {x + 1, z}, {x, z - 1}, {x, z + 1}};
        for (int d = 0; d < 4; d++) {
            int n = nk[d];
            // In the first pass (wet == null) only cells without a raw level are walls. In the
            // second pass, cells whose first-pass level was dropped are walls too.
            boolean wall = lv[n] == NONE || wet != null && wet[n] == NONE;
            if (wall) {
                wl = Math.min(wl, height(surface, n, nxz[d][0], nxz[d][1], t, false));
            }
        }
        // Only in the first pass. A cell dropped here becomes a wall for its neighbours in the
        // second pass.
        if (wet == null && top - wl > StreamNetwork.MAX_CUT) return NONE;
        return wl;
    }

    /** Cached lookup of a cell's solid top or surface. */
    private static int height(int[] cache, int k, int x, int z, Terrain t, boolean solid) {
        int v = cache[k];
        if (v == NONE) {
            v = cache[k] = solid ? t.solidTop(x, z) : t.surfaceTop(x, z);
        }
        return v;
    }
}
