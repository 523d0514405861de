/*
 * Serves fixed HTTP answers from a local server for the cache and download tests, and gives them
 * helpers to record local broadcasts and to drive the app's services and main looper by hand. As a
 * JUnit rule, it starts the server before each test. After the test, it opens the release latch so
 * a waiting /slow handler can finish before the server stops. Tests register receivers through
 * record or listen and start services through the app. They then call runStartedServices or await,
 * so worker results and broadcasts posted to the main looper are delivered before they assert.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * HTTP source on 127.0.0.1: /missing* answers 404, /page* text/html, /slow* 3 MB of audio whose
 * last MB waits for {@link #release}, others 1000 bytes of audio.
 */
final class CacheTestSupport extends ExternalResource {
    /**
     * Package prefix shared by every action and extra name the app's components use; listen and
     * extra build full names from it.
     */
    static final String P = "com.calvotro.coldplaymusic.cold_play_song.coldplay.";
    /**
     * Counts every request the server receives, 404 answers included, so tests can tell whether a
     * download reached the network.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * While closed, it holds each /slow response partway; one countDown releases every waiting
     * handler.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    CacheTestSupport() {
        // else the support library's instance keeps earlier tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back, so url only works after
        // before has run.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = path.startsWith("/slow");
            // 3 << 20 is 3 MB. The bytes are all zero, so only the length and the content type
            // matter.
            byte[] body = new byte[slow ? 3 << 20 : 1000];
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow only the first 2 MB (2 << 20) go out before the latch, while the
                // declared 3 MB keeps the client reading.
                out.write(body, 0, slow ? 2 << 20 : body.length);
                out.flush();
                // If the latch stays closed for 20 s, the handler writes nothing more and the
                // stream closes short.
                if (slow && release.await(20, TimeUnit.SECONDS)) {
                    out.write(body, 2 << 20, 1 << 20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool keeps other requests answered while a /slow handler is stalled.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    protected void after() {
        // Counted down before stopping, so no handler thread is left waiting up to 20 s.
        release.countDown();
        server.stop(0);
    }

    /** Records the local broadcasts of these results, e.g. ("AudioCache", "DELETED"). */
    static List<Intent> record(String sender, String... results) {
        // The list is filled on the main looper, so broadcasts show up in it only after that
        // looper has been idled.
        List<Intent> received = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, sender, results);
        return received;
    }

    static void listen(BroadcastReceiver receiver, String sender, String... results) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // intents carrying that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : results) {
            // For example, sender "FileDownloader" and result "ERROR" give P +
            // "FileDownloader.broadcast.ERROR".
            filter.addAction(P + sender + ".broadcast." + result);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    static List<String> actions(List<Intent> intents) {
        // Keeps only the text after the last dot, so P + "FileDownloader.broadcast.PROGRESS"
        // becomes "PROGRESS".
        return intents.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s bound. On timeout it returns without failing, and the
        // caller's assertions report it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs every service the app started, as Android would, until none is left. */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A fresh service instance for each started intent, found by the class name in the
            // intent's component.
            IntentService service = Robolectric.buildIntentService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
            // onHandleIntent is protected, hence the reflective call; it runs on the test thread,
            // not on a worker.
            ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            // Delivers the broadcasts the service posted; any services it started in turn are
            // picked up by the next round of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
