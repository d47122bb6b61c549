/*
 * Drives the video player in MainActivity through the bridge and its on-screen controls. It reads
 * the private uPlayer field by reflection to check AliyunVodPlayer's state. playVideo prepares a
 * video with a cover served by the mock server, and playing() gets it to Started by tapping the
 * big play button and answering the page's count query. Quality codes "1", "2" and "3" show as 流畅,
 * 标清 and 高清 and map to LD, SD and HD. The timing tests combine Robolectric looper time with real
 * sleeps, because some updates in the app are timed by the looper and others by the clock.
 */
package com.edu.wenliang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer.PlayerState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public class PlayerTest extends AppTest {

    private AliyunVodPlayer player() throws Exception {
        // uPlayer is private, so it is read by reflection to compare the player's state with what
        // the controls show.
        Field field = MainActivity.class.getDeclaredField("uPlayer");
        field.setAccessible(true);
        return (AliyunVodPlayer) field.get(activity);
    }

    private void playVideo(String quality, int playAuth, int videoFlag) throws Throwable {
        // The cover URL points at the mock server so its request can be checked.
        String cover = server.url("/cover.png").toString();
        onBridgeThread(() -> bridge().playVideo("vid1", "auth1", cover, "第一课", quality, playAuth, videoFlag));
    }

    private void playing() throws Throwable {
        playVideo("3", 1, 0);
        view(R.id.uBigPlay).performClick();
        // A count above 0 lets the pending play go ahead.
        onBridgeThread(() -> bridge().playVideoCount(3));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playVideoShowsThePlayerWithCoverTitleAndQualityThenTheBigPlayButton() throws Throwable {
        // Serves a real PNG from the app's resources as the cover so that decoding succeeds and
        // the image view gets a drawable.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")))));
        playVideo("3", 1, 0);
        assertEquals(View.VISIBLE, view(R.id.uVideoPlayer).getVisibility());
        assertEquals("第一课", text(R.id.uTitle));
        assertEquals("高清", text(R.id.txt_quality));
        assertEquals(PlayerState.Prepared, player().getPlayerState());
        assertEquals("HD", player().getCurrentQuality());
        assertEquals(View.VISIBLE, view(R.id.uBigPlay).getVisibility());
        assertEquals(View.GONE, view(R.id.txt_state).getVisibility());
        // The cover is downloaded on a background thread, so the test polls until it is set.
        waitFor(() -> ((ImageView) view(R.id.uCover)).getDrawable() != null);
        assertEquals("/cover.png", server.takeRequest().getPath());
    }

    @Test
    public void playAsksThePageForTheCountAndPlaysOnlyWhileSomeAreLeft() throws Throwable {
        playVideo("2", 1, 0);
        assertEquals("标清", text(R.id.txt_quality));
        view(R.id.uBigPlay).performClick();
        // Tapping play first asks the page how many plays are left.
        assertEquals("javascript:getVideoPlayCount()", lastUrl());
        onBridgeThread(() -> bridge().playVideoCount(0));
        // A count of 0 blocks playback with a toast, and a later positive count starts it.
        assertEquals("播放次数已用完", lastToast());
        onBridgeThread(() -> bridge().playVideoCount(2));
        assertEquals(PlayerState.Started, player().getPlayerState());
        assertEquals(R.mipmap.player_btn_pause, image(R.id.uPlay));
        assertEquals(View.INVISIBLE, view(R.id.uBigPlay).getVisibility());
    }

    @Test
    public void withoutPlayRightNothingPlays() throws Throwable {
        playVideo("1", 0, 1);
        assertEquals("流畅", text(R.id.txt_quality));
        // A playAuth of 0 toasts at once, and a tap on play repeats the toast without starting.
        assertEquals("没有播放权限", lastToast());
        // Reset so the next check sees a new toast, not the one from preparing.
        ShadowToast.reset();
        view(R.id.uBigPlay).performClick();
        assertEquals("没有播放权限", lastToast());
        assertEquals(PlayerState.Prepared, player().getPlayerState());
    }

    @Test
    public void playPauseSeekTimeAndCompletionFollowThePlayer() throws Throwable {
        playing();
        view(R.id.uPlay).performClick();
        assertEquals(PlayerState.Paused, player().getPlayerState());
        assertEquals(R.mipmap.player_btn_play, image(R.id.uPlay));
        view(R.id.uPlay).performClick();
        assertEquals(PlayerState.Started, player().getPlayerState());

        SeekBar seekBar = (SeekBar) view(R.id.uSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(View.VISIBLE, view(R.id.txt_state).getVisibility());
        // The test video is 60 s long and the bar runs 0 to 100, so progress 50 seeks to 50% of
        // 60000 ms, which is 30000.
        assertEquals(30000, player().getCurrentPosition());
        idle();
        // The seeking label is shown during the seek and hidden once the looper runs.
        assertEquals(View.GONE, view(R.id.txt_state).getVisibility());

        idleFor(6);
        Thread.sleep(1100);
        idle();
        assertEquals("00:36/01:00", text(R.id.txt_time));
        // 30 s plus 6 s of played time gives 36 s, which shows "00:36/01:00"; 36 out of 60 s is
        // 60% progress.
        assertEquals(60, seekBar.getProgress());

        // 30 more seconds passes the 60 s end; completion returns the player to Prepared and shows
        // the big play button again.
        idleFor(30);
        assertEquals(PlayerState.Prepared, player().getPlayerState());
        assertEquals(View.VISIBLE, view(R.id.uBigPlay).getVisibility());
    }

    @Test
    public void speedAndQualityMenusSetThePlayerAndTheirLabels() throws Throwable {
        playing();
        int[] speedItems = {R.id.txt_speed1, R.id.txt_speed2, R.id.txt_speed3, R.id.txt_speed4, R.id.txt_speed5};
        float[] speeds = {0.5f, 1.0f, 1.25f, 1.5f, 2.0f};
        String[] speedLabels = {"0.5x", "1.0x", "1.25x", "1.5x", "2.0x"};
        for (int i = 0; i < speedItems.length; i++) {
            view(R.id.txt_speed).performClick();
            assertEquals(View.VISIBLE, view(R.id.layout_speed).getVisibility());
            view(speedItems[i]).performClick();
            assertEquals(View.INVISIBLE, view(R.id.layout_speed).getVisibility());
            // The five speed items map in order to 0.5, 1.0, 1.25, 1.5 and 2.0, and each choice
            // closes the menu.
            assertEquals(speeds[i], player().getPlaySpeed(), 0);
            assertEquals(speedLabels[i], text(R.id.txt_speed));
        }
        int[] qualityItems = {R.id.txt_quality1, R.id.txt_quality2, R.id.txt_quality3};
        String[] qualities = {"LD", "SD", "HD"};
        String[] qualityLabels = {"流畅", "标清", "高清"};
        for (int i = 0; i < qualityItems.length; i++) {
            view(R.id.txt_quality).performClick();
            assertEquals(View.VISIBLE, view(R.id.layout_quality).getVisibility());
            view(qualityItems[i]).performClick();
            assertEquals(View.INVISIBLE, view(R.id.layout_quality).getVisibility());
            // The three quality items map in order to LD, SD and HD, with labels 流畅, 标清 and 高清.
            assertEquals(qualities[i], player().getCurrentQuality());
            assertEquals(qualityLabels[i], text(R.id.txt_quality));
        }
    }

    @Test
    public void fullScreenTurnsLandscapeAndBackAndThePlayerFollows() {
        RelativeLayout player = (RelativeLayout) view(R.id.uVideoPlayer);
        view(R.id.uFullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.mipmap.player_btn_normal, image(R.id.uFullScreen));
        RuntimeEnvironment.setQualifiers("+land");
        // Changing the qualifiers and calling configurationChange simulates the rotation the
        // requested orientation would cause.
        controller.configurationChange();
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // In landscape the player fills the height with no top margin.
        assertEquals(0, ((RelativeLayout.LayoutParams) player.getLayoutParams()).topMargin);

        view(R.id.uFullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.mipmap.player_btn_fullscreen, image(R.id.uFullScreen));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, player.getLayoutParams().width);
        // In portrait the player is screen-wide at 16:9; a 320 px width gives a height of 180.
        assertEquals((int) (width * 9f / 16f), player.getLayoutParams().height);
        // The portrait top margin is 40 dp rounded to pixels.
        assertEquals(Math.round(40 * activity.getResources().getDisplayMetrics().density),
                ((RelativeLayout.LayoutParams) player.getLayoutParams()).topMargin);
    }

    @Test
    public void nextTapAndBackControls() throws Throwable {
        playing();
        view(R.id.uNext).performClick();
        assertEquals("javascript:playNext()", lastUrl());

        view(R.id.uVideoPlayer).performClick();
        assertEquals(View.VISIBLE, view(R.id.uUi).getVisibility());
        Thread.sleep(5000);
        // The controls hide about five seconds after a tap, so the test waits both real time and
        // looper time.
        idleFor(5);
        assertEquals(View.INVISIBLE, view(R.id.uUi).getVisibility());

        view(R.id.uBack).performClick();
        // The back control stops the player and hides it.
        assertEquals(PlayerState.Stopped, player().getPlayerState());
        assertEquals(View.INVISIBLE, view(R.id.uVideoPlayer).getVisibility());
    }

    @Test
    public void leavingPausesComingBackResumesAndStopVideoStopsAndHides() throws Throwable {
        playing();
        // Pausing the activity pauses the video, and resuming starts it again.
        controller.pause();
        assertEquals(PlayerState.Paused, player().getPlayerState());
        controller.resume();
        assertEquals(PlayerState.Started, player().getPlayerState());
        onBridgeThread(() -> bridge().stopVideo());
        assertEquals(PlayerState.Stopped, player().getPlayerState());
        assertEquals(View.INVISIBLE, view(R.id.uVideoPlayer).getVisibility());
    }
}
