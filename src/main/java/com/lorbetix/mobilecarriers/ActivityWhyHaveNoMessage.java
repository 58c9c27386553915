/*
 * Shows a list of header and description cards downloaded from a server address held in a string
 * resource. onCreate sets up the toolbar and the RecyclerView, then starts GetAdvices. GetAdvices
 * shows a blocking progress dialog and downloads the text on a background thread into the advices
 * field. On the main thread it then builds a SimpleRecyclerAdapter, which splits that text on two
 * tabulator markers into items, or shows one error item if nothing arrived. The up arrow closes
 * the activity.
 */
package com.lorbetix.mobilecarriers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbetix.mobilecarrierspro.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ActivityWhyHaveNoMessage extends AppCompatActivity {
    ActionBar action;
    /**
     * Raw server text, written by GetAdvices on the background thread and read by the adapter
     * constructor in onPostExecute; it stays null when the request fails or returns a status other
     * than 200.
     */
    String advices;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that the layout is inflated with the chosen theme.
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_why_no_message);
        Toolbar toolbar = findViewById(R.id.quickreturn_toolbar_why_no_message);
        setSupportActionBar(toolbar);
        action = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above; the up arrow it enables is
        // handled in onOptionsItemSelected.
        action.setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.scrollableview_why_no_message);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        // The list has no adapter until the download finishes, because onPostExecute attaches it.
        new GetAdvices().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity, running any shared-element return
                // transition, rather than navigating to a parent screen.
                supportFinishAfterTransition();
                break;
            default:
                isItemSelected = super.onOptionsItemSelected(item);
        }
        return isItemSelected;
    }

    /**
     * Its only result is the advices field. Any exception, such as a network failure, is
     * swallowed, so the adapter then sees null and shows the error item.
     */
    class GetAdvices extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... param) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(getString(R.string.SERVER_ADVICES)).build();
                Response response = client.newCall(request).execute();
                // Only status 200 fills advices; other responses are closed and advices keeps its
                // previous value, which is null on the first run.
                if (response.code() == 200)
                    try {
                        advices = new String(response.body().string().getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException unsupportedE) {
                        advices = response.body().string();
                    }
                else
                    response.close();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ActivityWhyHaveNoMessage.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.wait));
            // Not cancelable, so the user cannot dismiss it while the request runs; only
            // onPostExecute removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected void onPostExecute(Void param) {
            // The adapter reads advices in its constructor, so it has to be built here, after
            // doInBackground has finished.
            SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter();
            recyclerView.setAdapter(adapter);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Each item is a map holding the two attribute keys; the constructor fills data once from
     * advices.
     */
    public class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerAdapter.MainViewHolder> {
        private final String ATTRIBUTE_HEADER = "HEADER";
        private final String ATTRIBUTE_DESCRIPTION = "DESCRIPTION";
        public List<Map<String, Object>> data = new ArrayList<>();

        public SimpleRecyclerAdapter() {
            Map<String, Object> m;
            String[] advicesParts;
            String[] parts;
            // Example: "A<tabulator2>a<tabulator1>B<tabulator2>b" gives items (A, a) and (B, b). A
            // segment with no marker, with two markers, or with an empty description
            // ("A<tabulator2>" splits to just ["A"]) does not give exactly two parts and is
            // dropped.
            if (advices != null && !advices.equals("")) {
                advicesParts = advices.split("<tabulator1>");
                for (int i = 0; i < advicesParts.length; i++) {
                    parts = advicesParts[i].split("<tabulator2>");
                    if (parts.length == 2) {
                        m = new HashMap<>();
                        m.put(ATTRIBUTE_HEADER, parts[0]);
                        m.put(ATTRIBUTE_DESCRIPTION, parts[1]);
                        data.add(m);
                    }
                }
            } else {
                // Null or empty text gives one error item; text that is non-empty but has no valid
                // segment leaves the list empty instead.
                m = new HashMap<>();
                m.put(ATTRIBUTE_HEADER, getString(R.string.error_404));
                m.put(ATTRIBUTE_DESCRIPTION, getString(R.string.server_no_answer));
                data.add(m);
            }
        }

        @Override
        public SimpleRecyclerAdapter.MainViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recyclerlist_item_why_no_message, viewGroup, false);
            return new MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SimpleRecyclerAdapter.MainViewHolder holder, int i) {
            Map<String, Object> current = data.get(i);
            // Both keys are present, because every map in data is created with both.
            holder.header.setText(current.get(ATTRIBUTE_HEADER).toString());
            holder.description.setText(current.get(ATTRIBUTE_DESCRIPTION).toString());
        }

        @Override
        public int getItemCount() {
            // data is initialised at its declaration, so this returns its size.
            return (null != data ? data.size() : 0);
        }

        class MainViewHolder extends RecyclerView.ViewHolder {
            CardView cardItemLayout;
            TextView header, description;

            MainViewHolder(View itemView) {
                super(itemView);
                cardItemLayout = itemView.findViewById(R.id.cardlist_item_why_no_message);
                header = itemView.findViewById(R.id.listitem_name);
                description = itemView.findViewById(R.id.listitem_subname);
            }
        }
    }
}
