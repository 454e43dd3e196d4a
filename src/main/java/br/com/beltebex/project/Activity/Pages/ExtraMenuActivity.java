/*
 * Shows a vertical list of polls fetched from the server and opens the tapped poll's link in an
 * in-app web page. onCreate shows the progress bar, sets up the empty list, and enqueues the
 * request. The callback builds the adapter and registers this activity as its click listener, so
 * taps only work once a successful response has arrived.
 */
package br.com.beltebex.project.Activity.Pages;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.beltebex.project.API.Poll_API;
import br.com.beltebex.project.Adapter.PollsAdapter;
import br.com.beltebex.project.Classes.Poll;
import br.com.beltebex.project.Interface.AdapterOnClickListener;
import br.com.beltebex.project.R;
import br.com.beltebex.project.Utils.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExtraMenuActivity extends AppBaseActivity implements AdapterOnClickListener {

    private List<Poll> mList;
    private PollsAdapter mAdapter;
    private RecyclerView mRecycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_list_menu);

        ShowProgressBar();

        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(ExtraMenuActivity.this,
                        RecyclerView.VERTICAL, false);

        mRecycler = findViewById(R.id.rv_polls);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);


        Poll_API poll_api = ServiceGenerator.retrofit().create(Poll_API.class);
        // mEndPoint comes from the base class and is passed through to getAll unchanged. The raw
        // Call is given its element type by the typed callback below.
        Call call = poll_api.getAll(ServiceGenerator.getHeaders(this), mEndPoint);

        //faz a chamada para api
        call.enqueue(new Callback<List<Poll>>() {
            @Override
            public void onResponse(Call<List<Poll>> call, Response<List<Poll>> response) {
                // On a non-success status no adapter is set, so the list stays empty, but the
                // progress bar is still hidden below.
                if (response.isSuccessful()) {
                    mList = response.body();
                    mAdapter = new PollsAdapter(ExtraMenuActivity.this, mList);
                    mAdapter.setmAdapterOnClickListener(ExtraMenuActivity.this);
                    mRecycler.setAdapter(mAdapter);
                }
                HiddenProgressBar();
            }

            @Override
            public void onFailure(Call<List<Poll>> call, Throwable t) {
                // Failures show nothing to the user: the bar is hidden and the list stays empty.
                HiddenProgressBar();
            }
        });
    }

    @Override
    public void onAdapterOnClickListener(View v, int position) {
        // Reads from the adapter's own list, so position indexes the same data that is on screen.
        Poll m = mAdapter.mList.get(position);
        WebActivity.startActivity(ExtraMenuActivity.this, m.Link, m.Titulo);
    }
}
