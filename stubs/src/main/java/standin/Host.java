// Stand-in host: plays the game around Lumenite. It constructs the mod once per game as Forge does,
// runs a dedicated server (or, on a client dist, an integrated server plus a client fed as the game's
// packets would feed it) on a server thread of its own, loads, saves and unloads chunks around the
// player, and runs console lines. After each line it ticks until every thread of the game waits,
// so that each line sees the light work of the lines before it finished. It is not the game: no
// rendering, no network, no disk.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class Host {
    /** Every thread the game starts: the server thread and all threads it starts in turn. */
    private static final ThreadGroup GAME = new ThreadGroup("game");
    private static final long SETTLE_MILLIS = 120_000;
    private static boolean modConstructed;

    /** What one console line printed, and its command's result (0 for the host's own lines). */
    public record Output(List<String> lines, int result) {
        public String text() {
            return String.join("\n", lines);
        }
    }

    private record SavedChunk(LevelChunk chunk, List<Object[]> light) {
    }

    private final WorldGenerator generator;
    private final int radius;
    private final boolean client;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread;
    private final Map<Long, SavedChunk> saved = new HashMap<>();
    private volatile boolean stopped;
    private List<String> output;

    private ServerLevel level;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private Minecraft minecraft;
    private ClientLevel clientLevel;
    private CommandDispatcher<CommandSourceStack> clientDispatcher;
    /**
     * The player is only a point, and its height stays 100 here and after tp, unlike the game's
     * /tp, which also sets a height. Only the chunk column the point stands in decides which
     * chunks load.
     */
    private Vec3 player = new Vec3(8.5, 100, 8.5);

    private Host(long seed, int radius) {
        generator = new WorldGenerator(seed);
        this.radius = radius;
        client = FMLEnvironment.dist.isClient();
        serverThread = new Thread(GAME, this::serve, "Server thread");
        serverThread.setDaemon(true);
    }

    /**
     * Forge's part, once per game: the dist from {@code standin.dist} (as the agent's mixin side),
     * the installed mods, and the {@code @Mod} class constructed.
     */
    public static synchronized void constructMod(Set<String> otherMods) throws ReflectiveOperationException {
        if (modConstructed) {
            return;
        }
        modConstructed = true;
        FMLEnvironment.dist = "CLIENT".equals(System.getProperty("standin.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Set<String> mods = new java.util.HashSet<>(otherMods);
        mods.add("lumenite");
        ModList.get().setLoaded(mods);
        Class.forName("com.wellevo.lumenite.Lumenite").getConstructor().newInstance();
    }

    /** Starts a world: the server (and on a client dist the client), with the chunks around the player lit. */
    public static Host start(long seed, int radius) {
        Host host = new Host(seed, radius);
        host.serverThread.start();
        host.call(host::startWorld);
        return host;
    }

    private void serve() {
        while (!stopped) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs work on the server thread, then ticks until the game is idle; returns what it printed. */
    private Output call(java.util.function.IntSupplier work) {
        CompletableFuture<Output> done = new CompletableFuture<>();
        tasks.add(() -> {
            output = new ArrayList<>();
            try {
                int result = work.getAsInt();
                if (!stopped) {
                    settle();
                }
                done.complete(new Output(output, result));
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            return done.get(SETTLE_MILLIS * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("the server failed", e);
        }
    }

    private void print(String line) {
        output.add(line);
    }

    private int startWorld() {
        level = new ServerLevel(new MinecraftServer(Thread.currentThread()));
        dispatcher = new CommandDispatcher<>();
        // The command registration events are the only Forge events posted here, while the game
        // posts many more during start-up and play.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        if (client) {
            minecraft = new Minecraft();
            clientLevel = new ClientLevel();
            minecraft.f_91073_ = clientLevel;
            clientDispatcher = new CommandDispatcher<>();
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientDispatcher));
        }
        loadChunks();
        print("Loaded " + level.m_7726_().loaded().size() + " chunks around the player" + (client ? " (client)" : ""));
        return 0;
    }

    public ServerLevel level() {
        return level;
    }

    public ClientLevel clientLevel() {
        return clientLevel;
    }

    /** Runs one console line as the console (permission level 4). */
    public Output command(String line) {
        return command(line, 4);
    }

    public Output command(String line, int permission) {
        return call(() -> run(line.trim(), permission));
    }

    public void stop() {
        call(() -> {
            print("Stopping the server");
            level.m_7726_().m_7827_().close();
            stopped = true;
            return 0;
        });
    }

    private int run(String line, int permission) {
        String[] words = line.split(" ");
        try {
            switch (words[0]) {
                case "setblock":
                    return setBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                            Integer.parseInt(words[3])), words[4]);
                case "tp":
                    player = new Vec3(Integer.parseInt(words[1]) + 0.5, 100, Integer.parseInt(words[2]) + 0.5);
                    print("Teleported to " + words[1] + ", " + words[2]);
                    unloadChunks();
                    loadChunks();
                    return 0;
                case "light":
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    print(light("", level, pos) + (client ? "; " + light("client ", clientLevel, pos) : ""));
                    return 0;
                default:
                    if (client && clientDispatcher.getRoot().getChild(words[0]) != null) {
                        return execute(clientDispatcher, line, new CommandSourceStack(null, player, 0, this::print));
                    }
                    return execute(dispatcher, line, new CommandSourceStack(level, player, permission, this::print));
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            print("Usage: setblock <x> <y> <z> <block> | tp <x> <z> | light <x> <y> <z> | stop | a command");
            return 0;
        }
    }

    private static int execute(CommandDispatcher<CommandSourceStack> dispatcher, String line, CommandSourceStack source) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            if (e.getRawMessage().equals("Unknown command") || e.getRawMessage().equals("Incorrect argument for command")) {
                source.m_288197_(() -> () -> "Unknown or incomplete command, see below for error", false);
            }
            source.m_288197_(() -> e::getMessage, false);
            return 0;
        }
    }

    private static String light(String side, Level level, BlockPos pos) {
        LevelLightEngine engine = level.m_5518_();
        return side + "block light " + engine.m_75814_(LightLayer.BLOCK).m_7768_(pos) + ", " + side + "sky light "
                + engine.m_75814_(LightLayer.SKY).m_7768_(pos) + " at " + pos + " (" + level.m_8055_(pos) + ")";
    }

    private int setBlock(BlockPos pos, String name) {
        BlockState state = Blocks.byName(name);
        if (state == null) {
            print("Unknown block '" + name + "'");
            return 0;
        }
        if (!level.setBlock(pos, state)) {
            print("That position is not loaded");
            return 0;
        }
        if (client) {
            // The client's copy of the block is set through its task queue, where the game would
            // send a block update packet over the network.
            minecraft.m_6937_(() -> clientLevel.setBlock(pos, state));
        }
        print("Changed the block at " + pos);
        return 1;
    }

    private ChunkPos playerChunk() {
        return new ChunkPos(BlockPos.m_274446_(player));
    }

    private boolean inRange(ChunkPos pos) {
        ChunkPos centre = playerChunk();
        return Math.abs(pos.f_45578_ - centre.f_45578_) <= radius && Math.abs(pos.f_45579_ - centre.f_45579_) <= radius;
    }

    /** Generates or restores the chunks in range, lights them and waits for their light. */
    private void loadChunks() {
        ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
        ChunkPos centre = playerChunk();
        List<LevelChunk> loaded = new ArrayList<>();
        List<Boolean> restored = new ArrayList<>();
        for (int x = centre.f_45578_ - radius; x <= centre.f_45578_ + radius; x++) {
            for (int z = centre.f_45579_ - radius; z <= centre.f_45579_ + radius; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (level.m_7726_().m_7131_(x, z) != null) {
                    continue;
                }
                SavedChunk save = saved.remove(pos.m_45588_());
                // A restored chunk is a copy of the one kept in the in-memory save map. Its saved
                // light is queued and enabled before the engine lights it, where the game would
                // read both back from its saved chunk data.
                LevelChunk chunk = save != null ? save.chunk().copy(level) : generator.generate(pos, level);
                level.m_7726_().add(chunk);
                if (save != null) {
                    for (Object[] section : save.light()) {
                        engine.queueSectionData((LightLayer) section[0], (SectionPos) section[1], ((DataLayer) section[2]).copy());
                    }
                    engine.m_9335_(pos, true);
                }
                loaded.add(chunk);
                restored.add(save != null);
            }
        }
        List<CompletableFuture<ChunkAccess>> lit = new ArrayList<>();
        for (int i = 0; i < loaded.size(); i++) {
            lit.add(engine.m_9353_(loaded.get(i), restored.get(i)));
        }
        try {
            CompletableFuture.allOf(lit.toArray(CompletableFuture[]::new)).get(SETTLE_MILLIS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("chunks were not lit", e);
        }
        if (client) {
            loaded.forEach(this::sendChunk);
        }
    }

    /** Saves the chunks out of range, with their light, and drops them. */
    private void unloadChunks() {
        ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
        for (LevelChunk chunk : List.copyOf(level.m_7726_().loaded())) {
            ChunkPos pos = chunk.m_7697_();
            if (inRange(pos)) {
                continue;
            }
            saved.put(pos.m_45588_(), new SavedChunk(chunk, lightSections(level, pos)));
            level.m_7726_().remove(pos);
            engine.updateChunkStatus(pos);
            if (client) {
                minecraft.m_6937_(() -> {
                    clientLevel.m_7726_().remove(pos);
                    clientLevel.m_194171_(() -> {
                        for (int y = level.m_151560_() - 1; y <= level.m_151560_() + level.m_151559_(); y++) {
                            clientLevel.m_5518_().queueSectionData(LightLayer.BLOCK, SectionPos.m_123196_(pos, y), null);
                            clientLevel.m_5518_().queueSectionData(LightLayer.SKY, SectionPos.m_123196_(pos, y), null);
                        }
                        clientLevel.m_5518_().m_9335_(pos, false);
                    });
                });
            }
        }
    }

    /** Copies of a chunk's light sections as the engine shows them: {layer, pos, data}. */
    private static List<Object[]> lightSections(Level level, ChunkPos pos) {
        List<Object[]> sections = new ArrayList<>();
        for (int y = level.m_151560_() - 1; y <= level.m_151560_() + level.m_151559_(); y++) {
            for (LightLayer layer : LightLayer.values()) {
                DataLayer data = level.m_5518_().visibleLayer(layer, SectionPos.m_123196_(pos, y));
                if (data != null) {
                    sections.add(new Object[] {layer, SectionPos.m_123196_(pos, y), data.copy()});
                }
            }
        }
        return sections;
    }

    /** A ready chunk reaches the client: its blocks, then its light, then light enabled. */
    private void sendChunk(LevelChunk chunk) {
        LevelChunk copy = chunk.copy(clientLevel);
        List<Object[]> light = lightSections(level, chunk.m_7697_());
        minecraft.m_6937_(() -> {
            clientLevel.m_7726_().add(copy);
            clientLevel.m_194171_(() -> {
                for (Object[] section : light) {
                    clientLevel.m_5518_().queueSectionData((LightLayer) section[0], (SectionPos) section[1], (DataLayer) section[2]);
                }
                clientLevel.m_5518_().m_9335_(copy.m_7697_(), true);
            });
        });
    }

    /** One game tick: the server's light tick, then the client's packets, tasks and light. */
    private void tick() {
        // Each tick here only schedules the light engine's update. The game's tick also runs
        // entities, block and fluid ticks, weather and more, none of which happen here.
        level.m_7726_().m_7827_().tryScheduleUpdate();
        if (!client) {
            return;
        }
        // Changed sections reach the client as copies of the server's visible layers, taken now on
        // the server thread, where the game sends them in light update packets. A missing layer is
        // passed on as null, and a chunk the client no longer holds is skipped.
        for (Object[] changed : level.m_7726_().takeChangedLight()) {
            LightLayer layer = (LightLayer) changed[0];
            SectionPos pos = (SectionPos) changed[1];
            DataLayer data = level.m_5518_().visibleLayer(layer, pos);
            DataLayer copy = data == null ? null : data.copy();
            minecraft.m_6937_(() -> {
                if (clientLevel.m_7726_().m_7131_(pos.m_123170_(), pos.m_123222_()) != null) {
                    clientLevel.m_194171_(() -> clientLevel.m_5518_().queueSectionData(layer, pos, copy));
                }
            });
        }
        minecraft.runTasks();
        clientLevel.pollLightUpdates();
    }

    /** Ticks until the light work has finished: every other thread of the game waits, three ticks in a row. */
    private void settle() {
        // The game has no such wait and ticks on a fixed 50 ms schedule whether or not light work
        // is pending. Here ticks run back to back, about 1 ms apart, until three idle checks in a
        // row pass or the 120 000 ms limit is reached.
        long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
        for (int quiet = 0; quiet < 3; ) {
            tick();
            quiet = idle() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > deadline) {
                print("The light work did not finish in time");
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean idle() {
        if (!level.m_7726_().m_7827_().isIdle()) {
            return false;
        }
        Thread[] threads = new Thread[GAME.activeCount() + 8];
        int count = GAME.enumerate(threads);
        for (int i = 0; i < count; i++) {
            if (threads[i] != Thread.currentThread() && threads[i].getState() != Thread.State.WAITING) {
                return false;
            }
        }
        return level.m_7726_().m_7827_().isIdle();
    }
}
