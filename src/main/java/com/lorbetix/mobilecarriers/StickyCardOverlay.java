/*
 * Shows a floating card above other apps and the lock screen, holding a carrier message, optional
 * contact details, a carrier icon and, for calls, call and dismiss buttons, all styled from
 * SharedPreferences. State lives in static fields shared by show, dismiss, updateOffsetY and the
 * nested lookup task, so at most one card exists at a time. show inflates the card, styles it,
 * builds the window parameters, installs touch handling, adds the window, then fills contact
 * fields and may start NumberLookupTask. That task queries content providers in the background and
 * then redraws status icons on whatever card is still shown. Dragging saves a vertical offset to
 * preferences, and a tap dismisses the card.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.lorbetix.mobilecarrierspro.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.core.content.ContextCompat;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * The object from getInstance carries no instance fields, so every call works on the same static
 * card state whichever reference is used.
 */
public class StickyCardOverlay {

    /**
     * Must stay volatile so the double-checked locking in getInstance never hands out a
     * half-built instance.
     */
    private static volatile StickyCardOverlay instance = null;

    /**
     * Non-null exactly while a card is inflated. show returns early while it is set, and dismiss
     * clears it so the next show can inflate again.
     */
    private static View mRootView = null;
    /**
     * Both are written on every show and read by updateOffsetY, so a drag always moves the window
     * added most recently.
     */
    private static WindowManager wm;
    private static WindowManager.LayoutParams params;


    /**
     * Kept so applyCarrierIcon can read back the text that applyTextStyle placed in the main
     * message view.
     */
    private static TextView messageView;

    /**
     * Recomputed only when show gets a non-null message; with a null message the value from the
     * previous show carries over.
     */
    private static boolean moveEnabled = true;
    /**
     * Alpha on the 0 to 255 scale for the card background colour, derived in show from the
     * transparency percentage.
     */
    private static int backTransparency = 10;
    /**
     * Alpha on the 0 to 1 scale, applied by setAlpha to text, buttons, the card and icons,
     * including the icons the lookup task draws later.
     */
    private static float viewTransparency = 0.9f;

    /**
     * Throws when an instance already exists, so a second object can only appear before
     * getInstance has stored the first.
     */
    private StickyCardOverlay() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both passed the outer check from each building one.
     */
    public static StickyCardOverlay getInstance() {
        if (instance == null) {
            synchronized (StickyCardOverlay.class) {
                if (instance == null) {
                    instance = new StickyCardOverlay();
                }
            }
        }
        return instance;
    }

    /**
     * Looks the platform dimension up by name, and getIdentifier returns 0 when it is absent, in
     * which case the height stays 0. The result is in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A no-op when no card is shown, so the tap handler and the dismiss button can both reach it
     * safely. It uses the WindowManager of the given context, not the static wm.
     */
    public void dismiss(Context context) {
        if (mRootView != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) wm.removeView(mRootView);
            // Cleared even if the WindowManager was unavailable, so show is never blocked for
            // good.
            mRootView = null;
        }
    }

    /**
     * isCall selects the call-specific keys when diff_set_call is on, onCall governs the buttons,
     * and tlfNumber feeds the call button, contact fields and lookup. forceMnpCheck draws the user
     * icon at once and makes the lookup skip its queries.
     */
    public void show(final Context context, final SharedPreferences preferences, String message, boolean isCall,
                       final String tlfNumber, boolean forceMnpCheck, final boolean onCall) {

        // One card at a time: a show while a card is visible is dropped, not queued, and the shown
        // card keeps its content.
        if(mRootView!=null) return;

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater nothing is shown and mRootView stays null, so a later show can try
        // again.
        if (null == layoutInflater) return;

        // Defaults are the wrap-content layout and width; a full-width key switches both together
        // so the layout and the window width agree.
        int layout = R.layout.sticky_card_view;
        int width = WindowManager.LayoutParams.WRAP_CONTENT;

        // When diff_set_call is on, call cards use their own "_ish" keys for width and vertical
        // offset.
        boolean separateCallSettings = preferences.getBoolean("diff_set_call", false);

        if(separateCallSettings && isCall) {
            if (preferences.getBoolean("full_weight_ish", false)) {
                layout = R.layout.sticky_card_view_match_parent;
                width = WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
        else{
            if (preferences.getBoolean("full_weight", false)) {
                layout = R.layout.sticky_card_view_match_parent;
                width = WindowManager.LayoutParams.MATCH_PARENT;
            }
        }

        // Inflated without a parent; addView below makes the window its parent.
        mRootView = layoutInflater.inflate(layout, null, false);

        messageView = mRootView.findViewById(R.id.message_info);

        // The welcome message is always movable. Any other message is movable only when
        // move_while_calling is on, which defaults to true.
        if(message!=null) moveEnabled = message.equals(context.getString(R.string.welcome_message)) ||
                !message.equals(context.getString(R.string.welcome_message)) && preferences.getBoolean("move_while_calling", true);

        // Stored as a percentage, 10 by default. For 10 the next two lines give viewTransparency
        // 0.9 and backTransparency 90 * 255 / 100 = 229, the integer division dropping the .5.
        int transparency = preferences.getInt("pref_transparency_new", 10);

        viewTransparency = 1 - ((float)transparency/100);
        backTransparency = (100 - transparency) * 255 / 100;

        // forAddParams is false, so the main message always uses the general style keys, never the
        // "_add" ones.
        applyTextStyle(context, preferences, message, messageView, false);

        // Call/dismiss buttons appear for calls. When separate call settings are on, they appear
        // only if isCall is also set.
        if(onCall && (!separateCallSettings || (separateCallSettings && isCall))) {

            // The button row is hidden in the layout by default and revealed only on this path.
            mRootView.findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);

            Button button_yes = mRootView.findViewById(R.id.button_yes);
            button_yes.setAlpha(viewTransparency);
            button_yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Hides the buttons before dialing, so the row is gone whether or not the call
                    // goes ahead.
                    mRootView.findViewById(R.id.layout_buttons).setVisibility(View.GONE);

                    // With an empty number the tap only hides the buttons.
                    if (!TextUtils.isEmpty(tlfNumber)) {
                        // All three permissions must be granted. If any one is missing a toast is
                        // shown and no call is made.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                            // proof_call is set before the dial intent starts, so it is already
                            // stored when the call begins.
                            setProofCall(preferences, true);
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + tlfNumber));
                            // NEW_TASK is needed because the context passed to show is not
                            // required to be an Activity.
                            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(callIntent);
                        } else
                            Toast.makeText(context, context.getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button button_no = mRootView.findViewById(R.id.button_no);
            button_no.setAlpha(viewTransparency);
            button_no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The finally block clears the ReceiverHandleCall flag and proof_call even
                    // when dismiss throws.
                    try {
                        dismiss(context);
                    } finally {
                        ReceiverHandleCall.setActive(false);
                        setProofCall(preferences, false);
                    }
                }
            });
        }

        // Must run after the transparency values are computed above, since the background alpha
        // and card alpha come from them.
        CardView cardView = mRootView.findViewById(R.id.sticky_card_view);
        applyCardBackground(preferences, cardView);

        // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_SYSTEM_ERROR, and both branches share the same flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    width, WindowManager.LayoutParams.WRAP_CONTENT,
                    //Устанавливаем тип окна
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    //чтобы окно не присваивало себе фокус
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    //чтобы пользователь мог кликать вне границ окна
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    //показываем окно поверх экрана блокировки
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            params = new WindowManager.LayoutParams(
                    width, WindowManager.LayoutParams.WRAP_CONTENT,
                    //Устанавливаем тип окна
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    //чтобы окно не присваивало себе фокус
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    //чтобы пользователь мог кликать вне границ окна
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    //показываем окно поверх экрана блокировки
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT
            );
        }

        // Must follow applyTextStyle, because the icon is chosen from the text already placed in
        // messageView.
        applyCarrierIcon(context, preferences, separateCallSettings, isCall);

        //Указываем позицию нашего окна
        params.gravity = Gravity.CENTER | Gravity.CENTER;
        // Stored in the static field because updateOffsetY, called from the drag handler, reuses
        // it.
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Only heightPixels is used, to find the screen centre for the offset arithmetic.
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        String coordsKey;

        // Chosen by the same rule as the drag-save key further down, so a card reads back the
        // offset its own kind of card saved.
        if(separateCallSettings && isCall) coordsKey = "toast_offset_y_ish_new";
        else coordsKey = "toast_offset_y_new";

        // With centred gravity, x 0 keeps the card horizontally centred and y is an offset from
        // the vertical centre.
        params.x = 0;
        // Stored as a string because the drag handler writes it with String.valueOf. The default
        // "0" leaves the card centred.
        params.y = Integer.parseInt(Objects.requireNonNull(preferences.getString(coordsKey, "0")));
        int statusBarHeight = getStatusBarHeight(context);
        // Example: heightPixels 1920 gives centerY 960; with a 48 px status bar and a finger at
        // rawY 1200, the offset is 1200 - (960 + 24) = 216.
        final int centerY = metrics.heightPixels / 2;

        // A press held over 500 ms and then moved starts a drag that follows the finger. A release
        // without a drag, still inside the card, dismisses the card.
        mRootView.findViewById(R.id.sticky_card_view).setOnTouchListener(new View.OnTouchListener() {

            // The card's bounds in its parent's coordinates, captured on ACTION_DOWN and tested on
            // later events.
            private Rect touchArea;
            private long touchStartTime;

            boolean isDragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Raw screen Y is used so the offset does not depend on where the window currently
                // is.
                int Y = (int) motionEvent.getRawY();
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    // Any exception here is swallowed; touchArea then stays as before, and null
                    // for the first gesture, which blocks both drag and dismiss.
                    case MotionEvent.ACTION_DOWN:
                        try {
                            touchArea = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                            touchStartTime = System.currentTimeMillis();
                        } catch (Exception e) {
                        }
                        break;

                    // Before a drag starts, a move counts only after more than 500 ms since
                    // ACTION_DOWN, and only if the pointer, turned into parent coordinates by
                    // adding the view's left and top, is still inside touchArea. Earlier moves are
                    // ignored without ending the gesture.
                    case MotionEvent.ACTION_MOVE:
                        try {
                            if (!isDragging) {
                                long timeElapsed = System.currentTimeMillis() - touchStartTime;

                                if (view != null && touchArea != null) {
                                    if (timeElapsed > 500) {
                                        if (touchArea.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()))
                                            isDragging = true;
                                    }
                                }
                            } else {
                                // With moveEnabled off a drag can still start, which keeps the
                                // release from dismissing, but the window does not move.
                                if (mRootView != null && moveEnabled) {
                                    updateOffsetY(mRootView, Y - (centerY + statusBarHeight / 2));
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;

                    // A press held past 500 ms with no move event is still treated as a tap, since
                    // isDragging is only set on ACTION_MOVE.
                    case MotionEvent.ACTION_UP:
                        try {
                            if (view != null && touchArea != null && !isDragging) {
                                if (touchArea.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                                    try {
                                        dismiss(context);
                                    } finally {
                                        setProofCall(preferences, false);
                                    }
                                }
                            } else {
                                // The offset is saved only when the window actually moved, meaning
                                // a drag with moveEnabled on.
                                if (moveEnabled && isDragging) {
                                    SharedPreferences.Editor ed = preferences.edit();
                                    String key;
                                    if(separateCallSettings && isCall) key = "toast_offset_y_ish_new";
                                    else key = "toast_offset_y_new";
                                    // Saves the same offset formula used while dragging, as a
                                    // string under the call-specific or general key.
                                    ed.putString(key, String.valueOf(Y - (centerY + statusBarHeight / 2)));
                                    ed.apply();
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // Reset in finally so each gesture starts undragged even if saving
                            // throws.
                            isDragging = false;
                        }
                        break;
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener.
                return true;
            }
        });

        // Tells the catch block whether the window exists, since later steps may throw after
        // addView succeeded.
        boolean added = false;
        try{
            // Contact fields and the lookup run only after the window was added. Any failure here
            // is swallowed; if the window was not added, the card is cleared so a later show can
            // try again.
            wm.addView(mRootView, params);
            added = true;

            // The icon is drawn at 16 dp here without the view alpha; the lookup task may redraw
            // it with the title size and alpha.
            if(forceMnpCheck) {
                ImageView bdpn = mRootView.findViewById(R.id.mnp_bdpn);
                IconicsDrawable drawable= new IconicsDrawable(context);
                drawable.icon(FontAwesome.Icon.faw_user_secret);
                drawable.color(Color.BLACK);
                drawable.sizeDp(16);
                bdpn.setImageDrawable(drawable);
            }

            // Runs after addView, so its lookups only touch a card that is already on screen.
            fillContactFields(context, preferences, tlfNumber);

            // Any exception from the lookup start is caught below and leaves the shown card in
            // place.
            autoCheckMnp(preferences, tlfNumber, message, isCall, forceMnpCheck);

        } catch (Exception ignored) {
            if (!added) mRootView = null;
        }
    }

    /**
     * Starts a lookup only when check_mnp_auto is on and a number is present. The number must
     * normalise to 12 characters starting with "+79", and the message must hold two lines. The
     * first line is passed as the operator, the second as the region.
     */
    private static void autoCheckMnp(final SharedPreferences preferences, final String tlfNumber,
                                    String message, boolean isCall, boolean forceMnpCheck) {
        if (preferences.getBoolean("check_mnp_auto", false) && !TextUtils.isEmpty(tlfNumber)) {
            final String normalizedNumber = CarrierUtils.normalizePhone(tlfNumber);
            // Also limited to calls: isCall must be true, and a non-call card never starts the
            // task.
            if(isCall && normalizedNumber.length() == 12 && normalizedNumber.startsWith("+79") && message.contains("\r\n")) {
                // The -1 limit keeps trailing empty strings, so "A\r\n" yields ["A", ""] and
                // arr[1] exists. A third line, if present, is ignored.
                String[] arr = message.split("\r\n", -1);
                // onPreExecute runs at once on the calling thread to show the searching icon, and
                // the queries then run in the background.
                new NumberLookupTask(preferences, normalizedNumber, forceMnpCheck, arr[0], arr[1]).execute();
            }
        }
    }


    /**
     * @param context      Экземпляр класса контекста вызывающей активити
     * @param preferences  Экземпляр доступа к настройкам
     * @param message      Текст сообщения в окне тостера
     * @param textView     Поле, в которое выводится текст
     * @param forAddParams Флаг, применять ли отдельные настройки для дополнительного текста
     */
    private static void applyTextStyle(Context context, SharedPreferences preferences, String message,
                                       TextView textView, boolean forAddParams) {

        // Example: with diff_set_add_text on and forAddParams true, the colour key becomes
        // "color_add"; in every other case it is plain "color".
        final String postfix = preferences.getBoolean("diff_set_add_text", false) && forAddParams ? "_add" : "";

        int color = preferences.getInt("color" + postfix, Color.BLACK);
        // The colour is rebuilt from its RGB bytes only, so a stored alpha is dropped and the text
        // is opaque before setAlpha applies viewTransparency.
        textView.setTextColor(Color.rgb(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF));

        textView.setAlpha(viewTransparency);

        String size = preferences.getString("pref_size_msg" + postfix, "16");
        // An empty stored size falls back to 16. setTextSize with no unit uses scaled pixels.
        textView.setTextSize(size.length() > 0 ? Float.parseFloat(size) : 16);

        String style = preferences.getString("pref_style_msg" + postfix, context.getString(R.string.font_normal));
        // The stored style is tested by substring for the bold and italics labels. Both present
        // give BOLD + ITALIC, which equals Typeface.BOLD_ITALIC (1 + 2 = 3).
        int typeFace = style.contains(context.getString(R.string.font_bold)) ? Typeface.BOLD : Typeface.NORMAL;
        typeFace = style.contains(context.getString(R.string.font_italics)) ? typeFace + Typeface.ITALIC : typeFace;
        textView.setTypeface(null, typeFace);

        // A two-line message whose second line is blank shows only its first line. "A\r\n" splits
        // to just ["A"], since split drops trailing empties, so it is shown unchanged.
        if(!TextUtils.isEmpty(message)) if(message.contains("\r\n")) {
            String[] arr = message.split("\r\n");
            if(arr.length == 2 && arr[1].trim().equals("")) message = arr[0];
        }

        textView.setText(message);
    }

    /**
     * With background_available on, the alpha is applied twice, by the colour's alpha byte and by
     * setAlpha: at 10% that is 229/255 times 0.9. With it off the card is transparent, and zero
     * elevation removes the shadow.
     */
    private static void applyCardBackground(SharedPreferences preferences, CardView cardView) {
        if (preferences.getBoolean("background_available", true)) {
            int c = preferences.getInt("color_2", Color.WHITE);
            cardView.setCardBackgroundColor(Color.argb(backTransparency, c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF));
            cardView.setAlpha(viewTransparency);
        }else {
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setCardElevation(0);
        }
    }

    /**
     * The icon is chosen from the text already shown. When CarrierUtils maps it to
     * R.drawable.empty, the method returns early and the layout's icon is left as inflated.
     */
    private static void applyCarrierIcon(final Context context, final SharedPreferences preferences, boolean separateCallSettings, boolean isCall){
        if (preferences.getBoolean("icon_available", true)) {
            ImageView iconCellMnp = mRootView.findViewById(R.id.icon_carrier);

            String fullMessage = (String) messageView.getText();

            int resId = CarrierUtils.getCarrierIconResource(fullMessage);
            if(resId == R.drawable.empty) return;

            iconCellMnp.setBackgroundResource(resId);
            // Base size 42 by 67 dp, scaled by pref_icon_size as a percentage. At 85% and density
            // 2 this gives 35.7 dp, 71 px tall and 56.95 dp, 113 px wide, the int cast truncating.
            float hIn = 42 * ((float) preferences.getInt("pref_icon_size", 85) / 100);
            float wIn = 67 * ((float) preferences.getInt("pref_icon_size", 85) / 100);
            float scale = context.getResources().getDisplayMetrics().density;

            int pixelsH = (int) (hIn * scale);
            int pixelsW = (int) (wIn * scale);

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(pixelsW, pixelsH);
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            // ALIGN_PARENT_LEFT is added only when the full-width key that matches this card kind
            // reads false.
            if (separateCallSettings && isCall) {
                if (!preferences.getBoolean("full_weight_ish", true))
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            } else {
                if (!preferences.getBoolean("full_weight", true))
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }

            // setMargins takes pixels, so the 5 px left margin does not scale with density.
            relParams.setMargins(5, 0, 0, 0);

            iconCellMnp.setLayoutParams(relParams);
            iconCellMnp.setAlpha(viewTransparency);
        }
    }

    /**
     * Relies on the static params and wm set by the last show, so it must only be called while a
     * card is shown.
     */
    public static void updateOffsetY(View view, Integer offsetY) {
        // Because gravity is centred, y is an offset from the screen's vertical centre, the same
        // unit show reads from preferences.
        params.y = offsetY;
        //обновляем её в параметрах окна
        wm.updateViewLayout(view, params);
    }

    /**
     * Runs only when add_info is on and a fields set is stored. With no number, each value is its
     * own field label, so the card shows placeholders for every chosen field.
     */
    private static void fillContactFields(Context context, SharedPreferences preferences, String tlfNumber){
        if(preferences.getBoolean("add_info", false)) {
            Set<String> fields = preferences.getStringSet("fields", null);
            if(fields != null) {

                HashMap<String, Object> map;

                if(TextUtils.isEmpty(tlfNumber)){
                    map = new HashMap<>();
                    map.put("NAME", context.getString(R.string.FIO));
                    map.put("NICKNAME", context.getString(R.string.nickname));
                    map.put("NUMBER", context.getString(R.string.tlf_number));
                    map.put("ORGANIZATION", context.getString(R.string.organization));
                    map.put("POSITION", context.getString(R.string.position));
                    map.put("NOTE", context.getString(R.string.note));
                }else map = CarrierUtils.getContactDetails(tlfNumber, context);

                // h records whether any field in the current group, header or body, became
                // visible, so the group container can be hidden when none did.
                boolean h = false, r = false;

                // The name is also hidden when its value is the "NO_CONTACT_INFORMATION" marker,
                // so a caller who is not a contact gets no name line.
                if(fields.contains(context.getString(R.string.FIO))){
                    if(map.get("NAME") != null) {
                        if (!map.get("NAME").equals("NO_CONTACT_INFORMATION")) {
                            mRootView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);

                            TextView tv = mRootView.findViewById(R.id.cardview_name);
                            tv.setVisibility(View.VISIBLE);
                            applyTextStyle(context, preferences, map.get("NAME").toString(), tv, true);

                            h = true;
                        }
                        else mRootView.findViewById(R.id.cardview_name).setVisibility(View.GONE);
                    }
                    else mRootView.findViewById(R.id.cardview_name).setVisibility(View.GONE);
                }
                else mRootView.findViewById(R.id.cardview_name).setVisibility(View.GONE);

                // Unlike the name, nickname and number are shown whenever they are non-null, even
                // when empty.
                if(fields.contains(context.getString(R.string.nickname))){
                    if(map.get("NICKNAME") != null) {
                        mRootView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);

                        TextView tv = mRootView.findViewById(R.id.cardview_nickname);
                        tv.setVisibility(View.VISIBLE);
                        applyTextStyle(context, preferences, map.get("NICKNAME").toString(), tv, true);

                        h = true;
                    }
                    else mRootView.findViewById(R.id.cardview_nickname).setVisibility(View.GONE);
                }
                else mRootView.findViewById(R.id.cardview_nickname).setVisibility(View.GONE);

                if(fields.contains(context.getString(R.string.tlf_number))){
                    if(map.get("NUMBER") != null) {
                        mRootView.findViewById(R.id.rl_header).setVisibility(View.VISIBLE);

                        TextView tv = mRootView.findViewById(R.id.cardview_number);
                        tv.setVisibility(View.VISIBLE);

                        String msg = map.get("NUMBER").toString();

                        // With a TYPE entry the line reads the type, a space, then the number;
                        // without one it is the number alone.
                        if(map.get("TYPE") != null) msg = String.format("%s %s", map.get("TYPE").toString(), map.get("NUMBER").toString());

                        applyTextStyle(context, preferences, msg, tv, true);

                        h = true;
                    }
                    else mRootView.findViewById(R.id.cardview_number).setVisibility(View.GONE);
                }
                else mRootView.findViewById(R.id.cardview_number).setVisibility(View.GONE);

                // Hides the whole header when none of the name, nickname or number lines became
                // visible.
                if(!h && !r) mRootView.findViewById(R.id.rl_header).setVisibility(View.GONE);

                // Resets the flags so the body group is judged only by its own three fields.
                h = false; r = false;

                TextView tv = mRootView.findViewById(R.id.cardview_organization);
                // Body fields also need a non-empty value. An empty organization, position or note
                // is hidden, and alone it does not reveal rl_body_add.
                if(fields.contains(context.getString(R.string.organization))){
                    if(map.get("ORGANIZATION") != null) {
                        if(!TextUtils.isEmpty(map.get("ORGANIZATION").toString())) {
                            mRootView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                            tv.setVisibility(View.VISIBLE);
                            applyTextStyle(context, preferences, map.get("ORGANIZATION").toString(), tv, true);

                            r = true;
                        }
                        else tv.setVisibility(View.GONE);
                    }
                    else tv.setVisibility(View.GONE);
                }
                else tv.setVisibility(View.GONE);

                tv = mRootView.findViewById(R.id.cardview_position);
                if(fields.contains(context.getString(R.string.position))){
                    if(map.get("POSITION") != null) {
                        if(!TextUtils.isEmpty(map.get("POSITION").toString())) {
                            mRootView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                            tv.setVisibility(View.VISIBLE);
                            applyTextStyle(context, preferences, map.get("POSITION").toString(), tv, true);

                            r = true;
                        }
                        else tv.setVisibility(View.GONE);
                    }
                    else tv.setVisibility(View.GONE);
                }
                else tv.setVisibility(View.GONE);

                tv = mRootView.findViewById(R.id.cardview_note);
                if(fields.contains(context.getString(R.string.note))){
                    if(map.get("NOTE") != null) {
                        if(!TextUtils.isEmpty(map.get("NOTE").toString())) {
                            mRootView.findViewById(R.id.rl_body_add).setVisibility(View.VISIBLE);
                            tv.setVisibility(View.VISIBLE);
                            applyTextStyle(context, preferences, map.get("NOTE").toString(), tv, true);

                            r = true;
                        }
                        else tv.setVisibility(View.GONE);
                    }
                    else tv.setVisibility(View.GONE);
                }
                else tv.setVisibility(View.GONE);

                // Hides the body container when none of organization, position or note became
                // visible.
                if(!h && !r) mRootView.findViewById(R.id.rl_body_add).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes only when the value changes. A missing key reads as false, so setting false on it
     * writes nothing.
     */
    public static void setProofCall(SharedPreferences preferences, boolean val) {
        boolean readVal = preferences.getBoolean("proof_call", false);
        if(val != readVal) preferences.edit().putBoolean("proof_call", val).apply();
    }


    /**
     * Runs the number lookup off the main thread. doInBackground sets the flags, and
     * onPostExecute, on the main thread, turns them into icons and text on the current card.
     */
    private static class NumberLookupTask extends AsyncTask<Void, Void, Void>{
        /**
         * number keeps its leading plus, and every database call uses substring(1) to drop it.
         * operator starts as the card's first line and is replaced by the found title when a new
         * carrier row is inserted.
         */
        private String number, operator, region, shownRegion;
        /**
         * Each path through doInBackground sets exactly one of updated, unknown and recent, so the
         * status image ends with one final icon. inserted and update add the user icon and the new
         * carrier text.
         */
        private boolean forceMnpCheck, inserted, updated, unknown, recent, update;
        SharedPreferences preferences;

        NumberLookupTask(SharedPreferences preferences, String number, boolean forceMnpCheck, String operator, String shownRegion) {
            this.preferences = preferences;
            this.number = number;
            this.forceMnpCheck = forceMnpCheck;
            this.operator = operator;
            this.shownRegion = shownRegion;
        }

        @Override
        protected Void doInBackground(Void... v) {
            // A forced check skips every query and sets inserted and recent, which gives the user
            // icon plus the done icon.
            if(!forceMnpCheck) {
                Context context = ApplicationContext.getContext();

                boolean inUnmigratedNumbers = false;

                Date date = null;

                Cursor cursor = null;
                // A row that exists but whose date fails to parse counts as absent. The number
                // then takes the not-stored branch, with a fresh lookup and an insert.
                try{
                    cursor = context.getContentResolver().query(CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI,
                            new String[]{"date"},
                            "[number] = (?)",
                            new String[]{number.substring(1)},
                            null);

                    if (cursor != null) if (cursor.moveToFirst()) {
                        String storedDate = cursor.getString(cursor.getColumnIndex("date"));
                        try {
                            date = CarrierUtils.DATE_TIME_FORMAT.parse(storedDate);
                            inUnmigratedNumbers = true;
                        } catch (ParseException e) {
                        }
                    }
                }
                finally {
                    // The cursor is closed in finally so it is released even if reading the row
                    // throws.
                    if(cursor != null) cursor.close();
                }

                if(inUnmigratedNumbers){
                    Date currentDate = new Date();
                    // Делим на количество миллисекунд в сутках
                    float delta  = (currentDate.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
                    int daysCount = 7;
                    if(delta > daysCount){
                        Map<String, Object> fullDetails = new HashMap<>();
                        fullDetails.put("NUMBER", number);
                        fullDetails.put("CONTEXT", context);

                        // The lookup runs on its own thread, joined so this background thread
                        // waits for its result. An interrupt is swallowed, and getResult is then
                        // read anyway.
                        Media24Thread media24Thread = new Media24Thread(fullDetails);
                        media24Thread.start();
                        try {
                            media24Thread.join();
                        } catch (InterruptedException e) {
                        }

                        CarrierUtils.ContactState lookupResult = media24Thread.getResult();

                        String title = lookupResult.getTitle();
                        // An empty title, or one equal to the unknown label, sets unknown and
                        // leaves the database untouched, which shows the error icon.
                        if(!TextUtils.isEmpty(title) && !title.equals(context.getString(R.string.unknown))) {
                            if(lookupResult.isEnabled()) {
                                // When the lookup is enabled and the operator text does not
                                // contain the title, case-insensitively, the number leaves the
                                // unmigrated table and a row goes to the MNP table. Otherwise its
                                // date is refreshed, which restarts the 7-day wait.
                                if (!operator.toLowerCase(Locale.getDefault()).contains(title.toLowerCase(Locale.getDefault()))) {
                                    context.getContentResolver().delete(CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI,
                                            "[number] = (?)", new String[]{number.substring(1)});

                                    // Falls back to the neizvestno label when no contact name is
                                    // found for the number.
                                    String contactName = context.getString(R.string.neizvestno);
                                    String foundName = CarrierUtils.getContactName(number, context);
                                    if (!foundName.equals("NO_CONTACT_INFORMATION")) contactName = foundName;
                                    ContentValues values = new ContentValues();
                                    values.put("name", contactName);
                                    values.put("number", number.substring(1));
                                    values.put("carrier", title);
                                    values.put("region", lookupResult.getSubtitle());
                                    context.getContentResolver().insert(CarriersContract.PathUris.MNP_URI, values);
                                    inserted = true;
                                }
                                else updateNumberDate(number.substring(1), context);
                            }
                            else updateNumberDate(number.substring(1), context);
                            updated = true;
                        }
                        else unknown = true;

                    }
                    else recent = true;
                }
                else{
                    // A number with no usable row is always looked up. The tests match the branch
                    // above, but here a changed carrier also sets update and replaces operator and
                    // region so the card text is rewritten.
                    Map<String, Object> fullDetails = new HashMap<>();
                    fullDetails.put("NUMBER", number);
                    fullDetails.put("CONTEXT", context);

                    Media24Thread media24Thread = new Media24Thread(fullDetails);
                    media24Thread.start();
                    try {
                        media24Thread.join();
                    } catch (InterruptedException e) {
                    }

                    CarrierUtils.ContactState lookupResult = media24Thread.getResult();

                    String title = lookupResult.getTitle();
                    if(!TextUtils.isEmpty(title) && !title.equals(context.getString(R.string.unknown))) {
                        if(lookupResult.isEnabled()) {
                            if (!operator.toLowerCase(Locale.getDefault()).contains(title.toLowerCase(Locale.getDefault()))) {

                                String contactName = context.getString(R.string.neizvestno);
                                String foundName = CarrierUtils.getContactName(number, context);
                                if (!foundName.equals("NO_CONTACT_INFORMATION")) contactName = foundName;
                                ContentValues values = new ContentValues();
                                values.put("name", contactName);
                                values.put("number", number.substring(1));
                                values.put("carrier", title);
                                values.put("region", lookupResult.getSubtitle());
                                context.getContentResolver().insert(CarriersContract.PathUris.MNP_URI, values);

                                update = true;
                                operator = title;
                                this.region = lookupResult.getSubtitle();
                                inserted = true;
                            }
                            else insertNumberDate(number.substring(1), context);
                        }
                        else insertNumberDate(number.substring(1), context);
                        updated = true;
                    }
                    else unknown = true;

                }
            }else{
                inserted = true;
                recent = true;
            }
            return null;
        }

        /**
         * Runs on the thread that called execute, before doInBackground, so the searching icon
         * appears before any query.
         */
        @Override
        protected void onPreExecute(){
            inserted = false;
            updated = false;
            unknown = false;
            recent = false;
            update = false;

            showSearchingIcon();
        }

        /**
         * Sets the stored date of an existing row, keyed by the number without its plus, to now.
         */
        private void updateNumberDate(String number, Context context){
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("date", CarrierUtils.DATE_TIME_FORMAT.format(new Date()));

            String selection = "[number] = (?)";
            String[] selectionArgs = { number };

            context.getContentResolver().update(
                    CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI,
                    values,
                    selection,
                    selectionArgs);
        }

        /**
         * Adds a new row with today's date for a number not yet stored.
         */
        private void insertNumberDate(String number, Context context){
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("date", CarrierUtils.DATE_TIME_FORMAT.format(new Date()));

            context.getContentResolver().insert(CarriersContract.PathUris.UNMIGRATED_NUMBERS_URI, values);
        }

        /**
         * Each icon helper does nothing when no card is shown, so a card dismissed while the task
         * ran is not touched.
         */
        private void showSearchingIcon(){
            if (StickyCardOverlay.mRootView!=null) {
                ImageView completed = StickyCardOverlay.mRootView.findViewById(R.id.mnp_completed_icon);
                IconicsDrawable drawable = new IconicsDrawable(ApplicationContext.getContext());
                drawable.icon(GoogleMaterial.Icon.gmd_find_replace);
                drawable.color(Color.BLACK);
                drawable.sizeDp(16);

                completed.setImageDrawable(drawable);
                completed.setAlpha(viewTransparency);
            }
        }

        private void showErrorIcon(){
            if (StickyCardOverlay.mRootView!=null) {
                ImageView completed = StickyCardOverlay.mRootView.findViewById(R.id.mnp_completed_icon);
                IconicsDrawable drawable = new IconicsDrawable(ApplicationContext.getContext());
                drawable.icon(GoogleMaterial.Icon.gmd_error_outline);
                drawable.color(Color.BLACK);
                drawable.sizeDp(16);

                completed.setImageDrawable(drawable);
                completed.setAlpha(viewTransparency);
            }
        }

        private void showDoneIcon(){
            if (StickyCardOverlay.mRootView!=null) {
                ImageView completed = StickyCardOverlay.mRootView.findViewById(R.id.mnp_completed_icon);
                IconicsDrawable drawable = new IconicsDrawable(ApplicationContext.getContext());
                drawable.icon(GoogleMaterial.Icon.gmd_cloud_done);
                drawable.color(Color.BLACK);
                drawable.sizeDp(16);

                completed.setImageDrawable(drawable);
                completed.setAlpha(viewTransparency);
            }
        }

        private void showCheckIcon(){
            if (StickyCardOverlay.mRootView!=null) {
                ImageView completed = StickyCardOverlay.mRootView.findViewById(R.id.mnp_completed_icon);
                IconicsDrawable drawable = new IconicsDrawable(ApplicationContext.getContext());
                drawable.icon(GoogleMaterial.Icon.gmd_check);
                drawable.color(Color.BLACK);
                drawable.sizeDp(16);

                completed.setImageDrawable(drawable);
                completed.setAlpha(viewTransparency);
            }
        }

        /**
         * Unlike the other status icons, this one uses CarrierUtils.TITLE_SIZE instead of 16 dp,
         * and it goes in the mnp_bdpn view, not the status image.
         */
        private void showBdpnIcon(){
            if (StickyCardOverlay.mRootView!=null) {
                ImageView bdpn = StickyCardOverlay.mRootView.findViewById(R.id.mnp_bdpn);
                IconicsDrawable drawable = new IconicsDrawable(ApplicationContext.getContext());
                drawable.icon(FontAwesome.Icon.faw_user_secret);
                drawable.color(Color.BLACK);
                drawable.sizeDp(CarrierUtils.TITLE_SIZE);
                bdpn.setImageDrawable(drawable);
                bdpn.setAlpha(viewTransparency);
            }
        }

        /**
         * Rewrites the message as two lines and picks the icon from the title alone. It keeps the
         * size and layout that applyCarrierIcon set.
         */
        private void showCarrierInfo(String title, String subtitle){
            if (StickyCardOverlay.mRootView!=null) {
                TextView messageInfo = StickyCardOverlay.mRootView.findViewById(R.id.message_info);
                messageInfo.setText(String.format("%s\r\n%s", title, subtitle));

                if (preferences.getBoolean("icon_available", true)) {
                    ImageView iconCellMnp = mRootView.findViewById(R.id.icon_carrier);
                    iconCellMnp.setBackgroundResource(CarrierUtils.getCarrierIconResource(title));
                    iconCellMnp.setAlpha(viewTransparency);
                }
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Text is updated first, then the icons. The three status helpers share one ImageView,
            // but only one of their flags is ever set.
            if(update) showCarrierInfo(operator, region);
            if(inserted) showBdpnIcon();
            if(updated) showCheckIcon();
            if(unknown) showErrorIcon();
            if(recent) showDoneIcon();
        }
    }


}
