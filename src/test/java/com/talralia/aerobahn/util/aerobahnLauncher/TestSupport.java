/*
 * Helpers shared by the launcher tests, all static. The startServer methods load
 * stubs/server-data.json, apply the given change, and serve a temporary copy on a free port. onEdt
 * and answer divide the work between threads: onEdt runs code on the EDT and waits for it, while
 * answer polls from a pool thread to click a dialog's button. Because of that split, a test can
 * wait on a dialog that its own queued action brings up. child starts the launcher in a separate
 * JVM with its own home and preferences, and waitFor and cacheFolder locate what that process
 * writes.
 */
package com.talralia.aerobahn.util.aerobahnLauncher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talralia.aerobahn.util.aerobahnLauncher.alp.SingleSignOnBrowserPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import standin.AerobahnServerStandIn;

/**
 * Shared pieces of the tests: the server stand-in, clean preferences, clicking buttons of the
 * dialogs the launcher opens, and child processes for the paths that end in Getdown's exit.
 */
public final class TestSupport {

    static {
        // the tests close windows that hold the browser card; JavaFX must outlive them
        Platform.setImplicitExit(false);
    }

    /**
     * Never instantiated; only the static methods are used.
     */
    private TestSupport() {
    }

    /**
     * The stand-in on a free port, with the given top-level fields of the data file replaced.
     */
    public static AerobahnServerStandIn startServer(String... fieldValuePairs) throws Exception {
        // Arguments are read in field/value pairs, each added as a string property; an odd count
        // makes the last read run past the array and throw.
        return startServer(data -> {
            for (int i = 0; i < fieldValuePairs.length; i += 2) {
                data.addProperty(fieldValuePairs[i], fieldValuePairs[i + 1]);
            }
        });
    }

    /**
     * The stand-in on a free port, with the data file changed as given.
     */
    public static AerobahnServerStandIn startServer(Consumer<JsonObject> change) throws Exception {
        // The relative path resolves against the working folder, so tests must run from the
        // project root.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server-data.json"))).getAsJsonObject();
        change.accept(data);
        // A new temporary file for every server, so changed data never touches the shared stubs
        // file.
        Path dataFile = Files.createTempFile("server-data", ".json");
        Files.writeString(dataFile, data.toString());
        AerobahnServerStandIn server = new AerobahnServerStandIn(dataFile);
        // Port 0 lets the system pick a free port; callers read the real one from getPort.
        server.start(0);
        return server;
    }

    public static void clearPreferences() throws Exception {
        // clear removes only the root node's own keys, not its child nodes; flush writes that
        // change to the backing store at once.
        Preferences.userRoot().clear();
        Preferences.userRoot().flush();
    }

    /**
     * Stores one host, current and without SysAdmin settings, and turns off the update check.
     */
    public static SettingsManager seedHost(String nickname, String hostname, String username) {
        SettingsManager settingsManager = new SettingsManager();
        // Turned off so that opening a window does not start an update check.
        settingsManager.setCheckForUpdates(false);
        AerobahnHostSettings host = new AerobahnHostSettings();
        host.setNickname(nickname);
        host.setHostname(hostname);
        host.setUsername(username);
        host.setUseSysAdminSettings(false);
        settingsManager.addHost(host);
        // Making this host current and saving means any SettingsManager made afterwards opens on
        // it.
        settingsManager.setCurrentHost(nickname);
        settingsManager.savePreferences();
        return settingsManager;
    }

    /**
     * invokeAndWait must not be called from the EDT itself, so this is only for test threads.
     */
    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Waits for a showing dialog with a button of that text, clicks it and waits for the dialog to
     * close. The future holds the texts of that dialog's labels and text components.
     */
    public static CompletableFuture<String> answer(String buttonText) {
        // Runs on the common pool so the caller can queue the action that opens the dialog and
        // then wait on the future.
        return CompletableFuture.supplyAsync(() -> {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                for (Window window : Window.getWindows()) {
                    // Only showing Dialogs are searched; find walks down from the window through
                    // its nested containers.
                    AbstractButton button = window instanceof Dialog && window.isShowing() ? find(window, AbstractButton.class, buttonText) : null;
                    if (button != null) {
                        // The texts are collected before the click, while the dialog still shows
                        // them.
                        String texts = String.join("\n", texts(window));
                        // The click is queued on the EDT, and this thread then polls every 50 ms
                        // until the dialog has closed.
                        SwingUtilities.invokeLater(button::doClick);
                        while (window.isShowing()) {
                            sleep(50);
                        }
                        return texts;
                    }
                }
                sleep(100);
            }
            // Completes the future exceptionally after 60 seconds with no match; await then throws
            // an ExecutionException.
            throw new IllegalStateException("No window showed a '" + buttonText + "' button");
        });
    }

    public static String await(CompletableFuture<String> future) throws Exception {
        // Throws TimeoutException if nothing has come back within 60 seconds.
        return future.get(60, TimeUnit.SECONDS);
    }

    /**
     * Runs a script in the card's current page once that page has loaded.
     */
    public static String script(SingleSignOnBrowserPanel panel, String script) throws Exception {
        // Up to 100 tries, each followed by a 100 ms sleep, before giving up.
        for (int i = 0; i < 100; i++) {
            CompletableFuture<String> result = new CompletableFuture<>();
            // WebEngine may only be used on the JavaFX application thread, so each check runs
            // there and reports back through the future.
            Platform.runLater(() -> {
                try {
                    WebEngine engine = field(panel, "engine");
                    boolean loaded = engine != null && engine.getLoadWorker().getState() == Worker.State.SUCCEEDED;
                    // Null means not loaded yet and leads to another try; a loaded page always
                    // ends the loop, since String.valueOf turns a null script result into the text
                    // "null".
                    result.complete(loaded ? String.valueOf(engine.executeScript(script)) : null);
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            });
            String value = result.get(30, TimeUnit.SECONDS);
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("The page did not load");
    }

    /**
     * Depth-first in component order, returning the first component of that type; a null text
     * matches any component of that type.
     */
    public static <C extends Component> C find(Container container, Class<C> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(textOf(component)))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                C found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception so polling loops and lambdas need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs {@link ChildProcess} in a new JVM with its own preferences and home folder; its output
     * goes to child.log in its working folder. Its options are in JDK_JAVA_OPTIONS, as the README's
     * start command gives them, so every JVM it starts has them too.
     */
    public static Process child(Path home, Path workDir, String... args) throws Exception {
        // The child uses the same java executable and class path as this JVM.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ChildProcess.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, and both go to child.log in the working
        // folder.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("child.log").toFile());
        // The java launcher reads JDK_JAVA_OPTIONS itself, so JVMs the child starts get the same
        // home and preferences location.
        builder.environment().put("JDK_JAVA_OPTIONS", String.join(" ", "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
                "-Djava.security.properties=" + System.getProperty("java.security.properties"),
                "-Djava.util.prefs.userRoot=" + home.resolve("prefs"), "-Duser.home=" + home));
        return builder.start();
    }

    /**
     * Waits for a file that another process writes.
     */
    public static Path waitFor(Path file) {
        // Gives up after 90 seconds but still returns the path, so a missing file is reported by
        // whoever reads it.
        long end = System.currentTimeMillis() + 90_000;
        while (!Files.exists(file) && System.currentTimeMillis() < end) {
            sleep(200);
        }
        return file;
    }

    /**
     * Makes a PKCS12 key store with one key pair, made by the JDK's keytool.
     */
    public static Path clientCertificate(Path certificate, String password) throws Exception {
        // Waits for keytool to finish; a nonzero exit code is turned into an exception.
        if (new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "client", "-keyalg", "RSA", "-dname", "CN=client", "-storetype", "PKCS12",
                "-keystore", certificate.toString(), "-storepass", password).start().waitFor() != 0) {
            throw new IllegalStateException("keytool could not make " + certificate);
        }
        return certificate;
    }

    public static File cacheFolder(Path home, String hostname) {
        // Resolves AppData/Local/Aerobahn/ plus the given name under the home folder.
        return home.resolve("AppData/Local/Aerobahn/" + hostname).toFile();
    }

    private static String textOf(Component component) {
        if (component instanceof AbstractButton) {
            return ((AbstractButton) component).getText();
        }
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }
        // Only buttons, labels and text components have a text here; any other component gives
        // null and so matches only a null search text.
        return component instanceof JTextComponent ? ((JTextComponent) component).getText() : null;
    }

    /**
     * Collects label and text component texts depth-first, including those in nested containers,
     * for answer to return.
     */
    private static List<String> texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if ((component instanceof JLabel || component instanceof JTextComponent) && textOf(component) != null) {
                texts.add(textOf(component));
            }
            if (component instanceof Container) {
                texts.addAll(texts((Container) component));
            }
        }
        return texts;
    }
}
