package net.bravirix.tstar;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the README's start (host.HostExample) in its own JVM on a world folder, with the given input lines. */
public final class Host {
    private Host() {}

    /**
     * Runs with no extra JVM options.
     */
    public static String run(Path world, String... lines) throws IOException, InterruptedException {
        return run(world, List.of(), lines);
    }

    public static String run(Path world, List<String> jvmOptions, String... lines) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Djava.awt.headless=true");
        // Mojang's profile service: this machine, where nothing listens unless a test starts the stand-in
        cmd.add("-Dtstar.mojang.apiUrl=http://127.0.0.1:9");
        cmd.add("-Dtstar.mojang.sessionUrl=http://127.0.0.1:9");
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("host.HostExample");
        cmd.add(world.toString());
        // stderr is merged in, so log lines reach the returned output too.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing stdin after writing gives the host end of input once the lines are read.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads until the process closes its output, before waiting, so a full pipe cannot stall
        // the child. The exit code is never checked.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On timeout the process is killed, and the output read so far is still returned.
        if (!process.waitFor(5, TimeUnit.MINUTES)) process.destroyForcibly();
        return out;
    }
}
