package com.lorbetix.mobilecarriers;

import android.content.ContentValues;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;

class WhitelistInputCallback implements MaterialDialog.InputCallback {
    final MenuClickListener outer;

    WhitelistInputCallback(MenuClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        {
            // Same as the blacklist callback except for the list name. An empty input is stored as
            // neizvestno.
            String inputName = input.toString();
            if (inputName.equals("")) {
                inputName = outer.context.getString(R.string.neizvestno);
            }
            ContentValues cv = new ContentValues();
            // The value starts with the number followed by "\n", which the "number\n%" LIKE
            // lookups rely on. This insert goes through the application context's resolver.
            cv.put("date", outer.phoneNumber + "\n" + inputName);
            cv.put("description",
                    outer.context.getResources().getString(R.string.WHITELISTNUMBERS));

            //Начало добавления новой информации в базу данных
            outer.context.getApplicationContext().getContentResolver()
                    .insert(CarriersContract.PathUris.CHECK_URI,
                            cv);
            // Конец
            Toast.makeText(outer.context,
                    outer.context.getString(R.string.added_to_white_list,outer.phoneNumber),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
