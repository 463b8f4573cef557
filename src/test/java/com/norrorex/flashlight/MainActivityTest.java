/*
 * Checks MainActivity under Robolectric. The static camera open call is shadowed so a test can
 * inspect the camera the activity opened, or make opening it fail. setUp resets that shadow state,
 * registers both switch sounds so the shadow players can load them, and collects every player
 * created. assertLight then checks flash mode, preview state, button image and the latest sound
 * together. setFlash must run before an activity is built, because onCreate reads the flash
 * feature only once.
 */
package com.norrorex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.OpenedCamera.class)
public class MainActivityTest {

    /** Keeps the camera the app opens, or fails to open it when the camera is broken. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static because Robolectric routes the static Camera.open here. It stays null when open
         * is never reached, as in the no-flash test.
         */
        static Camera opened;
        /**
         * When true, open throws the same kind of RuntimeException that the activity catches and
         * reports with a toast.
         */
        static boolean broken;

        @Implementation
        protected static Camera open() {
            if (broken) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegates to the default shadow for camera 0, so the returned camera still has
            // shadow parameters and preview state to inspect.
            opened = ShadowCamera.open(0);
            return opened;
        }
    }

    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        // Both statics are reset before each test so one test's camera or failure does not carry
        // into the next.
        OpenedCamera.opened = null;
        OpenedCamera.broken = false;
        // Each switch sound gets media info with a 50 ms duration and no preparation delay under
        // its resource URI, so the shadow player has media to load and start.
        for (int sound : new int[] {R.raw.light_switch_on, R.raw.light_switch_off}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.norrorex.flashlight/" + sound),
                    new ShadowMediaPlayer.MediaInfo(50, 0));
        }
        // Records players in creation order, so the last entry is always the most recent switch
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    private static void setFlash(boolean hasFlash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
    }

    /**
     * Needs a test where the camera was opened. Preview must be running exactly when the mode is
     * torch, which matches startPreview and stopPreview in the activity.
     */
    private void assertLight(MainActivity activity, String flashMode, int image, int sound) {
        ImageButton btnSwitch = (ImageButton) activity.findViewById(R.id.btnSwitch);
        assertEquals(flashMode, OpenedCamera.opened.getParameters().getFlashMode());
        assertEquals(flashMode.equals(Parameters.FLASH_MODE_TORCH), shadowOf(OpenedCamera.opened).isPreviewing());
        assertEquals(image, shadowOf(btnSwitch.getDrawable()).getCreatedFromResId());
        ShadowMediaPlayer played = sounds.get(sounds.size() - 1);
        assertEquals(sound, played.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
    }

    @Test
    public void showsTheScreenFullScreenWithoutTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View layout = activity.findViewById(R.id.layout);
        ImageButton btnSwitch = (ImageButton) activity.findViewById(R.id.btnSwitch);
        assertSame(layout, btnSwitch.getParent());
        assertSame(layout, activity.findViewById(R.id.imageExit).getParent());
        assertSame(layout, activity.findViewById(R.id.batterystatus).getParent());
        // No click has happened yet, so the switch must still show the off image.
        assertEquals(R.drawable.btn_switch_off, shadowOf(btnSwitch.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void switchTurnsTheFlashOnOffAndOnAgain() {
        setFlash(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View btnSwitch = activity.findViewById(R.id.btnSwitch);

        // Three clicks go on, off, then on again, and each click creates exactly one player.
        btnSwitch.performClick();
        assertLight(activity, Parameters.FLASH_MODE_TORCH, R.drawable.btn_switch_on, R.raw.light_switch_on);
        btnSwitch.performClick();
        assertLight(activity, Parameters.FLASH_MODE_OFF, R.drawable.btn_switch_off, R.raw.light_switch_off);
        btnSwitch.performClick();
        assertLight(activity, Parameters.FLASH_MODE_TORCH, R.drawable.btn_switch_on, R.raw.light_switch_on);
        // One player per toggle confirms that switched creates a new player every time.
        assertEquals(3, sounds.size());
    }

    @Test
    public void phoneWithoutFlashShowsAnErrorThatClosesTheApp() {
        setFlash(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.err_title), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.err_msg), shadowOf(alert).getMessage().toString());
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's listener runs through a message posted to the main looper, so the
        // looper is idled before checking that finish was called.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // onCreate returned before calling getCamera, so the shadow's open was never reached.
        assertNull(OpenedCamera.opened);
    }

    @Test
    public void brokenCameraTellsTheUserAndTheLightStaysOff() {
        setFlash(true);
        // Must be set before the activity is built, because onCreate tries to open the camera.
        OpenedCamera.broken = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.err_camera), ShadowToast.getTextOfLatestToast());
        ImageButton btnSwitch = (ImageButton) activity.findViewById(R.id.btnSwitch);
        // With camera null, turnOnFlash returns at its guard, so the image stays off and no player
        // is created.
        btnSwitch.performClick();
        assertEquals(R.drawable.btn_switch_off, shadowOf(btnSwitch.getDrawable()).getCreatedFromResId());
        assertTrue(sounds.isEmpty());
    }

    @Test
    public void exitTurnsTheLightOffClosesTheAppAndReleasesTheCamera() {
        setFlash(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Turns the light on first, so that exit has a light to turn off.
        activity.findViewById(R.id.btnSwitch).performClick();

        activity.findViewById(R.id.imageExit).performClick();
        // Exit goes through turnOffFlash, so the result matches a second click on the switch,
        // including the off sound.
        assertLight(activity, Parameters.FLASH_MODE_OFF, R.drawable.btn_switch_off, R.raw.light_switch_off);
        assertTrue(activity.isFinishing());
        // Driving the lifecycle through destroy runs onDestroy, which is what releases the camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(OpenedCamera.opened).isReleased());
    }

    @Test
    public void batteryLevelFollowsEachBroadcastUntilTheActivityEnds() {
        // No setFlash call here: the receiver is registered before the flash check, so it works
        // with or without a flash.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView batteryStatus = (TextView) activity.findViewById(R.id.batterystatus);

        sendBattery(activity, 40, 50);
        // Forty of fifty traces through the receiver as 40 * 100 / 50 = 80. The next broadcast, 15
        // of 100, gives 15.
        assertEquals(activity.getString(R.string.battery, 80), batteryStatus.getText().toString());
        sendBattery(activity, 15, 100);
        assertEquals(activity.getString(R.string.battery, 15), batteryStatus.getText().toString());
        controller.pause().stop().destroy();
        // An empty list shows that onDestroy unregistered the receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    private static void sendBattery(MainActivity activity, int level, int scale) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
        // Idling the main looper delivers the broadcast before the caller reads the text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerSitsInTheLayoutWithTheAdUnitId() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);

        // The banner is added after the layout is inflated, so it is the layout's last child.
        AdView adView = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(activity.getString(R.string.admob_id), adView.getAdUnitId());
        assertSame(AdSize.BANNER, adView.getAdSize());
    }
}
