/*
 * Handles the item picked in the number popup built by showNumberMenu, using the list state and
 * number forms captured when the menu opened. Items are told apart by their title text. Removing a
 * number deletes its list rows at once. Adding one opens a name dialog whose callback,
 * BlacklistInputCallback or WhitelistInputCallback, inserts the row through this listener's
 * fields. Other items copy the normalized number or open the search screen with it.
 */
package com.lorbetix.mobilecarriers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;

/**
 * The state is captured once at menu time, so the add and remove choice reflects the lists as they
 * were when the menu opened.
 */
final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    final String firstOption;
    final boolean blacklisted;
    final Context context;
    final String phoneNumber;
    // shownNumber is the number as shown, used for the contact lookup. normalizedNumber is the
    // normalized form, used for copying and for the MNP search.
    final String shownNumber;
    final String secondOption;
    final boolean whitelisted;
    final String copyToClipboard;
    final String normalizedNumber;
    final String checkRegionMnpActivity;

    MenuClickListener(String firstOption, boolean blacklisted, Context context, String phoneNumber, String shownNumber, String secondOption, boolean whitelisted, String copyToClipboard, String normalizedNumber, String checkRegionMnpActivity) {
        this.firstOption = firstOption;
        this.blacklisted = blacklisted;
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.shownNumber = shownNumber;
        this.secondOption = secondOption;
        this.whitelisted = whitelisted;
        this.copyToClipboard = copyToClipboard;
        this.normalizedNumber = normalizedNumber;
        this.checkRegionMnpActivity = checkRegionMnpActivity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // The item's string form is compared with the saved labels, so each label must be distinct
        // or the first equal label would take the click.
        if (item.toString().equals(firstOption)) {
            if (blacklisted) {
                // Uses the same pattern as the lookup in showNumberMenu: the number up to the "\n"
                // before the name, or the number itself, so a listed number that merely starts with
                // it stays.
                context.getContentResolver()
                        .delete(CarriersContract.PathUris.CHECK_URI,
                                "[description] = (?) and ([date] = (?) or [date] like (?))",
                                new String[]{context.getResources().getString(R.string.BLACKLISTNUMBERS),
                                        phoneNumber, phoneNumber + "\n%"});
                Toast.makeText(context, context.getString(R.string.removed_from_black_list,phoneNumber),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The name field is pre-filled with the contact's name, or with the unknown-name
                // text when getContactName returns its sentinel.
                String nickname = context.getString(R.string.neizvestno);
                String resultName = CarrierUtils.getContactName(shownNumber, context);
                if (!resultName.equals("NO_CONTACT_INFORMATION")){
                    nickname = resultName;
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.title(context.getString(R.string.add_to_black_list));
                builder.inputType(InputType.TYPE_CLASS_TEXT);
                builder.input(context.getString(R.string.nickname), nickname, new BlacklistInputCallback(this));
                builder.show();
            }
            // Returning false reports the click as not consumed. The dialog's callback does the
            // insert later.
            return false;
        }
        if (item.toString().equals(secondOption)) {
            if (whitelisted) {
                context.getContentResolver()
                        .delete(CarriersContract.PathUris.CHECK_URI,
                                "[description] = (?) and ([date] = (?) or [date] like (?))",
                                new String[]{context.getResources().getString(R.string.WHITELISTNUMBERS),
                                        phoneNumber, phoneNumber + "\n%"});
                Toast.makeText(context, context.getString(R.string.removed_from_white_list,phoneNumber),
                        Toast.LENGTH_SHORT).show();
            } else {
                String naming = context.getString(R.string.neizvestno);
                String contactName = CarrierUtils.getContactName(shownNumber, context);
                if (!contactName.equals("NO_CONTACT_INFORMATION")){
                    naming = contactName;
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.title(context.getString(R.string.add_to_white_list));
                builder.inputType(InputType.TYPE_CLASS_TEXT);
                builder.input(context.getString(R.string.nickname), naming, new WhitelistInputCallback(this));
                builder.show();
            }
            return false;
        }
        // The normalizePhone form is copied, for example "+79161234567", not the international
        // form used for the list rows.
        if (item.toString().equals(copyToClipboard)) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip =
                    ClipData.newPlainText("label", normalizedNumber);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(R.string.number_copied,normalizedNumber),
                    Toast.LENGTH_SHORT).show();
        }
        if (item.toString().equals(checkRegionMnpActivity)) {
           Intent intent = new Intent(context,ActivitySearch.class);
            // This item exists only for numbers starting "+79", so substring(1) removes that plus:
            // "+79161234567" becomes "79161234567".
            intent.putExtra("NUMBER",normalizedNumber.substring(1));
            context.startActivity(intent);

        }
        return false;
    }
}
