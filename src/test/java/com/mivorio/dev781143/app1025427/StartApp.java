/*
 * Plays the host for the app inside Robolectric: it resolves the launcher activities from the
 * manifest, builds each screen with AudioService bound, and runs the services the app starts until
 * none is left. A loopback HTTP server on a fixed port serves the playlists, WAV tracks and stream
 * statistics the app downloads. startLauncherActivities prints each screen's title and rows, while
 * ScreenTestBase reuses serve, start, runServices and rows for its tests. serve must be called
 * before start, so the screen's first load finds the server.
 */
package com.mivorio.dev781143.app1025427;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host would: asks the PackageManager for the launcher activities and starts each in
 * Robolectric, printing its title and the rows of its list. Robolectric stands in for the host: this class runs the
 * services the app starts, binds AudioService, and serves the tracks, lists and stream statistics that the playlists
 * name at http://127.0.0.1:18043/ (README: mvn -B test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Fixed because the playlists name this port; serve therefore waits for it instead of picking
     * a free one.
     */
    static final int PORT = 18043;

    @Test
    public void startLauncherActivities() throws Exception {
        // Started before any screen, because each screen fetches its list while it is being set
        // up.
        HttpServer server = serve(PORT);
        try {
            for (Activity activity : startLaunchers()) {
                System.out.println(activity.getTitle());
                for (String row : rows(activity)) {
                    System.out.println("  " + row);
                }
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Starts every launcher activity of the manifest and lets it load its playlist.
     */
    static List<Activity> startLaunchers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to this package returns only the app's own launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<Activity> activities = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Copies the action and category, then names the one activity, as a launcher tap would
            // do.
            Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
            activities.add(start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .get());
        }
        return activities;
    }

    /**
     * Starts the activity with AudioService bound to it, and runs the services it starts.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Tracks play for a minute; no media file is decoded here
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered before setup because the activity binds during setup, and the shadow hands
        // back this binder so the activity holds this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        runServices(audioService);
        return controller;
    }

    /**
     * Runs the services started so far, and those they lead to, until none is left.
     */
    static void runServices(AudioService audioService) throws Exception {
        // The idle runs the posted work first, since that work may start services.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Counts from zero on each call, giving 1, 2, … to the start commands of this run.
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // AudioService is never rebuilt: its start commands go to the bound instance, so
                // the activity and tests see the same playback state.
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                // onHandleIntent is protected, so it is called by reflection, and it runs on this
                // thread rather than on a worker.
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ClassParameter.from(Intent.class, intent));
            } else {
                // Any other service is built anew for each intent, then created and started.
                Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create()
                        .startCommand(0, ++startId);
            }
            // Work posted by a service may start further services, which the next pass through the
            // loop picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The rows of the activity's list: each track's title and description.
     */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A screen with no adapter yet gives an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            // Numbered from 1, as "1. title - description".
            rows.add((i + 1) + ". " + item.title + " - " + item.description);
        }
        return rows;
    }

    /**
     * Serves on loopback: a path ending in .m3u gives a list of one track, /7.html a stream's statistics (the
     * Shoutcast form), any other path a short WAV.
     */
    static HttpServer serve(int port) throws IOException, InterruptedException {
        HttpServer server = null;
        // Another run on this machine may hold the port for a while
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                if (path.endsWith(".m3u")) {
                    // Any .m3u, whatever its folder, lists the same single track.
                    body = "#EXTM3U\n#EXTINF:-1,Listed track\nlisted.wav\n".getBytes("UTF-8");
                } else if (path.equals("/7.html")) {
                    body = "<html><body>3,1,5,100,2,128,Live song</body></html>".getBytes("UTF-8");
                } else {
                    body = wav();
                }
                // The length is sent ahead so the client reads a body of exactly that size.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * A WAV header with a tenth of a second of silence (8 kHz, 8 bits, mono).
     */
    static byte[] wav() {
        int samples = 800;
        // The 44-byte header followed by 800 one-byte samples makes 844 bytes.
        byte[] wav = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        putInt(wav, 4, 36 + samples);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        putInt(wav, 16, 16);
        wav[20] = 1;
        wav[22] = 1;
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        putInt(wav, 40, samples);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 128);
        return wav;
    }

    /**
     * Writes the int low byte first: 8000, which is 0x1F40, becomes 0x40, 0x1F, 0, 0.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
