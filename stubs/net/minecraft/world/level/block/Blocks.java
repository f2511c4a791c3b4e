// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what the mod, the host and the generator call.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;

/** The blocks, registered in {@link BuiltInRegistries#BLOCK}. */
public final class Blocks {
    /**
     * Each block's tags are fixed here when the block is built, whereas the game fills block tags
     * from data packs when they load.
     */
    public static final Block AIR = register("air", new Block(false, Fluids.EMPTY, null, Set.of(BlockTags.REPLACEABLE)));
    public static final Block STONE = solid("stone");
    public static final Block DIRT = solid("dirt", BlockTags.DIRT);
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyDirtBlock());
    public static final Block COARSE_DIRT = solid("coarse_dirt", BlockTags.DIRT);
    public static final Block GRAVEL = solid("gravel");
    public static final Block SAND = solid("sand", BlockTags.SAND);
    public static final Block RED_SAND = solid("red_sand", BlockTags.SAND);
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block CLAY = solid("clay");
    public static final Block WATER = register("water", new Block(false, Fluids.WATER, null, Set.of(BlockTags.REPLACEABLE)));
    public static final Block SNOW = register("snow", new SnowLayerBlock());

    private Blocks() {}

    @SafeVarargs
    private static Block solid(String id, TagKey<Block>... tags) {
        return register(id, new Block(true, Fluids.EMPTY, null, Set.of(tags)));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }
}
