package com.norrorex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheScreenFullScreenWithoutTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View layout = activity.findViewById(R.id.layout);
        ImageButton btnSwitch = (ImageButton) activity.findViewById(R.id.btnSwitch);
        assertSame(layout, btnSwitch.getParent());
        assertSame(layout, activity.findViewById(R.id.imageExit).getParent());
        assertSame(layout, activity.findViewById(R.id.batterystatus).getParent());
        assertEquals(R.drawable.btn_switch_off, shadowOf(btnSwitch.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
