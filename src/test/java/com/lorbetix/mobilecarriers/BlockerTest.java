/*
 * Drives ActivityBlocker under Robolectric through its tabs, buttons, popup menus and dialogs,
 * then checks toasts, list rows, the clipboard, started intents and the rows stored behind
 * CHECK_URI. Rows are seeded and counted straight through the content resolver, so each test
 * starts from known data and verifies what the screen wrote. Work that the screens post to the
 * main looper only runs when idle() drains it, so the helpers call idle() after every action
 * before anything is read.
 */
package com.lorbetix.mobilecarriers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.lorbetix.mobilecarrierspro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlockerTest {

    /**
     * The Robolectric application, used as context, content resolver and string source by every
     * helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DeviceProvider.install();
        // With all of these granted the blocker opens its tabs at once;
        // refusedPermissionsCloseTheBlockerWithItsToast denies one of them to reach the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
    }

    /**
     * Runs every task queued on the main looper, so posted fragment and list work finishes before
     * the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the blocker and returns the view of its tab (log, black or white list). */
    private static View tab(Class<? extends Fragment> type) {
        // setup() takes a fresh activity through create, start and resume, so its pager attaches
        // its first fragments.
        ActivityBlocker blocker = Robolectric.buildActivity(ActivityBlocker.class).setup().get();
        idle();
        // The pager keeps, by default, one page on each side of the current one, so page 2 has no
        // fragment until the pager moves there.
        if (type == ActivityBlocker.WhiteListFragment.class) {
            ((ViewPager) blocker.findViewById(R.id.tabanim_viewpager_block)).setCurrentItem(2);
            idle();
        }
        // Returns the view of the first fragment of the asked type; if there is none, the test
        // fails with the type's simple name.
        for (Fragment f : blocker.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static RecyclerView rows(View tab, int id) {
        RecyclerView list = tab.findViewById(id);
        // RecyclerView only creates row views during layout, so the list is measured and laid out
        // at 480 by 800 pixels before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * The row index counts laid-out children from the top, so callers must call rows() first.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the newest AlertDialog, the confirm step before a delete or a
     * clear, then drains the looper so the change lands.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The "date" column carries the number and the name joined by a newline, and "description" the
     * text of the string resource that tells the two lists apart.
     */
    private void list(String numberAndName, int list) {
        ContentValues row = new ContentValues();
        row.put("date", numberAndName);
        row.put("description", app.getString(list));
        app.getContentResolver().insert(CarriersContract.PathUris.CHECK_URI, row);
    }

    /**
     * The list's text is bound as the selection argument, so a count for one list ignores the
     * other list's rows.
     */
    private int stored(int list) {
        try (Cursor c = app.getContentResolver().query(CarriersContract.PathUris.CHECK_URI, new String[]{"date"},
                "[description]=(?)", new String[]{app.getString(list)}, null)) {
            return c.getCount();
        }
    }

    /**
     * Follows the user's path: the add button opens a popup, its third item (index 2) opens an
     * input dialog, the digits go into its field and the positive button submits them.
     */
    private static void typeNumber(View tab, String digits) {
        tab.findViewById(R.id.button_add_block_list).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(digits);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void aTypedNumberLandsInTheBlackListWithItsContactsNameAndADuplicateIsRefused() {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Ann");
        // The contact is stored under +79161234567 while the typed digits lack the plus; the row
        // below showing the + form with Ann's name shows the two were matched.
        app.getContentResolver().insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+79161234567")), contact);
        View tab = tab(ActivityBlocker.BlackListFragment.class);
        typeNumber(tab, "79161234567");
        // The added toast quotes the digits as typed, while the row and the duplicate toast show
        // the + form.
        assertEquals(app.getString(R.string.added_to_black_list, "79161234567"), ShadowToast.getTextOfLatestToast());
        RecyclerView list = rows(tab, R.id.frag_block_scrollableview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("+79161234567", text(list, 0, R.id.blocked_number));
        assertEquals("Ann", text(list, 0, R.id.blocked_name));

        // The same digits a second time are refused, and empty input adds nothing, so exactly one
        // black-list row stays stored.
        typeNumber(tab, "79161234567");
        assertEquals(app.getString(R.string.already_in_black_list, "+79161234567"), ShadowToast.getTextOfLatestToast());
        typeNumber(tab, "");
        assertEquals(1, stored(R.string.BLACKLISTNUMBERS));
    }

    @Test
    public void aRowIsDeletedAfterTheConfirmAndCopiedToTheClipboard() {
        // Ann's row is inserted first and shows at the top; after it is deleted, Bob's row moves
        // up to index 0.
        list("+79161234567\nAnn", R.string.BLACKLISTNUMBERS);
        list("+79031234567\nBob", R.string.BLACKLISTNUMBERS);
        View tab = tab(ActivityBlocker.BlackListFragment.class);
        rows(tab, R.id.frag_block_scrollableview).getChildAt(0).findViewById(R.id.button_delete_blocked_number).performClick();
        confirm();
        assertEquals(1, stored(R.string.BLACKLISTNUMBERS));
        RecyclerView list = rows(tab, R.id.frag_block_scrollableview);
        assertEquals("Bob", text(list, 0, R.id.blocked_name));
        // The copy button puts only the number on the clipboard, without the name that follows the
        // newline in the stored row.
        list.getChildAt(0).findViewById(R.id.button_copy_blocked_number).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+79031234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deletingANumberKeepsTheListedNumbersThatStartWithIt() {
        // +7916123456 is a prefix of +79161234567 in each list, so a delete that matched by prefix
        // would also take the longer number.
        list("+7916123456\nAnn", R.string.BLACKLISTNUMBERS);
        list("+79161234567\nBob", R.string.BLACKLISTNUMBERS);
        list("+7926123456\nCid", R.string.WHITELISTNUMBERS);
        list("+79261234567\nDan", R.string.WHITELISTNUMBERS);
        View black = tab(ActivityBlocker.BlackListFragment.class);
        rows(black, R.id.frag_block_scrollableview).getChildAt(0).findViewById(R.id.button_delete_blocked_number).performClick();
        confirm();
        View white = tab(ActivityBlocker.WhiteListFragment.class);
        rows(white, R.id.frag_block_scrollableview).getChildAt(0).findViewById(R.id.button_delete_blocked_number).performClick();
        confirm();
        assertEquals(1, stored(R.string.BLACKLISTNUMBERS));
        assertEquals(1, stored(R.string.WHITELISTNUMBERS));
    }

    @Test
    public void removeAllEmptiesTheBlackListAfterTheConfirmAndKeepsTheWhiteList() {
        list("+79161234567\nAnn", R.string.BLACKLISTNUMBERS);
        list("+79031234567\nBob", R.string.BLACKLISTNUMBERS);
        list("+79261234567\nCid", R.string.WHITELISTNUMBERS);
        View tab = tab(ActivityBlocker.BlackListFragment.class);
        // Only the adapter's item count is read, so no layout is needed here.
        RecyclerView list = tab.findViewById(R.id.frag_block_scrollableview);
        assertEquals(2, list.getAdapter().getItemCount());
        tab.findViewById(R.id.button_remove_all_block_list).performClick();
        confirm();
        // The same adapter object drops to 0 items, so the list refreshes in place after the
        // confirm.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, stored(R.string.BLACKLISTNUMBERS));
        assertEquals(1, stored(R.string.WHITELISTNUMBERS));
    }

    @Test
    public void theLogListsABlockedCallCallsItBackAndIsClearedAfterTheConfirm() {
        // Logs a call for a number that has no contact, so the log row shows the unknown-name
        // string.
        CallBlockUtils.logBlockedCall("+79031234567", app, PreferenceManager.getDefaultSharedPreferences(app));
        View tab = tab(ActivityBlocker.BlockLogFragment.class);
        RecyclerView log = rows(tab, R.id.frag_block_log_scrollableview);
        assertEquals(1, log.getAdapter().getItemCount());
        assertEquals("+79031234567", text(log, 0, R.id.log_block_number));
        assertEquals(app.getString(R.string.neizvestno), text(log, 0, R.id.log_block_name));
        // The date has the form year-month-day hour:minute:second, e.g. 2024-01-31 09:05:00.
        assertTrue(text(log, 0, R.id.log_block_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The call button starts an activity with a tel: URI built from the logged number.
        log.getChildAt(0).findViewById(R.id.button_call_blocked_number).performClick();
        idle();
        assertEquals("tel:+79031234567", shadowOf(app).getNextStartedActivity().getDataString());
        tab.findViewById(R.id.button_clear_log_block).performClick();
        confirm();
        assertEquals(0, log.getAdapter().getItemCount());
    }

    @Test
    public void refusedPermissionsCloseTheBlockerWithItsToast() {
        // With READ_CONTACTS denied, the blocker starts DexterActivity; the test builds that
        // activity from the started intent and feeds it a denial for its last request code.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityBlocker blocker = Robolectric.buildActivity(ActivityBlocker.class).setup().get();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(blocker).getNextStartedActivity()).setup().get();
        idle();
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        // The denial both shows the no_access toast and finishes the blocker.
        assertTrue(blocker.isFinishing());
    }

    @Test
    public void theModeChosenOnTheBlockSettingsScreenIsWhatTheBlockerReads() {
        ActivityBlocker blocker = Robolectric.buildActivity(ActivityBlocker.class).setup().get();
        // The settings menu item starts ActivityPreference, which is built from the intent the
        // blocker started.
        shadowOf(blocker).clickMenuItem(R.id.block_settings);
        ActivityPreference screen = Robolectric.buildActivity(ActivityPreference.class,
                shadowOf(blocker).getNextStartedActivity()).setup().get();
        // The next steps click item 0 of the preference list, which opens a choice dialog, and
        // then pick entry 4 in it; idleFor advances one second after each click so the dialog and
        // the saved choice settle.
        idle();
        ((ListView) screen.settingsFragment.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No number is listed in this test, so the block asserted below can only come from the
        // mode picked in the dialog.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("black_list_enabled", true).commit();
        assertTrue(CallBlockUtils.shouldBlockCall("+79031234567", app, PreferenceManager.getDefaultSharedPreferences(app)));
    }

    @Test
    public void eachSettingsScreenHoldsTheKeysTheCodeReads() {
        // In each row the first entry names the string resource that selects the settings screen,
        // and the remaining entries are preference keys that screen must contain.
        String[][] screens = {
                {"menu_settings_need_to_show", "incoming", "outcoming", "icon_available", "background_available"},
                {"menu_settings_look", "full_weight", "move_while_calling", "pref_transparency_new", "pref_icon_size",
                        "pref_size_msg", "pref_style_msg", "diff_set_add_text", "diff_set_call", "full_weight_ish"},
                {"menu_settings_accept_call", "ask"},
                {"menu_settings_short_numbers", "show_short_numbers", "region_code"},
                {"menu_settings_add_info", "add_info", "fields"},
                {"menu_settings_mnp", "check_mnp_auto"},
                {"menu_settings_block", "b_mode", "block_private_calls", "block_notification"}};
        for (String[] keys : screens) {
            // getIdentifier resolves the resource by its name at run time, and its text goes into
            // the XML extra.
            Intent intent = new Intent(app, ActivityPreference.class).putExtra(app.getString(R.string.XML),
                    app.getString(app.getResources().getIdentifier(keys[0], "string", app.getPackageName())));
            PreferenceFragment screen = (PreferenceFragment) Robolectric.buildActivity(ActivityPreference.class, intent)
                    .setup().get().settingsFragment;
            for (int i = 1; i < keys.length; i++) {
                // The failure message names the screen and the missing key.
                assertNotNull(keys[0] + " " + keys[i], screen.findPreference(keys[i]));
            }
        }
    }
}
