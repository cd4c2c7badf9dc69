/*
 * Builds an explore screen with three cards: a ranked list of top authors, a list of popular
 * keywords, and an entry to the time-travel screen. onCreateView binds the views, hides the cards
 * and starts two asynchronous requests. Each Retrofit callback fills its list field and calls a
 * done method. That method inflates up to a device-dependent number of rows, fades the card in,
 * hides the shared progress bar and wires the card's "more" button. When a list ends up empty, its
 * card is collapsed while the time-travel card is still shown. Callbacks return early once the
 * fragment is no longer added.
 */
package com.garveria.zueiras;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garveria.zueiras.model.Keyword;
import com.garveria.zueiras.model.KeywordResult;
import com.garveria.zueiras.model.TopAuthor;
import com.garveria.zueiras.model.TopAuthorsResult;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExploreFragment extends BaseFragment {

    private ProgressBar mProgressBar;
    private FrameLayout mTopAuthorsCard;
    private LinearLayout mTopAuthorsList;
    private Button mTopAuthorsMore;
    private TextView mTopAuthorsTitle;
    private FrameLayout mHotCard;
    private LinearLayout mHotList;
    private Button mHotMore;
    /**
     * Reset to a new empty list on each fetch, so a failed request reaches
     * doneRetrievingTopAuthors with zero entries and takes its empty branch.
     */
    private ArrayList<TopAuthor> mTopAuthors;
    private ArrayList<Keyword> mHot;
    private FrameLayout mTimeTravelCard;
    private Button mGoToTimeTravel;

    public ExploreFragment() {
    }

    public static ExploreFragment newInstance() {
        return new ExploreFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Zuapp.getInstance().trackPage("Browser");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        String title = getString(R.string.menu_explore);
        setupToolbar(view, title);

        loadUI(view);
        // Both requests run at the same time and either may finish first, so each done method
        // touches only its own card plus the shared progress bar and time-travel card.
        fetchTopAuthors();
        fetchHot();

        return view;
    }

    private void loadUI(View view) {
        mProgressBar = view.findViewById(R.id.explore_loading);
        mTopAuthorsCard = view.findViewById(R.id.explore_top_authors_card);
        mTopAuthorsList = view.findViewById(R.id.explore_top_authors_list);
        mTopAuthorsMore = view.findViewById(R.id.explore_top_authors_more);
        mTopAuthorsTitle = view.findViewById(R.id.explore_top_authors_title);
        mHotCard = view.findViewById(R.id.explore_hot_card);
        mHotList = view.findViewById(R.id.explore_hot_list);
        mHotMore = view.findViewById(R.id.explore_hot_more);
        mTimeTravelCard = view.findViewById(R.id.explore_time_travel_card);
        mGoToTimeTravel = view.findViewById(R.id.explore_time_travel_more);

        //Don't show the cards here,wait till they're filled with data.
        mTopAuthorsCard.setVisibility(View.INVISIBLE);
        mHotCard.setVisibility(View.INVISIBLE);
        mTimeTravelCard.setVisibility(View.INVISIBLE);

        mGoToTimeTravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExploreFragment.this.getActivity(), TimeTravelActivity.class);
                startActivity(intent);
            }
        });
    }

    private void fetchHot() {
        mHot = new ArrayList<>();

        Call<KeywordResult> call = ServiceGenerator.createService(AssetService.class)
                .popular(Zuapp.getInstance().getAppId());
        call.enqueue(new HotRequestListener());
    }

    private void doneRetrievingHot() {
        // Example: on a tablet with 30 keywords, 20 rows are shown and on a phone 6. With only 3
        // keywords both show 3, because inflateHot caps the count at the list size.
        if (mHot.size() > 0) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                inflateHot(20);
            } else {
                inflateHot(6);
            }

            mHotCard.setVisibility(View.VISIBLE);
            mTimeTravelCard.setVisibility(View.VISIBLE);
            // The progress bar is shared by both cards and is hidden by whichever card first
            // arrives with data.
            mProgressBar.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
            mHotCard.startAnimation(animation);

            mHotMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Zuapp.getInstance().trackEvent("explore", "more hot", null);
                    Intent intent = new Intent(ExploreFragment.this.getActivity(), HotActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // An empty list, including the one left by a failed request, collapses the hot card
            // with GONE so it takes no space. The progress bar is not hidden on this path.
            mTimeTravelCard.setVisibility(View.VISIBLE);
            mHotCard.setVisibility(View.GONE);
        }
    }

    private void inflateHot(int max) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Math.min keeps the index inside the list when it holds fewer entries than max.
        for (int i = 0; i < Math.min(mHot.size(), max); i++) {
            Keyword keyword = mHot.get(i);
            // attachToRoot is false so the row gets mHotList's layout params without being added.
            // It is added explicitly on the next line, since adding an already-attached view would
            // throw.
            View rowView = inflater.inflate(R.layout.row_hot, mHotList, false);
            rowView = fillHotRow(rowView, keyword, i);
            mHotList.addView(rowView);
        }
    }

    private View fillHotRow(View rowView, final Keyword keyword, int index) {
        TextView keywordName = rowView.findViewById(R.id.keyword_name);
        TextView keywordCount = rowView.findViewById(R.id.keyword_count_label);
        keywordName.setText(keyword.getName());
        // The count and the localized word are joined first and then uppercased together, e.g. 42
        // and "images" become "42 IMAGES".
        String imagesCountLabel = keyword.getCount() + " " + getString(R.string.images);
        keywordCount.setText(imagesCountLabel.toUpperCase());

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Zuapp.getInstance().trackEvent("explore", "select hot", keyword.getName());
                Intent intent = new Intent(getContext(), SearchActivity.class);
                // ACTION_SEARCH with SearchManager.QUERY is the standard search intent shape, so
                // SearchActivity can read it like a search-widget query. Author rows use custom
                // extras instead.
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, keyword.getName());
                getContext().startActivity(intent);
            }
        });
        return rowView;
    }

    private void fetchTopAuthors() {
        mTopAuthors = new ArrayList<>();

        Call<TopAuthorsResult> call = ServiceGenerator.createService(AssetService.class)
                .topAuthors(Zuapp.getInstance().getAppId());
        call.enqueue(new TopAuthorsRequestListener());
    }

    private void doneRetrievingTopAuthors() {
        if (mTopAuthors.size() > 0) {
            // Tablets show up to 12 authors and phones up to 4. A shorter list shows all of its
            // entries.
            if (getResources().getBoolean(R.bool.isTablet)) {
                inflateTopAuthors(12);
            } else {
                inflateTopAuthors(4);
            }

            // The card title comes from the application object rather than a fixed string
            // resource.
            mTopAuthorsTitle.setText(Zuapp.getInstance().getTopAuthorsMessage());
            mTopAuthorsCard.setVisibility(View.VISIBLE);
            mTimeTravelCard.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
            mTopAuthorsCard.startAnimation(animation);

            mTopAuthorsMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Zuapp.getInstance().trackEvent("explore", "more top authors", null);
                    Intent intent = new Intent(ExploreFragment.this.getActivity(), TopAuthorsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            mTopAuthorsCard.setVisibility(View.GONE);
            mTimeTravelCard.setVisibility(View.VISIBLE);
        }
    }

    private void inflateTopAuthors(int max) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int i = 0; i < Math.min(mTopAuthors.size(), max); i++) {
            //We are starting from 0, but author ranks from 1
            View rowView = inflater.inflate(R.layout.top_author_item, mTopAuthorsList, false);
            TopAuthor author = mTopAuthors.get(i);
            rowView = fillTopAuthorRow(rowView, author, i);
            mTopAuthorsList.addView(rowView);
        }
    }

    private View fillTopAuthorRow(View row, final TopAuthor author, int idx) {
        TextView authorName = row.findViewById(R.id.author_username);
        TextView authorsCount = row.findViewById(R.id.author_count);
        TextView authorRank = row.findViewById(R.id.trophy_number);
        RelativeLayout trophyCircle = row.findViewById(R.id.trophy_circle);
        authorName.setText(author.getUsername());
        // Rank is one more than the index, so index 0 shows "1". Appending "" makes a String;
        // without it, setText(int) would treat the number as a resource id.
        authorRank.setText(idx + 1 + "");

        // Exactly one upload gets the singular label. Every other count, including zero, gets the
        // plural. Only the resource word is uppercased.
        if (author.getUploadCount() == 1) {
            String singleImage = "1 " + getResources().getString(R.string.image).toUpperCase();
            authorsCount.setText(singleImage);
        } else {
            String imagesCountLabel = author.getUploadCount() + " " + getResources().getString(R.string.images).toUpperCase();
            authorsCount.setText(imagesCountLabel);
        }

        // The first three ranks get gold, silver and bronze circles. The fourth and later ranks
        // get the plain circle.
        if (idx == 0) {
            setViewBackground(trophyCircle, R.drawable.golden_trophy_circle);
        } else if (idx == 1) {
            setViewBackground(trophyCircle, R.drawable.silver_trophy_circle);
        } else if (idx == 2) {
            setViewBackground(trophyCircle, R.drawable.bronze_trophy_circle);
        } else {
            setViewBackground(trophyCircle, R.drawable.trophy_circle);
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Zuapp.getInstance().trackEvent("explore", "select author", author.getUsername());
                Intent intent = new Intent(getContext(), SearchActivity.class);
                // Author rows pass SEARCH_QUERY and SEARCH_BY_USERNAME with no action, which asks
                // SearchActivity for a username search rather than the keyword search used by hot
                // rows.
                intent.putExtra("SEARCH_QUERY", author.getUsername());
                intent.putExtra("SEARCH_BY_USERNAME", true);
                getActivity().startActivity(intent);
            }
        });

        return row;
    }

    @SuppressWarnings("deprecation")
    private void setViewBackground(View view, int resId) {
        // The theme-aware getDrawable(int, Theme) exists from API 21. Older devices use the
        // deprecated one-argument form and setBackgroundDrawable, which is why deprecation
        // warnings are suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setBackground(this.getResources().getDrawable(resId, getContext().getTheme()));
        } else {
            view.setBackgroundDrawable(this.getResources().getDrawable(resId));
        }
    }

    /**
     * An inner class, so the callbacks write straight into the fragment's fields and call its done
     * methods.
     */
    public final class TopAuthorsRequestListener implements Callback<TopAuthorsResult> {

        @Override
        public void onResponse(Call<TopAuthorsResult> call, Response<TopAuthorsResult> response) {
            // Once the fragment is detached, getResources and getContext in the done method would
            // fail, so late responses are dropped.
            if (!isAdded()) {
                return;
            }

            // A response without a body does not call doneRetrievingTopAuthors. The card stays
            // invisible and the progress bar keeps its state.
            if (response.body() != null) {
                // Clearing first makes the list hold exactly this response's authors.
                mTopAuthors.clear();
                mTopAuthors.addAll(response.body().getAuthors());
                doneRetrievingTopAuthors();
            }
        }

        @Override
        public void onFailure(Call<TopAuthorsResult> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            // The list is still empty from fetchTopAuthors, so the done method collapses the card
            // and shows the time-travel card.
            doneRetrievingTopAuthors();
        }
    }

    public class HotRequestListener implements Callback<KeywordResult> {

        @Override
        public void onResponse(Call<KeywordResult> call, Response<KeywordResult> response) {
            if (!isAdded()) {
                return;
            }

            // As with authors, a missing body leaves the hot card untouched. An empty body
            // collapses it through the done method.
            if (response.body() != null) {
                mHot.clear();
                mHot.addAll(response.body().getKeywords());
                doneRetrievingHot();
            }
        }

        @Override
        public void onFailure(Call<KeywordResult> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            // An empty mHot sends doneRetrievingHot to its else branch.
            doneRetrievingHot();
        }
    }
}
