/*
 * Runs the settings screen that writes the keys the overlay service reads into the default shared
 * preferences. The switch sets navigation_button, the spinner nav_style, the checkbox sep_btn, and
 * a multi-choice dialog sets recent, menu and back. Every write goes through one shared editor and
 * is committed at once, except the dialog's, which wait for its OK button. onStart restores the
 * controls from stored values and shows the permission dialog when PermissionChecker reports it is
 * needed. The screen also loads a banner and an interstitial ad, and on back offers a rating
 * dialog instead of closing.
 */
package com.quarario.root.custombutton;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {
    /**
     * Loaded when the switch is turned on and shown, if ready, when it is turned off.
     */
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    Switch navigationSwitch;
    Spinner navStyleSelector;
    CheckBox sepBtnCb;
    Button sepBtnDiaBtn;
    CompoundButton.OnCheckedChangeListener SwitchListener;
    AdapterView.OnItemSelectedListener navStyleSelectorListener;
    /**
     * A single editor shared by all listeners. The button dialog's puts stay pending until its OK,
     * and cancelling it replaces the editor so that no later commit writes them.
     */
    SharedPreferences.Editor CBSettings;
    SharedPreferences myPreferences;

    Permission permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(MainActivity.this);
        mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ADD_FULL));

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        navigationSwitch = findViewById(R.id.navigation_switch);
        navStyleSelector = findViewById(R.id.navstyle_selector);
        sepBtnCb = findViewById(R.id.sep_btn_cbox_txt);
        sepBtnDiaBtn = findViewById(R.id.sep_btn_dia_btn);
        myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        CBSettings = myPreferences.edit();

        // Writes navigation_button and commits at once, so the service's listener draws or removes
        // the overlay right away. Because onStart calls setChecked, this also runs when a stored
        // true is first restored, committing the same value and loading the ad.
        SwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    CBSettings.putBoolean("navigation_button",true);
                    CBSettings.commit();
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }else if(!isChecked){
                    CBSettings.putBoolean("navigation_button", false);
                    CBSettings.commit();
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
            }
        };
        // Spinner positions are stored as nav_style, which the service uses directly as an index
        // into four-entry arrays, so positions must stay within 0 to 3 and follow the arrays'
        // order.
        navStyleSelectorListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CBSettings.putInt("nav_style",i);
                CBSettings.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        // Extends the dialog's close action so that closing it also finishes this activity.
        permission = new Permission(MainActivity.this) {
            @Override
            public void closeButtonClicked() {
                super.closeButtonClicked();
                MainActivity.this.finish();
            }
        };

        navigationSwitch.setOnCheckedChangeListener(SwitchListener);
        navStyleSelector.setOnItemSelectedListener(navStyleSelectorListener);
        // Checking the box is the only path that installs the chooser button's click handler,
        // through sepButtonActivated(true).
        sepBtnCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    sepButtonActivated(true);
                }else if(!isChecked){
                    sepButtonActivated(false);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restored before the permission check; any selection event this triggers commits the same
        // index back.
        navStyleSelector.setSelection(myPreferences.getInt("nav_style",0));
        // Checked again on every start, so returning from a settings screen opened by the dialog
        // either shows the next missing permission or hides the dialog.
        if (PermissionChecker.isDialogNeed(this)){
            permission.setComponent();
            permission.showDialog();
        }else {
            permission.resetComponent();
            permission.hideDialog();
        }
        // setChecked fires the listeners only when the state changes, so restoring a stored true
        // runs SwitchListener and sepButtonActivated(true), the latter attaching the chooser
        // handler after a restart.
        navigationSwitch.setChecked(myPreferences.getBoolean("navigation_button", false));
        sepBtnCb.setChecked(myPreferences.getBoolean("sep_btn",false));
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle("Rate us...");
        mAlertDialog.setMessage("Thank for use this App...\nIf you are happy with this app " +
                "rate us with five star. Or If you facing any problem please share it with us in " +
                "rating box. We will try Our best to solve your problem");
        mAlertDialog.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // A market URI needs a store app to resolve; without one, startActivity throws
                    // ActivityNotFoundException, which is logged while the dialog simply closes.
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.d("TAG", "No app can open the store page.");
                }
            }
        });
        mAlertDialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();
            }
        });
        mAlertDialog.create();
        mAlertDialog.show();
    }

    /**
     * Shows or hides the button that opens the chooser and commits sep_btn, which switches the
     * service between bar and separate mode while the overlay is on. Turning it off leaves recent,
     * menu and back stored, so they return when it is turned on again.
     */
    public void sepButtonActivated(Boolean status){
        if(status){
            sepBtnDiaBtn.setVisibility(View.VISIBLE);
            CBSettings.putBoolean("sep_btn",true);
            CBSettings.commit();
            // A new handler replaces the old one each time the box is checked. itemChecked is
            // refilled from stored values on every click, so the dialog shows committed state, not
            // earlier uncommitted picks.
            sepBtnDiaBtn.setOnClickListener(new View.OnClickListener() {
                String[] items = {"Recent","Menu","Back"};
                boolean[] itemChecked = new boolean[items.length];
                @Override
                public void onClick(View view) {
                    itemChecked[0] = myPreferences.getBoolean("recent",false);
                    itemChecked[1] = myPreferences.getBoolean("menu",false);
                    itemChecked[2] = myPreferences.getBoolean("back",false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Choose Buttons to Display..");
                    // Index i follows the items order: 0 recent, 1 menu, 2 back. Each tick only
                    // queues a put on the shared editor.
                    builder.setMultiChoiceItems(items, itemChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                            switch (i){
                                case 0:
                                    if(b){
                                        CBSettings.putBoolean("recent",true);
                                    }else if(!b){
                                        CBSettings.putBoolean("recent",false);
                                    }
                                    break;
                                case 1:
                                    if(b){
                                        CBSettings.putBoolean("menu",true);
                                    }else if (!b){
                                        CBSettings.putBoolean("menu",false);
                                    }
                                    break;
                                case 2:
                                    if(b){
                                        CBSettings.putBoolean("back", true);
                                    }else if(!b){
                                        CBSettings.putBoolean("back",false);
                                    }
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Commits all queued picks together; each changed key fires the
                            // service's listener, which rebuilds the separate buttons.
                            CBSettings.commit();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            CBSettings = myPreferences.edit();
                        }
                    });
                    builder.show();
                }
            });
        }else if(!status){
            sepBtnDiaBtn.setVisibility(View.GONE);
            CBSettings.putBoolean("sep_btn", false);
            CBSettings.commit();
        }
    }
}
