/*
 * Starts a launcher packaged inside the running jar. It reads a version and target platform from
 * the jar manifest, and stops with a message when that platform differs from the current OS or
 * when another process holds the lock file. Otherwise it extracts selected entries into a
 * per-platform, per-version folder under a per-OS home directory, and reuses an earlier extraction
 * whose stored SHA-256 fingerprint matches. The extracted lib jars are then run through a fresh
 * class loader, with a script under launcher/bin run as a child process if that throws.
 */
package com.dallero.launcher.bundle;

import java.awt.GraphicsEnvironment;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * Bootstrap entrypoint that lets launcher startup work from one downloadable jar.
 *
 * <p>It resolves the current bundle, enforces OS-specific bundle selection, extracts only the
 * managed payload into the `bundle-runtime/<platform>/<version>` folder under the launcher home,
 * and starts the extracted launcher in-process, falling back to the launcher shell entrypoint
 * if that fails.</p>
 */
public final class LauncherClientBundleBootstrap {

    /**
     * Jar entry prefixes: only entries under these four folders, plus the one readme file, are
     * extracted (see shouldExtract); the launcher folder also decides whether an earlier
     * extraction can be reused.
     */
    private static final String LAUNCHER_ROOT = "launcher/";
    private static final String CLIENT_ROOT = "client/";
    private static final String BUNDLED_RUNTIME_ROOT = "bundled-runtime/";
    private static final String JAVA_RUNTIME_ROOT = "java-runtime-8/";
    private static final String README_FILE = "README.txt";
    /**
     * Manifest main attributes; when missing or blank, main falls back to "dev" for the version
     * and "unknown" for the platform.
     */
    private static final String BUNDLE_VERSION_ATTRIBUTE = "Implementation-Version";
    private static final String BUNDLE_PLATFORM_ATTRIBUTE = "Bundle-Platform";

    /**
     * Values returned by detectCurrentPlatform, compared to the Bundle-Platform attribute and used
     * as a folder name under bundle-runtime.
     */
    private static final String WINDOWS_PLATFORM = "windows";
    private static final String MACOS_PLATFORM = "macos";
    private static final String LINUX_PLATFORM = "linux";

    /**
     * Stored inside the extraction folder; holds the lowercase hex SHA-256 of the bundle jar that
     * produced that folder.
     */
    private static final String BUNDLE_FINGERPRINT_FILE = ".bundle-fingerprint";

    /**
     * Created under the launcher home directory and locked for as long as this bootstrap is
     * running the launcher.
     */
    private static final String SINGLE_INSTANCE_LOCK_FILE = "launcher.lock";

    /**
     * Fully-qualified name of the launcher main class inside the extracted lib/ directory.
     */
    private static final String LAUNCHER_MAIN_CLASS = "com.dallero.launcher.LauncherBootstrap";

    private LauncherClientBundleBootstrap() {
    }

    /**
     * Steps run in a fixed order: platform check, lock, fingerprint and extraction, system
     * properties, then launch. The two early returns (platform mismatch, lock held elsewhere) only
     * show a message and do not throw.
     */
    public static void main(String[] args) throws Exception {
        SingleInstanceGuard singleInstance = null;
        try {
            Path bundleJar = resolveBundleJar();
            String bundleVersion;
            String bundlePlatform;
            Path extractionRoot;
            // The jar stays open only while it is checked and extracted from; it is closed before
            // the launcher starts.
            try (JarFile jarFile = new JarFile(bundleJar.toFile())) {
                Manifest manifest = jarFile.getManifest();
                bundleVersion = readManifestAttribute(manifest, BUNDLE_VERSION_ATTRIBUTE, "dev");
                bundlePlatform = readManifestAttribute(manifest, BUNDLE_PLATFORM_ATTRIBUTE, "unknown");

                // A bundle without a platform attribute reads as "unknown", so on Linux it
                // compares "unknown" with "linux" and stops here.
                String currentPlatform = detectCurrentPlatform();
                if (!bundlePlatform.equals(currentPlatform)) {
                    String message = "This bundle was built for " + bundlePlatform + " but you are running " + currentPlatform + "." + System.lineSeparator()
                            + "Use a matching bundle for your OS or download the platform-specific launcher release.";
                    notifyUser("AitoClient Bundle", message, false);
                    return;
                }

                // Taken after the platform check and before extraction, so a second start while
                // one is running returns before it can delete or rewrite the shared extraction
                // folder.
                singleInstance = SingleInstanceGuard.tryAcquire(launcherHomeDirectory());
                if (singleInstance == null) {
                    notifyUser("AitoClient",
                            "AitoClient is already running." + System.lineSeparator()
                                    + "Look for the launcher window in your taskbar.",
                            false);
                    return;
                }

                // Null when the jar cannot be hashed; prepareExtractionRoot then always
                // re-extracts and writes no fingerprint.
                String bundleFingerprint = computeBundleFingerprint(bundleJar);
                extractionRoot = prepareExtractionRoot(
                        bundleVersion,
                        bundlePlatform,
                        bundleFingerprint,
                        jarFile);

                String installMode = detectInstallMode(bundleJar);
                // System properties are local to this JVM, so the in-process launch can read them
                // but a child started by the script fallback does not receive them.
                System.setProperty("aitoclient.bootstrap.bundleJar", bundleJar.toAbsolutePath().toString());
                System.setProperty("aitoclient.bootstrap.installMode", installMode);
                // In jpackage mode the install root is the folder above app: for a jar at
                // <install>/app/x.jar this is <install>; in raw mode it is the empty string.
                System.setProperty(
                        "aitoclient.bootstrap.installRoot",
                        "jpackage".equals(installMode)
                                ? bundleJar.toAbsolutePath().getParent().getParent().toString()
                                : "");
            }

            // Runs outside the try-with-resources, after the jar is closed; an in-process launch
            // keeps the lock until the launcher's main returns.
            launchExtractedLauncher(extractionRoot, args);
        } catch (Throwable throwable) {
            // Any failure, including Errors, is shown to the user and then rethrown, so the
            // process still ends with the failure.
            String message = "The bundled launcher could not start: " + throwable.getMessage();
            notifyUser("AitoClient Bundle", message, true);
            throw throwable;
        } finally {
            // Null after a platform mismatch or when another instance holds the lock; in both
            // cases there is nothing to release.
            if (singleInstance != null) {
                singleInstance.release();
            }
        }
    }

    /**
     * Uses the code source of this class, so the result is the jar this bootstrap was loaded from.
     */
    private static Path resolveBundleJar() throws IOException {
        try {
            CodeSource codeSource = LauncherClientBundleBootstrap.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                throw new IOException("Could not determine the bundle jar location.");
            }

            Path location = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
            // Running from a class directory instead of a jar gives a directory location and fails
            // here.
            if (!Files.isRegularFile(location)) {
                throw new IOException("Expected to run from a jar file, but resolved: " + location);
            }
            return location;
        } catch (URISyntaxException exception) {
            throw new IOException("Could not resolve the bundle jar path.", exception);
        }
    }

    /**
     * Returns the trimmed value, or the fallback when the manifest, its main section or the
     * attribute is absent or blank.
     */
    private static String readManifestAttribute(Manifest manifest, String attributeName, String fallback) {
        if (manifest == null) {
            return fallback;
        }

        Attributes mainAttributes = manifest.getMainAttributes();
        if (mainAttributes == null) {
            return fallback;
        }

        String value = mainAttributes.getValue(attributeName);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Inspects the path layout around the bundle jar to determine whether we are running
     * from a jpackage-installed image or from a raw bundle folder.
     *
     * <p>jpackage layout (Windows): the bundle jar sits in {@code <install>/app/} where
     * {@code <install>} contains {@code AitoClient.exe}.</p>
     */
    private static String detectInstallMode(Path bundleJar) {
        // Needs a parent folder named app (any case) with a further parent; for
        // <install>/app/x.jar the checks below look in <install>.
        Path appDir = bundleJar.toAbsolutePath().getParent();
        if (appDir == null) {
            return "raw-bundle";
        }
        Path installRoot = appDir.getParent();
        if (installRoot == null) {
            return "raw-bundle";
        }

        if (!"app".equalsIgnoreCase(appDir.getFileName().toString())) {
            return "raw-bundle";
        }

        // Each platform has its own marker: an .exe file on Windows, a MacOS folder on macOS, a
        // plain executable file name on Linux.
        String platform = detectCurrentPlatform();
        if (WINDOWS_PLATFORM.equals(platform)) {
            if (Files.isRegularFile(installRoot.resolve("AitoClient.exe"))) {
                return "jpackage";
            }
        } else if (MACOS_PLATFORM.equals(platform)) {
            if (Files.isDirectory(installRoot.resolve("MacOS"))) {
                return "jpackage";
            }
        } else if (LINUX_PLATFORM.equals(platform)) {
            if (Files.isRegularFile(installRoot.resolve("AitoClient"))) {
                return "jpackage";
            }
        }
        return "raw-bundle";
    }

    /**
     * Checks run in this order on the lowercased os.name: "Windows 11" gives windows, "Mac OS X"
     * gives macos, "Linux" gives linux, anything else "unknown".
     */
    private static String detectCurrentPlatform() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (osName.contains("win")) {
            return WINDOWS_PLATFORM;
        }
        if (osName.contains("mac")) {
            return MACOS_PLATFORM;
        }
        if (osName.contains("linux")) {
            return LINUX_PLATFORM;
        }
        return "unknown";
    }

    /**
     * The folder is home/bundle-runtime/<platform>/<version>, for example
     * bundle-runtime/windows/dev. It is reused only when it exists, a fingerprint was computed,
     * the stored one matches and launcher/ is present; otherwise it is wiped and extracted again.
     */
    private static Path prepareExtractionRoot(String bundleVersion, String bundlePlatform, String bundleFingerprint, JarFile jarFile) throws IOException {
        Path baseDirectory = launcherHomeDirectory()
                .resolve("bundle-runtime")
                .resolve(bundlePlatform)
                .resolve(bundleVersion);

        Path fingerprintFile = baseDirectory.resolve(BUNDLE_FINGERPRINT_FILE);
        if (Files.isDirectory(baseDirectory)
                && bundleFingerprint != null) {
            String storedFingerprint = readFingerprint(fingerprintFile);
            if (bundleFingerprint.equals(storedFingerprint)
                    && Files.isDirectory(baseDirectory.resolve(LAUNCHER_ROOT))) {
                return baseDirectory;
            }
        }

        // Deleting first removes the old fingerprint too, so an extraction that fails part-way
        // leaves no matching fingerprint and the next run extracts again.
        if (Files.exists(baseDirectory)) {
            deleteRecursively(baseDirectory);
        }

        Files.createDirectories(baseDirectory);
        extractBundlePayload(jarFile, baseDirectory);

        // Written only after every entry is copied, so the fingerprint marks a finished
        // extraction.
        if (bundleFingerprint != null) {
            writeFingerprint(fingerprintFile, bundleFingerprint);
        }

        return baseDirectory;
    }

    /**
     * A missing, empty or unreadable file gives null, which never equals a computed fingerprint
     * and forces extraction.
     */
    private static String readFingerprint(Path fingerprintFile) {
        try {
            if (!Files.isRegularFile(fingerprintFile)) {
                return null;
            }
            String value = new String(Files.readAllBytes(fingerprintFile), StandardCharsets.UTF_8).trim();
            return value.isEmpty() ? null : value;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * A failed write is ignored; the cost is a fresh extraction on the next start.
     */
    private static void writeFingerprint(Path fingerprintFile, String fingerprint) {
        try {
            Path parent = fingerprintFile.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(fingerprintFile, fingerprint.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Best-effort only.
        }
    }

    /**
     * Streams the whole jar through SHA-256 in 8 KB blocks and returns 64 lowercase hex
     * characters, or null on read failure.
     */
    private static String computeBundleFingerprint(Path bundleJar) {
        try (InputStream in = Files.newInputStream(bundleJar)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // The mask drops sign extension of negative bytes: 0xA7 is -89, -89 >> 4 is -6,
                // and -6 & 0xF is 10, giving "a", then 0xA7 & 0xF gives "7".
                hex.append(Character.forDigit((value >> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    /**
     * Windows uses APPDATA, or user.home/AppData/Roaming when it is unset or blank; macOS uses
     * Library/Application Support; all other systems use a dot folder in user.home.
     */
    private static Path launcherHomeDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData == null || appData.trim().isEmpty()) {
                appData = Paths.get(System.getProperty("user.home", "."), "AppData", "Roaming").toString();
            }
            return Paths.get(appData, ".aitoclient").toAbsolutePath().normalize();
        }
        if (os.contains("mac")) {
            return Paths.get(System.getProperty("user.home", "."), "Library", "Application Support", "aitoclient")
                    .toAbsolutePath()
                    .normalize();
        }
        return Paths.get(System.getProperty("user.home", "."), ".aitoclient")
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Copies every matching entry; a non-matching entry is skipped, and one resolving outside the
     * root aborts the whole extraction with an IOException.
     */
    private static void extractBundlePayload(JarFile jarFile, Path extractionRoot) throws IOException {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (!shouldExtract(entryName)) {
                continue;
            }

            // Normalizing folds ".." segments: with root /r, the entry launcher/../../x becomes
            // /x, which does not start with /r and is rejected.
            Path target = extractionRoot.resolve(entryName).normalize();
            if (!target.startsWith(extractionRoot)) {
                throw new IOException("Refusing to extract suspicious entry outside target root: " + entryName);
            }

            if (entry.isDirectory()) {
                Files.createDirectories(target);
                continue;
            }

            Path parent = target.getParent();
            if (parent != null) {
                // Parent folders are created even when the jar has no explicit directory entries
                // for them.
                Files.createDirectories(parent);
            }

            try (InputStream inputStream = jarFile.getInputStream(entry)) {
                Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Plain case-sensitive prefix tests, so entries such as META-INF/MANIFEST.MF and the
     * bootstrap's own classes are never extracted.
     */
    private static boolean shouldExtract(String entryName) {
        return entryName.startsWith(LAUNCHER_ROOT)
                || entryName.startsWith(CLIENT_ROOT)
                || entryName.startsWith(BUNDLED_RUNTIME_ROOT)
                || entryName.startsWith(JAVA_RUNTIME_ROOT)
                || README_FILE.equals(entryName);
    }

    /**
     * Launches the launcher payload. Prefers an in-process launch against the extracted jars
     * and falls back to the launcher.bat / launcher script only if the in-process launch fails.
     */
    private static void launchExtractedLauncher(Path extractionRoot, String[] args) throws IOException, InterruptedException {
        Path launcherHome = extractionRoot.resolve("launcher");
        Path libDir = launcherHome.resolve("lib");
        // The lib folder is needed by the in-process launch; without it neither launch path is
        // tried.
        if (!Files.isDirectory(libDir)) {
            throw new IOException("Bundled launcher lib directory is missing: " + libDir);
        }

        try {
            launchInProcess(libDir, args);
            return;
        } catch (Throwable inProcessFailure) {
            Throwable rootCause = unwrapInvocationFailure(inProcessFailure);
            System.err.println("Bootstrap: in-process launcher load failed: " + rootCause);
            rootCause.printStackTrace(System.err);
            launchViaShellScript(launcherHome, args, rootCause);
        }
    }

    /**
     * Loads the extracted launcher jars into a fresh URLClassLoader and invokes the real
     * launcher main(String[]) method. Uses the parent of the system classloader as the parent,
     * so classes from the application classpath are not visible to the launcher.
     */
    private static void launchInProcess(Path libDir, String[] args) throws Exception {
        List<URL> classpath = new ArrayList<>();
        // Every .jar directly in lib joins the classpath in the order the directory stream returns
        // them; the code does not sort them.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(libDir, "*.jar")) {
            for (Path jar : stream) {
                classpath.add(jar.toUri().toURL());
            }
        }
        if (classpath.isEmpty()) {
            throw new IOException("Bundled launcher lib directory contains no jars: " + libDir);
        }

        // The system loader's parent excludes the bundle jar itself, so launcher classes come only
        // from lib.
        ClassLoader platformParent = ClassLoader.getSystemClassLoader().getParent();
        URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), platformParent);
        // Set before the main class loads so code that looks up classes through the context loader
        // finds the lib jars.
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> mainClass = Class.forName(LAUNCHER_MAIN_CLASS, true, loader);
        Method mainMethod = mainClass.getMethod("main", String[].class);
        // The cast passes args as the single String[] parameter instead of spreading it as
        // varargs.
        mainMethod.invoke(null, (Object) args);
    }

    /**
     * Reflection wraps failures in InvocationTargetException; surface the real cause so
     * that the diagnostic message is actually useful.
     */
    private static Throwable unwrapInvocationFailure(Throwable failure) {
        // Unwraps nested InvocationTargetExceptions until a different type or one with no cause is
        // reached.
        Throwable current = failure;
        while (current instanceof InvocationTargetException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static void launchViaShellScript(Path launcherHome, String[] args, Throwable inProcessFailure) throws IOException, InterruptedException {
        Path launcherExecutable = resolveLauncherExecutable(launcherHome);
        if (!Files.isRegularFile(launcherExecutable)) {
            throw new IOException(
                    "In-process launcher load failed and the launcher.bat fallback is missing at "
                            + launcherExecutable + " (cause: " + inProcessFailure + ")",
                    inProcessFailure);
        }

        // Files written by Files.copy from a stream carry no executable bit, so the script is
        // marked executable before it is run.
        if (!WINDOWS_PLATFORM.equals(detectCurrentPlatform())) {
            launcherExecutable.toFile().setExecutable(true);
        }

        List<String> command = new ArrayList<>();
        // On Windows the .bat is run through cmd.exe /c; elsewhere the script is executed
        // directly. The bootstrap's own arguments follow in both cases.
        if (WINDOWS_PLATFORM.equals(detectCurrentPlatform())) {
            command.add("cmd.exe");
            command.add("/c");
            command.add(launcherExecutable.toString());
        } else {
            command.add(launcherExecutable.toString());
        }
        command.addAll(Arrays.asList(args));

        // Runs with launcher/ as working folder and shares this process's console streams.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(launcherHome.toFile())
                .inheritIO();
        applyBundledJavaHome(builder);

        Process process = builder.start();
        // Blocks until the child ends; a non-zero exit becomes an IOException that keeps the
        // in-process failure as its cause.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(
                    "Extracted launcher exited with code " + exitCode
                            + " (in-process load also failed: " + inProcessFailure + ")",
                    inProcessFailure);
        }
    }

    private static void applyBundledJavaHome(ProcessBuilder builder) {
        // Points the child at the JVM running this bootstrap through both JAVA_HOME and JRE_HOME;
        // skipped when that JVM's home cannot be resolved.
        String javaHome = resolveCurrentJavaHome();
        if (javaHome == null || javaHome.isEmpty()) {
            return;
        }

        try {
            builder.environment().remove("JAVA_HOME");
            builder.environment().put("JAVA_HOME", javaHome);
            builder.environment().put("JRE_HOME", javaHome);
        } catch (UnsupportedOperationException | SecurityException ignored) {
            // The environment cannot be modified; the child keeps the inherited one.
        }
    }

    /**
     * Returns the absolute, normalized java.home, or null when it is blank, not a folder or cannot
     * be parsed as a path.
     */
    private static String resolveCurrentJavaHome() {
        String raw = System.getProperty("java.home");
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        try {
            Path resolved = Paths.get(raw).toAbsolutePath().normalize();
            if (!Files.isDirectory(resolved)) {
                return null;
            }
            return resolved.toString();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * launcher.bat on Windows and a script named launcher on any other platform, both under bin.
     */
    private static Path resolveLauncherExecutable(Path launcherHome) {
        String currentPlatform = detectCurrentPlatform();
        if (WINDOWS_PLATFORM.equals(currentPlatform)) {
            return launcherHome.resolve(Paths.get("bin", "launcher.bat"));
        }
        return launcherHome.resolve(Paths.get("bin", "launcher"));
    }

    /**
     * Blank messages are dropped. With a console, or without a display, the text goes to stderr
     * for errors and stdout otherwise; only a non-headless run without a console gets a modal
     * dialog.
     */
    private static void notifyUser(String title, String message, boolean error) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        if (System.console() != null) {
            if (error) {
                System.err.println(message);
            } else {
                System.out.println(message);
            }
            return;
        }

        if (GraphicsEnvironment.isHeadless()) {
            if (error) {
                System.err.println(message);
            } else {
                System.out.println(message);
            }
            return;
        }

        JOptionPane.showMessageDialog(null, message, title, error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reverse ordering puts children before their parents, e.g. /r/a/b before /r/a before /r, so
     * each folder is empty when deleted.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> paths = new ArrayList<>();
            stream.forEach(paths::add);
            paths.sort(Comparator.reverseOrder());
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * File-level lock on a launcher.lock under the launcher home directory, held while the
     * launcher runs so that a second start detects the existing instance and exits.
     */
    private static final class SingleInstanceGuard {
        /**
         * All three are null in the guard returned when the lock file could not be opened; release
         * then does nothing.
         */
        private final RandomAccessFile handle;
        private final FileChannel channel;
        private final FileLock lock;

        private SingleInstanceGuard(RandomAccessFile handle,
                                     FileChannel channel,
                                     FileLock lock) {
            this.handle = handle;
            this.channel = channel;
            this.lock = lock;
        }

        /**
         * Returns a held guard when this process owns the single-instance lock, or null if
         * another launcher is already running. If the lock file cannot be opened, returns a guard
         * that holds nothing. A non-null return must be paired with {@link #release()}.
         */
        static SingleInstanceGuard tryAcquire(Path launcherHome) {
            RandomAccessFile handle = null;
            FileChannel channel = null;
            try {
                Files.createDirectories(launcherHome);
                Path lockPath = launcherHome.resolve(SINGLE_INSTANCE_LOCK_FILE);
                handle = new RandomAccessFile(lockPath.toFile(), "rw");
                channel = handle.getChannel();
                // tryLock returns null when another process holds the lock, and the file is closed
                // before signalling "already running".
                FileLock lock = channel.tryLock();
                if (lock == null) {
                    closeQuietly(channel);
                    closeQuietly(handle);
                    return null;
                }
                return new SingleInstanceGuard(handle, channel, lock);
            } catch (OverlappingFileLockException alreadyLocked) {
                closeQuietly(channel);
                closeQuietly(handle);
                return null;
            } catch (IOException ioException) {
                closeQuietly(channel);
                closeQuietly(handle);
                return new SingleInstanceGuard(null, null, null);
            }
        }

        /**
         * Releases the lock, then closes the channel and file; failures are ignored so release
         * never throws.
         */
        void release() {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ignored) {
                }
            }
            closeQuietly(channel);
            closeQuietly(handle);
        }

        /**
         * Null-tolerant so callers can pass handles that were never opened.
         */
        private static void closeQuietly(Closeable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
