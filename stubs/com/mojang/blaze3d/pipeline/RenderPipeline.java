// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderPipeline: only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; the stand-in's GUI draws every pipeline the same. */
public record RenderPipeline(String location) {
}
