/*
 * Lets the user view the log of blocked calls and edit a black list and a white list of numbers,
 * shown as three tabs of a ViewPager in one activity. On creation the activity asks for
 * phone-state and contacts permissions, plus answering calls from Android 9 on, and closes if any
 * of them is refused; on every resume it rebuilds the pager and its fragments. Both lists live in
 * one content provider table at CarriersContract.PathUris.CHECK_URI and are told apart by the
 * description column, which holds the WHITELISTNUMBERS or BLACKLISTNUMBERS string; the date column
 * holds the number and contact name together as "number\nname". The log is read from BLOCK_URI,
 * sorted by date descending. Each fragment's refreshList builds a fresh adapter whose constructor
 * runs the query, so a list shows what the provider held when that adapter was made.
 */
package com.lorbetix.mobilecarriers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the three list fragments and owns the toolbar, the settings menu entry and the permission
 * check that decides whether the screen may stay open.
 */
public class ActivityBlocker extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflated on the next line is styled with the theme CarrierUtils picks; applying it after
        // inflation would leave the existing views in the old theme.
        setTheme(CarrierUtils.getThemeResource(this));

        setContentView(R.layout.activity_block_new);

        Toolbar toolbar = findViewById(R.id.tabanim_toolbar_block);
        // The getSupportActionBar calls below depend on this toolbar having been installed as the
        // action bar first.
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.blocker));

        // The up arrow shown here is handled in onOptionsItemSelected as android.R.id.home, which
        // just finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<String> permissionsList;

        // The permission set depends on the platform release: from API 28 on ANSWER_PHONE_CALLS is
        // requested as well, while earlier releases get only the phone-state and contacts
        // permissions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { // Если Android 9 и выше

            permissionsList = Arrays.asList(
                    Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS
            );

        } else {

            permissionsList = Arrays.asList(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS
            );

        }


        // Dexter checks and, where needed, requests every permission in the list in one go and
        // reports the combined outcome through the listener below, not as a return value of
        // check().
        Dexter.withActivity(this)
                .withPermissions(
                        permissionsList
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A single refused permission is enough to close the screen, so the lists
                        // stay usable only when every requested permission was granted.
                        if (!report.areAllPermissionsGranted()) {
                            // getSelfContext is used because inside this anonymous listener "this"
                            // is the listener, not the activity that Toast needs as its context.
                            Toast.makeText(getSelfContext(), getString(R.string.no_access), Toast.LENGTH_SHORT).show();
                            ActivityBlocker.this.finish();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // No rationale is shown; continuing the request moves straight on to the
                        // system permission prompt.
                        token.continuePermissionRequest();
                    }
                }).check();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the block_settings item whose icon is replaced at runtime in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_black_list_new, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.block_settings) {
            // Opens the shared preference screen and tells it which settings to show through the
            // "XML" extra, whose value is the menu_settings_block string.
            Intent intentPreference = new Intent(this, ActivityPreference.class);
            intentPreference.putExtra("XML", getString(R.string.menu_settings_block));
            startActivity(intentPreference);
            return true;
        }
        // Any other item is left to the default handling of the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem settings = menu.findItem(R.id.block_settings);
        // The settings icon is drawn from the Google Material icon font in white at
        // CarrierUtils.TITLE_SIZE dp and replaces whatever icon the menu resource gives the item;
        // because this runs in onPrepareOptionsMenu, it is applied each time the menu is prepared.
        IconicsDrawable settingsIcon = new IconicsDrawable(this);
        settingsIcon.icon(GoogleMaterial.Icon.gmd_settings);
        settingsIcon.color(Color.WHITE);
        settingsIcon.sizeDp(CarrierUtils.TITLE_SIZE);
        settings.setIcon(settingsIcon);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager is rebuilt each time the screen comes back to the front, for example after
        // returning from the call log, address book or settings screens opened from here.
        setupTabs();
    }

    /**
     * Runs on every resume. Each call creates a new adapter with new fragment instances and
     * replaces the tab listeners of the previous call on the same TabLayout.
     */
    public void setupTabs() {

        final ViewPager viewPager = findViewById(R.id.tabanim_viewpager_block);
        // The adapter must be set on the pager before setupWithViewPager, because the tabs are
        // created from the adapter's page count and getPageTitle values.
        initPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabanim_tabs_block);
        // Removing the old listeners first means only the one added below stays registered,
        // however many times the screen has been resumed.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager to the page with the same index, since tabs and
                // pages are built from the same adapter in the same order.
                viewPager.setCurrentItem(tab.getPosition());
                tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void initPager(ViewPager viewPager) {

        // The order of the addFragment calls fixes the tab order: the blocked-call log at index 0,
        // the black list at 1 and the white list at 2.
        BlockPagerAdapter mAdapter = new BlockPagerAdapter(getSupportFragmentManager());
        mAdapter.addFragment(new BlockLogFragment(), getString(R.string.blocker_log));
        mAdapter.addFragment(new BlackListFragment(), getString(R.string.black_list));
        mAdapter.addFragment(new WhiteListFragment(), getString(R.string.white_list));
        viewPager.setAdapter(mAdapter);
    }

    /**
     * Gives anonymous listeners in this activity a way to reach the activity itself as a Context.
     */
    private Context getSelfContext() {
        return this;
    }



    /**
     * Keeps fragments and their tab titles in two parallel lists; addFragment is the only writer
     * and appends to both, so index i in one always belongs to index i in the other.
     */
    static class BlockPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        BlockPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list, which has as many entries as the title
            // list.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored by addFragment instead of creating one, so position has
            // to be below getCount.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Supplies the tab label; setupWithViewPager reads it for each page when it builds the
            // tabs.
            return titles.get(position);
        }
    }

    /**
     * Shows the rows of the CHECK_URI table whose description is the WHITELISTNUMBERS string and
     * lets the user add numbers, delete single numbers, copy them or clear the whole white list.
     */
    public static class WhiteListFragment extends Fragment {

        RecyclerView recyclerView;

        WhiteListAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The same fragment_block layout serves the black list too; only the description
            // string used in queries and the dialog texts differ.
            View view = inflater.inflate(R.layout.fragment_block, container, false);
            recyclerView = view.findViewById(R.id.frag_block_scrollableview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            // refreshList uses recyclerView, so it can only run after the view has been found and
            // given a layout manager above.
            refreshList();
            recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));

            Button buttonAdd = view.findViewById(R.id.button_add_block_list);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup items are added by title only, without ids, so the click handler
                    // below tells them apart by comparing titles with the same string resources.
                    final PopupMenu popup = new PopupMenu(getActivity(), recyclerView);
                    popup.getMenu().add(getString(R.string.from_call_log));
                    popup.getMenu().add(getString(R.string.from_contacts));
                    popup.getMenu().add(getString(R.string.enter_myself));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // For these menu items toString() gives the title, which is matched
                            // against the string used when the item was added.
                            if (item.toString().equals(getString(R.string.from_call_log))) {
                                // The call-log and contacts routes hand the work to other screens;
                                // this list does not change until its adapter is rebuilt.
                                Intent intentCallLog = new Intent(getActivity(), ActivityCallLog.class);
                                startActivity(intentCallLog);
                            }

                            if (item.toString().equals(getString(R.string.from_contacts))) {
                                Intent intentAddressBook = new Intent(getActivity(), ActivityAddressBook.class);
                                startActivity(intentAddressBook);
                            }
                            if (item.toString().equals(getString(R.string.enter_myself))) {
                                MaterialDialog.Builder inputDialog = new MaterialDialog.Builder(getActivity());
                                inputDialog.title(getString(R.string.enter_number));
                                inputDialog.content(getString(R.string.enter_number_description));
                                // The keyboard is restricted to numbers, so the user types digits
                                // without the plus sign, which is added in the callback.
                                inputDialog.inputType(InputType.TYPE_CLASS_NUMBER);
                                inputDialog.input(getString(R.string.country_code_and_number), "", new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // An empty entry is dropped without storing anything and
                                        // without a toast.
                                        if (input.toString().equals("")) {
                                            return;
                                        }
                                        boolean callerIsInWhiteList = false;
                                        // The plus sign is put in front of the digits, so typing
                                        // 4915112345 gives "+4915112345", the form that is
                                        // compared with stored rows and then saved.
                                        String caller = "+" + input.toString();
                                        Cursor cursor = null;
                                        try {
                                            String[] columns = new String[]{"date"};
                                            // Fetches every white list row and compares in Java
                                            // rather than in SQL, because the stored value carries
                                            // the contact name after the number.
                                            cursor = getActivity().getContentResolver().query(CarriersContract.PathUris.CHECK_URI, columns, "[description]=(?)", new String[]{getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                                            while (cursor != null && cursor.moveToNext()) {
                                                int columnNumberIndex = cursor.getColumnIndex("date");
                                                // Takes the part before the first line break: a
                                                // stored "+12345\nname" yields "+12345", and a row
                                                // stored without a separator yields its whole value.
                                                String whiteListNumber = cursor.getString(columnNumberIndex).split("\n")[0];
                                                if (caller.equals(whiteListNumber)) {
                                                    //Если номер уже есть в БД, ставим флаг, что он там есть
                                                    callerIsInWhiteList = true;
                                                }
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }

                                        // A number that is already present is not inserted again;
                                        // the toast shows it with the plus sign.
                                        if (callerIsInWhiteList) {
                                            Toast.makeText(getActivity(), WhiteListFragment.this.getString(R.string.already_in_white_list, caller), Toast.LENGTH_SHORT).show();
                                        } else {

                                            String contactNameFinal = WhiteListFragment.this.getString(R.string.neizvestno);
                                            // The contact lookup uses the number with the plus
                                            // sign; the sentinel "NO_CONTACT_INFORMATION" means no
                                            // contact was found, and the neizvestno string is
                                            // stored as the name instead.
                                            String contactName = CarrierUtils.getContactName(caller, getActivity());
                                            if (!contactName.equals("NO_CONTACT_INFORMATION")) {
                                                contactNameFinal = contactName;
                                            }
                                            // The number and the contact name are stored together as "number\nname"
                                            ContentValues values = new ContentValues();
                                            values.put("date", caller + "\n" + contactNameFinal);
                                            // The description value is what puts this row on the
                                            // white list rather than the black list; every query,
                                            // insert and delete here filters on it.
                                            values.put("description", getResources().getString(R.string.WHITELISTNUMBERS));
                                            getActivity().getContentResolver().insert(CarriersContract.PathUris.CHECK_URI, values);
                                            // Rebuilding the adapter re-runs the provider query,
                                            // so the new row appears in the list.
                                            refreshList();
                                            // This toast shows the digits as typed, without the
                                            // plus sign that was stored.
                                            Toast.makeText(getActivity(), WhiteListFragment.this.getString(R.string.added_to_white_list, input.toString()), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                inputDialog.show();
                            }
                            // Returning false reports the click as not consumed by this listener;
                            // each branch above has already done its work.
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            Button buttonRemove = view.findViewById(R.id.button_remove_all_block_list);
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                                // Deletes every row tagged with the white list description; rows
                                // tagged for the black list are untouched because of that
                                // condition.
                                getActivity().getContentResolver().delete(CarriersContract.PathUris.CHECK_URI, "[description] = (?)", new String[]{getResources().getString(R.string.WHITELISTNUMBERS)});
                                // The adapter is rebuilt from the provider so the now empty list
                                // is shown.
                                refreshList();
                                Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_SHORT).show();

                            } else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
                                Toast.makeText(getActivity(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // Only the two buttons reach the listener; closing the dialog any other way
                    // deletes nothing and shows no toast.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.clear_white_list)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
                }
            });
            return view;
        }

        public void refreshList() {

            // Each call replaces the adapter and the data it loaded; since the constructor queries
            // through getActivity(), the fragment must be attached to its activity when this runs.
            adapter = new WhiteListAdapter();
            recyclerView.setAdapter(adapter);
        }

        /**
         * Loads its rows once, in the constructor, from the white list rows of CHECK_URI;
         * afterwards the in-memory list is changed only by single deletes.
         */
        class WhiteListAdapter extends RecyclerView.Adapter<WhiteListAdapter.WhiteListViewHolder> {

            /**
             * One map per row, with the key NUMBER for the number and NAME for the contact name,
             * both held as strings.
             */
            ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            WhiteListAdapter() {
                Cursor cursor = null;
                try {
                    String[] columns = new String[]{"date"};
                    // Only the date column is requested, since it carries both the number and the
                    // name.
                    cursor = WhiteListFragment.this.getActivity().getContentResolver().query(CarriersContract.PathUris.CHECK_URI, columns, "[description]=(?)", new String[]{WhiteListFragment.this.getActivity().getResources().getString(R.string.WHITELISTNUMBERS)}, null);
                    while (cursor != null && cursor.moveToNext()) {
                        int columnNumberIndex = cursor.getColumnIndex("date");
                        String number = cursor.getString(columnNumberIndex);
                        String contactName = WhiteListFragment.this.getString(R.string.neizvestno);
                        // A row stored with a separator is split into number and name, for example
                        // "+12345\nname" into "+12345" and "name"; a row without one keeps its
                        // whole value as the number and gets the neizvestno string as name.
                        if (number.contains("\n")) {
                            String[] separated = number.split("\n");
                            number = separated[0];
                            contactName = separated[1];
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("NUMBER", number);
                        map.put("NAME", contactName);
                        items.add(map);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            public void onBindViewHolder(final WhiteListViewHolder holder, final int position) {

                // The row's map is captured so the delete and copy listeners below act on the
                // number this holder was bound to.
                final Map<String, Object> entry = items.get(position);
                holder.numberView.setText(entry.get("NUMBER").toString());
                holder.nameView.setText(entry.get("NAME").toString());

                // The delete icon is a font icon tinted the platform's darker gray at
                // CarrierUtils.HEADER_SIZE dp, built anew on every bind.
                IconicsDrawable deleteButton = new IconicsDrawable(WhiteListFragment.this.getActivity());
                deleteButton.icon(GoogleMaterial.Icon.gmd_delete);
                deleteButton.color(ContextCompat.getColor(WhiteListFragment.this.getActivity(), android.R.color.darker_gray));
                deleteButton.sizeDp(CarrierUtils.HEADER_SIZE);
                holder.deleteButton.setImageDrawable(deleteButton);

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)

                            {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored value is the number with "\nname" appended,
                                        // so the row is matched by the number up to the separator.
                                        // For example, number "+12345" gives the pattern
                                        // "+12345\n%", which matches the stored "+12345\nname" but
                                        // not "+123456\nname"; a row stored without a separator
                                        // matches the number itself. The description condition
                                        // keeps black list rows out of the delete.
                                        WhiteListFragment.this.getActivity().getContentResolver().delete(CarriersContract.PathUris.CHECK_URI, "[description] = (?) and ([date] = (?) or [date] like (?))",
                                                new String[]{WhiteListFragment.this.getActivity().getResources().getString(R.string.WHITELISTNUMBERS), entry.get("NUMBER").toString(), entry.get("NUMBER").toString() + "\n%"});
                                        // After the provider delete the row is also taken out of
                                        // the in-memory list and the whole list is redrawn,
                                        // without querying the provider again.
                                        items.remove(position);
                                        adapter.notifyDataSetChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(WhiteListFragment.this.getActivity());
                        // The confirmation message shows the number with any double quotes
                        // removed.
                        builder.setMessage(WhiteListFragment.this.getString(R.string.delete_number_from_white_list, entry.get("NUMBER").toString().replace("\"", "")))
                                .setPositiveButton(WhiteListFragment.this.getString(R.string.delete), dialogClickListener)
                                .setNegativeButton(WhiteListFragment.this.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();
                    }
                });

                IconicsDrawable copyButton = new IconicsDrawable(WhiteListFragment.this.getActivity());
                copyButton.icon(GoogleMaterial.Icon.gmd_content_copy);
                copyButton.color(ContextCompat.getColor(WhiteListFragment.this.getActivity(), android.R.color.darker_gray));
                copyButton.sizeDp(CarrierUtils.HEADER_SIZE);
                holder.copyButton.setImageDrawable(copyButton);

                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String num = entry.get("NUMBER").toString();

                        // Only the number goes to the clipboard, not the contact name, as plain
                        // text labelled "num:".
                        ClipboardManager clip = (ClipboardManager) WhiteListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("num:", num);
                        clip.setPrimaryClip(clipData);

                        Toast.makeText(WhiteListFragment.this.getActivity(), WhiteListFragment.this.getString(R.string.number_copied, num), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public WhiteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Each row is inflated from the layout shared by both lists, without attaching it
                // to the parent, since RecyclerView attaches rows itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_block_list, parent, false);

                return new WhiteListViewHolder(v);
            }

            @Override
            public int getItemCount() {

                // items is created with the adapter, so this returns the number of rows loaded in
                // the constructor minus those deleted since.
                return items == null ? 0 : items.size();
            }

            /**
             * Caches the row's views so onBindViewHolder can fill them without looking them up
             * again.
             */
            class WhiteListViewHolder extends RecyclerView.ViewHolder {

                TextView numberView;
                TextView nameView;
                ImageButton deleteButton;
                ImageButton copyButton;

                WhiteListViewHolder(View itemView) {
                    super(itemView);

                    CardView card = itemView.findViewById(R.id.cardlist_item_block_list);

                    numberView = itemView.findViewById(R.id.blocked_number);
                    nameView = itemView.findViewById(R.id.blocked_name);

                    deleteButton = itemView.findViewById(R.id.button_delete_blocked_number);
                    copyButton = itemView.findViewById(R.id.button_copy_blocked_number);

                }
            }
        }
    }


    /**
     * Mirrors the white list tab for rows whose description is the BLACKLISTNUMBERS string: it
     * adds numbers by the same three routes, deletes single numbers, copies them and clears the
     * whole black list.
     */
    public static class BlackListFragment extends Fragment {

        RecyclerView recyclerView;

        BlackListAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_block, container, false);

            recyclerView = view.findViewById(R.id.frag_block_scrollableview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            // As on the white list tab, recyclerView has to be set up before refreshList, which
            // assigns the adapter to it.
            refreshList();
            recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));

            Button buttonAdd = view.findViewById(R.id.button_add_block_list);
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup items carry only titles, so the handler below identifies the
                    // chosen item by its title text.
                    final PopupMenu popup = new PopupMenu(getActivity(), recyclerView);
                    popup.getMenu().add(getString(R.string.from_call_log));
                    popup.getMenu().add(getString(R.string.from_contacts));
                    popup.getMenu().add(getString(R.string.enter_myself));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.toString().equals(getString(R.string.from_call_log))) {
                                Intent intentCallLog = new Intent(getActivity(), ActivityCallLog.class);
                                startActivity(intentCallLog);
                            }

                            if (item.toString().equals(getString(R.string.from_contacts))) {
                                Intent intentAddressBook = new Intent(getActivity(), ActivityAddressBook.class);
                                startActivity(intentAddressBook);
                            }
                            if (item.toString().equals(getString(R.string.enter_myself))) {
                                MaterialDialog.Builder inputDialog = new MaterialDialog.Builder(getActivity());
                                inputDialog.title(getString(R.string.enter_number));
                                inputDialog.content(getString(R.string.enter_number_description));
                                inputDialog.inputType(InputType.TYPE_CLASS_NUMBER);
                                inputDialog.input(getString(R.string.country_code_and_number), "", new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // Empty input is ignored without a message.
                                        if (input.toString().equals("")) {
                                            return;
                                        }
                                        boolean callerIsInBlackList = false;
                                        // Digits typed as 4915112345 are checked and stored as
                                        // "+4915112345".
                                        String caller = "+" + input.toString();
                                        Cursor cursor = null;
                                        try {
                                            String[] columns = new String[]{"date"};
                                            // Reads every black list row; the duplicate test is
                                            // done in Java on the number part of the stored value.
                                            cursor = getActivity().getContentResolver().query(CarriersContract.PathUris.CHECK_URI, columns, "[description]=(?)", new String[]{getResources().getString(R.string.BLACKLISTNUMBERS)}, null);
                                            while (cursor != null && cursor.moveToNext()) {
                                                int columnNumberIndex = cursor.getColumnIndex("date");
                                                // "+12345\nname" is reduced to "+12345" before
                                                // comparison; a value without a line break is
                                                // compared whole.
                                                String blackListNumber = cursor.getString(columnNumberIndex).split("\n")[0];
                                                if (caller.equals(blackListNumber)) {
                                                    //Если номер уже есть в БД, ставим флаг, что он там есть
                                                    callerIsInBlackList = true;
                                                }
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }


                                        // A number already on the black list is reported and not
                                        // inserted a second time.
                                        if (callerIsInBlackList) {
                                            Toast.makeText(getActivity(), BlackListFragment.this.getString(R.string.already_in_black_list, caller), Toast.LENGTH_SHORT).show();
                                        } else {

                                            String contactNameFinal = BlackListFragment.this.getString(R.string.neizvestno);
                                            // When the lookup returns the sentinel
                                            // "NO_CONTACT_INFORMATION", the neizvestno string is
                                            // stored as the name.
                                            String contactName = CarrierUtils.getContactName(caller, getActivity());
                                            if (!contactName.equals("NO_CONTACT_INFORMATION")) {
                                                contactNameFinal = contactName;
                                            }

                                            // The number and the contact name are stored together as "number\nname"
                                            ContentValues values = new ContentValues();
                                            values.put("date", caller + "\n" + contactNameFinal);
                                            // Tags the new row as a black list entry; this is the
                                            // only thing separating it from white list rows in the
                                            // same table.
                                            values.put("description", getResources().getString(R.string.BLACKLISTNUMBERS));
                                            getActivity().getContentResolver().insert(CarriersContract.PathUris.CHECK_URI, values);
                                            // Re-querying through a new adapter makes the added
                                            // number show up in the list.
                                            refreshList();
                                            Toast.makeText(getActivity(), BlackListFragment.this.getString(R.string.added_to_black_list, input.toString()), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                inputDialog.show();
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            Button buttonRemove = view.findViewById(R.id.button_remove_all_block_list);
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                                // Removes only rows tagged with the black list description; white
                                // list rows are kept.
                                getActivity().getContentResolver().delete(CarriersContract.PathUris.CHECK_URI, "[description] = (?)", new String[]{getResources().getString(R.string.BLACKLISTNUMBERS)});
                                refreshList();
                                Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_SHORT).show();
                            } else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
                                Toast.makeText(getActivity(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.clear_black_list)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
                }
            });
            return view;
        }


        public void refreshList() {

            // Each refresh replaces the adapter with one that queries the provider again;
            // getActivity() must be non-null at that point.
            adapter = new BlackListAdapter();
            recyclerView.setAdapter(adapter);
        }

        /**
         * Loads the black list rows once in its constructor; later changes to the in-memory list
         * come only from single deletes.
         */
        class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.BlackListViewHolder> {

            /**
             * Each map carries the keys NUMBER and NAME with string values.
             */
            ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            BlackListAdapter() {
                Cursor cursor = null;
                try {
                    String[] columns = new String[]{"date"};
                    cursor = BlackListFragment.this.getActivity().getContentResolver().query(CarriersContract.PathUris.CHECK_URI, columns, "[description]=(?)", new String[]{BlackListFragment.this.getActivity().getResources().getString(R.string.BLACKLISTNUMBERS)}, null);
                    while (cursor != null && cursor.moveToNext()) {
                        int columnNumberIndex = cursor.getColumnIndex("date");
                        String number = cursor.getString(columnNumberIndex);
                        String contactName = BlackListFragment.this.getString(R.string.neizvestno);

                        // A value with a separator gives both number and name; one without it is
                        // shown whole as the number with the neizvestno string as the name.
                        if (number.contains("\n")) {
                            String[] separated = number.split("\n");
                            number = separated[0];
                            contactName = separated[1];
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("NUMBER", number);
                        map.put("NAME", contactName);
                        items.add(map);

                    }
                } finally {

                    if (cursor != null) {
                        cursor.close();
                    }

                }


            }

            @Override
            public void onBindViewHolder(final BlackListViewHolder holder, final int position) {

                // The row's map is captured so the dialog and clipboard listeners use the number
                // shown in this row.
                final Map<String, Object> entry = items.get(position);
                holder.numberView.setText(entry.get("NUMBER").toString());
                holder.nameView.setText(entry.get("NAME").toString());

                // Both icons are font icons in the platform's darker gray at
                // CarrierUtils.HEADER_SIZE dp, recreated on each bind.
                IconicsDrawable deleteButton = new IconicsDrawable(BlackListFragment.this.getActivity());
                deleteButton.icon(GoogleMaterial.Icon.gmd_delete);

                deleteButton.color(ContextCompat.getColor(BlackListFragment.this.getActivity(), android.R.color.darker_gray));
                deleteButton.sizeDp(CarrierUtils.HEADER_SIZE);
                holder.deleteButton.setImageDrawable(deleteButton);

                IconicsDrawable copyButton = new IconicsDrawable(BlackListFragment.this.getActivity());
                copyButton.icon(GoogleMaterial.Icon.gmd_content_copy);
                copyButton.color(ContextCompat.getColor(BlackListFragment.this.getActivity(), android.R.color.darker_gray));
                copyButton.sizeDp(CarrierUtils.HEADER_SIZE);
                holder.copyButton.setImageDrawable(copyButton);

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)

                            {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored value is the number with "\nname" appended,
                                        // so the row is matched by the number up to the separator
                                        // ("+12345\n%" matches "+12345\nname" but not
                                        // "+123456\nname"), or by the number itself for a row
                                        // stored without a separator. The description condition
                                        // keeps white list rows out of the delete.
                                        BlackListFragment.this.getActivity().getContentResolver().delete(CarriersContract.PathUris.CHECK_URI, "[description] = (?) and ([date] = (?) or [date] like (?))",
                                                new String[]{BlackListFragment.this.getActivity().getResources().getString(R.string.BLACKLISTNUMBERS), entry.get("NUMBER").toString(), entry.get("NUMBER").toString() + "\n%"});
                                        // The deleted row is removed from the in-memory list and
                                        // the whole list is redrawn, without a new query.
                                        items.remove(position);
                                        adapter.notifyDataSetChanged();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(BlackListFragment.this.getActivity());
                        // The confirmation text includes the number with double quotes stripped.
                        builder.setMessage(BlackListFragment.this.getString(R.string.delete_number_from_black_list, entry.get("NUMBER").toString().replace("\"", "")))
                                .setPositiveButton(BlackListFragment.this.getString(R.string.delete), dialogClickListener)
                                .setNegativeButton(BlackListFragment.this.getString(R.string.cancel), dialogClickListener).setCancelable(true).show();
                    }
                });

                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String num = entry.get("NUMBER").toString();

                        // Only the number is copied, as plain text labelled "num:".
                        ClipboardManager clip = (ClipboardManager) BlackListFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("num:", num);
                        clip.setPrimaryClip(clipData);

                        Toast.makeText(BlackListFragment.this.getActivity(), BlackListFragment.this.getString(R.string.number_copied, num), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public BlackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Uses the same row layout as the white list.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_block_list, parent, false);

                return new BlackListViewHolder(v);
            }

            @Override
            public int getItemCount() {

                // Returns how many rows are currently held, that is those loaded at construction
                // minus any deleted since.
                return items == null ? 0 : items.size();
            }

            /**
             * Holds the views of one black list row for reuse by onBindViewHolder.
             */
            class BlackListViewHolder extends RecyclerView.ViewHolder {

                TextView numberView;
                TextView nameView;
                ImageButton deleteButton;
                ImageButton copyButton;

                BlackListViewHolder(View itemView) {
                    super(itemView);

                    CardView card = itemView.findViewById(R.id.cardlist_item_block_list);

                    numberView = itemView.findViewById(R.id.blocked_number);
                    nameView = itemView.findViewById(R.id.blocked_name);

                    deleteButton = itemView.findViewById(R.id.button_delete_blocked_number);
                    copyButton = itemView.findViewById(R.id.button_copy_blocked_number);

                }
            }
        }
    }

    /**
     * Shows the rows stored at BLOCK_URI with their date, number and contact name, lets the user
     * call back or copy a number, and can clear the whole log.
     */
    public static class BlockLogFragment extends Fragment {

        RecyclerView recyclerView;

        LogAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The log uses its own layout, fragment_block_log, with a clear button and no add
            // button.
            View view = inflater.inflate(R.layout.fragment_block_log, container, false);

            recyclerView = view.findViewById(R.id.frag_block_log_scrollableview);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            // The adapter is attached only after the RecyclerView has its layout manager.
            refreshList();
            recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));

            Button buttonRemove = view.findViewById(R.id.button_clear_log_block);
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                                // The selection "[_id] != -1" takes no arguments and matches every
                                // row whose _id is not -1.
                                getActivity().getContentResolver().delete(CarriersContract.PathUris.BLOCK_URI, "[_id] != -1", null);
                                // Rebuilding the adapter queries the log again so the cleared
                                // state is shown.
                                refreshList();
                                Toast.makeText(getActivity(), getString(R.string.completed), Toast.LENGTH_SHORT).show();
                            } else if (whichButton == AlertDialog.BUTTON_NEGATIVE) {
                                Toast.makeText(getActivity(), getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.clear_blocker_log)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
                }
            });
            return view;
        }


        public void refreshList() {

            // The new adapter queries BLOCK_URI in its constructor, so the fragment must be
            // attached to an activity here.
            adapter = new LogAdapter();
            recyclerView.setAdapter(adapter);

        }


        /**
         * Holds a snapshot of the blocked-call log read once when the adapter is created.
         */
        private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

            ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

            LogAdapter() {

                Cursor cursor = null;
                try {
                    String[] columns = new String[]{"date", "contact_name", "number"};
                    // No selection is given, so every log row is read, ordered by the date column
                    // descending; the first list row has the largest date value.
                    cursor = BlockLogFragment.this.getActivity().getContentResolver().query(CarriersContract.PathUris.BLOCK_URI, columns, null, null, "date desc");
                    while (cursor != null && cursor.moveToNext()) {
                        // Column indexes are looked up by name for each row, and the three columns
                        // requested in the projection are the ones read.
                        int columnIndex = cursor.getColumnIndex("date");
                        String date = cursor.getString(columnIndex);

                        columnIndex = cursor.getColumnIndex("number");
                        String number = cursor.getString(columnIndex);

                        columnIndex = cursor.getColumnIndex("contact_name");
                        String name = cursor.getString(columnIndex);

                        // Each map has the keys NUMBER, DATE and NAME, taken from the number, date
                        // and contact_name columns.
                        Map<String, Object> map = new HashMap<>();
                        map.put("NUMBER", number);
                        map.put("DATE", date);
                        map.put("NAME", name);
                        items.add(map);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


            }

            @Override
            public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // Log rows use their own layout, which adds a date field and a call button.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item_log_block, parent, false);

                return new LogViewHolder(v);
            }

            @Override
            public void onBindViewHolder(final LogViewHolder holder, int position) {

                final Map<String, Object> entry = items.get(position);
                // The three text fields are filled from the row's map; the icons below are rebuilt
                // on every bind at CarrierUtils.BODY_SIZE dp.
                holder.numberView.setText(entry.get("NUMBER").toString());
                holder.dateView.setText(entry.get("DATE").toString());
                holder.nameView.setText(entry.get("NAME").toString());

                IconicsDrawable callButton = new IconicsDrawable(BlockLogFragment.this.getActivity());
                callButton.icon(GoogleMaterial.Icon.gmd_phone);
                callButton.color(ContextCompat.getColor(BlockLogFragment.this.getActivity(), android.R.color.darker_gray));
                callButton.sizeDp(CarrierUtils.BODY_SIZE);
                holder.callButton.setImageDrawable(callButton);

                holder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String callingNumberValue = entry.get("NUMBER").toString();
                        String callingNumberNormed;
                        // A real number is passed through CarrierUtils.normalizePhone before
                        // dialling, while the private_number label is passed unchanged so that
                        // callNumber can recognise it and refuse the call.
                        if (!callingNumberValue.equals(BlockLogFragment.this.getString(R.string.private_number))) {
                            callingNumberNormed = CarrierUtils.normalizePhone(callingNumberValue);
                        } else {
                            callingNumberNormed = callingNumberValue;
                        }
                        callNumber(callingNumberNormed);
                    }
                });

                IconicsDrawable copyButton = new IconicsDrawable(BlockLogFragment.this.getActivity());
                copyButton.icon(GoogleMaterial.Icon.gmd_content_copy);
                copyButton.color(ContextCompat.getColor(BlockLogFragment.this.getActivity(), android.R.color.darker_gray));
                copyButton.sizeDp(CarrierUtils.BODY_SIZE);
                holder.copyButton.setImageDrawable(copyButton);

                holder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Copies only the number as shown in the log, labelled "num:", and reports
                        // it in a toast.
                        String num = entry.get("NUMBER").toString();

                        ClipboardManager clip = (ClipboardManager) BlockLogFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("num:", num);
                        clip.setPrimaryClip(clipData);

                        Toast.makeText(BlockLogFragment.this.getActivity(), BlockLogFragment.this.getString(R.string.number_copied, num), Toast.LENGTH_SHORT).show();
                    }
                });
            }


            @Override
            public int getItemCount() {

                // items is created with the adapter, so this is the number of log rows loaded.
                return items == null ? 0 : items.size();
            }

            /**
             * Caches the five views of one log row.
             */
            class LogViewHolder extends RecyclerView.ViewHolder {

                TextView numberView;
                TextView dateView;
                TextView nameView;
                ImageButton callButton;
                ImageButton copyButton;

                LogViewHolder(View itemView) {
                    super(itemView);

                    final CardView card = itemView.findViewById(R.id.cardlist_item_log_block);

                    numberView = itemView.findViewById(R.id.log_block_number);
                    dateView = itemView.findViewById(R.id.log_block_date);
                    nameView = itemView.findViewById(R.id.log_block_name);

                    callButton = itemView.findViewById(R.id.button_call_blocked_number);
                    copyButton = itemView.findViewById(R.id.button_copy_number);

                }
            }

            /**
             * Does nothing for an empty number, shows a toast for the private_number label, and
             * otherwise asks for the phone-state, outgoing-call and call permissions before
             * dialling.
             */
            private void callNumber(final String number) {

                if (!TextUtils.isEmpty(number)) {
                    if (!number.equals(BlockLogFragment.this.getString(R.string.private_number))) {
                        Dexter.withActivity(BlockLogFragment.this.getActivity())
                                .withPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE)
                                .withListener(new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        // ACTION_CALL starts the call directly, so it is sent only
                                        // when all three permissions were granted; otherwise the
                                        // no_access toast is shown.
                                        if (report.areAllPermissionsGranted()) {
                                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                                            // The number becomes a tel: URI, for example
                                            // "+4915112345" gives "tel:+4915112345".
                                            callIntent.setData(Uri.parse("tel:" + number));
                                            BlockLogFragment.this.startActivity(callIntent);
                                        } else {
                                            Toast toast = Toast.makeText(BlockLogFragment.this.getActivity(), BlockLogFragment.this.getString(R.string.no_access), Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                        // No rationale is shown; the request goes straight on to
                                        // the system prompt.
                                        token.continuePermissionRequest();
                                    }
                                }).check();

                    } else{
                        // A log entry without a caller number cannot be called back, so the user
                        // gets the impossible_call_hide_number message instead.
                        Toast.makeText(BlockLogFragment.this.getActivity(), BlockLogFragment.this.getString(R.string.impossible_call_hide_number), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }
}
