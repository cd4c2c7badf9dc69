/*
 * Shows the full list of popular keywords in a RecyclerView. onCreateView starts the request and
 * creates the keyword list that is handed to HotAdapter. The callback copies results into that
 * same list and notifies the adapter, so the list must be changed in place. The spinner is hidden
 * on both success and failure. The list is made visible only when at least one keyword arrives.
 */
package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.adapter.HotAdapter;
import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.model.KeywordResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HotFragment extends BaseFragment {

    private ProgressBar mHotLoading;
    private RecyclerView mListView;
    private List<Keyword> mKeywords;
    private HotAdapter mAdapter;

    public HotFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Zuapp.getInstance().trackPage("Hot");
    }

    public static HotFragment newInstance() {
        return new HotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_list, container, false);

        // The request is enqueued before mKeywords exists. Retrofit on Android delivers callbacks
        // on the main thread after onCreateView returns, so the list and adapter exist by the time
        // it replies.
        Call<KeywordResult> call = ServiceGenerator.createService(AssetService.class)
                .popular(Zuapp.getInstance().getAppId());
        call.enqueue(new KeywordsRequestListener());

        mKeywords = new ArrayList<>();

        // Set the adapter
        mListView = view.findViewById(R.id.hot_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives this exact list instance. Later changes reach it only through this
        // reference plus notifyDataSetChanged.
        mAdapter = new HotAdapter(getActivity(), mKeywords);
        mHotLoading = view.findViewById(R.id.hot_loading);
        mListView.setAdapter(mAdapter);

        String title = getString(R.string.menu_hot);
        setupToolbar(view, title);

        return view;
    }

    public class KeywordsRequestListener implements Callback<KeywordResult> {

        @Override
        public void onResponse(Call<KeywordResult> call, Response<KeywordResult> response) {
            if (!isAdded()) {
                return;
            }

            KeywordResult keywordResult = response.body();
            // A null or empty result leaves the list hidden.
            mHotLoading.setVisibility(View.GONE);
            if (keywordResult != null && keywordResult.getKeywords().size() > 0) {
                // The list is mutated in place rather than reassigned, which keeps the adapter and
                // fragment pointing at the same data.
                mKeywords.clear();
                mKeywords.addAll(keywordResult.getKeywords());
                mAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailure(Call<KeywordResult> call, Throwable t) {
            // A failed request only removes the spinner. The list keeps whatever visibility the
            // layout gave it.
            mHotLoading.setVisibility(View.GONE);
        }
    }
}
