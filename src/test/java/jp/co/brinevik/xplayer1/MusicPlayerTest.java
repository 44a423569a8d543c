/*
 * Drives the music player through Robolectric: each test lists two generated tracks in a fresh
 * save folder, opens one from the main screen's library, works the player's controls and checks
 * the text, icons, notification and stored state that result. A tap reaches the playback service
 * only after AppHost.runStartedServices, so every click that should act on playback is followed by
 * it. Playback time comes from the shadow media player, which moves with the main looper clock, so
 * idleFor advances the track. report instead waits in real time for the service's executor thread
 * and then delivers what it posted. leave acts as the system, tearing down the activity and any
 * service the app stopped.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.MusicFileInfoStore;
import jp.co.brinevik.xplayer1.utility.PlaybackPositionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * BLOCK is the byte offset of the encrypted region in a protected file and BLOCK_LEN is its
     * length; the encryption test builds a file of BLOCK + BLOCK_LEN + 5000 bytes, so plain data
     * follows the region.
     */
    static final int BLOCK = 1048576, BLOCK_LEN = 262144;
    final Application app = RuntimeEnvironment.getApplication();
    File dir;
    MainActivity main;

    /**
     * Runs before each test, so every test starts with a fresh save folder holding the same two
     * tracks and a main screen already started over them.
     */
    @Before
    public void library() throws Exception {
        // every track lasts one minute: the shadow player decodes nothing
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // calls in a wrong state throw, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        dir = AppHost.freshSaveFolder();
        // Different sizes and seeds (4000 bytes with seed 1, 6000 bytes with seed 2) keep the two
        // files' contents apart.
        Files.write(new File(dir, "song one.mp3").toPath(), audio(4000, 1));
        Files.write(new File(dir, "song2.m4a").toPath(), audio(6000, 2));
        main = AppHost.startMain(null).get();
    }

    /**
     * The same seed always gives the same bytes, so a test can rebuild a file's content to compare
     * it with what is on disk.
     */
    static byte[] audio(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Taps the library item of the file and follows the app to the player it starts. */
    ActivityController<MusicPlayerActivity> open(String name) {
        for (Object group : main.contentList) {
            for (ContentItem item : ((ContentGroup) group).items) {
                // Matches on the stored path rather than the title, so name must be the file's
                // name inside dir; if no item matches, the AssertionError carries the name.
                if (item.getStoredFilePath().equals(new File(dir, name).getPath())) {
                    main.itemActionListener.onItemOpen(item);
                    // The player is the activity that onItemOpen asked main to start; it is taken
                    // from the shadow's record and started through AppHost.
                    return AppHost.start(MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity());
                }
            }
        }
        throw new AssertionError(name);
    }

    static String text(MusicPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Lets the service's 500 ms progress task report, then shows the reports. */
    static void report() throws InterruptedException {
        // 1100 ms of real time covers at least two 500 ms ticks of the progress task, which runs
        // on its own thread and is not moved by the looper clock; the idle then runs the updates
        // it posted to the main thread.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int background(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    static void key(android.app.Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The user leaves the player (Back or Home); the system then stops what the app asked to stop. */
    void leave(ActivityController<MusicPlayerActivity> player) {
        player.pause().stop().destroy();
        Intent stop;
        // Drains every stopped-service intent. Only a stopped MusicService is destroyed and
        // replaced with fresh service instances, so a later start meets a new service, as after a
        // real stop; a service the app did not stop keeps its state.
        while ((stop = shadowOf(app).getNextStoppedService()) != null) {
            if (stop.getComponent().getClassName().equals(MusicService.class.getName())) {
                AppHost.musicService.destroy();
                AppHost.installServices();
            }
        }
    }

    /** The intent that a tap on the app's notification starts, or null without one. */
    static Intent notificationIntent() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Looks only at notification id 1; null means the app shows none or has cancelled it.
        android.app.Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Keeps the button down for ticks rounds: the first runs at once and each later one after 500
     * ms of looper time, and each lets the service handle what the press started. With ticks 2 the
     * button is held for 500 ms.
     */
    static void hold(View button, int ticks) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < ticks; i++) {
            idleFor(i == 0 ? 0 : 500);
            AppHost.runStartedServices();
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void playShowsTitleCoverAndProgressFromTheService() throws Exception {
        // another client's process has died: calls to its callback throw
        android.os.Binder dead = new android.os.Binder();
        // Registers straight on the service's binder, before any player exists, so the test shows
        // that a client whose every call fails does not stop progress from reaching the player.
        IMusicServiceCallback.MusicServiceStub.asInterface(AppHost.musicService.get().onBind(new Intent(
                IMusicServiceCallback.class.getName()))).registerCallback((IMusicServiceCallback) java.lang.reflect.Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMusicServiceCallback.class}, (p, m, a) -> {
                    // asBinder must answer so the service can hold the callback by its binder;
                    // every other call, progress reports included, throws DeadObjectException.
                    if (m.getName().equals("asBinder")) return dead;
                    throw new android.os.DeadObjectException();
                }));
        MusicPlayerActivity player = open("song one.mp3").get();
        assertEquals("song one.mp3", text(player, R.id.title));
        assertEquals(R.drawable.onpu, shadowOf(((android.widget.ImageView) player.findViewById(R.id.cover))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.music_play, background(player.findViewById(R.id.controll)));
        // Nothing plays until runStartedServices passes the click to the service.
        player.findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        // Three seconds of looper time move the shadow player to 3 s; the end time comes from the
        // one-minute duration set in library.
        idleFor(3_000);
        report();
        assertEquals("01:00", text(player, R.id.end_time));
        assertEquals("00:03", text(player, R.id.now_time));
        idleFor(2_000);
        report();
        assertEquals("00:05", text(player, R.id.now_time));
    }

    /** The live threads of executors. */
    static Set<Thread> pools() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("pool-")).collect(Collectors.toSet());
    }

    @Test
    public void controlsPlayPauseSeekStepAndVolume() throws Exception {
        ActivityController<MusicPlayerActivity> controller = open("song2.m4a");
        MusicPlayerActivity player = controller.get();
        // Threads already alive are recorded so that only those this player starts are counted
        // later.
        Set<Thread> before = pools();
        View play = player.findViewById(R.id.controll);
        // Play and pause twice, checking the icon each time, so a second start after a pause is
        // covered too.
        for (int i = 0; i < 2; i++) {
            play.performClick();
            AppHost.runStartedServices();
            assertEquals(R.drawable.music_pause, background(play));
            play.performClick();
            AppHost.runStartedServices();
            assertEquals(R.drawable.music_play, background(play));
        }
        SeekBar seek = player.findViewById(R.id.music_seek);
        // Seeks to 30 s as if the user dragged the bar. Holding fast-forward for two rounds then
        // reaches 40 s, and rewind for three rounds reaches 25 s: 5 s per round, with no playback
        // time added because the track is paused.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30_000, true);
        AppHost.runStartedServices();
        hold(player.findViewById(R.id.ff), 2);
        report();
        assertEquals("00:40", text(player, R.id.now_time));
        hold(player.findViewById(R.id.rew), 3);
        report();
        assertEquals("00:25", text(player, R.id.now_time));
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3_000, true);
        AppHost.runStartedServices();
        // From 3 s, one 5 s rewind step would go below zero; the shown time stops at 00:00.
        hold(player.findViewById(R.id.rew), 1);
        report();
        assertEquals("00:00", text(player, R.id.now_time));
        // one progress task reports while playing, none after the stop
        Set<Thread> started = pools();
        started.removeAll(before);
        assertEquals(1, started.size());

        AudioManager audio = app.getSystemService(AudioManager.class);
        SeekBar volume = player.findViewById(R.id.volume_seek);
        // The volume bar writes the music stream's volume directly.
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View mute = player.findViewById(R.id.mute);
        // Mute sets the stream muted and shows zero on the bar but keeps the stored volume of 5,
        // which unmuting puts back on the bar.
        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0, volume.getProgress());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(5, volume.getProgress());
        leave(controller);
        // Gives the stopped executor's thread real time to end before the live threads are
        // compared.
        Thread.sleep(300);
        started.retainAll(pools());
        assertEquals(Set.of(), started);
    }

    @Test
    public void resumePlaysFromThePositionSavedOnStop() throws Exception {
        ActivityController<MusicPlayerActivity> controller = open("song one.mp3");
        View play = controller.get().findViewById(R.id.controll);
        play.performClick();
        AppHost.runStartedServices();
        // Twenty seconds of playback, then a pause; the position is saved when the player is left.
        idleFor(20_000);
        play.performClick();
        AppHost.runStartedServices();
        key(controller.get(), KeyEvent.KEYCODE_BACK);
        leave(controller);
        // The store holds milliseconds; dividing by 1000 drops the part below a second.
        assertEquals(20, PlaybackPositionStore.getResumeTime(app, new File(dir, "song one.mp3").getPath()) / 1000);

        MusicPlayerActivity again = open("song one.mp3").get();
        again.findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        report();
        assertEquals("00:20", text(again, R.id.now_time));
    }

    @Test
    public void leavingWhilePlayingNotifiesAndTheNotificationReturnsToThePlayer() throws Exception {
        ActivityController<MusicPlayerActivity> controller = open("song one.mp3");
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        // The player is left while still playing, so the service keeps the track and shows a
        // notification.
        idleFor(10_000);
        key(controller.get(), KeyEvent.KEYCODE_BACK);
        leave(controller);
        Intent back = notificationIntent();
        assertEquals(new File(dir, "song one.mp3").getPath(), back.getStringExtra("file_path"));

        // Starting from the notification's intent returns to the running playback: the icon is
        // pause and the time is still 10 s, because the looper clock has not moved since.
        controller = AppHost.start(MusicPlayerActivity.class, back);
        MusicPlayerActivity again = controller.get();
        assertNull(notificationIntent());
        assertEquals("song one.mp3", text(again, R.id.title));
        assertEquals(R.drawable.music_pause, background(again.findViewById(R.id.controll)));
        report();
        assertEquals("00:10", text(again, R.id.now_time));
    }

    @Test
    public void encryptedBlockIsPlainWhilePlayingAndRestoredOnStopAndASampleIsDeleted() throws Exception {
        String key = "music-key";
        File file = new File(dir, "secret.mp3");
        // Worked example: bytes 1048576 to 1310719 are replaced by their AES encryption under key
        // and the file name, and the last 5000 bytes stay plain.
        byte[] plain = audio(BLOCK + BLOCK_LEN + 5000, 3);
        byte[] encrypted = plain.clone();
        System.arraycopy(CryptoUtil.processAesBlock(Arrays.copyOfRange(plain, BLOCK, BLOCK + BLOCK_LEN),
                Cipher.ENCRYPT_MODE, key, file.getName()), 0, encrypted, BLOCK, BLOCK_LEN);
        Files.write(file.toPath(), encrypted);
        ActivityController<MusicPlayerActivity> controller = AppHost.start(MusicPlayerActivity.class,
                new Intent(app, MusicPlayerActivity.class).putExtra("file_path", file.getPath())
                        .putExtra("title", "secret").putExtra("decryption_key", key));
        // Opening the player decrypts the region in place on disk, and the info store keeps the
        // first two plain bytes of the block.
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new byte[] {plain[BLOCK], plain[BLOCK + 1]}, MusicFileInfoStore.loadFileInfo(app, file.getPath()));
        // Leaving while playing keeps the file decrypted, and the notification's intent carries
        // the key so that the reopened player can still play it.
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        leave(controller);
        Intent back = notificationIntent();
        assertEquals(key, back.getStringExtra("decryption_key"));
        controller = AppHost.start(MusicPlayerActivity.class, back);
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        // A pause, then Back and leave, ends playback; the file on disk is then encrypted again
        // byte for byte.
        key(controller.get(), KeyEvent.KEYCODE_BACK);
        leave(controller);
        assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

        File sample = new File(dir, "sample.mp3");
        Files.write(sample.toPath(), audio(5000, 4));
        // The sample is played, left, reopened from the notification and paused; it survives until
        // the player is finally left and is deleted then.
        controller = AppHost.start(MusicPlayerActivity.class, new Intent(app, MusicPlayerActivity.class)
                .putExtra("file_path", sample.getPath()).putExtra("is_sample", true));
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        leave(controller);
        controller = AppHost.start(MusicPlayerActivity.class, notificationIntent());
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        assertTrue(sample.exists());
        leave(controller);
        assertFalse(sample.exists());
    }

    @Test
    public void completionUnbindsAndFinishesThePlayerAndClearsTheResumePosition() throws Exception {
        String path = new File(dir, "song2.m4a").getPath();
        // A stored resume point of 30 s starts playback half-way through the one-minute track.
        PlaybackPositionStore.saveResumeTime(app, path, 30_000);
        ActivityController<MusicPlayerActivity> controller = open("song2.m4a");
        controller.get().findViewById(R.id.controll).performClick();
        AppHost.runStartedServices();
        // After 29 s of looper time the track stands at 59 s and still plays; two more seconds
        // pass its end, which finishes the player.
        idleFor(29_000);
        assertFalse(controller.get().isFinishing());
        idleFor(2_000);
        assertTrue(controller.get().isFinishing());
        // Completion leaves exactly one unbound connection, a resume point cleared to 0 and no
        // notification.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, PlaybackPositionStore.getResumeTime(app, path));
        assertNull(notificationIntent());
    }
}
