/*
 * Draws the navigation overlay for an accessibility service. The overlay is either one full-width
 * bar inflated from a layout, or up to three floating buttons, each in its own system overlay
 * window. onCreate builds the window parameters and the two touch listeners, registers a listener
 * on the default shared preferences, then draws whatever the stored settings ask for. Later
 * preference changes go through removeView and createView. Both touch listeners treat a gesture as
 * a drag once the finger moves more than 30 pixels, and only a release without such a drag runs a
 * global action (recents, home or back).
 */
package com.quarario.root.custombutton;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CBAccService extends AccessibilityService{
    WindowManager manager;
    /**
     * The bar currently in the window manager, or null when none is shown; removeView reads null
     * as nothing to remove.
     */
    View navButtonView;
    /**
     * One instance serves every add and drag update of the bar, so its y survives rebuilds and a
     * redrawn bar reappears at its last dragged height.
     */
    WindowManager.LayoutParams navParams;
    /**
     * Window y captured at ACTION_DOWN; each ACTION_MOVE adds the finger's offset to this start
     * value rather than to the current y, so offsets do not pile up.
     */
    public int positionY;
    /**
     * Indexed by the nav_style preference, so that value must lie in 0 to 3; separate-button mode
     * uses the parallel mipmap arrays at the end of the class with the same index.
     */
    private int[] navStyleList = {R.layout.navbtn_default,R.layout.navbtn_default_round,R.layout.navbtn_default_white,
            R.layout.navbtn_default_white_round,};
    // Overlay window type depends on the SDK version
    int LAYOUT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

    @Override
    public void onCreate() {
        super.onCreate();
        if(manager == null){
            manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        if(navParams == null){
            // Full screen width, content height, anchored bottom-left; with BOTTOM gravity, y
            // counts upward from the bottom edge. FLAG_NOT_FOCUSABLE leaves key input with the app
            // beneath.
            navParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            navParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
            navParams.x = 0;
            navParams.y = 0;
        }

        // One parameter set per separate button, indexed by the ids 0, 1 and 2 given in
        // createSeparateView. Starting offsets step by 400 and 200, so button 0 sits at (0, 0),
        // button 1 at (400, 200) and button 2 at (800, 400) from the bottom-left corner.
        for(int i= 0; i <3; i++){
            spNavParams[i] = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            spNavParams[i].gravity = Gravity.BOTTOM|Gravity.LEFT;
            spNavParams[i].x = (i*400);
            spNavParams[i].y = (i*200);

        }

        // Reacts to keys written by the settings screen; any key not listed in the switch is
        // ignored.
        CBSharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                switch (s){
                    case "navigation_button":
                        // Turning the switch on draws the chosen style; turning it off removes
                        // every overlay.
                        if(CBSettings.getBoolean("navigation_button",false)){
                            createView(navStyleList[CBSettings.getInt("nav_style",0)]);
                        }else {
                            removeView();
                        }
                        break;
                    case "nav_style":
                        removeView();
                        if(CBSettings.getBoolean("navigation_button", false)){
                            createView(navStyleList[CBSettings.getInt("nav_style",0)]);
                        }
                        break;
                    case "sep_btn":
                        // A mode change only redraws while the overlay is enabled; otherwise
                        // createView picks up the new mode the next time navigation_button turns
                        // on.
                        if(CBSettings.getBoolean("navigation_button",false)){
                            removeView();
                            if(CBSettings.getBoolean("sep_btn", false)){
                                // The 0 resource is never inflated, because createView checks
                                // sep_btn first and goes to createSeparateView.
                                createView(0);
                            }else{
                                createView(navStyleList[CBSettings.getInt("nav_style",0)]);
                            }
                        }
                        break;
                    // Which separate buttons exist is read only when they are built, so a change
                    // to any of these three keys rebuilds from scratch; in bar mode this just
                    // redraws the same bar.
                    case "recent":
                    case "menu":
                    case "back":
                        removeView();
                        if(CBSettings.getBoolean("navigation_button", false)){
                            createView(navStyleList[CBSettings.getInt("nav_style",0)]);
                        }
                        break;
                }
            }
        };

        // Attached to the bar container and its three buttons. It drags the whole bar vertically
        // and, on a release that was not a drag, runs the global action chosen by the touched
        // view's id. Returning true from ACTION_DOWN keeps the later MOVE and UP events coming
        // here.
        cbOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int movedY;
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        positionY = navParams.y;
                        touchPositionY = (int) motionEvent.getRawY();
                        recentAction = motionEvent.getAction();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Raw Y grows downward while the window's y grows upward, hence start
                        // minus current: a finger moving from 1500 to 1450 gives movedY 50 and
                        // lifts the bar 50 pixels.
                        movedY = (int)(touchPositionY - motionEvent.getRawY());
                        navParams.y = positionY + movedY;
                        manager.updateViewLayout(navButtonView,navParams);
                        // Moves within 30 pixels either way still reposition the bar but leave
                        // recentAction as DOWN, so the release still counts as a tap; at 50 it
                        // becomes MOVE and the release only ends the drag.
                        if(movedY > 30 || movedY < -30){
                            recentAction = motionEvent.getAction();
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        if(recentAction != MotionEvent.ACTION_MOVE){
                            // The btn_menu id triggers recents. The container's id matches no
                            // case, so releasing on empty bar space does nothing.
                            switch (view.getId()){
                                case R.id.btn_menu:
                                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                                    return true;
                                case R.id.btn_home:
                                    performGlobalAction(GLOBAL_ACTION_HOME);
                                    return true;
                                case R.id.btn_back:
                                    performGlobalAction(GLOBAL_ACTION_BACK);
                                    return true;
                            }
                        }
                        // Reached after a drag or a tap on the container; ACTION_DOWN overwrites
                        // recentAction at the start of every gesture anyway.
                        recentAction = motionEvent.getAction();
                        return true;
                }
                return false;
            }
        };

        // Drags one separate button on both axes. The touched button's id (0, 1 or 2) selects its
        // spNavParams entry and, on a tap, the global action.
        spOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int movedY;
                int movedX;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        spInitialX = spNavParams[view.getId()].x;
                        spInitialY = spNavParams[view.getId()].y;
                        spTouchPositionX = (int) event.getRawX();
                        spTouchPositionY = (int) event.getRawY();
                        spLastEvent = event.getAction();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // X is current minus start because LEFT gravity makes x grow rightward,
                        // while Y is reversed as in the bar listener; dragging from (100, 900) to
                        // (160, 880) adds 60 to x and 20 to y.
                        movedX = (int) (event.getRawX() - spTouchPositionX);
                        movedY = (int)(spTouchPositionY - event.getRawY());
                        spNavParams[view.getId()].x = spInitialX + movedX;
                        spNavParams[view.getId()].y = spInitialY + movedY;
                        // The window held by the manager is the button's wrapping LinearLayout,
                        // not the button, so the update targets the parent.
                        manager.updateViewLayout((View) view.getParent(),spNavParams[view.getId()]);
                        // A drag past 30 pixels on either axis marks the gesture as a move, which
                        // suppresses the action on release.
                        if(movedX > 30 || movedX < -30 || movedY > 30 || movedY < -30){
                            spLastEvent = event.getAction();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if(spLastEvent != MotionEvent.ACTION_MOVE){
                            // Id 0 runs recents, 1 home and 2 back, matching the order of the
                            // preference keys recent, menu and back.
                            switch (view.getId()){
                                case 0:
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                                    break;
                                case 1:
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                                    break;
                                case 2:
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                    break;
                            }
                            spLastEvent = event.getAction();
                        }
                        return true;
                }
                return false;
            }
        };

        // Registration happens once, before the first draw, so later changes from the settings
        // screen are seen. The listener is kept in a field because SharedPreferences does not hold
        // a strong reference to it.
        if (CBSettings == null){
            CBSettings = PreferenceManager.getDefaultSharedPreferences(this);
            CBSettings.registerOnSharedPreferenceChangeListener(CBSharedPrefListener);
        }

        if(CBSettings.getBoolean("navigation_button",false)){
            createView(navStyleList[CBSettings.getInt("nav_style",0)]);
        }else {
            removeView();
        }
    }

    /**
     * Builds the overlay for the current mode, and the resource argument is unused in separate
     * mode. In bar mode the inflated layout must contain navContainer, btn_menu, btn_home and
     * btn_back, all wired to the shared listener so a touch anywhere on the bar can drag it.
     */
    private void createView(int resource) {
        if(CBSettings.getBoolean("sep_btn",false)){
            createSeparateView();
        }else {
            navButtonView = LayoutInflater.from(this).inflate(resource,null);
            if(manager != null && navParams != null && navButtonView != null){
                manager.addView(navButtonView, navParams);
            }
            RelativeLayout navContainer = navButtonView.findViewById(R.id.navContainer);
            Button menuBtn = navButtonView.findViewById(R.id.btn_menu);
            Button homeBtn = navButtonView.findViewById(R.id.btn_home);
            Button backBtn = navButtonView.findViewById(R.id.btn_back);

            //add touch listeners for dragging and button actions
            navContainer.setOnTouchListener(cbOnTouchListener);
            menuBtn.setOnTouchListener(cbOnTouchListener);
            homeBtn.setOnTouchListener(cbOnTouchListener);
            backBtn.setOnTouchListener(cbOnTouchListener);
        }
    }

    /**
     * Adds one window per enabled key among recent, menu and back, each a LinearLayout wrapping a
     * single Button whose background comes from the arrays indexed by nav_style. With none of the
     * three keys set, nothing is drawn even though the overlay is enabled.
     */
    public void createSeparateView(){
        linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(CBSettings.getBoolean("recent",false)){
            parentRecent = new LinearLayout(this);
            parentRecent.setLayoutParams(linParams);
            Button btnRecent = new Button(this);
            // This id doubles as the index into spNavParams and as the action selector in
            // spOnTouchListener, so it must stay 0, 1 or 2.
            btnRecent.setId(0);
            btnRecent.setBackgroundResource(recentButton[CBSettings.getInt("nav_style", 0)]);
            btnRecent.setOnTouchListener(spOnTouchListener);
            parentRecent.addView(btnRecent);
            manager.addView(parentRecent,spNavParams[0]);
        }
        if(CBSettings.getBoolean("menu",false)){
            parentMenu = new LinearLayout(this);
            parentMenu.setLayoutParams(linParams);
            Button btnMenu = new Button(this);
            btnMenu.setId(1);
            btnMenu.setBackgroundResource(menuButton[CBSettings.getInt("nav_style", 0)]);
            btnMenu.setOnTouchListener(spOnTouchListener);
            parentMenu.addView(btnMenu);
            manager.addView(parentMenu,spNavParams[1]);
        }
        if(CBSettings.getBoolean("back",false)){
            parentBack = new LinearLayout(this);
            parentBack.setLayoutParams(linParams);
            Button btnBack = new Button(this);
            btnBack.setId(2);
            btnBack.setBackgroundResource(backButton[CBSettings.getInt("nav_style",0)]);
            btnBack.setOnTouchListener(spOnTouchListener);
            parentBack.addView(btnBack);
            manager.addView(parentBack,spNavParams[2]);
        }
    }

    /**
     * Each reference is nulled after removal, so calling this again, or when nothing is shown,
     * does nothing; onCreate relies on that when the overlay is off at startup.
     */
    public void removeView() {
        if(navButtonView != null){
            manager.removeView(navButtonView);
            navButtonView = null;
        }
        if(parentRecent != null) {
            manager.removeView(parentRecent);
            parentRecent = null;
        }
        if(parentMenu != null) {
            manager.removeView(parentMenu);
            parentMenu = null;
        }
        if(parentBack != null){
            manager.removeView(parentBack);
            parentBack = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops a late preference change from drawing overlays for a service
        // that is being destroyed.
        if (CBSettings != null){
            CBSettings.unregisterOnSharedPreferenceChangeListener(CBSharedPrefListener);
        }
        removeView();
    }

    /**
     * Events are ignored; the service is used only for performGlobalAction and its overlay
     * windows.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }

    @Override
    public void onInterrupt() {

    }

    SharedPreferences.OnSharedPreferenceChangeListener CBSharedPrefListener;
    SharedPreferences CBSettings;
    View.OnTouchListener cbOnTouchListener;
    public int touchPositionY;
    /**
     * Last gesture phase for the bar: it becomes MOVE only after a drag beyond 30 pixels, and
     * ACTION_UP reads it to tell a tap from a drag.
     */
    public int recentAction;
    LinearLayout parentRecent, parentMenu, parentBack;
    LinearLayout.LayoutParams linParams;
    WindowManager.LayoutParams[] spNavParams = new WindowManager.LayoutParams[3];
    /**
     * Drag state for separate buttons: starting window position, starting raw finger position, and
     * the last phase, used like recentAction. One set is shared by all three buttons and reloaded
     * at each ACTION_DOWN for the touched one.
     */
    public int spInitialX,spInitialY,spTouchPositionX,spTouchPositionY,spLastEvent;
    View.OnTouchListener spOnTouchListener;
    /**
     * Backgrounds for separate buttons 0, 1 and 2 in order, each indexed by nav_style like
     * navStyleList; the menu array holds home images for button 1, which performs home.
     */
    int[] recentButton = {R.mipmap.btn_menu,R.mipmap.btn_menu_round,R.mipmap.btn_menu_white, R.mipmap.btn_menu_white_round};
    int[] menuButton = {R.mipmap.btn_home,R.mipmap.btn_home_round, R.mipmap.btn_home_white, R.mipmap.btn_home_white_round};
    int[] backButton = {R.mipmap.btn_back,R.mipmap.btn_back_round, R.mipmap.btn_back_white, R.mipmap.btn_back_white_round};
}
