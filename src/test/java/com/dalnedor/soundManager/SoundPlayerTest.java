/*
 * Checks that SoundPlayer plays each sound type from its raw resource on a new MediaPlayer. It
 * releases the previous player when the next sound starts, and the last one on Dispose.
 * Robolectric's shadow player records each player's data source and state for the checks.
 */
package com.dalnedor.soundManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import com.dravator.paycorptransactlib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    @After
    public void tearDown() {
        // The create listener is static, so it is cleared here to stop later tests adding to this
        // test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void playsEachSoundTypeFromRaw() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        int[] raws = { R.raw.succeeded1, R.raw.failed1, R.raw.presentcard1, R.raw.removecard1 };
        for (int raw : raws) {
            // The shadow player needs media info for every data source it is given. Each raw URI
            // gets a 500 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://" + activity.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Collects players in creation order, which must match the order of raws for the checks
        // below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        SoundPlayer soundPlayer = new SoundPlayer(activity);
        SoundTypeEnum[] types = { SoundTypeEnum.Suceeded, SoundTypeEnum.Failed,
                SoundTypeEnum.PresentCard, SoundTypeEnum.RemoveCard };
        for (SoundTypeEnum type : types) {
            soundPlayer.PlaySound(new SoundType(type));
        }

        assertEquals(4, players.size());
        for (int i = 0; i < raws.length; i++) {
            ShadowMediaPlayer shadow = shadowOf(players.get(i));
            assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + raws[i]),
                    shadow.getDataSource());
            // Each sound was started, and stopped and released when the next one began.
            assertEquals(i < raws.length - 1 ? ShadowMediaPlayer.State.END : ShadowMediaPlayer.State.STARTED,
                    shadow.getState());
        }
        soundPlayer.Dispose();
        // Dispose releases the last player, which was still STARTED before this call.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
    }
}
