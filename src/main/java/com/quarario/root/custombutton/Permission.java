/*
 * Wraps a permission dialog that cannot be cancelled. Its buttons open system settings for drawing
 * over other apps and for accessibility services, and a third closes it. setComponent fills the
 * dialog in for the first missing permission, overlay before accessibility, and resetComponent
 * blanks it; callers pair these with showDialog and hideDialog. closeButtonClicked is the hook a
 * subclass can extend, and its base action only hides the dialog.
 */
package com.quarario.root.custombutton;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Permission implements View.OnClickListener {
    Dialog dialog;
    TextView heading, headingDescription;
    Button accServiceSwitch, drawOverlaySwitch, closeButton;
    Context context;

    Permission(Context context){
        this.context = context;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.permission_dialog);
        // Back presses and outside touches leave it up, so only the close button or hideDialog
        // dismisses it.
        dialog.setCancelable(false);
        heading = dialog.findViewById(R.id.heading);
        headingDescription = dialog.findViewById(R.id.heading_description);
        accServiceSwitch = dialog.findViewById(R.id.accservice_switch);
        drawOverlaySwitch = dialog.findViewById(R.id.drawoverlay_switch);
        closeButton = dialog.findViewById(R.id.btn_close);



        accServiceSwitch.setOnClickListener(this);
        drawOverlaySwitch.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accservice_switch:
                // NEW_TASK is needed when context is not an Activity; NO_HISTORY keeps the
                // settings screen out of the back stack once the user leaves it.
                context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.drawoverlay_switch:
                // The package URI opens this app's own overlay permission page instead of the full
                // list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:"+ context.getPackageName()))
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case  R.id.btn_close:
                closeButtonClicked();
                break;
        }
    }

    /**
     * Shows one prompt at a time, overlay first. When both checks pass it changes nothing, so
     * callers run it only when the dialog is needed.
     */
    public void setComponent(){
        if(!PermissionChecker.isDrawOverlayOn(context)){
            heading.setText(R.string.heading_drawOverlay);
            headingDescription.setText(R.string.header_description_for_drawOverlay);
            drawOverlaySwitch.setVisibility(View.VISIBLE);
            drawOverlaySwitch.setText(R.string.drawOverlay_button);
        }else if (!PermissionChecker.isAccSetOn(context)){
            drawOverlaySwitch.setVisibility(View.GONE);
            heading.setText(R.string.heading_accService);
            headingDescription.setText(R.string.header_description_for_accessibilityService);
            accServiceSwitch.setVisibility(View.VISIBLE);
            accServiceSwitch.setText(R.string.accService_button);
        }
    }

    /**
     * Clears every text and hides both buttons, so a later setComponent starts from an empty
     * dialog.
     */
    public void resetComponent(){
        heading.setText("");
        headingDescription.setText("");
        drawOverlaySwitch.setText("");
        accServiceSwitch.setText("");
        drawOverlaySwitch.setVisibility(View.GONE);
        accServiceSwitch.setVisibility(View.GONE);
    }

    public void closeButtonClicked() {
        hideDialog();
    }

    public void showDialog(){
        dialog.show();
    }

    /**
     * dismiss detaches the window but keeps the dialog instance, so onStart can show it again.
     */
    public void hideDialog(){
        dialog.dismiss();
    }
}
