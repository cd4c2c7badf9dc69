/*
 * Shows a ranking of authors, fetched once when the view is created. onCreateView binds the list
 * to a TopAuthorAdapter over the items list and queues the request. TopAuthorsRequestListener
 * hides the spinner and, when a body arrives, replaces the contents of items with the result's
 * authors and notifies the adapter.
 */
package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.adapter.TopAuthorAdapter;
import com.garveria.zueiras.model.TopAuthorsResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopAuthorsFragment extends BaseFragment {

    private RecyclerView mListView;
    private TopAuthorAdapter mAdapter;
    /**
     * Raw list handed to the adapter. The listener refills it in place instead of replacing it.
     */
    private ArrayList items;
    private ProgressBar mLoading;

    public static TopAuthorsFragment newInstance() {
        TopAuthorsFragment fragment = new TopAuthorsFragment();
        // An empty argument bundle; nothing in this class reads from it.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_authors, container, false);
        mListView = view.findViewById(R.id.top_authors_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mLoading = view.findViewById(R.id.authors_loading);

        items = new ArrayList<>();
        mAdapter = new TopAuthorAdapter(getActivity(), items);
        // Retrofit on Android delivers this callback on the main thread after this method returns,
        // so setAdapter below has already run by the time items is filled.
        Call<TopAuthorsResult> call = ServiceGenerator.createService(AssetService.class).topAuthors(Zuapp.getInstance().getAppId());
        call.enqueue(new TopAuthorsRequestListener());

        mListView.setAdapter(mAdapter);
        return view;
    }

    public final class TopAuthorsRequestListener implements Callback<TopAuthorsResult> {
        @Override
        public void onResponse(Call<TopAuthorsResult> call, Response<TopAuthorsResult> response) {
            // A null body leaves the list empty.
            mLoading.setVisibility(View.GONE);
            if(response.body() != null) {
                TopAuthorsResult result = response.body();
                // Clearing first keeps a repeated response from duplicating entries.
                items.clear();
                items.addAll(result.getAuthors());
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Failure leaves the list empty.
         */
        @Override
        public void onFailure(Call<TopAuthorsResult> call, Throwable t) {
            mLoading.setVisibility(View.GONE);
        }
    }
}
