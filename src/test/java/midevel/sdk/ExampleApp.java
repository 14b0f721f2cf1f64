/*
 * Keeps a MidevelService running under Robolectric for a set time and prints each listener
 * callback as one line, so the SDK can be tried against a real SIP peer; MidevelServiceTest reuses
 * its listener factory.
 */
package midevel.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

/** Plays an app (see README.md); not run by mvn test. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /** Both listeners: a callback is a line of its name and arguments. */
    static <T> T listener(Consumer<String> out) {
        // One dynamic proxy implements both interfaces, so the unchecked cast fits either setter;
        // each listener method returns void, so null is its result.
        return (T) Proxy.newProxyInstance(ExampleApp.class.getClassLoader(), new Class<?>[]{MidevelCoreListener.class,
                MidevelCallInfoListener.class}, (proxy, method, args) -> {
            out.accept(method.getName() + Arrays.asList(args));
            return null;
        });
    }

    @Test
    public void run() throws Exception {
        String linphonerc = System.getProperty("linphonerc");
        if (linphonerc != null) {
            // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if .linphonerc
            // is already there.
            Files.copy(Path.of(linphonerc), RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(".linphonerc"));
        }
        Robolectric.buildService(MidevelService.class).create().startCommand(0, 0);
        Midevel.setMidevelCoreListener(listener(System.out::println));
        Midevel.setMidevelCallInfoListener(listener(System.out::println));
        Midevel.setDebug(true);
        Midevel.setAutoAnswer(true);
        // The seconds system property sets how long the service stays up, with 60 as the default;
        // for example, -Dseconds=300 gives five minutes.
        Thread.sleep(1000L * Integer.getInteger("seconds", 60));
    }
}
