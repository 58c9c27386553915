/*
 * Shows a paged permission intro built on the library's base activity, one page per requested
 * permission. permissions() reads boolean extras from the launching intent to choose the pages.
 * When the intro ends, onIntroFinished() notifies a callback held in a static field, which the
 * callback constructor fills and every instance shares, then closes the activity.
 */
package com.lorbetix.mobilecarriers;

import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;

import com.lorbetix.mobilecarrierspro.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityPermission extends com.fastaccess.permission.base.activity.BasePermissionActivity {

    /**
     * Static, so a callback given to one instance is the one every later instance reports to,
     * until another callback constructor call replaces it.
     */
    private static PermissionCallback callback;

    interface PermissionCallback{
        void onFinished();
    }



    @Override
    protected List<com.fastaccess.permission.base.model.PermissionModel> permissions() {
        Intent intent = getIntent();
        List<com.fastaccess.permission.base.model.PermissionModel> permissionModels = new ArrayList<>();
        // Each extra defaults to true, so an intent without extras gets all three pages; an intent
        // with only OVERLAY_ACCESS set to false gets just the phone-state and outgoing-call pages,
        // in that order.
        if(intent.getBooleanExtra("OVERLAY_ACCESS", true))
            permissionModels.add(com.fastaccess.permission.base.model.PermissionModelBuilder.withContext(this).withCanSkip(true).withTitle(getString(R.string.access_overlay)).withPermissionName("android.permission.SYSTEM_ALERT_WINDOW").withMessage(getString(R.string.access_overlay_for_overshowing)).withLayoutColorRes(R.color.md_teal_400).withImageResourceId(R.drawable.ic_layers_24dp).build());
        if (intent.getBooleanExtra("android.permission.READ_PHONE_STATE",true))
            permissionModels.add(com.fastaccess.permission.base.model.PermissionModelBuilder.withContext(this).withCanSkip(true).withTitle(getString(R.string.access_phone)).withPermissionName("android.permission.READ_PHONE_STATE").withMessage(getString(R.string.access_phone_for_correct_work)).withExplanationMessage(getString(R.string.access_phone_description)).withLayoutColorRes(R.color.md_teal_400).withImageResourceId(R.drawable.ic_phone_android_24dp).build());
        if (intent.getBooleanExtra("android.permission.PROCESS_OUTGOING_CALLS",true))
            permissionModels.add(com.fastaccess.permission.base.model.PermissionModelBuilder.withContext(this).withCanSkip(true).withTitle(getString(R.string.process_outgoing_calls)).withPermissionName("android.permission.PROCESS_OUTGOING_CALLS").withMessage(getString(R.string.access_outgoing_calls_description)).withLayoutColorRes(R.color.md_teal_400).withImageResourceId(R.drawable.ic_phone_forwarded_black_24dp).build());
        return permissionModels;
    }

    @Override
    protected ViewPager.PageTransformer pagerTransformer() {
        return null;
    }

    @Override
    protected void permissionIsPermanentlyDenied(String permission) {
        // Only logs; the page flow is left to the base activity.
        Log.e("DANGER", "Permission ( " + permission + " ) is permanentlyDenied and can only be granted via settings screen");
    }

    @Override
    protected void onUserDeclinePermission(String permission) {
        // The logged text is only a hint about requesting the permission again; nothing is
        // requested from here.
        Log.w("Warning", "Permission ( " + permission + " ) is skipped you can request it again by calling doing such\n" +
                        " if (permissionHelper.isExplanationNeeded(permissionName)) {\n" +
                        "        permissionHelper.requestAfterExplanation(permissionName);\n" +
                        "    }\n" +
                        "    if (permissionHelper.isPermissionPermanentlyDenied(permissionName)) {\n" +
                        "        /** read {@link #permissionIsPermanentlyDenied(String)} **/\n" +
                        "    }");
    }

    @Override
    protected int theme() {
        // The theme follows the resource that CarrierUtils picks for this context.
        return CarrierUtils.getThemeResource(this);
    }


    @Override
    protected void onIntroFinished() {
        // The callback is null when no instance was built with the callback constructor, so
        // finishing then just closes the activity.
        if (callback != null){
            callback.onFinished();
        }
        finish();
    }

    @Override
    protected boolean backPressIsEnabled() {
        // Back is disabled, so the intro can only be left through the pages.
        return false;
    }


    public ActivityPermission(PermissionCallback callback) {
        super();
        ActivityPermission.callback = callback;
    }

    public ActivityPermission() {

    }
}
