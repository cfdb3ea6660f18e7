package fm.finch.thtclub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fm.finch.backend.Backend;
import fm.finch.model.Config;
import fm.finch.model.Screen;
import fm.finch.utils.ServerUtulities;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;

/** Runs the app against the backend stand-in of stubs/, started once on the port the config names. */
public abstract class AppTestBase {
    protected static Backend backend;
    protected static Path configFile;

    @Before
    public void resetApp() throws Exception {
        if (backend == null) {
            configFile = Files.createTempFile("config", ".json");
            backend = new Backend(8089, configFile);
        }
        Files.copy(Paths.get("src/main/assets/config.json"), configFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for (Class<?> c : new Class<?>[] { Screen.class, Config.class, Gps.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ServerUtulities.RegDid = null;
    }

    /** Lets the main looper run until the condition holds, at most ten seconds */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
