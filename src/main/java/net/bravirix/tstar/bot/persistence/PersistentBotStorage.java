/*
 * Stores all bots' snapshots plus one global enabled flag in a single compressed NBT file in the
 * world's data folder. load logs problems instead of throwing. A missing, unreadable or malformed
 * file yields enabled=true and an empty map, and entries that PersistentBotState.read rejects are
 * skipped. save writes to a sibling .tmp file and then moves it over the real file, so a failed
 * write leaves the previous file in place; errors are logged, not thrown.
 */
package net.bravirix.tstar.bot.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.bravirix.tstar.TerminatorStarMod;

public final class PersistentBotStorage {
    private static final String FILE_NAME = "tstar_persistent_bots.dat";

    private final Path filePath;
    private final HolderLookup.Provider lookup;

    public PersistentBotStorage(MinecraftServer server) {
        // Resolves to <world root>/data/tstar_persistent_bots.dat.
        this.filePath = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
        // The registry lookup is passed to the value input and output so the item-stack codecs can
        // resolve registry entries.
        this.lookup = server.registryAccess();
    }

    /**
     * The map keeps file order, and it is a fresh mutable LinkedHashMap on every path.
     */
    public record LoadResult(boolean persistentBotsEnabled, Map<UUID, PersistentBotState> states) {
    }

    public LoadResult load() {
        if (!Files.exists(this.filePath)) {
            return new LoadResult(true, new LinkedHashMap<>());
        }

        try {
            var rootTag = NbtIo.readCompressed(this.filePath, NbtAccounter.unlimitedHeap());
            if (rootTag == null) {
                return new LoadResult(true, new LinkedHashMap<>());
            }

            var input = TagValueInput.create(ProblemReporter.DISCARDING, this.lookup, rootTag);
            boolean persistentEnabled = input.getBooleanOr("persistent_enabled", true);

            Map<UUID, PersistentBotState> states = new LinkedHashMap<>();
            // If two entries share a uuid, the later one replaces the earlier value but keeps the
            // first entry's position in iteration order.
            input.childrenList("bots").ifPresent(list -> list.stream().forEach(child -> {
                PersistentBotState state = PersistentBotState.read(child);
                if (state != null) {
                    states.put(state.uuid(), state);
                }
            }));

            return new LoadResult(persistentEnabled, states);
        } catch (Exception e) {
            TerminatorStarMod.LOGGER.warn("Failed to load persistent bot storage {}", this.filePath, e);
            return new LoadResult(true, new LinkedHashMap<>());
        }
    }

    public void save(boolean persistentBotsEnabled, Collection<PersistentBotState> states) {
        try {
            // Creates the data folder on the first save if it does not exist yet.
            Files.createDirectories(this.filePath.getParent());

            var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, this.lookup);
            out.putBoolean("persistent_enabled", persistentBotsEnabled);

            var list = out.childrenList("bots");
            for (PersistentBotState state : states) {
                var child = list.addChild();
                state.write(child);
            }

            CompoundTag root = out.buildResult();
            // Writing to "<name>.tmp" first means the real file is only replaced after the full
            // compressed write has succeeded.
            Path tmp = this.filePath.resolveSibling(this.filePath.getFileName() + ".tmp");
            NbtIo.writeCompressed(root, tmp);
            try {
                Files.move(tmp, this.filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // Atomic move unsupported here: plain replace
                Files.move(tmp, this.filePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            TerminatorStarMod.LOGGER.warn("Failed to save persistent bot storage {}", this.filePath, e);
        }
    }

    public Path getFilePath() {
        return this.filePath;
    }
}
