package br.com.tornebex.mirae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerClient;
import br.com.tornebex.mirae.views.login.LoginActivity;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.main.MainActivity;

import broker.BrokerServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Test rule: a fresh broker stand-in on 8089 for each test (or, when one already runs there, that
 * one, whose data is then not reset; `server` is null), and fresh app singletons.
 */
public class BrokerStandIn extends ExternalResource {
    public BrokerServer server;

    @Override
    protected void before() throws Throwable {
        resetApp();
        try (Socket socket = new Socket("localhost", 8089)) {
            return;
        } catch (IOException free) {
            server = new BrokerServer(8089, "stubs/broker-data.json");
            server.start();
        }
    }

    @Override
    protected void after() {
        try {
            resetApp();
            if (server != null)
                server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The command strings the stand-in received, oldest first. */
    public List<String> received() {
        if (server != null)
            return server.received();
        try (InputStream in = new URL("http://localhost:8089/received").openStream()) {
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(20, condition);
    }

    /** Runs the main looper's tasks until the condition holds (CometD and AsyncTasks run on real threads). */
    public static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Starts LoginActivity, presses OK (debug user demo) and waits for it to start MainActivity. */
    public static LoginActivity login() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.loginView.getLoginButton().performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Logs in and opens the main screen that the login starts. */
    public static MainActivity openMain() throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login()).getNextStartedActivity()).setup().get();
    }

    /** Opens the stock balloon that the main screen started, presses its button and hands its result back. */
    public static void pressInBalloon(MainActivity main, int button) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        StockTapActivity balloon = Robolectric.buildActivity(StockTapActivity.class, intent).setup().get();
        balloon.findViewById(button).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(balloon).getResultCode(), shadowOf(balloon).getResultIntent());
    }

    /** Waits for the text, failing with the text shown when it does not come. */
    public static void assertShows(String expected, Supplier<String> actual) throws InterruptedException {
        try {
            waitUntil(10, () -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, actual.get());
        }
    }

    /** Disconnects the app's client and drops the HomeBrokerBusiness singleton. */
    private static void resetApp() throws Exception {
        Field instance = HomeBrokerBusiness.class.getDeclaredField("instance");
        Field client = HomeBrokerBusiness.class.getDeclaredField("client");
        instance.setAccessible(true);
        client.setAccessible(true);
        if (instance.get(null) != null && client.get(instance.get(null)) != null)
            ((HomeBrokerClient) client.get(instance.get(null))).disconnect();
        instance.set(null, null);
    }
}
