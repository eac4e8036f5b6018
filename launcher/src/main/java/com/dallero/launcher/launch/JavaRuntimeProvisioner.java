/*
 * Finds or installs a Java 8 runtime for launching the game, caching it under the launcher home in
 * runtime/java-8. ensureJava8Available first looks for both a ready marker and an executable.
 * Failing that, it builds a download URL from OS and architecture keys and fetches the archive to
 * a temp file, handling redirects itself. It then unpacks the archive with the zip reader on
 * Windows or the system tar elsewhere. The marker is written only after unpacking returns, the
 * temp archive is deleted either way, and the tree is searched again for the executable, with any
 * IOException logged and turned into null.
 */
package com.dallero.launcher.launch;

import com.dallero.launcher.LauncherDiagnostics;
import com.dallero.launcher.ServiceEndpoint;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads and caches a Temurin JRE 8 inside the launcher home directory
 * so the client runs against a known JVM regardless of what Java the
 * player has installed on their machine.
 *
 * <p>The first launch downloads the JRE from the Adoptium API; subsequent
 * launches reuse the cached copy.</p>
 */
final class JavaRuntimeProvisioner {

    /**
     * The first %s receives the detectOsKey result and the second the detectArchKey result, for
     * example windows and x64.
     */
    private static final String ADOPTIUM_TEMPLATE =
            "https://api.adoptium.net/v3/binary/latest/8/ga/%s/%s/jre/hotspot/normal/eclipse?project=jdk";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    /**
     * The read timeout bounds each blocking read, not the whole transfer, so a slow but steady
     * archive download is not cut off by it.
     */
    private static final int READ_TIMEOUT_MS = 120_000;
    private static final int BUFFER_BYTES = 64 * 1024;
    private static final String USER_AGENT = "AitoLauncher-RuntimeProvisioner/1.0";
    /**
     * Written into the runtime folder once an extraction has finished, so a runtime left half
     * extracted by a failed attempt is never taken as ready.
     */
    static final String READY_MARKER = ".provisioned";

    private JavaRuntimeProvisioner() {
    }

    /**
     * Returns the path to a JRE 8 java executable, downloading it on
     * first use. Returns null when the download or extraction fails or
     * no executable is found after extraction.
     */
    static Path ensureJava8Available() {
        // The runtime is cached at this fixed location. If a later launch finds the ready marker
        // and an executable here, it skips the network entirely.
        Path runtimeRoot = MinecraftForgeInstaller.launcherHome()
                .resolve("runtime")
                .resolve("java-8");
        // The runtime could already be extracted. Cheap probe: look for
        // javaw.exe / java.exe (Windows) or bin/java (mac/linux) up to six
        // levels deep in the directory tree, once an extraction has finished.
        Path existing = Files.isRegularFile(runtimeRoot.resolve(READY_MARKER))
                ? locateExecutable(runtimeRoot)
                : null;
        if (existing != null) {
            return existing;
        }

        try {
            Files.createDirectories(runtimeRoot);
            String os = detectOsKey();
            String arch = detectArchKey();
            String url = ServiceEndpoint.resolve(String.format(Locale.ROOT, ADOPTIUM_TEMPLATE, os, arch));
            LauncherDiagnostics.log("Downloading Temurin JRE 8 from " + url);
            // The suffix and the extractor below both come from isWindows, so a .zip name always
            // goes to extractZip and a .tar.gz name to tar, whose -z flag expects gzip input.
            String suffix = isWindows() ? ".zip" : ".tar.gz";
            // The archive goes to the system temp directory rather than runtimeRoot, so a partial
            // download never sits inside the runtime folder.
            Path archive = Files.createTempFile("aitoclient-jre8-", suffix);
            try {
                downloadFollowingRedirects(url, archive);
                if (isWindows()) {
                    extractZip(archive, runtimeRoot);
                } else {
                    extractTarGz(archive, runtimeRoot);
                }
                // Reached only if download and extraction both returned normally; an exception
                // skips it, so the next launch repeats the whole download and unpacks over the
                // folder.
                Files.write(runtimeRoot.resolve(READY_MARKER), new byte[0]);
            } finally {
                try {
                    Files.deleteIfExists(archive);
                } catch (IOException ignored) {
                    // Deleting the temp archive is best-effort.
                }
            }
            // Searched again to confirm the layout; if nothing is found the marker is already
            // written, yet the next launch still downloads, because reuse needs both marker and
            // executable.
            Path executable = locateExecutable(runtimeRoot);
            if (executable != null) {
                LauncherDiagnostics.log("Provisioned Temurin JRE 8 at " + executable);
            } else {
                LauncherDiagnostics.log("Temurin JRE 8 archive extracted but no java executable was found inside.");
            }
            return executable;
        } catch (IOException exception) {
            LauncherDiagnostics.log("Failed to provision Temurin JRE 8: " + exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Walks at most six levels below root and accepts a regular file only when its immediate
     * parent folder is named bin, e.g. root/x/bin/java sits three levels down. Walk order is left
     * to the file system, so with several bin folders the first one visited wins. Null means not
     * found, root missing, or a walk error.
     */
    private static Path locateExecutable(Path root) {
        if (!Files.isDirectory(root)) {
            return null;
        }
        boolean windows = isWindows();
        try (Stream<Path> stream = Files.walk(root, 6)) {
            // The cast makes the stream's iterator method an Iterable so a for-each loop can
            // return early while try-with-resources still closes the stream.
            for (Path candidate : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(candidate)) {
                    continue;
                }
                Path parent = candidate.getParent();
                if (parent == null || !"bin".equals(parent.getFileName().toString())) {
                    continue;
                }
                String name = candidate.getFileName().toString();
                if (windows) {
                    // Prefer javaw.exe; java.exe is only tried in a second pass.
                    if ("javaw.exe".equalsIgnoreCase(name)) {
                        return candidate.toAbsolutePath().normalize();
                    }
                } else if ("java".equals(name)) {
                    return candidate.toAbsolutePath().normalize();
                }
            }
            // Fall back to plain java.exe on Windows if javaw.exe was not found.
            if (windows) {
                // A fresh walk is needed because the first stream is consumed, and a java.exe may
                // have been passed while the first loop kept looking for javaw.exe.
                try (Stream<Path> retry = Files.walk(root, 6)) {
                    for (Path candidate : (Iterable<Path>) retry::iterator) {
                        if (!Files.isRegularFile(candidate)) {
                            continue;
                        }
                        Path parent = candidate.getParent();
                        if (parent != null
                                && "bin".equals(parent.getFileName().toString())
                                && "java.exe".equalsIgnoreCase(candidate.getFileName().toString())) {
                            return candidate.toAbsolutePath().normalize();
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Each pass makes one request: a 3xx moves to its Location and counts one hop, a 2xx streams
     * the body to destination, anything else throws. Passes run with redirect 0 to 4; if all five
     * answer 3xx, redirect reaches 5 and the method throws.
     */
    private static void downloadFollowingRedirects(String startUrl, Path destination)
            throws IOException {
        String currentUrl = startUrl;
        int redirect = 0;
        while (redirect < 5) {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(currentUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are followed by hand so the hop count is bounded here; HttpURLConnection
            // would not on its own follow a redirect that switches between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "*/*");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                // The header becomes the next URL as given; a value that is not an absolute URL
                // makes new URL throw MalformedURLException, which is an IOException.
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect from " + currentUrl + " missing Location header.");
                }
                currentUrl = location;
                redirect++;
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + currentUrl);
            }
            try (InputStream raw = connection.getInputStream();
                 InputStream in = new BufferedInputStream(raw, BUFFER_BYTES);
                 OutputStream out = Files.newOutputStream(
                         destination,
                         java.nio.file.StandardOpenOption.CREATE,
                         java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                         java.nio.file.StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[BUFFER_BYTES];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            return;
        }
        throw new IOException("Too many redirects starting from " + startUrl);
    }

    /**
     * Entries are streamed in archive order. Each name is resolved under destination and
     * normalized, and an entry that lands outside it is skipped, e.g. ../x from runtime/java-8
     * becomes runtime/x and fails the startsWith check.
     */
    private static void extractZip(Path archive, Path destination) throws IOException {
        Files.createDirectories(destination);
        try (InputStream raw = Files.newInputStream(archive);
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(raw, BUFFER_BYTES))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                try (OutputStream out = Files.newOutputStream(
                        target,
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                        java.nio.file.StandardOpenOption.WRITE)) {
                    byte[] buffer = new byte[BUFFER_BYTES];
                    int read;
                    // ZipInputStream reads return data for the current entry only and stop at its
                    // end; getNextEntry then moves on.
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Hands the archive to the system tar with absolute paths, so the child's working directory
     * has no effect.
     */
    private static void extractTarGz(Path archive, Path destination) throws IOException {
        Files.createDirectories(destination);
        ProcessBuilder builder = new ProcessBuilder(
                "tar",
                "-xzf", archive.toAbsolutePath().normalize().toString(),
                "-C", destination.toAbsolutePath().normalize().toString());
        builder.redirectErrorStream(true);
        Process process;
        try {
            process = builder.start();
        } catch (IOException exception) {
            throw new IOException("Could not extract Temurin JRE 8 archive: tar executable is missing.", exception);
        }
        try {
            // Blocks with no timeout until tar ends; a non-zero exit throws, which keeps the ready
            // marker from being written.
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tar exited with code " + exit + " while extracting Temurin JRE 8.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while extracting Temurin JRE 8.", exception);
        }
    }

    private static String detectOsKey() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return "windows";
        }
        if (name.contains("mac")) {
            return "mac";
        }
        return "linux";
    }

    /**
     * Order matters: x86_64 also contains x86, so the x64 test must come first. Examples: aarch64
     * gives aarch64, x86_64 gives x64, i386 gives x86, and an unrecognized value defaults to x64.
     */
    private static String detectArchKey() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            return "aarch64";
        }
        if (arch.contains("amd64") || arch.contains("x86_64") || arch.contains("x64")) {
            return "x64";
        }
        if (arch.contains("x86") || arch.contains("i386") || arch.contains("i686")) {
            return "x86";
        }
        return "x64";
    }

    private static boolean isWindows() {
        // Same test as the first branch of detectOsKey, so the archive format chosen here matches
        // the OS key in the URL.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
