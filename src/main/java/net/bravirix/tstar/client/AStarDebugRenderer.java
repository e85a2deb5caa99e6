package net.bravirix.tstar.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Renders 3D A* debug paths + block-of-interest overlays (mine targets, bridge place targets)
 * as world lines.
 *
 * All overlay sets are stored per player-UUID so multiple bots can each have their own
 * independent visualization.
 *
 *   - Paths:        cyan lines; segments ending on a sprint-jump block are green,
 *                   segments ending on a ceiling-jump block are pink
 *   - Mine targets: red wireframe boxes
 *   - Place targets: yellow wireframe boxes
 */
public class AStarDebugRenderer {

    /** Per-player-UUID path point sets. */
    private static final ConcurrentHashMap<UUID, List<Vec3>> paths = new ConcurrentHashMap<>();

    /**
     * Per-player-UUID mine-target block set, rendered with a red wireframe overlay.
     */
    private static final ConcurrentHashMap<UUID, Set<BlockPos>> mineBlocks = new ConcurrentHashMap<>();

    /**
     * Per-player-UUID bridge-place target set, rendered with a yellow wireframe overlay.
     */
    private static final ConcurrentHashMap<UUID, Set<BlockPos>> placeBlocks = new ConcurrentHashMap<>();

    /**
     * Per-player-UUID sprint-jump block set. Path segments ending on these blocks
     * are drawn green.
     */
    private static final ConcurrentHashMap<UUID, Set<BlockPos>> sprintJumpBlocks = new ConcurrentHashMap<>();

    /**
     * Per-player-UUID ceiling-jump target set. Path segments ending on these blocks
     * are drawn pink.
     */
    private static final ConcurrentHashMap<UUID, Set<BlockPos>> ceilingJumpBlocks = new ConcurrentHashMap<>();

    // ── Path API ──────────────────────────────────────────────────────────────

    public static void setPath(UUID id, List<BlockPos> blockPath) {
        // A null or empty path removes the player's entry instead of storing an empty list, which
        // keeps the emptiness checks in render meaningful.
        if (blockPath == null || blockPath.isEmpty()) {
            paths.remove(id);
            return;
        }
        // Points are stored as block centres, so segments run centre to centre. For example,
        // BlockPos(3, 64, -2) becomes (3.5, 64.5, -1.5).
        List<Vec3> v = new ArrayList<>(blockPath.size());
        for (BlockPos p : blockPath) v.add(Vec3.atCenterOf(p));
        paths.put(id, v);
    }

    // ── Mine-block API ────────────────────────────────────────────────────────

    /** Set the blocks being mined for a specific player. Null/empty clears them. */
    public static void setMineBlocks(UUID id, Set<BlockPos> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            mineBlocks.remove(id);
        } else {
            // A copy is stored, so later changes to the caller's set do not change the overlay.
            mineBlocks.put(id, new HashSet<>(blocks));
        }
    }

    // ── Place-block API ───────────────────────────────────────────────────────

    /** Set the blocks being placed for bridge construction for a specific player. */
    public static void setPlaceBlocks(UUID id, Set<BlockPos> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            placeBlocks.remove(id);
        } else {
            placeBlocks.put(id, new HashSet<>(blocks));
        }
    }

    // ── Sprint-jump API ───────────────────────────────────────────────────────

    /**
     * Set the sprint-jump block positions for rendering.
     * Path segments ending on one of these blocks are drawn green.
     *
     * @param id   per-player UUID
     * @param positions the set of sprint-jump block positions
     */
    public static void setSprintJumpBlocks(UUID id, Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            sprintJumpBlocks.remove(id);
        } else {
            sprintJumpBlocks.put(id, new HashSet<>(positions));
        }
    }

    // ── Ceiling-jump API ────────────────────────────────────────────────────

    /**
     * Set the ceiling-jump target block positions for rendering.
     * Path segments ending on one of these blocks are drawn pink.
     */
    public static void setCeilingJumpBlocks(UUID id, Set<BlockPos> targets) {
        if (targets == null || targets.isEmpty()) {
            ceilingJumpBlocks.remove(id);
        } else {
            ceilingJumpBlocks.put(id, new HashSet<>(targets));
        }
    }

    /**
     * Only the path is removed. Mine, place and jump overlays stay until they are cleared
     * separately.
     */
    public static void clearPath(UUID id) {
        paths.remove(id);
    }

    /** Remove all overlays for one player. */
    public static void clearAll(UUID id) {
        paths.remove(id);
        mineBlocks.remove(id);
        placeBlocks.remove(id);
        sprintJumpBlocks.remove(id);
        ceilingJumpBlocks.remove(id);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    public static void render(LevelRenderContext ctx) {
        // The camera and line buffer are fetched only when at least one overlay map holds an entry
        // for some player.
        boolean hasPaths = !paths.isEmpty();
        boolean hasMine = !mineBlocks.isEmpty();
        boolean hasPlace = !placeBlocks.isEmpty();
        boolean hasSprint = !sprintJumpBlocks.isEmpty();
        boolean hasCeiling = !ceilingJumpBlocks.isEmpty();
        if (!hasPaths && !hasMine && !hasPlace && !hasSprint && !hasCeiling) return;

        Vec3 cam = ctx.gameRenderer().getMainCamera().position();
        VertexConsumer lines = ctx.bufferSource().getBuffer(RenderTypes.linesTranslucent());

        // ── A* path — 3-pass glow effect per player ───────────────────────
        if (hasPaths) {
            // Pass 1: wide faint cyan halo
            // Pass 2: medium mid glow
            // Pass 3: crisp bright core
            int[][] pathPasses = {
                {6,  0, 255, 255, 77},   // very wide, very dim
                {3,  0, 220, 255, 166},  // medium
                {1, 80, 255, 255, 255},  // core — bright
            };
            // Each row is line width followed by RGBA in the 0–255 range. Passes form the outer
            // loop, so every player's halo is emitted before any player's core.
            for (int passIdx = 0; passIdx < pathPasses.length; passIdx++) {
                final int[] pass = pathPasses[passIdx];
                final float lineWidth = pass[0];
                for (Map.Entry<UUID, List<Vec3>> entry : paths.entrySet()) {
                    List<Vec3> path = entry.getValue();
                    // A single-point path has no segment to draw.
                    if (path.size() < 2) continue;
                    UUID id = entry.getKey();
                    Set<BlockPos> sprintSet  = sprintJumpBlocks.get(id);
                    Set<BlockPos> ceilingSet = ceilingJumpBlocks.get(id);
                    for (int i = 0; i < path.size() - 1; i++) {
                        Vec3 from = path.get(i);
                        Vec3 to   = path.get(i + 1);
                        // Determine which block this segment ends at
                        BlockPos bp = BlockPos.containing(to.x, to.y, to.z);
                        // Default cyan
                        int r = pass[1], g = pass[2], b = pass[3], a = pass[4];
                        // Ceiling-jump target block: vivid pink
                        if (ceilingSet != null && ceilingSet.contains(bp)) {
                            // The ceiling check runs first, so a block in both jump sets is drawn
                            // pink. The override colours are picked by pass index, and any index
                            // above 1 gets the core colour.
                            if (passIdx == 0) { r = 255; g = 0;   b = 200; a = 80;  }
                            else if (passIdx == 1) { r = 255; g = 80;  b = 220; a = 180; }
                            else { r = 255; g = 180; b = 255; a = 255; }
                        }
                        // Sprint-jump block: bright green glow
                        else if (sprintSet != null && sprintSet.contains(bp)) {
                            // Green overrides follow the same pass-index scheme as the pink ones.
                            if (passIdx == 0) { r = 0;   g = 255; b = 80;  a = 80;  }
                            else if (passIdx == 1) { r = 50;  g = 255; b = 120; a = 180; }
                            else { r = 140; g = 255; b = 200; a = 255; }
                        }
                        drawLine(lines, cam, from, to, r, g, b, a, lineWidth);
                    }
                }
            }
        }

        // ── Mine-target block overlay — red wireframe boxes per player ────
        if (hasMine) {
            // This uses the same row layout as the path passes. Mine boxes of all players share
            // these colours.
            int[][] minePasses = {
                {5, 255, 20,  20,  80},   // wide faint red halo
                {3, 255, 50,  50,  180},  // medium red
                {1, 255, 160, 160, 255},  // core — light pink/white
            };
            for (int[] pass : minePasses) {
                float lineWidth = pass[0];
                int r = pass[1], g = pass[2], b = pass[3], a = pass[4];
                for (Set<BlockPos> set : mineBlocks.values()) {
                    for (BlockPos bp : new HashSet<>(set)) {
                        drawBlockOutline(lines, cam, bp, r, g, b, a, lineWidth);
                    }
                }
            }
        }

        // ── Bridge-place target overlay — yellow wireframe boxes per player ──
        if (hasPlace) {
            int[][] placePasses = {
                {5, 255, 200, 0,   80},   // wide faint yellow halo
                {3, 255, 220, 50,  180},  // medium yellow
                {1, 255, 255, 140, 255},  // core — bright yellow/white
            };
            for (int[] pass : placePasses) {
                float lineWidth = pass[0];
                int r = pass[1], g = pass[2], b = pass[3], a = pass[4];
                for (Set<BlockPos> set : placeBlocks.values()) {
                    for (BlockPos bp : new HashSet<>(set)) {
                        drawBlockOutline(lines, cam, bp, r, g, b, a, lineWidth);
                    }
                }
            }
        }
    }

    /** Remove all overlays for all players. */
    public static void clearEverything() {
        // Clears all five maps, unlike clearAll, which removes one player's entries.
        paths.clear();
        mineBlocks.clear();
        placeBlocks.clear();
        sprintJumpBlocks.clear();
        ceilingJumpBlocks.clear();
    }

    // ── Drawing helpers ───────────────────────────────────────────────────────

    /**
     * Draw a 12-edge wireframe box around a single block, inset by 0.002
     * on every side.
     */
    private static void drawBlockOutline(VertexConsumer lines, Vec3 cam, BlockPos bp,
                                          int r, int g, int b, int a, float lw) {
        // Coordinates are made camera-relative in double before narrowing to float, so the
        // vertices keep precision far from the world origin.
        float ox = (float)(bp.getX() - cam.x);
        float oy = (float)(bp.getY() - cam.y);
        float oz = (float)(bp.getZ() - cam.z);
        // Every edge sits 0.002 inside the block bounds. For example, a block at relative x 10 is
        // outlined from 10.002 to 10.998.
        float inset = 0.002f;
        float x0 = ox + inset, x1 = ox + 1.0f - inset;
        float y0 = oy + inset, y1 = oy + 1.0f - inset;
        float z0 = oz + inset, z1 = oz + 1.0f - inset;

        // Bottom face
        drawLine(lines, x0, y0, z0, x1, y0, z0, r, g, b, a, lw);
        drawLine(lines, x1, y0, z0, x1, y0, z1, r, g, b, a, lw);
        drawLine(lines, x1, y0, z1, x0, y0, z1, r, g, b, a, lw);
        drawLine(lines, x0, y0, z1, x0, y0, z0, r, g, b, a, lw);
        // Top face
        drawLine(lines, x0, y1, z0, x1, y1, z0, r, g, b, a, lw);
        drawLine(lines, x1, y1, z0, x1, y1, z1, r, g, b, a, lw);
        drawLine(lines, x1, y1, z1, x0, y1, z1, r, g, b, a, lw);
        drawLine(lines, x0, y1, z1, x0, y1, z0, r, g, b, a, lw);
        // Vertical edges
        drawLine(lines, x0, y0, z0, x0, y1, z0, r, g, b, a, lw);
        drawLine(lines, x1, y0, z0, x1, y1, z0, r, g, b, a, lw);
        drawLine(lines, x1, y0, z1, x1, y1, z1, r, g, b, a, lw);
        drawLine(lines, x0, y0, z1, x0, y1, z1, r, g, b, a, lw);
    }

    /**
     * Converts world positions to camera-relative floats, matching what drawBlockOutline does
     * itself.
     */
    private static void drawLine(VertexConsumer lines, Vec3 cam, Vec3 from, Vec3 to,
                                  int r, int g, int b, int a, float lw) {
        drawLine(lines,
                 (float)(from.x - cam.x), (float)(from.y - cam.y), (float)(from.z - cam.z),
                 (float)(to.x - cam.x), (float)(to.y - cam.y), (float)(to.z - cam.z),
                 r, g, b, a, lw);
    }

    private static void drawLine(VertexConsumer lines, float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  int r, int g, int b, int a, float lw) {
        // The normal is the unit direction of the segment. A zero-length segment gets +Y instead
        // of a division by zero.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nx, ny, nz;
        if (len < 1e-6f) {
            nx = 0f; ny = 1f; nz = 0f;
        } else {
            nx = dx / len; ny = dy / len; nz = dz / len;
        }
        // Each call adds exactly two vertices, one line segment, sharing colour, normal and width.
        lines.addVertex(x1, y1, z1).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(lw);
        lines.addVertex(x2, y2, z2).setColor(r, g, b, a).setNormal(nx, ny, nz).setLineWidth(lw);
    }
}
