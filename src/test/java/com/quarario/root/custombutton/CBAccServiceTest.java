/*
 * Drives the overlay service together with the settings activity under Robolectric and checks the
 * windows the service adds. Each test builds and binds CBAccService, sets up MainActivity, works
 * its controls or touches overlay views, and then reads three things: the service's overlay
 * windows through Start.overlays, the drawable each button was made from, and the global actions
 * the shadowed service recorded. Preferences written before start() act as stored state, so the
 * service shows that state as soon as it is created.
 */
package com.quarario.root.custombutton;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CBAccServiceTest {
    /**
     * Set by start() or by a test itself; windows() and actions() read from the service it holds,
     * so a test must build it first.
     */
    private ServiceController<CBAccService> service;
    private MainActivity activity;

    /**
     * The service is created and bound before the activity is set up, so the overlays it adds in
     * answer to the activity's controls are there to be read.
     */
    private void start() {
        service = Robolectric.buildService(CBAccService.class).create().bind();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling the main looper runs the work a click posts, so windows are in place before the next
     * assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only windows of the application overlay type count, so other windows the window manager
     * holds do not change the sizes asserted below.
     */
    private List<View> windows() {
        return Start.overlays(service.get());
    }

    /**
     * Names the drawable resource a view's background was made from, which tells which style's art
     * a button shows.
     */
    private static int art(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * Both times are 0 and no meta state is set; only the action and the position matter to the
     * handlers under test.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down and up at the same point give a zero move, so the handler sees a tap rather than a
     * drag.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 1000);
        touch(view, MotionEvent.ACTION_UP, 50, 1000);
    }

    private List<Integer> actions() {
        return shadowOf(service.get()).getGlobalActionsPerformed();
    }

    @Test
    public void switchShowsAndRemovesTheBar() {
        start();
        click(R.id.navigation_switch);
        assertEquals(1, windows().size());
        // The whole bar is one window whose root view is navContainer.
        assertEquals(R.id.navContainer, windows().get(0).getId());
        click(R.id.navigation_switch);
        assertEquals(0, windows().size());
    }

    @Test
    public void styleChoiceRebuildsTheBar() {
        start();
        click(R.id.navigation_switch);
        ((Spinner) activity.findViewById(R.id.navstyle_selector)).setSelection(3);
        // Idling lets the selection's listener run; one window afterwards means the bar was
        // rebuilt rather than added to, and its home button now shows btn_home_white_round.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows().size());
        assertEquals(R.mipmap.btn_home_white_round, art(windows().get(0).findViewById(R.id.btn_home)));
    }

    @Test
    public void checkBoxSwapsTheBarForSeparateButtonsAndBack() {
        // Only the "recent" button is stored as chosen, so turning on separate buttons should give
        // exactly one window.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("recent", true).commit();
        start();
        click(R.id.navigation_switch);
        click(R.id.sep_btn_cbox_txt);
        assertEquals(1, windows().size());
        // A separate button window's first child has id 0, which tells it apart from the bar's
        // navContainer root.
        assertEquals(0, ((ViewGroup) windows().get(0)).getChildAt(0).getId());
        // The choose button is shown only while separate buttons are on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sep_btn_dia_btn).getVisibility());
        click(R.id.sep_btn_cbox_txt);
        assertEquals(1, windows().size());
        assertEquals(R.id.navContainer, windows().get(0).getId());
        assertEquals(View.GONE, activity.findViewById(R.id.sep_btn_dia_btn).getVisibility());
    }

    @Test
    public void chooseDialogCommitsTheChosenButtonsOnOk() {
        start();
        click(R.id.navigation_switch);
        ((Spinner) activity.findViewById(R.id.navstyle_selector)).setSelection(1);
        click(R.id.sep_btn_cbox_txt);
        click(R.id.sep_btn_dia_btn);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positions 0 and 2 are marked in the list, but no window appears until the dialog's
        // commit button is pressed.
        choose.getListView().performItemClick(null, 0, 0);
        choose.getListView().performItemClick(null, 2, 2);
        assertEquals(0, windows().size());
        // In this dialog the negative button is the one that commits the choice.
        choose.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two windows in order: entry 0 gave the menu button and entry 2 the back button, both
        // with style 1's round art.
        assertEquals(2, windows().size());
        assertEquals(R.mipmap.btn_menu_round, art(((ViewGroup) windows().get(0)).getChildAt(0)));
        assertEquals(R.mipmap.btn_back_round, art(((ViewGroup) windows().get(1)).getChildAt(0)));

        // A choice left with back is dropped, not written by the next setting's commit.
        click(R.id.sep_btn_dia_btn);
        choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is marked and the dialog is then left with back, so the choice must not be
        // saved.
        choose.getListView().performItemClick(null, 1, 1);
        choose.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.navstyle_selector)).setSelection(0);
        // Changing the style rebuilds the windows from stored state; the count staying at 2 shows
        // entry 1 was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, windows().size());
    }

    @Test
    public void barTapsPerformActionsAndDragMovesIt() {
        start();
        click(R.id.navigation_switch);
        View bar = windows().get(0);
        tap(bar.findViewById(R.id.btn_menu));
        tap(bar.findViewById(R.id.btn_home));
        tap(bar.findViewById(R.id.btn_back));
        // A tap on the bar outside its buttons performs no action, so the list holds only the
        // three button actions.
        tap(bar);
        assertEquals(Arrays.asList(GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK), actions());

        View home = bar.findViewById(R.id.btn_home);
        touch(home, MotionEvent.ACTION_DOWN, 50, 1000);
        // The finger moves 30 right and 100 up.
        touch(home, MotionEvent.ACTION_MOVE, 80, 900);
        touch(home, MotionEvent.ACTION_UP, 80, 900);
        // The bar follows only the vertical part of the move: y becomes 100 and x stays 0, and the
        // drag ends without a fourth action.
        assertEquals(100, ((WindowManager.LayoutParams) bar.getLayoutParams()).y);
        assertEquals(0, ((WindowManager.LayoutParams) bar.getLayoutParams()).x);
        assertEquals(3, actions().size());
    }

    @Test
    public void separateButtonDragsOnBothAxesAndTapPerformsItsAction() {
        // The switch, separate buttons and back are stored as on, so the back button alone is
        // shown as soon as the service is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_button", true).putBoolean("sep_btn", true).putBoolean("back", true).commit();
        start();
        View back = ((ViewGroup) windows().get(0)).getChildAt(0);
        touch(back, MotionEvent.ACTION_DOWN, 50, 1000);
        // The finger moves 60 right and 50 up; unlike the bar, a separate button takes both parts
        // of the move.
        touch(back, MotionEvent.ACTION_MOVE, 110, 950);
        touch(back, MotionEvent.ACTION_UP, 110, 950);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        // 860 and 450 are the window's place after the drag, and the drag itself performs no
        // action.
        assertEquals(860, params.x);
        assertEquals(450, params.y);
        assertTrue(actions().isEmpty());
        // Only the tap after the drag gives GLOBAL_ACTION_BACK.
        tap(back);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK), actions());
    }

    @Test
    public void serviceShowsStoredStateAndRemovesEveryWindowWhenDestroyed() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_button", true).putInt("nav_style", 2).putBoolean("sep_btn", true)
                .putBoolean("recent", true).putBoolean("menu", true).putBoolean("back", true).commit();
        // Only the service is built here; style 2 with three buttons stored gives three windows,
        // and the second one shows btn_home_white.
        service = Robolectric.buildService(CBAccService.class).create().bind();
        assertEquals(3, windows().size());
        assertEquals(R.mipmap.btn_home_white, art(((ViewGroup) windows().get(1)).getChildAt(0)));
        // Destroying the service removes every window it added.
        service.destroy();
        assertEquals(0, windows().size());
        // A later change to the stored style adds nothing back, so the destroyed service no longer
        // answers preference changes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("nav_style", 0).commit();
        assertEquals(0, windows().size());
    }
}
