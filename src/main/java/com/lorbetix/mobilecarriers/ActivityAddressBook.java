/*
 * Shows the device's contacts as an expandable list: each group is one contact, and each child is
 * one of its phone numbers with the carrier found for it. Once READ_CONTACTS is granted,
 * reloadContacts restarts loader 49. onCreateLoader queries ContactsContract.Data rows of four
 * mime types, filtered by searchQuery. onLoadFinished hands the cursor to ContactLoadTask, which
 * merges rows per contact, drops contacts without phones, sorts them and builds ContactCards.
 * showGroups then installs them in a fresh AddressBookAdapter. Tapping a group queries that
 * contact's numbers and resolves each number's carrier in the background before expanding. The
 * static sortOrder, searchQuery and contacts carry state between these steps.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorbetix.mobilecarrierspro.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The activity is its own loader callback for loader id 49. Every reload, whether started by
 * permission, sort change or search edit, goes through that loader and ends in showGroups.
 */
public class ActivityAddressBook extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onPrepareOptionsMenu; toggleSearch swaps its icon, so it needs the menu to have been
     * prepared first.
     */
    private MenuItem searchMenuItem;
    /**
     * True while the search field is installed as the action bar's custom view; toggleSearch flips
     * it.
     */
    private boolean searchActive = false;

    /**
     * Read from the "ab_sort_order" preference in onCreate and changed by the settings dialog; the
     * code here only sets 0 or 1. It is also read on the ContactLoadTask background thread.
     */
    public static int sortOrder;
    /**
     * Lower-cased (default locale) text of the search field, or empty when search is off. The
     * loader uses it as a LIKE pattern, and the adapter uses it to highlight matching names.
     */
    public static String searchQuery;

    SharedPreferences preferences;
    Toolbar toolbar;
    ActionBar actionBar;
    AnimatedExpandableListView expandableListView;
    /**
     * Replaced on each ContactLoadTask run by the merged and sorted contact list, assigned from
     * the background thread.
     */
    public static ArrayList<Contact> contacts;

    /**
     * Nothing in this class assigns it, so ContactLoadTask drops every contact that has no phone
     * row.
     */
    int showContactsWithoutPhone=0;

    /**
     * Runs off the main thread and turns the loader's cursor into one ContactCard per contact,
     * then hands them to showGroups on the main thread. The cursor belongs to the loader, and this
     * task never closes it.
     */
    private class ContactLoadTask extends AsyncTask<Void, Void, Void> {
        Cursor cursor;
        ArrayList<CarrierUtils.ContactCard> groups;

        private ContactLoadTask(final Cursor cursor) {
            super();
            this.cursor = cursor;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            Long contactId;
            String company;
            int rowKind;
            // Keyed by contact id. LongSparseArray keeps its keys in ascending order, so toList
            // yields contacts by id before sortContacts reorders them.
            final LongSparseArray<Contact> map = new LongSparseArray<>();
            // Data rows of the same contact are merged into one Contact
            try {
                do {
                    if (this.cursor == null || this.cursor.isClosed()) {
                        break;
                    }
                    // A mime type outside the four handled ones keeps -1 and falls to the default
                    // branch, which only records the display name.
                    rowKind = -1;
                    // A row with a null MIMETYPE makes this string switch throw
                    // NullPointerException, which the catch below rethrows while the cursor is
                    // still open.
                    switch (this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.Data.MIMETYPE))) {
                        case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                            rowKind = 0;
                            break;

                        case ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
                            rowKind = 1;
                            break;

                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            rowKind = 2;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            rowKind = 3;
                            break;
                    }
                    // Read for every row kind; it is the key that merges all data rows of one
                    // person.
                    contactId = this.cursor.getLong(this.cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    switch (rowKind) {
                        // Organization row, which stores company and job title on the contact.
                        case 0:
                            company = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            final String title = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            // Each branch looks up the contact or creates it. It puts a new one
                            // into the map only when it was just created, so later rows of other
                            // kinds update the same object.
                            Contact organizationContact = map.get(contactId);
                            final boolean createdForOrganization = (organizationContact == null);
                            if (createdForOrganization) {
                                organizationContact = new Contact(contactId);
                            }
                            organizationContact.setOrganization(company);
                            organizationContact.setJobTitle(title);
                            if (createdForOrganization) {
                                map.put(contactId, organizationContact);
                            }
                            break;

                        case 1:
                            // The photo blob may be null when the row holds no image data.
                            final byte[] photo = this.cursor.getBlob(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                            Contact photoContact = map.get(contactId);
                            final boolean createdForPhoto = (photoContact == null);
                            if (createdForPhoto) {
                                photoContact = new Contact(contactId);
                            }
                            photoContact.setPhoto(photo);
                            if (createdForPhoto) {
                                map.put(contactId, photoContact);
                            }
                            break;

                        case 2:
                            // Name parts come from the structured name row; any of them may be
                            // null.
                            final String firstName = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            final String lastName = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            final String middleName = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));

                            Contact nameContact = map.get(contactId);
                            final boolean createdForName = (nameContact == null);
                            if (createdForName) {
                                nameContact = new Contact(contactId);
                            }
                            nameContact.setFirstName(firstName);
                            nameContact.setLastName(lastName);
                            nameContact.setMiddleName(middleName);
                            nameContact.setId(contactId);
                            if (createdForName) {
                                map.put(contactId, nameContact);
                            }
                            break;

                        // Phone row: the display name is rewritten for each phone row of the
                        // contact, and the phone counter grows.
                        case 3:
                            final String displayName = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                            Contact display = map.get(contactId);
                            final boolean createdForPhone = (display == null);
                            if (createdForPhone) {
                                display = new Contact(contactId);
                            }
                            display.setDisplayName(displayName);
                            // Each phone row adds one. A count of 0 later removes the contact when
                            // showContactsWithoutPhone is 0.
                            display.incrementPhones(1);
                            if (createdForPhone) {
                                map.put(contactId, display);
                            }
                            break;

                        default:
                            // Default branch, reached only with rowKind -1: it creates the contact
                            // if needed and sets only its display name.
                            final String displayNameA = this.cursor.getString(this.cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                            Contact displayA = map.get(contactId);
                            final boolean createdForOther = (displayA == null);
                            if (createdForOther) {
                                displayA = new Contact(contactId);
                            }
                            displayA.setDisplayName(displayNameA);
                            if (createdForOther) {
                                map.put(contactId, displayA);
                            }

                            break;
                    }
                    // The loop reads the current row before advancing, so the cursor must already sit
                    // on its first row; onLoadFinished ensures that with moveToFirst. The closed check
                    // ends the walk if the loader releases this cursor between two rows.
                    if (this.cursor == null || this.cursor.isClosed() || !this.cursor.moveToNext()) {
                        break;
                    }
                } while (true);
            } catch (final RuntimeException e) {
                // The loader may also release this cursor in the middle of a row, and the read
                // then throws. The walk ends there as it does at the closed check; any other
                // failure is rethrown.
                if (this.cursor == null || !this.cursor.isClosed()) {
                    throw e;
                }
            }
            // Example: three contacts, where the one with id 7 has only a name row and a count of
            // 0 phones. It is removed, and the other two stay.
            if (ActivityAddressBook.this.showContactsWithoutPhone == 0) {
                // Walk backwards so removals do not shift the entries still to be checked
                for (int i = map.size() - 1; i >= 0; i--) {

                    Long id = map.keyAt(i);
                    // A contact reaches this map only through a phone, name, photo or organization
                    // row, so phones is 0 for one that had only name, photo or organization rows.
                    if (map.get(id) != null && map.get(id).getPhones() == 0) {
                        map.remove(id);
                    }
                }
            }
            // Assigned on this worker thread, replacing the list from the previous load.
            contacts = toList(map);
            // Sorted before the cards are built, so card order matches the sort order chosen in
            // the settings dialog.
            sortContacts(contacts, sortOrder);
            groups = new ArrayList<CarrierUtils.ContactCard>();

            for (int i = 0; i < contacts.size(); i++) {
                CarrierUtils.ContactCard card = new CarrierUtils.ContactCard();
                // The card title depends on sortOrder, through buildDisplayName.
                card.name = buildDisplayName(contacts.get(i), sortOrder);
                card.contactId = contacts.get(i).getId();

                // Null or empty values become "", so the format below never prints the text
                // "null".
                final String nickname = TextUtils.isEmpty(contacts.get(i).getNickname()) ? "" : contacts.get(i).getNickname();
                final String name = TextUtils.isEmpty(contacts.get(i).getDisplayName()) ? "" : contacts.get(i).getDisplayName();

                // Example: name "Ann Lee" with nickname "Annie" gives "Ann Lee, Annie"; with an
                // empty nickname it gives "Ann Lee"; when both are empty it gives "".
                String infoLine = (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(name)) ? ""
                        : (TextUtils.isEmpty(name)) ? nickname
                        : (TextUtils.isEmpty(nickname) ? name : String.format("%s, %s", name, nickname));

                // getGroupView shows the info line below the name when it is non-empty.
                card.infoLine = infoLine;
                // Raw photo bytes, decoded later in getGroupView each time the row is bound.
                card.photo = contacts.get(i).getPhoto();
                groups.add(card);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the main thread, so showGroups can touch views.
            ActivityAddressBook.this.showGroups(this.groups);
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this;
        // Applied before setContentView so the inflated layout picks up the chosen theme.
        context.setTheme(CarrierUtils.getThemeResource(context));
        this.setContentView(R.layout.activity_address_book2);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0, which sorts by last name.
        sortOrder = this.preferences.getInt("ab_sort_order", 0);
        // Each new instance starts unfiltered, because this static may still hold text from an
        // earlier instance.
        searchQuery = "";

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar_elevated);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }
        this.actionBar = this.getSupportActionBar();
        if (this.actionBar != null) {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Stays empty until the first load reaches showGroups, which sets its adapter.
        this.expandableListView = (AnimatedExpandableListView) this.findViewById(R.id.animatedListview_new);

        // Contacts load only after READ_CONTACTS is granted. Denial shows a toast and closes the
        // screen, so nothing here runs without the permission.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(final PermissionGrantedResponse response) {
                        ActivityAddressBook.this.reloadContacts();
                    }

                    @Override
                    public void onPermissionDenied(final PermissionDeniedResponse response) {
                        Toast.makeText(ActivityAddressBook.this, ActivityAddressBook.this.getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                        ActivityAddressBook.this.finish();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(final PermissionRequest permission, final PermissionToken token) {
                        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(ActivityAddressBook.this);
                        dialog.title(R.string.access_contacts);
                        dialog.content(R.string.access_contacts_for_continue);
                        dialog.positiveText(R.string.OK);
                        // Not cancelable, so the user must tap OK, and that tap resumes the system
                        // permission request.
                        dialog.cancelable(false);
                        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, final DialogAction which) {
                                token.continuePermissionRequest();
                            }
                        });
                        dialog.show();
                    }
                }).check();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_address_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case android.R.id.home: {
                // Up navigation closes the screen and lets a shared-element return transition run.
                this.supportFinishAfterTransition();
                return true;
            }

            case R.id.action_search: {
                this.toggleSearch();
                return true;
            }

            case R.id.action_settings: {
                final MaterialDialog.Builder dialog = new MaterialDialog.Builder(ActivityAddressBook.this);
                dialog.title(R.string.display_order);
                dialog.items(R.array.display_order_fields);
                // The current stored order is preselected. Position 0 or 1 saves the choice,
                // updates sortOrder and reloads; any other position only returns true.
                dialog.itemsCallbackSingleChoice(this.preferences.getInt("ab_sort_order", 0), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(final MaterialDialog dialog, final View itemView, final int position, final CharSequence text) {
                        if (position == 0) {
                            ActivityAddressBook.this.preferences.edit().putInt("ab_sort_order", 0).apply();
                            sortOrder = 0;
                            ActivityAddressBook.this.reloadContacts();
                        } else if (position == 1) {
                            ActivityAddressBook.this.preferences.edit().putInt("ab_sort_order", 1).apply();
                            sortOrder = 1;
                            ActivityAddressBook.this.reloadContacts();
                        }
                        return true;
                    }
                });
                dialog.positiveText(R.string.OK);
                dialog.show();

                return true;
            }

            default: {
                // Items not handled here, for example anything added by the superclass, go to the
                // default handling.
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu item is kept in a field so toggleSearch can change its icon later.
        this.searchMenuItem = menu.findItem(R.id.action_search);
        // Both action icons are drawn as white font glyphs at the title size rather than taken
        // from resources.
        IconicsDrawable d = new IconicsDrawable(this);
        d.icon(GoogleMaterial.Icon.gmd_search);
        d.color(Color.WHITE);
        d.sizeDp(CarrierUtils.TITLE_SIZE);
        this.searchMenuItem.setIcon(d);
        MenuItem settingItem = menu.findItem(R.id.action_settings);
        IconicsDrawable s = new IconicsDrawable(this);
        s.icon(GoogleMaterial.Icon.gmd_settings);
        s.color(Color.WHITE);
        s.sizeDp(CarrierUtils.TITLE_SIZE);
        settingItem.setIcon(s);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void toggleSearch() {
        if (this.searchActive) {
            // Closing search restores the title, hides the keyboard, puts back the magnifier icon,
            // clears the query and reloads the full list.
            this.actionBar.setDisplayShowCustomEnabled(false);
            this.actionBar.setDisplayShowTitleEnabled(true);
            View focus = this.getCurrentFocus();
            if (focus != null) {
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            IconicsDrawable ic = new IconicsDrawable(this);
            ic.icon(GoogleMaterial.Icon.gmd_search);
            ic.color(Color.WHITE);
            ic.sizeDp(CarrierUtils.TITLE_SIZE);
            this.searchMenuItem.setIcon(ic);
            this.searchActive = false;
            searchQuery = "";
            this.reloadContacts();
        } else {
            this.actionBar.setDisplayShowCustomEnabled(true);
            // The search layout is inflated as the custom view each time search opens, so each
            // opening gets a new EditText and a new listener.
            this.actionBar.setCustomView(R.layout.search_address_book);
            this.actionBar.setDisplayShowTitleEnabled(false);
            final View view = this.actionBar.getCustomView();
            final EditText search = (EditText) view.findViewById(R.id.edtSearch);
            // Only afterTextChanged does work; the other two callbacks are required by the
            // interface.
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Every edit restarts loader 49. For example, typing "ann" issues three
                    // reloads, one each for "a", "an" and "ann".
                    searchQuery = s.toString().toLowerCase(Locale.getDefault());
                    ActivityAddressBook.this.reloadContacts();
                }
            });

            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // The search key only hides the keyboard, because the list is already filtered
                    // on each edit.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // hide virtual keyboard

                        final InputMethodManager imm = (InputMethodManager) ActivityAddressBook.this
                                .asContext()
                                .getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Returning false leaves the editor's default handling of the action in place.
                    return false;
                }
            });
            final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
            IconicsDrawable ic = new IconicsDrawable(this);
            ic.icon(GoogleMaterial.Icon.gmd_close);
            ic.color(Color.WHITE);
            ic.sizeDp(CarrierUtils.TITLE_SIZE);
            this.searchMenuItem.setIcon(ic);
            this.searchActive = true;
        }
    }

    // region LoaderManager.LoaderCallbacks<Cursor> implements
    public void reloadContacts() {
        // restartLoader throws away any load still running for id 49 and queries again with the
        // current searchQuery. The loader may then close the cursor a running ContactLoadTask is
        // still reading, which that task's closed checks handle.
        this.getLoaderManager().restartLoader(49, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Context context = this.asContext();
        switch (id) {
            case 49: {
                // The projection covers the columns that ContactLoadTask reads for each of the
                // four row kinds.
                final String[] projection = new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DISPLAY_NAME,

                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,

                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,

                        ContactsContract.CommonDataKinds.Photo.PHOTO

                };
                // Example: with searchQuery "ann", this becomes "mimetype in (?,?,?,?) and
                // display_name like ?" with "%ann%" as the fifth argument. The query is bound as
                // an argument, so quotes in it do not alter the SQL, but % and _ in it act as
                // wildcards.
                final String selection = TextUtils.isEmpty(searchQuery) ?
                        String.format("%s in (?,?,?,?)",
                                ContactsContract.Data.MIMETYPE)
                        : String.format("%s in (?,?,?,?) and %s like ?",
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DISPLAY_NAME);
                // The argument count must match the placeholders: four mime types, plus the
                // pattern only when a query is present.
                final String[] selectionArgs = TextUtils.isEmpty(searchQuery) ?
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        }
                        : new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        "%" + searchQuery + "%"
                };
                // This local string hides the static sortOrder inside this block. It orders rows
                // by mime type descending, and the lookup-or-create merging in ContactLoadTask
                // works in any row order.
                final String sortOrder = String.format("%s DESC", ContactsContract.Data.MIMETYPE);
                return new CursorLoader(this, ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            }

            default: {
                // Only id 49 is ever started here; other ids get no loader.
                return null;
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case 49: {
                // moveToFirst both detects an empty result and puts the cursor on the first row,
                // which ContactLoadTask's loop needs.
                if (cursor != null && cursor.moveToFirst()) {

                    // execute uses AsyncTask's serial executor, so load tasks run one at a time in
                    // start order, and the showGroups of the last one wins. The carrier lookups in
                    // showGroups are queued on that same executor.
                    new ContactLoadTask(cursor).execute();
                } else {
                    // An empty or failed query still replaces the adapter, so stale results from
                    // an earlier search disappear.
                    this.showGroups(new ArrayList<CarrierUtils.ContactCard>());
                }
            }
        }
    }

    /**
     * A new adapter replaces the old one on each call, so every group starts collapsed and any
     * phones already loaded are discarded.
     */
    public void showGroups(final ArrayList<CarrierUtils.ContactCard> groups) {
        final AddressBookAdapter adapter = new AddressBookAdapter(this.asContext());
        // The current query is handed to the adapter so getGroupView can highlight the match.
        adapter.setData(groups, searchQuery);
        this.expandableListView.setAdapter(adapter);
        this.expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
                // A click on an expanded group collapses it with animation; otherwise the group is
                // expanded, after loading its phones if needed.
                if (ActivityAddressBook.this.expandableListView.isGroupExpanded(groupPosition)) {
                    ActivityAddressBook.this.expandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    // group is the card object the adapter holds, so adding phones to it changes
                    // the adapter's child counts directly.
                    final CarrierUtils.ContactCard group = (CarrierUtils.ContactCard) parent.getExpandableListAdapter().getGroup(groupPosition);
                    // Phones and their carriers are loaded on the first expansion only
                    if (group.phones.isEmpty()) {
                        List<PhoneEntry> phoneEntries = new ArrayList<>();
                        Cursor c = null;
                        final String[] projection = new String[]{
                                ContactsContract.Data.CONTACT_ID,
                                ContactsContract.Data.MIMETYPE,

                                ContactsContract.CommonDataKinds.Phone.NUMBER,

                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.LABEL
                        };
                        // Example: contact id 12 gives "contact_id=? and mimetype=?" with
                        // arguments "12" and the phone item type.
                        final String selection = String.format("%s=? and %s=?", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
                        final String[] selectionArgs = new String[]{
                                group.contactId.toString(),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                        };

                        try {
                            // This query runs synchronously on the main thread and covers only one
                            // contact's phone rows.
                            c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
                            while (c != null && c.moveToNext()) {
                                final String num=c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                final int numType=c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                final String numLabel=c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                // getTypeLabel returns the localized name of the number type, or
                                // numLabel when the type is custom.
                                final String mobileType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), numType, numLabel).toString();
                                phoneEntries.add(new PhoneEntry(mobileType,num));
                            }
                        }
                        finally
                        {
                            // Closed in finally so an exception while reading rows does not leak
                            // the cursor.
                            if (c!=null)
                                c.close();
                        }
                        // The number lookups run on the serial background executor, so the
                        // main thread is not held while they finish and the lookups of two taps
                        // do not overlap. The group is filled and expanded back on the main thread.
                        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<String> lookedUpNumbers = new ArrayList<>();
                                final ArrayList<CarrierUtils.ContactInfo> phones = new ArrayList<>();
                                for (int i = 0; i < phoneEntries.size(); i++) {

                                    final String number = phoneEntries.get(i).number;
                                    final String type = phoneEntries.get(i).label;
                                    String carrierInfo = "";
                                    // The number is normalized, converted to international form
                                    // using the network's country ISO code, and then passed
                                    // through addPlusPrefix with the "show_short_numbers" and
                                    // "region_code" preferences.
                                    String normalizedNumber = CarrierUtils.normalizePhone(number);
                                    String internationalNumber = CarrierUtils.addPlusPrefix(
                                            CarrierUtils.toInternationalFormat(normalizedNumber,
                                                    ((TelephonyManager) ActivityAddressBook.this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso()),
                                            ActivityAddressBook.this.preferences.getBoolean("show_short_numbers", false),
                                            ActivityAddressBook.this.preferences.getString("region_code", ""));

                                    // Keyed on the normalized form, so the same number stored
                                    // twice on a contact is looked up once and shown as one child
                                    // row.
                                    if (lookedUpNumbers.contains(normalizedNumber)) {
                                        continue;
                                    }
                                    // The lookup receives the international number and a Context
                                    // under the keys NUMBER and CONTEXT. It returns a map read
                                    // below under NumberInfo and, optionally, MNP_DB.
                                    Map<String,Object> map = new HashMap<>();
                                    map.put("NUMBER", internationalNumber);
                                    map.put("CONTEXT", ActivityAddressBook.this.asContext());
                                    // The lookup runs on its own thread, and join makes this background
                                    // task wait for it. Lookups therefore happen one after another, and
                                    // the group expands only after the last one.
                                    final NumberLookupThread databaseLooker = new NumberLookupThread(map);
                                    databaseLooker.start();
                                    try {
                                        databaseLooker.join();
                                    } catch (InterruptedException e) {
                                    }

                                    // The result is read even when join was interrupted, because
                                    // the exception is swallowed.
                                    map = databaseLooker.getResult();
                                    // The result must contain NumberInfo; a missing key throws
                                    // NullPointerException here, on the executor thread.
                                    carrierInfo = map.get("NumberInfo").toString();
                                    // Recorded only after a lookup has finished, so a failed
                                    // lookup does not mark the number as done.
                                    lookedUpNumbers.add(normalizedNumber);

                                    CarrierUtils.ContactInfo contactInfo = new CarrierUtils.ContactInfo();
                                    contactInfo.number = number;
                                    contactInfo.typeLabel = type;
                                    contactInfo.carrier=carrierInfo;
                                    // A carrier without an icon maps to R.drawable.empty, which is
                                    // replaced by empty_icon so the row still shows a placeholder.
                                    int iconRes = CarrierUtils.getCarrierIconResource(carrierInfo);
                                    if (iconRes == R.drawable.empty) {
                                        iconRes = R.drawable.empty_icon;
                                    }
                                    contactInfo.type = iconRes;
                                    // MNP_DB is optional. Its text must parse as an integer, and a value
                                    // of exactly 1 sets inMnp, which shows the extra icon in the child
                                    // row. A non-numeric value throws NumberFormatException.
                                    if (map.get("MNP_DB") != null) {
                                        contactInfo.inMnp = (Integer.parseInt(Objects.requireNonNull(map.get("MNP_DB")).toString()) == 1);
                                    }

                                    phones.add(contactInfo);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A second tap during the lookups, or a reload that
                                        // replaced the adapter meanwhile, must neither add the
                                        // phones twice nor expand another contact's group.
                                        if (!group.phones.isEmpty() || parent.getExpandableListAdapter() != adapter) {
                                            return;
                                        }
                                        // The phones are added on the main thread, because the
                                        // adapter reads group.phones while the list draws.
                                        group.phones.addAll(phones);
                                        final int indexOf = groups.indexOf(group);
                                        if (indexOf != -1) {
                                            groups.set(indexOf, group);
                                        }
                                        // Uses the groupPosition captured at tap time; the adapter
                                        // check above ensures it still refers to this group.
                                        expandableListView.expandGroupWithAnimation(groupPosition);
                                    }
                                });
                            }
                        });
                    } else {
                        // Phones are already cached on the card, so expansion needs no further
                        // query.
                        expandableListView.expandGroupWithAnimation(groupPosition);
                    }
                }
                // Returning true consumes the click, so the list's own expand and collapse does
                // not run alongside the animated one.
                return true;

            }
        });
    }

    /**
     * Returns null for a null array. Otherwise the list follows the array's index order, which is
     * ascending contact id.
     */
    public <T> ArrayList<T> toList(final LongSparseArray<T> array) {
        if (array == null) {
            return null;
        }
        // Sized up front to the entry count, so filling it never needs a regrow.
        final ArrayList<T> result = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }

    public void sortContacts(final ArrayList<Contact> contacts, final int order) {
        // PRIMARY strength compares base letters only, so case and accents do not change the
        // order; "émile" and "Emile" compare equal.
        final Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(final Contact c1, final Contact c2) {
                // Order 1 compares the names built by buildDisplayName; any other order compares
                // last names with a fallback chain.
                if (order == 1) {
                    final String v1 = buildDisplayName(c1, order);
                    final String v2 = buildDisplayName(c2, order);

                    if (v1 != null && v2 != null) {
                        // Empty names sort after non-empty ones, and two empty names compare
                        // equal. If either name is null, the pair counts as equal.
                        if (v1.length() == 0) {
                            return (v2.length() == 0) ? 0 : 1;
                        } else if (v2.length() == 0) return -1;

                        return collator.compare(v1, v2);

                    }
                    return 0;
                } else {

                    // Order 0 starts from the last name of each contact.
                    final String v1 = c1.getLastName();
                    final String v2 = c2.getLastName();

                    CharSequence sortByBetter;
                    CharSequence stringBetter;
                    // Fall back to the next non-empty field when the primary one is empty
                    if (TextUtils.isEmpty(v1)) {
                        sortByBetter = c1.getDisplayName();
                        if (TextUtils.isEmpty(sortByBetter))
                            sortByBetter = c1.getNickname();
                        if (TextUtils.isEmpty(sortByBetter))
                            sortByBetter = c1.getOrganization();
                        if (TextUtils.isEmpty(sortByBetter))
                            sortByBetter = c1.getPhoneticName();
                        if (TextUtils.isEmpty(sortByBetter)) sortByBetter = c1.getFallbackName();
                    } else sortByBetter = v1;

                    if (TextUtils.isEmpty(v2)) {
                        stringBetter = c2.getDisplayName();
                        if (TextUtils.isEmpty(stringBetter))
                            stringBetter = c2.getNickname();
                        if (TextUtils.isEmpty(stringBetter))
                            stringBetter = c2.getOrganization();
                        if (TextUtils.isEmpty(stringBetter))
                            stringBetter = c2.getPhoneticName();
                        if (TextUtils.isEmpty(stringBetter)) stringBetter = c2.getFallbackName();
                    } else stringBetter = v2;
                    // Same empty and null rules as order 1: empty values go last, and a null value
                    // makes the pair equal.
                    if (sortByBetter != null && stringBetter != null) {
                        if (sortByBetter.length() == 0) {
                            return (stringBetter.length() == 0) ? 0 : 1;
                        } else if (stringBetter.length() == 0) return -1;


                        return collator.compare(sortByBetter, stringBetter);
                    }
                    return 0;
                }
            }
        }

        );
    }

    /**
     * Order 1 builds the title from first name, middle name and normalized number, and any other
     * order returns the bare last name, which may be null or empty.
     */
    public String buildDisplayName(final Contact contact, final int order) {
        if (order == 1) {
            // When first name, middle name and normalized number are all empty, even order 1 falls
            // back to the last name.
            if (TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getMiddleName()) && TextUtils.isEmpty(contact.getNormalizedNumber())) {
                return contact.getLastName();
            } else if (!TextUtils.isEmpty(contact.getFirstName())) {
                if (!TextUtils.isEmpty(contact.getMiddleName()) && !TextUtils.isEmpty(contact.getNormalizedNumber())) {
                    // Example: first "Ann", middle "Marie", number "+15550100" gives "Ann, Marie
                    // +15550100".
                    return String.format("%s, %s %s", contact.getFirstName(), contact.getMiddleName(), contact.getNormalizedNumber());
                } else if (!TextUtils.isEmpty(contact.getMiddleName())) {
                    return String.format("%s, %s", contact.getFirstName(), contact.getMiddleName());
                } else if (!TextUtils.isEmpty(contact.getNormalizedNumber())) {
                    return String.format("%s, %s", contact.getFirstName(), contact.getNormalizedNumber());
                } else {
                    return String.format("%s", contact.getFirstName());
                }
            } else {
                if (!TextUtils.isEmpty(contact.getMiddleName()) && !TextUtils.isEmpty(contact.getNormalizedNumber())) {
                    // Without a first name there is no comma: middle "Marie" and number
                    // "+15550100" give "Marie +15550100".
                    return String.format("%s %s", contact.getMiddleName(), contact.getNormalizedNumber());
                } else if (!TextUtils.isEmpty(contact.getMiddleName())) {
                    return String.format("%s", contact.getMiddleName());
                } else {
                    // Reached only when first and middle names are both empty and a normalized
                    // number is present, so the title is the number alone.
                    return String.format("%s", contact.getNormalizedNumber());
                }
            }

        } else {
            return contact.getLastName();
        }
    }

    /**
     * Gives the inner classes the activity as a Context without spelling out
     * ActivityAddressBook.this.
     */
    private Context asContext() {
        return this;
    }

    //endregion

    //region Classes for AddressBookAdapter

    static class PhoneEntry {
        public String number;
        public String label;
        /**
         * The constructor takes the label first and the number second, the reverse of the field
         * order, and the caller passes them that way.
         */
        PhoneEntry(String label,String number) {
            this.label=label;
            this.number=number;
        }
    }
    /**
     * Stored in the row's tag so a recycled group row skips the findViewById calls.
     */
    private static class GroupViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView photoView;
    }

    /**
     * Child-row views cached in the same way through the row tag.
     */
    private static class ChildViewHolder {
        ImageView spyView;
        TextView numberView;
        TextView typeView;
        TextView carrierView;
        ImageView iconView;
        ImageButton callButton;
        ImageButton menuButton;
    }

    /**
     * Serves the cards built by ContactLoadTask. Children come from each card's phones list, which
     * the tap handler fills in place, so a group has no children until its first expansion.
     */
    private class AddressBookAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;
        /**
         * setData stores the caller's list itself, the same list showGroups' tap handler searches
         * with indexOf.
         */
        private List<CarrierUtils.ContactCard> groups;
        /**
         * The search text for this adapter's whole life; a new query produces a new adapter
         * through showGroups.
         */
        private String filter;

        AddressBookAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setData(List<CarrierUtils.ContactCard> groups, String filter) {
            this.groups = groups;
            this.filter = filter;
        }

        @Override
        public CarrierUtils.ContactInfo getChild(int groupPosition, int childPosition) {
            // Valid only for loaded phones, because children exist only after the tap handler has
            // filled the card.
            return this.groups.get(groupPosition).phones.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group ids are their positions.
            return childPosition;
        }

        @Override
        public CarrierUtils.ContactCard getGroup(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            CarrierUtils.ContactCard item = this.getGroup(groupPosition);

            GroupViewHolder holder;

            View view;

            // A new row is inflated only when the list has no recycled view to offer.
            if (convertView == null) {

                holder = new GroupViewHolder();

                view = this.inflater.inflate(R.layout.group_item_address_book2, parent, false);

                holder.nameView = (TextView) view.findViewById(R.id.contactName);
                holder.infoView = (TextView) view.findViewById(R.id.textViewAdditionalInfo);
                holder.photoView = (ImageView) view.findViewById(R.id.image_view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (GroupViewHolder) view.getTag();
            }
            // Plain text when there is no filter or no name; setText accepts null and shows
            // nothing.
            if (TextUtils.isEmpty(this.filter) || item.name == null) {
                holder.nameView.setText(item.name);
                holder.nameView.setTextColor(CarrierUtils.getMenuTextColor(ActivityAddressBook.this, false));
            } else {
                SpannableString raw = new SpannableString(item.name);
                try {
                    // Highlight the part of the name that matches the search filter
                    final String lowerCase = item.name.toLowerCase(Locale.getDefault());
                    final int start = lowerCase.indexOf(this.filter);
                    final int end = lowerCase.indexOf(this.filter) + this.filter.length();
                    // The base color covers the whole name first, and the highlight span on top
                    // overrides it for the match.
                    raw.setSpan(new ForegroundColorSpan(CarrierUtils.getMenuTextColor(ActivityAddressBook.this, false)), 0, item.name.length(), 0);
                    if (start != -1 && end != -1)
                        raw.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ActivityAddressBook.this, R.color.colorPrimaryDark)), start, end, 0);
                } catch (Exception exception) {
                    //Для отловки IndexOutOfBound
                }
                holder.nameView.setText(raw);
            }
            // New layout params are made on each bind and used only when the info line is shown,
            // placing it below the name.
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (!TextUtils.isEmpty(item.infoLine)) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.contactName);
                holder.infoView.setLayoutParams(layoutParams);
                holder.infoView.setVisibility(View.VISIBLE);
                holder.infoView.setText(item.infoLine);
            } else {
                holder.infoView.setVisibility(View.GONE);
            }

            // With no photo bytes, a gray rounded tile with corner radius 10 shows the letter from
            // getContactSectionLetter for the name.
            if (item.photo == null || item.photo.length <= 0) {
                TextDrawable drawable = TextDrawable.builder().buildRoundRect(CarrierUtils.getContactSectionLetter(item.name), Color.GRAY, 10);

                holder.photoView.setImageDrawable(drawable);
            } else {
                // The photo is decoded on the main thread each time the row is bound.
                holder.photoView.setImageBitmap(BitmapFactory.decodeByteArray(item.photo, 0, item.photo.length));
            }

            return view;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // 0 until the group's phones are loaded, so an unopened group draws no children.
            return this.groups.get(groupPosition).phones.size();
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        @Override
        public boolean hasStableIds() {
            // Reports stable ids, with ids equal to positions.
            return true;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {

            CarrierUtils.ContactInfo item = this.getChild(groupPosition, childPosition);
            ChildViewHolder holder;
            View view;
            if (convertView == null) {

                holder = new ChildViewHolder();

                view = this.inflater.inflate(R.layout.list_item_address_book2, parent, false);
                holder.numberView = (TextView) view.findViewById(R.id.ab_number);
                holder.typeView = (TextView) view.findViewById(R.id.ab_number_type);
                holder.carrierView = (TextView) view.findViewById(R.id.ab_carrier);
                holder.iconView = (ImageView) view.findViewById(R.id.ab_icon);
                holder.spyView = (ImageView) view.findViewById(R.id.ab_spy);
                holder.menuButton = (ImageButton) view.findViewById(R.id.ab_menu);
                holder.callButton = (ImageButton) view.findViewById(R.id.ab_call);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) view.getTag();
            }
            // The number is captured here for the click listeners below.
            final String number = item.number;
            holder.typeView.setText(item.typeLabel);
            holder.numberView.setText(item.number);
            holder.carrierView.setText(item.carrier);


            IconicsDrawable callBtn = new IconicsDrawable(ActivityAddressBook.this);
            callBtn.icon(GoogleMaterial.Icon.gmd_call);
            callBtn.color(ContextCompat.getColor(ActivityAddressBook.this, android.R.color.darker_gray));
            callBtn.sizeDp(CarrierUtils.BODY_SIZE);
            holder.callButton.setImageDrawable(callBtn);
            // Each tap asks for READ_PHONE_STATE, PROCESS_OUTGOING_CALLS and CALL_PHONE. The call
            // starts only when all three are granted; otherwise a toast appears.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dexter.withActivity(ActivityAddressBook.this)
                            .withPermissions(
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                                    Manifest.permission.CALL_PHONE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions, final PermissionToken token) {
                                    // The request goes on without showing any explanation.
                                    token.continuePermissionRequest();
                                }

                                @Override
                                public void onPermissionsChecked(final MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        final Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        // Dials the number as stored in contacts, not the
                                        // normalized or international form used for the lookup.
                                        callIntent.setData(Uri.parse("tel:" + number));

                                        ActivityAddressBook.this.startActivity(callIntent);

                                    } else {
                                        Toast.makeText(ActivityAddressBook.this, ActivityAddressBook.this.getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).check();
                }
            });
            final IconicsDrawable menuBtn = new IconicsDrawable(ActivityAddressBook.this);
            menuBtn.icon(GoogleMaterial.Icon.gmd_perm_data_setting);
            menuBtn.color(ContextCompat.getColor(ActivityAddressBook.this, android.R.color.darker_gray));
            menuBtn.sizeDp(CarrierUtils.ICON_SIZE);
            holder.menuButton.setImageDrawable(menuBtn);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the number menu for the stored number, anchored to the tapped button.
                    CarrierUtils.showNumberMenu(number, view, ActivityAddressBook.this.asContext());
                }
            });
            // item.type holds the drawable resource id chosen during the lookup, never the carrier
            // text.
            holder.iconView.setBackgroundResource(item.type);

            // Both branches set the spy image and ab_fake_view, so a recycled row does not keep
            // the state of the number it showed before.
            if (item.inMnp) {
               IconicsDrawable spy = new IconicsDrawable(ActivityAddressBook.this.asContext());
                spy.icon(FontAwesome.Icon.faw_user_secret);
                spy.color(ContextCompat.getColor(ActivityAddressBook.this.asContext(), android.R.color.darker_gray));
                spy.sizeDp(CarrierUtils.MEDIUM_SPACING);
                holder.spyView.setImageDrawable(spy);
                view.findViewById(R.id.ab_fake_view).setVisibility(View.VISIBLE);

            } else {
                // The empty drawable stands in for the icon so the spy view keeps its slot.
                holder.spyView.setImageDrawable(ContextCompat.getDrawable(ActivityAddressBook.this.asContext(), R.drawable.empty));
                view.findViewById(R.id.ab_fake_view).setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child row can be selected.
            return true;
        }
    }
//endregion
}
