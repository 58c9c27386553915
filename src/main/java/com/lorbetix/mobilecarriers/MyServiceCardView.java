/*
 * Shows a floating card over other apps, including the lock screen, with the carrier text passed
 * in the start intent, optional contact details, optional Yes/No buttons and a carrier logo.
 * onStartCommand builds the card from preferences (layout width, transparency, colours, fonts,
 * saved offset) and adds it through WindowManager; the static RUNNING flag blocks a second card
 * until finishView clears it. A touch listener closes the card on a tap and, after a long press,
 * lets it be dragged, saving the new offset to preferences. When enabled, MnpCheckTask looks the
 * number up in the background, records results through the content resolver and updates the card's
 * icons and text. It reaches the card only through the static mView, prefs and alpha_float fields
 * it shares with the service.
 */
package com.lorbetix.mobilecarriers;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lorbetix.mobilecarrierspro.R;
import com.google.firebase.crash.FirebaseCrash;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MyServiceCardView extends Service{

    /**
     * Window parameters for the card; because gravity is CENTER, x and y are offsets from the
     * screen centre, and updateView rewrites them while the card is dragged.
     */
    WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    /**
     * Static so the nested static MnpCheckTask can read preferences; reassigned on each accepted
     * start.
     */
    private static SharedPreferences prefs;
    /**
     * The card view; static so MnpCheckTask can edit it after its lookup, and set to null by
     * finishView, which every task UI method checks before touching it.
     */
    private static View mView;
    private static final String TAG = "MyServiceCardView";
    /**
     * Set only after addView succeeds and cleared in finishView, so any start that arrives while a
     * card is shown is ignored.
     */
    private static Boolean RUNNING = false;
    TextView textview;
    /**
     * Background alpha in the 0 to 255 range, derived in onStartCommand from the transparency
     * setting; the default matches a setting of 10.
     */
    private static int alpha_int = 10;
    /**
     * View alpha in the 0 to 1 range, applied to text, buttons, logo and the status icons set by
     * MnpCheckTask.
     */
    private static float alpha_float = 0.9f;
    /**
     * Static, so it keeps its last value when a start carries no INFO string.
     */
    private static boolean move_while_calling = true;
    private Context context;

    /**
     * Builds and shows the card only when an intent is given and no card is on screen; other
     * starts do nothing. START_NOT_STICKY keeps the system from recreating the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && !RUNNING){
            int width;
            context = this;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Bundle bundle = intent.getExtras();
            String information = bundle.getString("INFO");
            boolean call = bundle.getBoolean("CALL");
            final String number = bundle.getString("NUMBER");
            boolean showButtons = bundle.getBoolean("SHOW_BUTTONS");
            boolean IN_BDPN = bundle.getBoolean("IN_BDPN");
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            int layout = R.layout.sticky_card_view;
            width = WindowManager.LayoutParams.WRAP_CONTENT;
            // With diff_set_call on and CALL true, the "_ish" keys choose layout width, logo
            // alignment and saved offset; otherwise the general keys do.
            boolean dif_set = prefs.getBoolean("diff_set_call", false);
            if(dif_set && call){
                if(prefs.getBoolean("full_weight_ish", true)){
                    layout = R.layout.sticky_card_view_match_parent;
                    width = WindowManager.LayoutParams.MATCH_PARENT;
                }
            }
            else {
                if(prefs.getBoolean("full_weight", true)){
                    layout = R.layout.sticky_card_view_match_parent;
                    width = WindowManager.LayoutParams.MATCH_PARENT;
                }
            }
            // Inflated without a parent because the view is attached straight to a window by
            // addView.
            mView = li.inflate(layout, null, false);
            textview = (TextView) mView.findViewById(R.id.message_info);

            if(information != null){
                // The welcome message can always be moved; any other message only when the
                // move_while_calling preference is on (default true).
                move_while_calling = (information.equals(getString(R.string.welcome_message)) || (!information.equals(getString(R.string.welcome_message)) && prefs.getBoolean("move_while_calling", true)));
            }
            int alpha_setting = prefs.getInt("pref_transparency_new", 10);
            // A setting of 10 gives alpha_float 1 - 0.10 = 0.9 and alpha_int (90 × 255) / 100 =
            // 229 by integer division.
            alpha_float = 1 - ((float)alpha_setting/100);
            alpha_int = ((100 - alpha_setting) * 255) / 100;
            // Must run before set_icon, which picks the logo from this TextView's text.
            setTextIntoTv(information, textview, false);
            // Buttons appear when requested, except when separate call settings are on and this is
            // not a call.
            if(showButtons && (!dif_set || (dif_set && call))) {
                mView.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
                final Button iv_yes = (Button) mView.findViewById(R.id.button_yes);
                iv_yes.setAlpha(alpha_float);
                iv_yes.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Yes records proof_call as true, hides the buttons but keeps the card,
                        // and dials NUMBER if one was given; FLAG_ACTIVITY_NEW_TASK is required to
                        // start an activity from a service context.
                        setSharedPrefs(true);
                        mView.findViewById(R.id.layout_buttons).setVisibility(View.GONE);
                        if(number != null && !number.equals("")) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + number));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                });
                final Button iv_no = (Button) mView.findViewById(R.id.button_no);
                iv_no.setAlpha(alpha_float);
                iv_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No records false and stops the service; onDestroy then removes the card.
                        setSharedPrefs(false);
                        stopSelf();
                    }
                });
            }
            CardView cardview = (CardView) mView.findViewById(R.id.sticky_card_view);
            setBackgroundLayout(cardview);
            // Not focusable and not touch-modal, so the keyboard and touches outside the card
            // still reach the app underneath; the last three flags let the card appear over and
            // wake a locked screen.
            final int FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            // TYPE_SYSTEM_ERROR places the card above ordinary windows, and a translucent format
            // lets the alpha values show through.
            mLayoutParams = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, FLAGS, PixelFormat.TRANSLUCENT);
            set_icon(dif_set, call);
            mLayoutParams.gravity = Gravity.CENTER;
            mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            // Half the screen size converts raw screen coordinates into offsets from the centre,
            // matching Gravity.CENTER.
            final int HALF_HEIGHT = metrics.heightPixels/2;
            final int HALF_WIDTH = metrics.widthPixels/2;
            String prmtr_y = "toast_offset_y_new";
            String prmtr_x = "toast_offset_x_new";
            if(dif_set && call){
                prmtr_x = "toast_offset_x_ish_new";
                prmtr_y = "toast_offset_y_ish_new";
            }
            // Offsets are stored as strings because the drag handler saves them with
            // String.valueOf; the default "0" centres the card.
            mLayoutParams.x = Integer.parseInt(prefs.getString(prmtr_x, "0"));
            mLayoutParams.y = Integer.parseInt(prefs.getString(prmtr_y, "0"));
            // Raw touch Y includes the status bar, so half its height is subtracted to keep the
            // card under the finger.
            final int statusBarHeight = getStatusBarHeight();
            mView.findViewById(R.id.sticky_card_view).setOnTouchListener(new View.OnTouchListener() {

                // Card bounds in parent coordinates, recorded at ACTION_DOWN.
                private Rect rect;
                private long startClickTime;
                private static final int MAX_CLICK_DURATION = 500;
                // Becomes true once a hold longer than MAX_CLICK_DURATION turns the gesture into a
                // drag; reset at every ACTION_UP.
                boolean isMoved = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int RawY = (int)event.getRawY();
                    final int RawX = (int)event.getRawX();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            try {
                                // Later, v.getLeft() plus event.getX() gives the touch point in
                                // the same parent coordinates as this rect.
                                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                startClickTime = System.currentTimeMillis();
                            } catch (Exception ex) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_DOWN");
                                FirebaseCrash.report(ex);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            try{
                                // A release without a drag that ends over the card counts as a tap
                                // and closes it, even if the finger moved a little without the
                                // long hold.
                                if ((v != null) && (rect != null) && !isMoved && rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                    setSharedPrefs(false);
                                    stopSelf();
                                }
                                else{
                                    // After a drag, the final position is saved under the same key
                                    // pair that onStartCommand reads, so the next card opens where
                                    // this one was left.
                                    if(move_while_calling && isMoved) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                                        SharedPreferences.Editor editor = settings.edit();
                                        String prmtr_x = "toast_offset_x_new";
                                        String prmtr_y = "toast_offset_y_new";
                                        if(dif_set && call){
                                            prmtr_x = "toast_offset_x_ish_new";
                                            prmtr_y = "toast_offset_y_ish_new";
                                        }
                                        // Same formula as during ACTION_MOVE; for example, with a
                                        // 1920 px screen height and a 48 px status bar, raw Y 1200
                                        // gives 1200 - (960 + 24) = 216.
                                        editor.putString(prmtr_y, String.valueOf(RawY - (HALF_HEIGHT + (statusBarHeight / 2))));
                                        editor.putString(prmtr_x, String.valueOf(RawX - HALF_WIDTH));
                                        editor.apply();
                                    }
                                }
                            }catch (Exception ex) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_UP");
                                FirebaseCrash.report(ex);
                            }
                            finally{
                                // Reset in finally so the next gesture starts as a possible tap,
                                // even if saving threw.
                                isMoved = false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            try{
                                // Dragging starts only after the finger has been down more than
                                // 500 ms and is still over the card; earlier moves are ignored.
                                if(!isMoved) {
                                    long clickDuration = System.currentTimeMillis() - startClickTime;
                                    if ((v != null) && (rect != null) && clickDuration > MAX_CLICK_DURATION && rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                                        isMoved = true;
                                }
                                else {
                                    // While dragging, the card follows the finger with the same
                                    // centre-offset conversion used for the saved position.
                                    if (mView != null && move_while_calling)
                                        updateView(mView, RawY - (HALF_HEIGHT + (statusBarHeight / 2)), RawX - HALF_WIDTH);
                                }
                            }catch (Exception ex) {
                                FirebaseCrash.logcat(Log.ERROR, TAG, "ACTION_MOVE");
                                FirebaseCrash.report(ex);
                            }
                            break;
                    }
                    // Returning true consumes every event, so the card receives the whole gesture.
                    return true;
                }
            });
            try{
                // If adding the window fails, the exception is swallowed, RUNNING stays false, and
                // neither the contact details nor the lookup run.
                mWindowManager.addView(mView, mLayoutParams);
                RUNNING = true;
                // A number already flagged IN_BDPN gets the user_secret marker at once, the same
                // icon MnpCheckTask sets when it detects a change.
                if(IN_BDPN){
                    ImageView iv = (ImageView) mView.findViewById(R.id.mnp_bdpn);
                    iv.setImageDrawable(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_user_secret).color(Color.BLACK).sizeDp(16));
                }
                // Both run only after the card is on screen; check_for_mnp may start a task that
                // edits this view later.
                additional_info_card_view(number);
                check_for_mnp(number, information, call, IN_BDPN);
            }catch (Exception ignored){
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Moves the card to the centre offsets x and y; relies on mLayoutParams and mWindowManager
     * having been set by onStartCommand.
     */
    public void updateView(View view, Integer y, Integer x) {
        mLayoutParams.x = x;
        mLayoutParams.y = y;
        mWindowManager.updateViewLayout(view, mLayoutParams);
    }

    /**
     * Scales a base logo of 67 × 42 dp by the pref_icon_size percentage and converts it to pixels:
     * at 85 % and density 2.0 the width is 67 × 0.85 × 2 = 113.9, truncated to 113 px, and the
     * height is 42 × 0.85 × 2 = 71.4, truncated to 71 px. Nothing changes when the icon preference
     * is off or the text maps to R.drawable.empty.
     */
    private void set_icon(boolean dif_set, boolean call) {
        if (prefs.getBoolean("icon_available", true)) {
            ImageView imageView = (ImageView) mView.findViewById(R.id.icon_carrier);
            int logo = Functions.returnIconCarrier((String) textview.getText(), context);
            if (logo != R.drawable.empty) {
                imageView.setBackgroundResource(logo);
                float height_100 = Float.parseFloat("42");
                float width_100 = Float.parseFloat("67");
                height_100 = height_100 * ((float)prefs.getInt("pref_icon_size", 85))/100;
                width_100 = width_100 * ((float)prefs.getInt("pref_icon_size", 85))/100;
                float scale = getResources().getDisplayMetrics().density;
                int dpWidthInPx = (int) (width_100 * scale);
                int dpHeightInPx = (int) (height_100 * scale);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpWidthInPx, dpHeightInPx);
                // The logo is centred; in the wrap-content layout (width preference off) it is
                // also pinned to the parent's left edge.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                if(dif_set && call) {
                    if (!prefs.getBoolean("full_weight_ish", true))
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                }
                else{
                    if (!prefs.getBoolean("full_weight", true))
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                }
                // setMargins takes pixels, so this 5 px margin does not scale with density.
                layoutParams.setMargins(5,0,0,0);
                imageView.setLayoutParams(layoutParams);
                imageView.setAlpha(alpha_float);
            }
        }
    }

    /**
     * Returns the platform status_bar_height dimension in pixels, or 0 when the resource id is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * With a missing or empty number, the map is filled with the field labels themselves, so every selected
     * field shows its own name. Each field is shown only if its label is in the "fields" set and
     * the map holds a value for it.
     */
    private void additional_info_card_view(String number){
        // Nothing changes unless add_info is on and a fields set has been saved; the set holds
        // localized label strings, which is why each check compares against getString.
        if(prefs.getBoolean("add_info", false)) {
            Set<String> fields = prefs.getStringSet("fields", null);
            if (fields != null) {
                HashMap<String, Object> m;
                if(number == null || number.equals("")){
                    m = new HashMap<>();
                    m.put("NAME", getString(R.string.FIO));
                    m.put("NICKNAME", getString(R.string.nickname));
                    m.put("NUMBER", getString(R.string.tlf_number));
                    m.put("ORGANIZATION", getString(R.string.organization));
                    m.put("POSITION", getString(R.string.position));
                    m.put("NOTE", getString(R.string.note));
                }
                else {
                    // The map from Functions.contactInfo is read under the keys NAME, NICKNAME,
                    // NUMBER, TYPE, ORGANIZATION, POSITION and NOTE.
                    m = Functions.contactInfo(number, context);
                }
                boolean fio = false;
                // The name is also hidden when the map holds the NO_CONTACT_INFORMATION marker.
                if(fields.contains(getString(R.string.FIO)) && m.get("NAME") != null && !m.get("NAME").equals("NO_CONTACT_INFORMATION")){
                    fio = true;
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_name);
                    tv.setVisibility(View.VISIBLE);
                    setTextIntoTv(m.get("NAME").toString(), tv, true);
                }
                else{
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_name);
                    tv.setVisibility(View.GONE);
                }
                boolean nick = false;
                if(fields.contains(getString(R.string.nickname)) && m.get("NICKNAME") != null){
                    nick = true;
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_nickname);
                    tv.setVisibility(View.VISIBLE);
                    setTextIntoTv(m.get("NICKNAME").toString(), tv, true);
                }
                else{
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_nickname);
                    tv.setVisibility(View.GONE);
                }
                boolean num = false;
                if(fields.contains(getString(R.string.tlf_number)) && m.get("NUMBER") != null){
                    num = true;
                    mView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_number);
                    tv.setVisibility(View.VISIBLE);
                    String text = m.get("NUMBER").toString();
                    // When a TYPE entry exists, it precedes the number, separated by a space.
                    if(m.get("TYPE") != null)
                        text = m.get("TYPE").toString() + " " + m.get("NUMBER").toString();
                    setTextIntoTv(text, tv, true);
                }
                else{
                    TextView tv = (TextView)mView.findViewById(R.id.cardview_number);
                    tv.setVisibility(View.GONE);
                }
                // The header block is hidden only when none of name, nickname or number is shown;
                // the body block below follows the same rule for its three fields.
                if(!fio && !nick && !num){
                    mView.findViewById(R.id.rl_header).setVisibility(View.GONE);
                }
                boolean company = false;
                TextView tv_company = (TextView)mView.findViewById(R.id.cardview_organization);
                // Organization, position and note also need a non-empty string, whereas name and
                // nickname only need a non-null value.
                if(fields.contains(getString(R.string.organization)) && m.get("ORGANIZATION") != null && !m.get("ORGANIZATION").toString().equals("")){
                    company = true;
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    tv_company.setVisibility(View.VISIBLE);
                    setTextIntoTv(m.get("ORGANIZATION").toString(), tv_company, true);
                }
                else{
                    tv_company.setVisibility(View.GONE);
                }
                boolean position = false;
                TextView tv_position = (TextView)mView.findViewById(R.id.cardview_position);
                if(fields.contains(getString(R.string.position)) && m.get("POSITION") != null && !m.get("POSITION").toString().equals("")){
                    position = true;
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    tv_position.setVisibility(View.VISIBLE);
                    setTextIntoTv(m.get("POSITION").toString(), tv_position, true);
                }
                else{
                    tv_position.setVisibility(View.GONE);
                }
                boolean note = false;
                TextView tv_note = (TextView)mView.findViewById(R.id.cardview_note);
                if(fields.contains(getString(R.string.note)) && m.get("NOTE") != null && !m.get("NOTE").toString().equals("")){
                    note = true;
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                    tv_note.setVisibility(View.VISIBLE);
                    setTextIntoTv(m.get("NOTE").toString(), tv_note, true);
                }
                else{
                    tv_note.setVisibility(View.GONE);
                }
                if(!company && !position && !note)
                    mView.findViewById(R.id.rl_body_add).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses color_2's RGB channels with its alpha replaced by alpha_int, so transparency comes only
     * from the preference; for example, 0xFF336699 with a setting of 10 gives argb(229, 51, 102,
     * 153). The card's view alpha is set as well, so both apply.
     */
    private void setBackgroundLayout(CardView cardview) {
        if(prefs.getBoolean("background_available", true)){
            int r,g,b;
            int color;
            color = prefs.getInt("color_2", Color.WHITE);
            r = (color >> 16) & 0xFF;
            g = (color >>  8) & 0xFF;
            b = (color >>  0) & 0xFF;
            cardview.setCardBackgroundColor(Color.argb(alpha_int, r, g, b));
            cardview.setAlpha(alpha_float);
        }
        else {
            cardview.setCardBackgroundColor(Color.TRANSPARENT);
            // With the background off, the card is transparent and has no shadow, so only text and
            // icons show.
            cardview.setCardElevation(0);
        }
    }

    /**
     * When add_text is true and diff_set_add_text is on, the "_add" variants of the colour, size
     * and style keys are read, so contact details can be styled apart from the carrier line.
     */
    private void setTextIntoTv(String information, TextView textview, boolean add_text) {
        String add = "";
        if(prefs.getBoolean("diff_set_add_text", false) && add_text)
            add = "_add";
        int r,g,b;
        // Only the RGB channels of the stored colour are kept; text transparency comes from
        // alpha_float instead.
        int colorFromPrefs = prefs.getInt("color" + add, Color.BLACK);
        r = (colorFromPrefs >> 16) & 0xFF;
        g = (colorFromPrefs >>  8) & 0xFF;
        b = (colorFromPrefs >>  0) & 0xFF;
        textview.setTextColor(Color.rgb(r, g, b));
        textview.setAlpha(alpha_float);
        float fSize = 16;
        String size_cur = prefs.getString("pref_size_msg" + add, "16");
        // An empty stored size keeps the default of 16 sp.
        if (size_cur.length() > 0) {
            fSize = Float.parseFloat(size_cur);
        }
        textview.setTextSize(fSize);
        String style_of_font = prefs.getString("pref_style_msg" + add, getString(R.string.font_normal));
        int typeface_style = Typeface.NORMAL;
        // NORMAL is 0, BOLD is 1 and ITALIC is 2, so a style naming both bold and italics adds up
        // to 3, which is BOLD_ITALIC.
        if(style_of_font.contains(getString(R.string.font_bold)))
            typeface_style = typeface_style + Typeface.BOLD;
        if(style_of_font.contains(getString(R.string.font_italics)))
            typeface_style = typeface_style + Typeface.ITALIC;
        textview.setTypeface(null, typeface_style);
        // A second line made only of whitespace is dropped: "A\r\n  " splits into "A" and "  " and
        // shows "A". A text ending in a bare "\r\n" splits into one item, because split discards
        // trailing empty strings, so it is shown unchanged.
        if(information != null && information.contains("\r\n")){
            String [] items = information.split("\r\n");
            if(items.length == 2 && items[1].trim().equals("")){
                information = items[0];
            }
        }
        textview.setText(information);
    }

    /**
     * Clearing mView makes a still-running MnpCheckTask skip its UI updates; RUNNING is cleared in
     * finally so a new card can be shown even if removal throws.
     */
    public void finishView(){
        try {
            if (mView != null) {
                ((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(mView);
                mView = null;
            }
        }finally {
            RUNNING = false;
        }
    }

    /**
     * Every destroy resets proof_call to false before removing the card, so the true value written
     * by Yes lasts only while the service runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setSharedPrefs(false);
        finishView();
    }

    /**
     * Writes proof_call in the PREFERENCE file only when it differs from the stored value.
     */
    private void setSharedPrefs(boolean flag) {
        if(flag != getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("proof_call", false))
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("proof_call", flag).apply();
    }

    /**
     * Starts a lookup only when check_mnp_auto is on, this is a call, Functions.ret gives 12
     * characters starting with "+79", and the information has two lines, which are passed on as
     * the displayed carrier and region. With limit -1, split keeps an empty second line, so
     * items[1] exists whenever the text contains "\r\n".
     */
    private void check_for_mnp(String number, String information, boolean call, boolean IN_BDPN){
        if(prefs.getBoolean("check_mnp_auto", false)) {
            String retNumber = Functions.ret(number);
            if(call && number != null && retNumber.length() == 12 && retNumber.startsWith("+79") && information.contains("\r\n")){
                String[] items = information.split("\r\n", -1);
                MnpCheckTask asyncTask = new MnpCheckTask(retNumber, IN_BDPN, items[0], items[1]);
                asyncTask.execute();
            }
        }
    }

    /**
     * Runs one number check off the main thread and reports it on the card: onPreExecute shows a
     * searching icon, doInBackground writes to the content provider and sets state flags, and
     * onPostExecute turns those flags into icons and, for a fresh mismatch, new carrier text.
     * Being static, it reaches the card only through the outer static fields.
     */
    private static class MnpCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only when a first-time lookup disagrees with the displayed carrier, and read by
         * onPostExecute when change_data is set.
         */
        private String carrier = "";
        private String region = "";
        private String number;
        private boolean spy;
        private boolean IN_BDPN;
        /**
         * Outcome flags written on the background thread and read in onPostExecute; onPreExecute
         * clears them before each run.
         */
        private boolean checked;
        private boolean change_data;
        private boolean error;
        private boolean cached_data;
        private String displayed_carrier;
        private String displayed_region;

        MnpCheckTask(String _number, boolean _IN_BDPN, String _displayed_carrier, String _displayed_region){
            number = _number;
            IN_BDPN = _IN_BDPN;
            displayed_carrier = _displayed_carrier;
            displayed_region = _displayed_region;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A number already flagged IN_BDPN skips the lookup and is reported as spy with cached
            // data.
            if (!IN_BDPN) {
                Cursor cursor = null;
                boolean inUnmigratedNumbers = false;
                Date savedDate = null;
                try {
                    String[] projection = {"date"};
                    // Numbers are stored without the leading "+" that number always carries here;
                    // the query reads the date of the last check that found no change.
                    cursor = ApplicationContext.getAppContext().getContentResolver().query(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, projection, "[number] = (?)", new String[]{number.substring(1)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String dateOfChecking = cursor.getString(cursor.getColumnIndex("date"));
                        try {
                            // An unparsable date leaves inUnmigratedNumbers false, so the number
                            // is handled like a first-time one.
                            savedDate = Functions.FulldateFormat.parse(dateOfChecking);
                            inUnmigratedNumbers = true;
                        } catch (ParseException ignored) {
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (inUnmigratedNumbers) {
                    Date nowDate = new Date();
                    // Counts whole days by integer division: 7.5 days gives 7, which is not above
                    // 7, so the stored result is still used; the lookup repeats only from 8 full
                    // days on.
                    if ((nowDate.getTime() - savedDate.getTime()) / (24 * 60 * 60 * 1000) > 7) {
                        Map<String, Object> input = new HashMap<>();
                        input.put("NUMBER", number);
                        input.put("CONTEXT", ApplicationContext.getAppContext());
                        // The thread is started and joined at once, so this background thread
                        // waits for its result; an interrupt skips the wait, and getResult is read
                        // as it then stands.
                        Media24Thread getInfoThread = new Media24Thread(input);
                        getInfoThread.start();
                        try {
                            getInfoThread.join();
                        } catch (InterruptedException ignored) {
                        }
                        CarrierUtils.ContactState lookupResult = getInfoThread.getResult();
                        // An empty title or the unknown string counts as a failed lookup and sets
                        // error.
                        if (!lookupResult.getTitle().equals("") && !lookupResult.getTitle().equals(ApplicationContext.getAppContext().getString(R.string.unknown))) {
                            // When isEnabled is false, the number stays in the unmigrated table
                            // and only its date is refreshed.
                            if (lookupResult.isEnabled()) {
                                // The match is case-insensitive containment: the displayed carrier
                                // must contain the looked-up title. On a match, the stored date is
                                // refreshed, so the next check waits another week.
                                if (displayed_carrier.toLowerCase(Locale.getDefault()).contains(lookupResult.getTitle().toLowerCase(Locale.getDefault())))
                                    updateUnmigratedNumber(number.substring(1));
                                else {
                                    // On a mismatch, the number moves from the unmigrated table to
                                    // the MNP table, named after the matching contact or the
                                    // default name; in this branch only the spy icon is set, and
                                    // the card text stays as it is.
                                    ApplicationContext.getAppContext().getContentResolver().delete(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, "[number] = (?)", new String[]{number.substring(1)});
                                    String name = ApplicationContext.getAppContext().getString(R.string.neizvestno);
                                    String contact_name = Functions.contactExists(number, ApplicationContext.getAppContext());
                                    if (!contact_name.equals("NO_CONTACT_INFORMATION"))
                                        name = contact_name;
                                    ContentValues values = new ContentValues();
                                    values.put("name", name);
                                    values.put("number", number.substring(1));
                                    values.put("carrier", lookupResult.getTitle());
                                    values.put("region", lookupResult.getSubtitle());
                                    ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
                                    spy = true;
                                }
                            } else
                                updateUnmigratedNumber(number.substring(1));
                            checked = true;
                        } else
                            error = true;
                    } else
                        cached_data = true;
                } else {
                    // A number with no usable stored row goes through the same lookup but inserts
                    // rather than updates its unmigrated row, and a mismatch also rewrites the
                    // card.
                    Map<String, Object> input = new HashMap<>();
                    input.put("NUMBER", number);
                    input.put("CONTEXT", ApplicationContext.getAppContext());
                    Media24Thread getInfoThread = new Media24Thread(input);
                    getInfoThread.start();
                    try {
                        getInfoThread.join();
                    } catch (InterruptedException ignored) {
                    }
                    CarrierUtils.ContactState lookupResult = getInfoThread.getResult();
                    if (!lookupResult.getTitle().equals("") && !lookupResult.getTitle().equals(ApplicationContext.getAppContext().getString(R.string.unknown))) {
                        if (lookupResult.isEnabled()) {
                            if (displayed_carrier.toLowerCase(Locale.getDefault()).contains(lookupResult.getTitle().toLowerCase(Locale.getDefault())))
                                insertUnmigratedNumber(number.substring(1));
                            else {
                                String name = ApplicationContext.getAppContext().getString(R.string.neizvestno);
                                String contact_name = Functions.contactExists(number, ApplicationContext.getAppContext());
                                if (!contact_name.equals("NO_CONTACT_INFORMATION"))
                                    name = contact_name;
                                ContentValues values = new ContentValues();
                                values.put("name", name);
                                values.put("number", number.substring(1));
                                values.put("carrier", lookupResult.getTitle());
                                // Carrier and region are taken from the lookup, and the card is
                                // then rewritten with both.
                                values.put("region", lookupResult.getSubtitle());
                                ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_MNP, values);
                                change_data = true;
                                carrier = lookupResult.getTitle();
                                region = lookupResult.getSubtitle();
                                spy = true;
                            }
                        } else
                            insertUnmigratedNumber(number.substring(1));
                        checked = true;
                    } else
                        error = true;
                }
            } else {
                spy = true;
                cached_data = true;
            }
            return null;
        }

        /**
         * Stamps the current date on the existing row for num, which restarts the seven-day
         * interval.
         */
        private void updateUnmigratedNumber(String num) {
            ContentValues values = new ContentValues();
            values.put("number", num);
            values.put("date", Functions.FulldateFormat.format(new Date()));
            ApplicationContext.getAppContext().getContentResolver().update(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values, "[number] = (?)", new String[]{num});
        }

        /**
         * Adds a row dated today; reached only for numbers that had no usable stored row.
         */
        private void insertUnmigratedNumber(String num) {
            ContentValues values = new ContentValues();
            values.put("number", num);
            values.put("date", Functions.FulldateFormat.format(new Date()));
            ApplicationContext.getAppContext().getContentResolver().insert(CarriersDescriptor.def.CONTENT_URI_UNMIGRATED_NUMBERS, values);
        }

        /**
         * Replaces the card text with carrier and region on two lines, and the logo with the one
         * for the new carrier when icons are enabled.
         */
        private void update_carrier_info(String carrier, String region) {
            if (mView != null) {
                TextView textview = (TextView) mView.findViewById(R.id.message_info);
                textview.setText(carrier + "\r\n" + region);
                if (prefs.getBoolean("icon_available", true)) {
                    ImageView imageView = (ImageView) mView.findViewById(R.id.icon_carrier);
                    imageView.setBackgroundResource(Functions.returnIconCarrier(carrier, ApplicationContext.getAppContext()));
                    imageView.setAlpha(alpha_float);
                }
            }
        }

        /**
         * Fills the same mnp_bdpn slot that onStartCommand uses for IN_BDPN numbers, but sized
         * with Functions.DP_IN_ACTION_BAR instead of 16.
         */
        private void set_spy(){
            if (mView != null) {
                ImageView iv = (ImageView) mView.findViewById(R.id.mnp_bdpn);
                iv.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext()).icon(FontAwesome.Icon.faw_user_secret).color(Color.BLACK).sizeDp(Functions.DP_IN_ACTION_BAR));
                iv.setAlpha(alpha_float);
            }
        }

        /**
         * set_checked, set_cached_data, set_checking and set_error all share the
         * mnp_completed_icon slot, so each replaces the previous icon.
         */
        private void set_checked(){
            if (mView != null) {
                ImageView iv = (ImageView) mView.findViewById(R.id.mnp_completed_icon);
                iv.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext()).icon(GoogleMaterial.Icon.gmd_check).color(Color.BLACK).sizeDp(16));
                iv.setAlpha(alpha_float);
            }
        }

        private void set_cached_data(){
            if (mView != null) {
                ImageView iv = (ImageView) mView.findViewById(R.id.mnp_completed_icon);
                iv.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext()).icon(GoogleMaterial.Icon.gmd_cloud_done).color(Color.BLACK).sizeDp(16));
                iv.setAlpha(alpha_float);
            }
        }

        private void set_checking(){
            if (mView != null) {
                ImageView iv = (ImageView) mView.findViewById(R.id.mnp_completed_icon);
                iv.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext()).icon(GoogleMaterial.Icon.gmd_find_replace).color(Color.BLACK).sizeDp(16));
                iv.setAlpha(alpha_float);
            }
        }

        private void set_error(){
            if (mView != null) {
                ImageView iv = (ImageView) mView.findViewById(R.id.mnp_completed_icon);
                iv.setImageDrawable(new IconicsDrawable(ApplicationContext.getAppContext()).icon(GoogleMaterial.Icon.gmd_error_outline).color(Color.BLACK).sizeDp(16));
                iv.setAlpha(alpha_float);
            }
        }

        @Override
        protected void onPreExecute() {
            spy = false;
            checked = false;
            error = false;
            cached_data = false;
            change_data = false;
            set_checking();
        }

        @Override
        protected void onPostExecute(Void param) {
            if (change_data)
                update_carrier_info(carrier, region);
            if (spy)
                set_spy();
            if (checked)
                set_checked();
            if (error)
                set_error();
            if(cached_data)
                set_cached_data();
        }
    }
}
