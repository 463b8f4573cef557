/*
 * Runs a one-screen torch: a button switches the camera flash between torch mode and off, a
 * battery broadcast receiver keeps a text view showing the charge percentage, and a banner is
 * added to the layout. onCreate sets all of this up. On a device that reports no camera flash it
 * shows a dialog that closes the activity and returns early, so the camera is never opened and
 * neither button gets a listener. turnOnFlash and turnOffFlash both read and flip isFlashOn, then
 * call switched to update the button image and play the matching sound. onDestroy unregisters the
 * receiver and releases the camera.
 */
package com.norrorex.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {

    private ImageButton btnSwitch;
    /**
     * Stays null when the device has no flash or when opening the camera fails.
     */
    private Camera camera;
    /**
     * Starts false, so the first click on the switch turns the light on.
     */
    private boolean isFlashOn;
    private TextView batteryStatus;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both values come from the battery broadcast. If an extra is missing, the defaults
            // give 0 of 100, which shows 0%.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Multiplies before dividing so integer division does not cut the result to 0. For
            // example, level 40 of scale 50 gives 40 * 100 / 50 = 80.
            batteryStatus.setText(getString(R.string.battery, level * 100 / scale));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnSwitch = (ImageButton) findViewById(R.id.btnSwitch);
        batteryStatus = (TextView) findViewById(R.id.batterystatus);
        // Registered before the flash check, so the battery line still updates behind the error
        // dialog, and onDestroy can always unregister it.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.admob_id));
        ((RelativeLayout) findViewById(R.id.layout)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        // Without a flash the method returns below, leaving camera null and both buttons without
        // listeners. Pressing OK calls finish.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(getString(R.string.err_title));
            alert.setMessage(getString(R.string.err_msg));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alert.show();
            return;
        }

        // Opened once for the activity's whole life and held until onDestroy releases it.
        getCamera();

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            }
        });

        findViewById(R.id.imageExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // turnOffFlash returns at once when the light is already off, so exiting with the
                // light off leaves the camera untouched.
                turnOffFlash();
                finish();
            }
        });
    }

    private void getCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.err_camera, Toast.LENGTH_LONG).show();
        }
    }

    private void turnOnFlash() {
        // Guards clicks after a failed open: the method returns before touching the camera, so
        // isFlashOn stays false and no sound plays.
        if (camera == null) {
            return;
        }
        Parameters params = camera.getParameters();
        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        // The torch mode is applied through the parameters before the preview starts, and
        // turnOffFlash undoes both steps in the same order.
        camera.startPreview();
        isFlashOn = true;
        switched(R.drawable.btn_switch_on, R.raw.light_switch_on);
    }

    private void turnOffFlash() {
        // Checks isFlashOn rather than camera. isFlashOn only becomes true after turnOnFlash has
        // passed its null check, so camera is non-null past this point.
        if (!isFlashOn) {
            return;
        }
        Parameters params = camera.getParameters();
        params.setFlashMode(Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
        isFlashOn = false;
        switched(R.drawable.btn_switch_off, R.raw.light_switch_off);
    }

    /**
     * Takes a drawable id and a raw sound id as a matched pair, either the on pair or the off
     * pair. Each call creates its own MediaPlayer and releases it when its sound completes, so
     * quick repeated clicks get separate players.
     */
    private void switched(int image, int sound) {
        btnSwitch.setImageResource(image);
        MediaPlayer mp = MediaPlayer.create(this, sound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        // Null when the device has no flash or the open failed, so there is nothing to release.
        if (camera != null) {
            camera.release();
        }
    }
}
