/*
 * Shows a list of assets to vote on and removes each one as the user approves or rejects it.
 * getAssetsForVoting fetches the assets, and VotingAssetsRequestListener refills the shared items
 * list, skipping assets the local VotingDataSource records as voted. The adapter holds the same
 * list, so the vote handlers remove entries from it and then notify the adapter. Each vote is
 * stored locally and sent to the server without waiting for an answer. The data source is opened
 * when the view is built, reopened in onResume and closed in onStop.
 */
package com.garveria.zueiras;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.garveria.zueiras.adapter.VotingAdapter;
import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.AssetResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.VoteService;
import com.garveria.zueiras.util.VotingDataSource;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VotingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, VotingAdapter.OnVotingListener {

    private RecyclerView mListView;
    private LinearLayout mEmptyMessage;
    /**
     * Raw list of Asset objects. The same instance is handed to the adapter, so every change here
     * must be followed by an adapter notify call.
     */
    private ArrayList items;
    private VotingAdapter mAdapter;
    private ProgressBar mProgressBar;
    private com.garveria.zueiras.ext.SwipeRefreshLayout mSwipeLayout;
    /**
     * Local record of votes; null until onCreateView runs, which is why each use checks it.
     */
    private VotingDataSource mDataSource;

    public static VotingFragment newInstance() {
        VotingFragment fragment = new VotingFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the store that onStop closed when the fragment comes back.
        if (mDataSource != null) {
            mDataSource.open();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDataSource != null) {
            mDataSource.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_voting, container, false);

        mProgressBar = view.findViewById(R.id.voting_loading);
        mListView = view.findViewById(R.id.voting_list);
        mEmptyMessage = view.findViewById(R.id.empty_results_voting);

        // Built with the application context, so it is not tied to this fragment's activity.
        mDataSource = new VotingDataSource(Zuapp.getInstance().getApplicationContext());
        mDataSource.open();

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        items = new ArrayList<>();

        RecyclerViewHeader header = view.findViewById(R.id.voting_header);

        // The how-it-works header is shown until the user confirms the info dialog. Confirming
        // only stores the flag, so the header disappears the next time the view is created.
        if (!Zuapp.getInstance().hasLearnedVoting()) {
            header.setVisibility(View.VISIBLE);
            header.attachTo(mListView);

            Button headerBtn = view.findViewById(R.id.voting_header_btn);
            headerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showInfoDialog();
                }
            });
        } else {
            header.setVisibility(View.GONE);
        }

        mAdapter = new VotingAdapter(getActivity(), items);
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);

        setupSwipeRefresh(view);

        // Shows the refresh spinner for the first load; the request listener stops it.
        mSwipeLayout.setRefreshing(true);
        getAssetsForVoting();

        return view;
    }

    private void showInfoDialog() {
        DefaultDialog dialog = new DefaultDialog(getActivity());

        dialog.setAlertTitle(R.string.how_voting_works_title);
        dialog.setCancelable(true);
        dialog.setAlertMessage(R.string.how_voting_works_message);

        dialog.setAlertPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Zuapp.getInstance().setLearnedVoting();
            }
        });

        dialog.setKind("study");

        dialog.show();
    }

    private void setupSwipeRefresh(View view) {
        mSwipeLayout = (com.garveria.zueiras.ext.SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeResources(R.color.md_blue_500,
                R.color.md_blue_800);

        // The spinner scales in and moves between offsets of 150 and 190 pixels from the top.
        mSwipeLayout.setProgressViewOffset(true, 150, 190);
    }

    /**
     * Called by the adapter when it needs storage access; asks the hosting activity only if it is
     * a BaseActivity.
     */
    @Override
    public void onNeedPermissions() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).verifyStoragePermissions();
        }
    }

    @Override
    public void onVoteApprove(Asset asset, int index) {
        // Ignores an index past the end, for example a second tap on a row already removed.
        if (index >= items.size()) {
            return;
        }

        // Removed locally before the server call, so the row disappears at once whatever the
        // server answers.
        items.remove(index);

        if (mDataSource != null) {
            mDataSource.setVote(asset, 1);
        }

        mAdapter.notifyItemRemoved(index);
        // Rebinds the rows that shifted up. Example: with 5 items, removing index 2 leaves 4, so
        // positions 2 to 5 are refreshed.
        mAdapter.notifyItemRangeChanged(index, items.size());

        VoteService service = ServiceGenerator.createService(VoteService.class);
        // The answer and any failure are ignored; the local record already keeps the asset out of
        // the next list.
        service.voteUp(Zuapp.getInstance().getAppId(), asset.getId()).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

            }
        });

        // Shows the empty message once the last asset has been voted on.
        if (items.size() == 0) {
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVoteDisapprove(Asset asset, int index) {
        // Same steps as onVoteApprove, except that the server call is voteDown.
        if (index >= items.size()) {
            return;
        }

        items.remove(index);

        if (mDataSource != null) {
            mDataSource.setVote(asset, 1);
        }

        mAdapter.notifyItemRemoved(index);
        mAdapter.notifyItemRangeChanged(index, items.size());

        VoteService service = ServiceGenerator.createService(VoteService.class);
        service.voteDown(Zuapp.getInstance().getAppId(), asset.getId()).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {

            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

            }
        });

        if (items.size() == 0) {
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNotLoggedIn() {
        goToLogin();
    }

    /**
     * Swipe-to-refresh runs the same request as the first load.
     */
    @Override
    public void onRefresh() {
        getAssetsForVoting();
    }

    /**
     * Each call starts a new request whose listener replaces the whole list.
     */
    private void getAssetsForVoting() {
        AssetService service = ServiceGenerator.createService(AssetService.class);

        service.forVoting(Zuapp.getInstance().getAppId()).enqueue(new VotingAssetsRequestListener());
    }

    private void goToLogin() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    public final class VotingAssetsRequestListener implements Callback<AssetResult> {

        @Override
        public void onResponse(Call<AssetResult> call, Response<AssetResult> response) {
            AssetResult result = response.body();
            mProgressBar.setVisibility(View.GONE);
            mSwipeLayout.setRefreshing(false);
            // A null body, such as an error answer, is taken as a failure.
            if (result == null) {
                mEmptyMessage.setVisibility(View.VISIBLE);
                return;
            }

            // Cleared before refilling, so a refresh does not append duplicates.
            items.clear();

            List<Asset> assets = result.getAssets();

            if (assets.size() > 0) {
                mEmptyMessage.setVisibility(View.GONE);

                // Skip assets the user has already voted on
                for (Asset asset : assets) {
                    if (mDataSource == null || !mDataSource.haveVoted(asset)) {
                        items.add(asset);
                    }
                }
            }

            // Also covers the case where every returned asset was already voted on.
            if (items.size() == 0) {
                mEmptyMessage.setVisibility(View.VISIBLE);
            }

            // A full refresh is needed because the whole list was replaced.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Call<AssetResult> call, Throwable t) {
            // On a network failure the current list is left as it is and the empty message is
            // shown.
            mProgressBar.setVisibility(View.GONE);
            mSwipeLayout.setRefreshing(false);
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }
}
