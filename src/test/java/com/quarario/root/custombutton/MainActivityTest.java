/*
 * Checks the settings activity under Robolectric. It verifies that the activity restores stored
 * preferences into its controls, that its permission dialog leads through the overlay grant and
 * then the accessibility grant, and that back offers rating or exit. Each test uses a controller
 * started with a launcher intent. A return from the system settings is simulated by changing the
 * shadowed settings and cycling the activity through pause, stop, restart and resume.
 */
package com.quarario.root.custombutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built with a MAIN/LAUNCHER intent, as the system would start the activity; JUnit makes a new
     * test object per test, so each test gets its own activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

    @Test
    public void opensWithTheStoredSettings() {
        // Stored before setup so the activity reads them while it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_button", true).putInt("nav_style", 2).putBoolean("sep_btn", true).commit();
        MainActivity activity = controller.setup().get();
        assertNotNull(activity.findViewById(R.id.adView));
        assertTrue(((Switch) activity.findViewById(R.id.navigation_switch)).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.navstyle_selector)).getSelectedItemPosition());
        // Position 2 of the style list is labelled "White".
        assertEquals("White", ((Spinner) activity.findViewById(R.id.navstyle_selector)).getSelectedItem());
        assertTrue(((CheckBox) activity.findViewById(R.id.sep_btn_cbox_txt)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sep_btn_dia_btn).getVisibility());
    }

    @Test
    public void permissionDialogLeadsThroughBothGrants() {
        // Neither permission is granted at first, so setup shows the permission dialog.
        MainActivity activity = controller.setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.heading_drawOverlay),
                ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        // Only the step for the missing grant is shown; the accessibility switch stays hidden
        // until the overlay is allowed.
        assertEquals(View.GONE, dialog.findViewById(R.id.accservice_switch).getVisibility());
        dialog.findViewById(R.id.drawoverlay_switch).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The overlay settings page is opened for this app's own package.
        assertEquals("package:com.quarario.root.custombutton", started.getDataString());
        // Back does not dismiss the dialog while a grant is missing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        // Coming back from the settings checks the grants again, which moves the dialog to its
        // second step.
        controller.pause().stop().restart().resume();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.heading_accService),
                ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.drawoverlay_switch).getVisibility());
        dialog.findViewById(R.id.accservice_switch).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The system keeps the enabled services as one ':'-separated list.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example/.OtherService:" + new ComponentName(activity, CBAccService.class).flattenToShortString());
        // The service now sits second in the list, so the ':' split in PermissionChecker must
        // reach it; with both grants held, the dialog hides on return.
        controller.pause().stop().restart().resume();
        assertFalse(dialog.isShowing());
        // The close button still finishes the activity after the dialog is hidden.
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksToRateOrExit() {
        MainActivity activity = controller.setup().get();
        // Back is sent as a key down then a key up, as a device sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens the app's store page and leaves the activity open.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.quarario.root.custombutton", started.getDataString());
        assertFalse(activity.isFinishing());

        // A second back shows the dialog again, and its positive button exits.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
