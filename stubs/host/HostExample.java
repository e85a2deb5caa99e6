// Stand-in for Fabric Loader + the Minecraft game: the host example. It does what they do for this mod and no more:
// loads the entrypoints of fabric.mod.json, starts an integrated server on a flat world, joins one operator player
// named "Player" (and a non-operator "Guest" on the line `guest /…`), fires the Fabric events, ticks 20 times a second
// and reads the player's input from standard input.
// Usage: mvn -q compile exec:java -Dexec.args="WORLD_DIR"   (input lines: see handle() below; end of input stops).
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import com.mojang.authlib.GameProfile;
import de.maxhenkel.voicechat.VoicechatServer;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class HostExample {
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static ServerPlayer guest; // a non-operator player who joined the world opened to LAN (input line `guest /…`)
    private static volatile boolean running = true;
    private static volatile boolean crashed;
    private static List<VoicechatPlugin> voicePlugins; // the entrypoints are created once per process, as Fabric does
    /** Input lines of a caller running the host in its own process (e.g. a test playing another mod): line -> action on the server thread. */
    public static final Map<String, Runnable> EXTRA_INPUT = new java.util.concurrent.ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.exit(run(Path.of(args.length > 0 ? args[0] : "world"), System.in));
    }

    /** Runs the host on the world folder with the player's input lines; returns the exit code (1 if the server crashed). */
    public static int run(Path world, InputStream playerInput) throws Exception {
        Path worldDir = world.toAbsolutePath().normalize();
        Files.createDirectories(worldDir);
        running = true;
        crashed = false;

        // Fabric Loader: create the entrypoints named in fabric.mod.json; main, then client.
        if (voicePlugins == null) {
            Map<String, List<String>> entrypoints = readEntrypoints();
            for (String name : entrypoints.getOrDefault("main", List.of())) ((ModInitializer) create(name)).onInitialize();
            for (String name : entrypoints.getOrDefault("client", List.of())) ((ClientModInitializer) create(name)).onInitializeClient();
            voicePlugins = new ArrayList<>();
            for (String name : entrypoints.getOrDefault("voicechat", List.of())) voicePlugins.add((VoicechatPlugin) create(name));
        }

        CountDownLatch started = new CountDownLatch(1);
        Thread serverThread = new Thread(() -> runServer(worldDir, voicePlugins, started), "Server thread");
        serverThread.start();
        started.await();

        // The player's input: each line runs on the server thread between two ticks.
        BufferedReader in = new BufferedReader(new InputStreamReader(playerInput, StandardCharsets.UTF_8));
        String line;
        while (serverThread.isAlive() && (line = in.readLine()) != null) {
            String input = line.strip();
            if (input.isEmpty() || input.startsWith("#")) continue;
            if (input.startsWith("wait ")) {
                int target = server.getTickCount() + Integer.parseInt(input.substring(5).strip());
                while (server.getTickCount() < target && serverThread.isAlive()) Thread.sleep(5);
                continue;
            }
            CompletableFuture<Void> done = new CompletableFuture<>();
            server.execute(() -> {
                try {
                    handle(input);
                } catch (Exception e) {
                    System.out.println("Input '" + input + "' failed: " + e);
                } finally {
                    done.complete(null);
                }
            });
            while (!done.isDone() && serverThread.isAlive()) Thread.sleep(1);
        }
        running = false;
        serverThread.join();
        return crashed ? 1 : 0;
    }

    private static void runServer(Path worldDir, List<VoicechatPlugin> voicePlugins, CountDownLatch started) {
        try {
            serve(worldDir, voicePlugins, started);
        } catch (Throwable t) {
            crashed = true;
            System.out.println("Server crashed:");
            t.printStackTrace(System.out);
        } finally {
            started.countDown();
        }
    }

    private static void serve(Path worldDir, List<VoicechatPlugin> voicePlugins, CountDownLatch started) {
        // Minecraft: the integrated server (game directory = the folder holding the world), commands, start.
        server = new MinecraftServer(worldDir, worldDir.getParent());
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        VoicechatServer.start(voicePlugins);
        System.out.println("Server started: world " + worldDir);

        // One player, operator, joins (Fabric INIT and JOIN), and the client enters the world.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().op(new NameAndId(profile));
        server.setSingleplayerOwner(new NameAndId(profile));
        guest = null;
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(profile, false));
        Minecraft.getInstance().joinIntegratedServer(server, player);
        started.countDown();

        try {
            long next = System.nanoTime();
            while (running) {
                server.tickServer();
                Minecraft.getInstance().tick();
                // Respawns on the first tick the player is found dead; the game waits for the
                // respawn screen's button instead.
                if (player.isDeadOrDying()) respawn();
                next += 50_000_000L;
                long late = System.nanoTime() - next;
                if (late < 0) LockSupport.parkNanos(-late);
                else if (late > 1_000_000_000L) next = System.nanoTime(); // far behind: don't rush to catch up
            }
        } finally {
            // End of input (or a crash): the client leaves, the server stops (SERVER_STOPPING, the player's DISCONNECT).
            Minecraft.getInstance().disconnect();
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            server.getPlayerList().remove(player);
            if (guest != null) server.getPlayerList().remove(guest);
            VoicechatServer.stop();
            System.out.println("Server stopped");
        }
    }

    // The respawn screen's button: a new player at the world spawn (Fabric AFTER_RESPAWN).
    private static void respawn() {
        player = server.getPlayerList().respawn(player);
        Minecraft.getInstance().joinIntegratedServer(server, player);
    }

    private static void handle(String line) throws Exception {
        String[] w = line.split("\\s+");
        ServerLevel level = player.level();
        switch (w[0]) {
            case "tp" -> player.teleportTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "attack" -> {
                String name = line.substring(6).strip();
                Entity target = findEntity(name);
                if (target == null) System.out.println("No entity named " + name);
                else player.attack(target);
            }
            case "use" -> use(level, pos(w));
            case "break" -> {
                BlockPos pos = pos(w);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) return;
                level.removeBlock(pos, false);
                // Only AFTER fires. Fabric first fires PlayerBlockBreakEvents.BEFORE, whose
                // listeners can cancel the break, and it passes the block entity where this passes
                // null.
                PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, null);
            }
            case "setblock" -> {
                Block block = blockById(Identifier.parse(w[4]));
                if (block == null) System.out.println("Unknown block " + w[4]);
                else level.setBlock(pos(w), block.defaultBlockState(), 3);
            }
            case "entities" -> {
                for (ServerLevel l : server.getAllLevels()) {
                    for (Entity e : l.getAllEntities()) {
                        System.out.println(String.format(Locale.ROOT, "%s [%s] %.2f %.2f %.2f%s", e.getName().getString(),
                                l.dimension().identifier(), e.getX(), e.getY(), e.getZ(),
                                e instanceof LivingEntity living ? String.format(Locale.ROOT, " health %.1f", living.getHealth())
                                        + (living.getMainHandItem().isEmpty() ? "" : " holding " + living.getMainHandItem().getHoverName().getString())
                                        + (living.getArmorValue() == 0 ? "" : " armor " + living.getArmorValue()) : ""));
                    }
                }
            }
            case "mic" -> VoicechatServer.mic(player, Path.of(line.substring(4).strip()));
            case "guest" -> { // the guest joins (on first use) and runs the command
                if (guest == null) {
                    GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Guest".getBytes(StandardCharsets.UTF_8)), "Guest");
                    guest = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
                    server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), guest, CommonListenerCookie.createInitial(profile, false));
                }
                server.getCommands().performPrefixedCommand(guest.createCommandSourceStack(), line.substring(6).strip());
            }
            default -> {
                if (EXTRA_INPUT.containsKey(line)) {
                    EXTRA_INPUT.get(line).run();
                } else if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                } else if (!Minecraft.getInstance().handleInputLine(line)) {
                    System.out.println("Unknown input: " + line);
                }
            }
        }
    }

    // Right click on the top face of the block: Fabric's UseBlockCallback first; on PASS a crafting table opens, else a held block is placed on it.
    private static void use(ServerLevel level, BlockPos pos) throws IllegalAccessException {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (result != InteractionResult.PASS) return;
        // Only the crafting table reacts to the click; in the game, doors, chests and other usable
        // blocks take it too.
        if (level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) { // the table takes the click: its menu opens
            player.containerMenu = new net.minecraft.world.inventory.CraftingMenu();
            return;
        }
        ItemStack held = player.getMainHandItem();
        Block block = held.isEmpty() ? null : blockForItem(held);
        BlockPos target = pos.relative(Direction.UP);
        if (block != null && level.getBlockState(target).isAir()) {
            level.setBlock(target, block.defaultBlockState(), 3);
            held.shrink(1);
        }
    }

    private static BlockPos pos(String[] w) {
        return BlockPos.containing(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
    }

    private static Entity findEntity(String name) {
        for (Entity e : player.level().getAllEntities()) {
            if (e != player && e.getName().getString().equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    private static Block blockById(Identifier id) throws IllegalAccessException {
        for (Field f : Blocks.class.getFields()) {
            if (f.get(null) instanceof Block b && b.getId().equals(id)) return b;
        }
        return null;
    }

    private static Block blockForItem(ItemStack stack) throws IllegalAccessException {
        for (Field f : Blocks.class.getFields()) {
            if (f.get(null) instanceof Block b && b != Blocks.AIR && b.asItem() == stack.getItem()) return b;
        }
        return null;
    }

    private static Object create(String className) throws Exception {
        // Only a class name with a no-argument constructor works here; Fabric Loader also accepts
        // Class::member references.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // fabric.mod.json's "entrypoints": each kind maps to class names (a string, or an object with "value").
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> readEntrypoints() throws Exception {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try (InputStream json = HostExample.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (json == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            Map<String, Object> mod = (Map<String, Object>) new Json(new String(json.readAllBytes(), StandardCharsets.UTF_8)).value();
            Map<String, Object> entrypoints = (Map<String, Object>) mod.getOrDefault("entrypoints", Map.of());
            entrypoints.forEach((kind, list) -> {
                List<String> names = new ArrayList<>();
                // An object's "adapter" is ignored; Fabric Loader uses it to choose the language
                // adapter.
                for (Object e : (List<Object>) list) names.add(e instanceof Map<?, ?> m ? (String) m.get("value") : (String) e);
                out.put(kind, names);
            });
        }
        return out;
    }

    // A small JSON reader: objects, arrays, strings; other values (numbers, true/false/null) as their text.
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skipSpace() != '}') {
                    String key = string();
                    skipSpace();
                    i++; // ':'
                    map.put(key, value());
                    if (skipSpace() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skipSpace() != ']') {
                    list.add(value());
                    if (skipSpace() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
                    }
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        private char skipSpace() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
