package com.lorbetix.mobilecarriers;

import android.content.ContentValues;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorbetix.mobilecarrierspro.R;

class BlacklistInputCallback implements MaterialDialog.InputCallback {
    final MenuClickListener outer;

    BlacklistInputCallback(MenuClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        // An empty name is stored as neizvestno. Any name ends up after the number in the stored
        // value.
        String inputName = input.toString();
        if (inputName.equals("")) {
            inputName = outer.context.getString(R.string.neizvestno);
        }
        ContentValues cv = new ContentValues();
        // The "number\nname" form in the date column is what the "number\n%" LIKE lookups and
        // deletes depend on. No duplicate check is made here.
        cv.put("date", outer.phoneNumber + "\n" + inputName);
        cv.put("description",
                outer.context.getResources().getString(R.string.BLACKLISTNUMBERS));

        //Начало добавления новой информации в базу данных
        outer.context.getContentResolver()
                .insert(CarriersContract.PathUris.CHECK_URI,
                        cv);
        // Конец

        Toast.makeText(outer.context,
                outer.context.getString(R.string.added_to_black_list,outer.phoneNumber),
                Toast.LENGTH_SHORT).show();
    }
}
