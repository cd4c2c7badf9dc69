/*
 * Shows the app's content sections as a vertical list fetched from the server for the current app
 * id. onCreateView starts the request and wires an adapter over the items list; the listener later
 * refills that same list in place and notifies the adapter, hiding the progress bar on success or
 * failure.
 */
package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.adapter.CategoriesAdapter;
import com.garveria.zueiras.model.SectionResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.SectionService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesFragment extends BaseFragment {

    private RecyclerView mListView;
    private ArrayList items;
    private CategoriesAdapter mAdapter;
    private ProgressBar mProgressBar;

    public static CategoriesFragment newInstance () {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();

        // The bundle is empty, so getArguments returns a non-null, empty Bundle.
        fragment.setArguments(args);
        return fragment;
    }

    public CategoriesFragment () {
        // Required empty public constructor
    }

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onStart () {
        super.onStart();
    }

    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        mProgressBar = view.findViewById(R.id.categories_loading);
        mListView = view.findViewById(R.id.categories_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        items = new ArrayList();

        SectionService sectionService = ServiceGenerator.createService(SectionService.class);
        Call<SectionResult> call = sectionService.getSections(Zuapp.getInstance().getAppId());
        // Retrofit delivers the callback on the main thread after this method returns, so
        // mAdapter, created just below, is set by the time onResponse uses it.
        call.enqueue(new SectionsRequestListener());

        // The adapter holds this same list object, which is why the callback mutates items rather
        // than replacing it.
        mAdapter = new CategoriesAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);

        return view;
    }

    public final class SectionsRequestListener implements Callback<SectionResult> {

        @Override public void onResponse (Call<SectionResult> call, Response<SectionResult> response) {
            // A null body, such as from an error response, leaves the list empty.
            mProgressBar.setVisibility(View.GONE);
            if (response.body() != null) {
                items.clear();
                items.addAll(response.body().getSections());
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override public void onFailure (Call<SectionResult> call, Throwable t) {
            // On failure the list keeps its current contents, which start out empty.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
