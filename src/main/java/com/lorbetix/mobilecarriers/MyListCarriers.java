/*
 * Fills a multi-select preference, at construction time, with every distinct carrier found in the
 * numbers_9 table, sorted ascending. The same strings serve as labels and as stored values, so a
 * saved selection holds carrier names. If the query returns no cursor or no rows, both lists stay
 * empty.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.database.Cursor;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class MyListCarriers extends MultiSelectListPreference
{
	public MyListCarriers(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		//Запрашиваем данные из БД по контракту

        List<CharSequence> tipscharseq = new ArrayList<CharSequence>();
        List<CharSequence> valuescharseq = new ArrayList<CharSequence>();

		Cursor cursor=null;

        try {
            //Список полей которые нам нужны

            String[] columns = {"DISTINCT carrier"};

            // The projection "DISTINCT carrier" goes straight into the SELECT built by the
            // provider's query builder, so duplicates are dropped while the result column is still
            // named carrier.
            cursor = context.getContentResolver().query(CarriersContract
                    .PathUris.NUMBERS_9_URI, columns, null, null, "carrier ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Выбираем данные из запроса
                    String value = cursor.getString(cursor.getColumnIndex("carrier"));
                    tipscharseq.add(value);
                    valuescharseq.add(value);
                }
            }
        }
        finally{
            if (cursor != null)
                cursor.close();
        }


		setEntries(tipscharseq.toArray(new CharSequence[0]));
		setEntryValues(valuescharseq.toArray(new CharSequence[0]));
	}
}
