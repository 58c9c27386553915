package com.lorbetix.mobilecarriers;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.lorbetix.mobilecarrierspro.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityPermission extends com.fastaccess.permission.base.a.a_2 {

    /**
     * Static, so an instance built by the no-arg constructor still sees the callback set earlier
     * by the other constructor. Each new callback replaces it for every instance.
     */
    private static PermissionCallback callback;

    interface PermissionCallback{
        void onFinished();
    }



    @Override
    protected List<com.fastaccess.permission.base.e.a_2> l() {
        Intent intent = getIntent();
        List<com.fastaccess.permission.base.e.a_2> arrayList = new ArrayList<>();
        // Each extra defaults to true, so an intent without extras lists all three entries. Only
        // an explicit false drops one. The list keeps the order of these checks.
        if(intent.getBooleanExtra("OVERLAY_ACCESS", true))
            arrayList.add(com.fastaccess.permission.base.e.b.a(this).a(true).d(getString(R.string.access_overlay)).a("android.permission.SYSTEM_ALERT_WINDOW").c(getString(R.string.access_overlay_for_overshowing)).b(R.color.md_teal_400).a(R.drawable.ic_layers_24dp).a());
        if (intent.getBooleanExtra("android.permission.READ_PHONE_STATE",true))
            arrayList.add(com.fastaccess.permission.base.e.b.a(this).a(true).d(getString(R.string.access_phone)).a("android.permission.READ_PHONE_STATE").c(getString(R.string.access_phone_for_correct_work)).b(getString(R.string.access_phone_description)).b(R.color.md_teal_400).a(R.drawable.ic_phone_android_24dp).a());
        if (intent.getBooleanExtra("android.permission.PROCESS_OUTGOING_CALLS",true))
            arrayList.add(com.fastaccess.permission.base.e.b.a(this).a(true).d(getString(R.string.process_outgoing_calls)).a("android.permission.PROCESS_OUTGOING_CALLS").c(getString(R.string.access_outgoing_calls_description)).b(R.color.md_teal_400).a(R.drawable.ic_phone_forwarded_black_24dp).a());
        return arrayList;
    }

    @Override
    protected ViewPager.g o() {
        return null;
    }

    @Override
    protected void a(String permission) {
        Log.e("DANGER", "Permission ( " + permission + " ) is permanentlyDenied and can only be granted via settings screen");
    }

    @Override
    protected void b(String permission) {
        Log.w("Warning", "Permission ( " + permission + " ) is skipped you can request it again by calling doing such\n" +
                        " if (permissionHelper.isExplanationNeeded(permissionName)) {\n" +
                        "        permissionHelper.requestAfterExplanation(permissionName);\n" +
                        "    }\n" +
                        "    if (permissionHelper.isPermissionPermanentlyDenied(permissionName)) {\n" +
                        "        /** read {@link #permissionIsPermanentlyDenied(String)} **/\n" +
                        "    }");
    }

    @Override
    protected int m() {
        return Utils.getThemeId(this);
    }


    @Override
    protected void n() {
        // Null if the callback constructor never ran; the activity then just closes.
        if (callback != null){
            callback.onFinished();
        }
        // Runs after the callback, so the listener is told before the activity closes.
        finish();
    }

    @Override
    protected boolean p() {
        return false;
    }


    public ActivityPermission(PermissionCallback callback) {
        super();
        ActivityPermission.callback = callback;
    }

    /**
     * Leaves the shared callback as it is.
     */
    public ActivityPermission() {

    }
}
