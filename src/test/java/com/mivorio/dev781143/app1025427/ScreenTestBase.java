/*
 * Gives each screen test a fresh loopback server on StartApp's port, opens the screen of the
 * subclass's type through StartApp with AudioService bound, and offers the taps, menu choices,
 * dialog reads and waits the tests use. A subclass passes its activity class to the constructor,
 * and JUnit runs startServer before each test and stopServer after it. A test calls open before
 * any other helper, because open fills controller, activity and service. After any step that
 * starts a service, the tests call StartApp.runServices so the service has caught up before they
 * assert. The @Test methods here run once for every subclass, each against that screen's own
 * playlist.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: StartApp's server for each test, the screen opened through StartApp, the taps, menus
 * and reads the tests make on it, and the tests of the steps that each screen writes alike (they run for every screen).
 */
abstract class ScreenTestBase<T extends Activity> {
    /**
     * The screen's class: open builds it, and the tests put its simple name into server paths, so
     * each screen reads its own files under that segment.
     */
    private final Class<T> type;
    /**
     * Replaced in every test by startServer; the tests can add or swap its contexts to change what
     * the screen downloads.
     */
    HttpServer server;
    ActivityController<T> controller;
    T activity;
    /**
     * The very AudioService instance the activity holds in its private audioService field, so
     * assertions see the state the screen sees.
     */
    AudioService service;

    ScreenTestBase(Class<T> type) {
        this.type = type;
    }

    /**
     * Runs before every test, so each one starts with no leftover receivers and a newly bound
     * server.
     */
    @Before
    public void startServer() throws Exception {
        // Activities and receivers of earlier tests stay registered with the static LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // StartApp.serve retries while the port is still held, so a server that is slow to free
        // the port delays this test rather than failing it.
        server = StartApp.serve(StartApp.PORT);
    }

    @After
    public void stopServer() {
        // A delay of zero closes the listener at once, which frees the fixed port for the next
        // test.
        server.stop(0);
    }

    /**
     * Call this before any other helper: row, text, menus and runServices all rely on controller,
     * activity and service.
     */
    void open(Intent intent) throws Exception {
        controller = StartApp.start(type, intent);
        activity = controller.get();
        service = ReflectionHelpers.getField(activity, "audioService");
        // Without a layout the RecyclerView has created no view holders, and row would find
        // nothing.
        layOut();
    }

    void open() throws Exception {
        // An explicit intent with no action or extras, as if the screen were started directly.
        open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * A RecyclerView only binds rows during layout, so this measures and lays it out at a fixed
     * 480 by 800 pixels; call it again once the list changes so row and rowState see fresh
     * holders.
     */
    void layOut() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // index must be a row that fits in the 800-pixel height, or this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Long-presses the row and chooses the context menu entry of the group.
     */
    void chooseFromContextMenu(int index, int group) throws Exception {
        // The platform's ContextMenuBuilder is built by reflection, with the activity as its
        // context, to stand in for the menu that a real long-press would create.
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ClassParameter.from(Context.class, activity));
        // Lets the row's view fill the menu exactly as a long-press would.
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group wins; an empty menu or a missing group ends in the
            // AssertionError below.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        // Create and then prepare, in the framework's order, so any items that are hidden or
        // changed in onPrepareOptionsMenu match what the user would see.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * With Tone the current track: the options menu's Share tells of it, "go to current track" finds none, and Stop
     * stops the service.
     */
    void shareGoToTheCurrentTrackAndStop(Menu menu) throws Exception {
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        // The Stop item only queues a service start, so the service has to run before isStopped
        // can turn true.
        StartApp.runServices(service);
        assertTrue(service.isStopped());
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, idling the main looper between checks and sleeping 10 ms, about
        // five seconds in all, so results posted from background threads get delivered.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails here with an assertion rather than
        // passing in silence.
        assertTrue(condition.call());
    }

    static void awaitTrackInfo() throws Exception {
        // Both checks are needed: an earlier dialog may still be the latest one, and a dialog that
        // was created but not yet shown should not count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Closes the track info with its button. Robolectric prepares a managed dialog only when it creates it, so the
     * dialog is also removed: the next showDialog then prepares it afresh, as Android does on each show.
     */
    void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pairs with the comment above: showDialog with the same id will call its prepare step
        // again.
        activity.removeDialog(2);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * The text of the latest dialog's view, or "" while the view isn't visible.
     */
    static String shownDialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views give "" so a test can compare with one string whether a field was left out
        // or shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void writeSettings(int mode) {
        // Sets the app-op for this process's uid and package, so the screen's permission check
        // reads the mode given here.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Says yes to the screen's question about the settings permission: the system screen opens, the permission is
     * given there and its result comes back to the screen.
     */
    void allowWriteSettingsWhenAsked() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run, so that the started activity has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Hands the result to the screen's onActivityResult with the same intent, after the mode
        // has been set to allowed, so the screen's recheck finds the permission given.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    }

    static Intent nextRingtoneRequest() {
        // Takes the request from the started-service queue, so a later runServices won't run it.
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        return set;
    }

    /**
     * From now on the server answers every request with 404; the array counts the requests.
     */
    int[] serveNotFound() {
        // The catch-all context is removed first, because HttpServer allows only one context per
        // path.
        server.removeContext("/");
        // An array, because the lambda may only capture effectively final locals yet must count
        // each request.
        final int[] requests = {0};
        server.createContext("/", exchange -> {
            requests[0]++;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        return requests;
    }

    /**
     * The drawable that the row's state image shows, or 0 while it is hidden.
     */
    int rowState(int index) {
        // Laid out again because a state change may have rebound the rows, and an old holder could
        // show a stale image.
        layOut();
        ImageView state = (ImageView) row(index).findViewById(R.id.row_state);
        // Returns the resource id the drawable was loaded from, so tests compare it with
        // R.drawable constants.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void playsATappedRowAndTheControlsFollowTheService() throws Exception {
        open();

        row(1).performClick();
        StartApp.runServices(service);
        assertTrue(service.isPlaying());
        assertEquals("Song", service.getCurrentItem().title);
        assertEquals("Song", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged to 30000 ms; after the idle, the
        // service reports 30 s, and the current time reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // The pause button pauses, and the current time blinks while paused
        activity.findViewById(R.id.pause).performClick();
        StartApp.runServices(service);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // Half a second in, the paused time is hidden; another half second brings it back, which
        // shows the blink rather than a single hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.play).performClick();
        StartApp.runServices(service);
        assertTrue(service.isPlaying());
        activity.findViewById(R.id.next).performClick();
        StartApp.runServices(service);
        assertEquals("Live radio", service.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        StartApp.runServices(service);
        assertEquals("Song", service.getCurrentItem().title);

        activity.findViewById(R.id.stop).performClick();
        StartApp.runServices(service);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theRowShowsThePlayingTracksStateAndARotationKeepsItsPlace() throws Exception {
        open();
        row(1).performClick();
        StartApp.runServices(service);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, rowState(1));
        // Five seconds of playback pass before the pause, so the resumed position below can be
        // checked against 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.pause).performClick();
        StartApp.runServices(service);
        assertEquals(R.drawable.ic_pause_black_24dp, rowState(1));

        // recreate destroys and rebuilds the screen, so the activity field must be fetched again;
        // the service keeps the playlist index and the paused state.
        controller.recreate();
        StartApp.runServices(service);
        activity = controller.get();
        assertTrue(row(1).isActivated());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(R.drawable.ic_pause_black_24dp, rowState(1));
        // Play resumes the paused track where it was, and Next goes on from it
        activity.findViewById(R.id.play).performClick();
        StartApp.runServices(service);
        assertEquals("Song", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= 5000);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, rowState(1));
        activity.findViewById(R.id.next).performClick();
        StartApp.runServices(service);
        assertEquals("Live radio", service.getCurrentItem().title);
    }

    @Test
    public void aRefreshedListMarksThePlayingTrackWhereItMoved() throws Exception {
        open();
        row(3).performClick();
        StartApp.runServices(service);
        assertEquals("Listed track", service.getCurrentItem().title);

        // The list on the server gains a track before the one playing, and one after it
        server.createContext("/" + type.getSimpleName() + "/more.m3u", exchange -> {
            byte[] body = ("#EXTINF:-1,New track\nnew.wav\n#EXTINF:-1,Listed track\nlisted.wav\n"
                    + "#EXTINF:-1,Last track\nlast.wav\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        StartApp.runServices(service);
        layOut();

        // Four rows before the refresh plus two new ones make six; "Listed track" moves from row 3
        // to row 4, and the mark follows it there.
        assertEquals(6, StartApp.rows(activity).size());
        assertTrue(row(4).isActivated());
        assertFalse(row(3).isActivated());
        assertTrue(service.isPlaying());
        activity.findViewById(R.id.next).performClick();
        StartApp.runServices(service);
        assertEquals("Last track", service.getCurrentItem().title);
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedEndsTheProgressAndLoadsTheList() throws Exception {
        open();
        // The lookup waits, so the rotation saves it as pending
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        chooseFromContextMenu(0, 6);
        controller.recreate();
        activity = controller.get();
        // The host prepares the restored progress dialog at once, while the new screen still loads its list
        activity.showDialog(3);
        StartApp.runServices(service);
        // The test expects that once the list has loaded, the progress dialog is gone and the list
        // holds its four rows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(4, StartApp.rows(activity).size());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesItsMessageInTheTitle() throws Exception {
        open();
        // The URL must match the one the screen opens for "Song" exactly, so the player fails on
        // that track alone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://127.0.0.1:" + StartApp.PORT + "/" + type.getSimpleName() + "/song.wav"), new IOException());

        row(1).performClick();
        StartApp.runServices(service);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Song", text(R.id.track_title));
    }
}
