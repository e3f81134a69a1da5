/*
 * Checks what the first screen shows after launch, and that Glide takes its configuration from the
 * module the manifest declares.
 */
package com.evretec.robot.sounds;

import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsOneRowPerBundledSoundUnderTheTitle() {
        Host host = new Host();
        Audio366375 activity = Robolectric.buildActivity(Audio366375.class).setup().get();
        host.run();

        assertEquals("Robot Sounds", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Titles come from the app's string array, so the list must have one child per title, in
        // the same order.
        String[] titles = activity.getResources().getStringArray(R.array.Audio366375_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // The ad area must end up with exactly one child view.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void glideAppliesTheModuleDeclaredInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is private, so reflection reads the decode format the module set.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
