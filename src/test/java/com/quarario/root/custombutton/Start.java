/*
 * Runs the app's launch flow as one test and prints, at each step, a text tree of the visible
 * views, the permission dialog and every overlay window with its position. The launcher activity
 * is found through the package manager, so the test follows whatever the manifest declares rather
 * than a class named here. overlays is also used by CBAccServiceTest to read the service's
 * windows.
 */
package com.quarario.root.custombutton;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric hosts the app, and this does the host's part. It launches the launcher
 * activity that the manifest declares, then does what the user does in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first activity that answers the launcher intent is taken.
        ResolveInfo launcherEntry = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The explicit class makes the intent name the same activity that is built below.
        launcher.setClassName(context, launcherEntry.activityInfo.name);
        // The class is loaded by the name in the manifest entry, and setup runs it through create,
        // start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcherEntry.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        show(controller.get(), "Settings screen, as launched");

        // The user leaves for the system settings, allows the overlay and turns the service on.
        controller.pause().stop();
        // Both grants are written while the activity is stopped, so it finds them when it comes
        // back.
        ShadowSettings.setCanDrawOverlays(true);
        ComponentName service = new ComponentName(context, CBAccService.class);
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service.flattenToString());
        // The service is started with an intent naming its component, after the settings list
        // already names it as enabled.
        Robolectric.buildService(CBAccService.class, new Intent().setComponent(service)).create().bind();
        // Restart and resume make the activity check the grants again.
        controller.restart().resume();
        show(controller.get(), "Settings screen, back after the grant");

        // Turning the switch on makes the service add its overlay, which the next print shows.
        controller.get().findViewById(R.id.navigation_switch).performClick();
        show(controller.get(), "Navigation switch turned on");
    }

    /** The overlay windows that are on screen now, in the order they were added. */
    static List<View> overlays(Context context) {
        List<View> overlays = new ArrayList<>();
        // The shadow of the context's window manager lists every view added to it.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            // Only overlay-type windows are kept, in the order the window manager returns them.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    private static void show(Activity activity, String title) {
        System.out.println("== " + title);
        print(activity.findViewById(android.R.id.content), "  ");
        // The most recent dialog is taken as the permission dialog, the one the activity shows at
        // launch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("  Permission dialog " + (dialog.isShowing() ? "shown:" : "hidden"));
        if (dialog.isShowing()) {
            print(dialog.getWindow().getDecorView(), "    ");
        }
        for (View window : overlays(activity)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("  Overlay window at x " + params.x + ", y " + params.y + ":");
            print(window, "    ");
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        // Ids above 0xffff are treated as resource ids and shown by entry name; smaller
        // non-negative ids such as 0 are printed as numbers, and NO_ID (-1) adds nothing.
        if (view.getId() > 0xffff) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        } else if (view.getId() >= 0) {
            line += " id " + view.getId();
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (view instanceof Spinner) {
            line += " \"" + ((Spinner) view).getSelectedItem() + "\"";
        }
        // A view with no id is printed only if it shows text, but its children are still walked.
        if (view.getId() != View.NO_ID || view instanceof TextView) {
            System.out.println(indent + line);
        }
        // A spinner's selection is already on its own line, so its child views are not printed.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
