/*
 * Lists the comments of the asset chosen in the hosting CommentsActivity and lets users report
 * them. onCreateView reads the asset id, starts the comments request and builds the list and
 * adapter; CommentsRequestListener fills the list when the answer arrives. The adapter calls back
 * reportedAbuse, which forwards each report to the server.
 */
package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.adapter.CommentAdapter;
import com.garveria.zueiras.model.Comment;
import com.garveria.zueiras.model.CommentsResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.CommentService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsFragment extends BaseFragment implements CommentAdapter.CommentsListener {


    private RecyclerView mListView;
    private CommentAdapter mAdapter;
    private List<Comment> mComments;
    private int mAssetId;
    private ProgressBar mCommentsLoading;

    @Override public void onStart() {
        super.onStart();
        Zuapp.getInstance().trackPage("Comments");
    }

    public static CommentsFragment newInstance() {
        return new CommentsFragment();
    }

    public CommentsFragment() {
        // Required empty public constructor
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        // The cast requires this fragment to be hosted by CommentsActivity; any other host throws
        // ClassCastException.
        CommentsActivity activity = (CommentsActivity) getActivity();
        mAssetId = activity.getAssetId();

        // load comments from network
        CommentService commentService = ServiceGenerator.createService(CommentService.class);
        Call<CommentsResult> call = commentService.getComments(Zuapp.getInstance().getAppId(), mAssetId);
        // The callback arrives on the main thread after this method returns, so mComments and
        // mAdapter, created below, already exist when it runs.
        call.enqueue(new CommentsRequestListener());

        mComments = new ArrayList<>();
        mListView = view.findViewById(R.id.comments_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new CommentAdapter(getActivity(), mComments);
        mAdapter.setListener(this);
        mCommentsLoading = view.findViewById(R.id.comments_loading);
        mListView.setAdapter(mAdapter);

        setupToolbar(view, getString(R.string.menu_comments));
        return view;
    }

    /**
     * The adapter has stored the report and hidden the button; the server is told, and its answer
     * is ignored, as on the asset detail screen.
     */
    @Override public void reportedAbuse(int commentId) {
        CommentService commentService = ServiceGenerator.createService(CommentService.class);
        // Each report builds a fresh service; both callbacks are empty, so a failed report is
        // neither retried nor shown.
        commentService.reportAbuse(Zuapp.getInstance().getAppId(), commentId).enqueue(new Callback<Boolean>() {
            @Override public void onResponse(Call<Boolean> call, Response<Boolean> response) {}

            @Override public void onFailure(Call<Boolean> call, Throwable t) {}
        });
    }

    public class CommentsRequestListener implements Callback<CommentsResult> {

        @Override public void onResponse(Call<CommentsResult> call, Response<CommentsResult> response) {
            // Skips an answer that arrives after the fragment was detached, when its views no
            // longer belong to a screen.
            if (!isAdded()) return;

            CommentsResult comments = response.body();
            // A null result (an error answer) shows nothing. The list is made visible when the
            // comments arrive, even none.
            mCommentsLoading.setVisibility(View.GONE);
            if (comments == null) return;

            mComments.clear();
            mComments.addAll(comments.getComments());
            mAdapter.notifyDataSetChanged();
            // The list is made visible only here, so after a failure or a null body it keeps the
            // visibility the layout gave it.
            mListView.setVisibility(View.VISIBLE);
        }

        @Override public void onFailure(Call<CommentsResult> call, Throwable t) {
            // Only the spinner changes; no error is shown and the list is left untouched.
            mCommentsLoading.setVisibility(View.GONE);
        }
    }
}
