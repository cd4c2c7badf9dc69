/*
 * Shows a paged list of assets fetched from a remote service in a RecyclerView, for one of several
 * sources: a section with a sort order, a keyword or username search, the stored favorites, or a
 * user's own images. The factory methods store these choices as arguments, onCreate reads them
 * into fields, and onCreateView picks a layout, builds the adapter and installs two scroll
 * listeners. loadAssets chooses one service call from those fields, and AssetsRequestCallback
 * appends each answer to mAssets, the list the adapter displays. Paging state (mCurrentPage,
 * mFinishedList, loading, previousTotal) is shared by the scroll listener, loadMore, onRefresh and
 * the callback, and it also decides when interstitial ads are loaded and shown.
 */
package com.garveria.zueiras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garveria.zueiras.adapter.ImageAdapter;
import com.garveria.zueiras.events.AssetActionEvent;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.AssetResult;
import com.garveria.zueiras.model.Config;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.AssetsDataSource;
import com.garveria.zueiras.util.FavoriteListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's share, load-more and favorite listener, the swipe layout's refresh
 * listener and the app bar's offset listener, so callbacks from all of them act on the same paging
 * fields.
 */
public class ItemFragment extends BaseFragment implements
        ImageAdapter.ShareListener, SwipeRefreshLayout.OnRefreshListener,
        ImageAdapter.LoadMoreListener, FavoriteListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Argument keys written by the newInstance overloads and read back once in onCreate.
     */
    private static final String ARG_SECTION = "section";
    private static final String ARG_SORT = "sort";
    private static final String ARG_QUERY = "query";
    private static final String ARG_BY_USERNAME = "by_username";
    private static final String ARG_USER_IMAGES = "user_images";

    private com.garveria.zueiras.ext.SwipeRefreshLayout mSwipeLayout;
    private LinearLayoutManager mLayoutManager;
    private StaggeredGridLayoutManager mGridLayoutManager;

    private String mQuery;
    private boolean isSearch = false;
    private boolean mByUsername;
    private String mSection;
    private String mSort;
    /**
     * Next page to request, starting at 1; the callback increments it only after a full page of 10
     * assets, and loadAssets resets it to 1 on a refresh.
     */
    private int mCurrentPage = 1;
    /**
     * Set once a page returns fewer than 10 assets; while it is true, loadAssets sends no request
     * and hides the footer. onRefresh clears it.
     */
    private Boolean mFinishedList = false;
    private ImageAdapter mImageAdapter;
    private RecyclerView mRecyclerView;
    private View mLoadMoreLayout;
    private ArrayList<Asset> mAssets;
    /**
     * Makes the next successful answer clear mAssets before appending, so a refresh replaces the
     * list instead of adding to it.
     */
    private Boolean mResetAdapter = false;
    private AssetsDataSource mDataSource;
    private LinearLayout mEmptyFavLayout;
    private Button mScrollTopButton;
    private int mScrollOffset = 0;
    private AppBarLayout mAppBarLayout;
    private TextView mEmptyResultsMessage;
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Item count recorded when a load was last armed; the scroll listener arms a new load only
     * after the count grows past it, and onRefresh resets it to 0.
     */
    private int previousTotal = 0;
    /**
     * True while a load-more is pending; set by the delayed runnable and by onLoadMore, and
     * cleared by both callback methods so that the next load can start.
     */
    private boolean loading = false;
    /**
     * Cleared when the item count grows and set again once a load is scheduled, so each growth of
     * the list schedules at most one load.
     */
    private boolean loadingDone = true;
    /**
     * Number of items left below the first visible one at which the next page is requested.
     */
    private int visibleThreshold = 1;
    private Boolean loadedNativeAds = false;
    private boolean mIsUserImages;
    private InterstitialAd mInterstitialAd;

    public ItemFragment() {
    }

    /**
     * Builds a plain section or search list; both the by-username and user-images flags are stored
     * as false.
     */
    public static ItemFragment newInstance(String section, String sort, String query) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION, section);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_SORT, sort);
        args.putBoolean(ARG_BY_USERNAME, false);
        args.putBoolean(ARG_USER_IMAGES, false);
        fragment.setArguments(args);
        return fragment;
    }

    public static ItemFragment newInstance(String section, String sort, String query, Boolean byUsername) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION, section);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_SORT, sort);
        args.putBoolean(ARG_BY_USERNAME, byUsername);
        args.putBoolean(ARG_USER_IMAGES, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fullest overload; the other two differ only in the defaults they store for the two flags.
     */
    public static ItemFragment newInstance(String section, String sort,
                                           String query, Boolean byUsername,
                                           boolean userImages) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION, section);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_SORT, sort);
        args.putBoolean(ARG_BY_USERNAME, byUsername);
        args.putBoolean(ARG_USER_IMAGES, userImages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSection = getArguments().getString(ARG_SECTION);
            mSort = getArguments().getString(ARG_SORT);
            mQuery = getArguments().getString(ARG_QUERY);
            mByUsername = getArguments().getBoolean(ARG_BY_USERNAME);
            mIsUserImages = getArguments().getBoolean(ARG_USER_IMAGES);
            // Any non-null query makes this a search, but the user-images flag overrides that so
            // those lists reach their own branch in loadAssets.
            isSearch = mQuery != null;
            if (mIsUserImages) {
                isSearch = false;
            }
        }
    }

    @Override
    public void onShare(Intent intent) {
    }

    @Override
    public void onShareError(String message) {
        // Shows the toast only while the host activity exists and is not finishing, so late
        // adapter callbacks do not touch a closing screen.
        if (message != null && getActivity() != null
                && !getActivity().isFinishing()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNeedPermissions() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).verifyStoragePermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration lets assetActionTook refresh the adapter when an AssetActionEvent is posted
        // on the bus; onDestroyView undoes it.
        Zuapp.getInstance().getEventBus().register(this);
        View root;
        // Replaces the flag read in onCreate: only the "UserImages" section sets it, and
        // setupAdapter then passes it to the adapter.
        mIsUserImages = false;
        if(mSection != null && mSection.equals("Favoritos")){
            root = inflater.inflate(R.layout.fragment_favorites, container, false);
            setupToolbar(root, getString(R.string.menu_favorites));
        }else if (mSection != null && mSection.equals("UserImages")) {
            mIsUserImages = true;
            root = inflater.inflate(R.layout.fragment_user_images, container, false);
            setupToolbar(root, getString(R.string.menu_user_images));
        } else {
            root = inflater.inflate(R.layout.fragment_item_list, container, false);
        }
        mEmptyFavLayout = root.findViewById(R.id.empty_favs);
        mEmptyResultsMessage = root.findViewById(R.id.empty_results_message);
        // Looked up on the host activity, not on this fragment's root, so it can be null; onResume
        // and onPause check for that.
        mAppBarLayout = getActivity().findViewById(R.id.appbar);
        mScrollTopButton = root.findViewById(R.id.scroll_top_btn);

        // Order matters: setupRecyclerView creates mRecyclerView and the adapter before
        // setupScrollTopButton adds its listener to that view.
        setupRecyclerView(root);
        setupSwipeRefresh(root);
        setupScrollTopButton();

        return root;
    }

    private void setupScrollTopButton() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Running total of vertical pixels scrolled; downward movement adds to it and
                // upward movement subtracts.
                mScrollOffset += dy;

                if (mScrollTopButton != null) {
                    // Example: after scrolling down 800 px and then up 20 px, the offset is 780
                    // and dy is negative, so the button shows; any downward scroll hides it again.
                    if (dy < 0 && mScrollOffset > 500) { // show while scrolling up
                        mScrollTopButton.setVisibility(View.VISIBLE);
                    } else {
                        mScrollTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
            }
        });

        if (mScrollTopButton != null) {
            ViewCompat.setElevation(mScrollTopButton, 10f);
            mScrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScrollOffset = 0;
                    // Uses whichever layout manager setupAdapter created, since only one of the
                    // two is ever assigned.
                    if (!renderGrid()) {
                        mLayoutManager.scrollToPositionWithOffset(0, 0);
                    } else {
                        mGridLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                    mScrollTopButton.setVisibility(View.GONE);
                    //refresh data

                    mSwipeLayout.setRefreshing(true);
                    // Jumping to the top also reloads page 1 through the same path as a swipe
                    // gesture.
                    ItemFragment.this.onRefresh();
                }
            });
        }

    }

    private void setupAdapter() {
        // The adapter receives the same mAssets list that the callback fills, so
        // notifyDataSetChanged is enough to show new pages.
        mImageAdapter = new ImageAdapter(mAssets, mDataSource, this, mIsUserImages);

        mImageAdapter.shareListener = this;
        mImageAdapter.favoriteListener = this;

        // Tablets, as the isTablet resource reports, get a two-column staggered grid; other
        // devices get a single list.
        if (!renderGrid()) {
            mLayoutManager = new LinearLayoutManager(Zuapp.getInstance().getApplicationContext());
            mRecyclerView.setLayoutManager(mLayoutManager);
        } else {
            mGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mGridLayoutManager);
        }
        mRecyclerView.setAdapter(mImageAdapter);

    }

    @SuppressWarnings("ConstantConditions")
    private void loadInterstitial() {
        // Avoids creating an ad for a fragment that is no longer attached, for example when the
        // call comes from a delayed runnable.
        if (!isAdded()) {
            return;
        }

        if (getActivity() != null) {
            mInterstitialAd = new InterstitialAd(getActivity());
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(interstitialRequest);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ensures mSwipeLayout exists before it is used below; onCreateView normally set it
        // already.
        if (mSwipeLayout == null) {
            setupSwipeRefresh(view);
        }

        mSwipeLayout.setRefreshing(true);
        // First load for this view; refresh true starts from page 1.
        loadAssets(true, null);
        // Pull-to-refresh stays off for searches and favorites; the callback applies the same rule
        // again after each answer.
        if (isSearch || (mSection != null && mSection.equals("Favoritos"))) {
            mSwipeLayout.setEnabled(false);
        } else {
            mSwipeLayout.setEnabled(true);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Allows the swipe gesture only while the app bar is fully expanded (offset 0), and sets
        // the state this way for every section.
        if (verticalOffset == 0)
            mSwipeLayout.setEnabled(true);
        else
            mSwipeLayout.setEnabled(false);
    }

    @Subscribe
    public void assetActionTook(AssetActionEvent event) {
        // Redraws all rows after any posted AssetActionEvent, using the asset list as it stands.
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Both branches read the same isTablet resource, so the result depends only on the device
     * configuration.
     */
    private Boolean renderGrid() {
        if (mSection == null) {
            return getResources().getBoolean(R.bool.isTablet);
        } else {
            return getResources().getBoolean(R.bool.isTablet);
        }
    }

    private void setupSwipeRefresh(View root) {
        mSwipeLayout = root.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.md_blue_500, R.color.md_blue_800);
        mSwipeLayout.setProgressViewOffset(true, 30, 100);

    }

    private void setupRecyclerView(View root) {
        // A fresh list on each view creation, so a recreated view always starts empty and loads
        // from the server.
        mAssets = new ArrayList<>();
        mDataSource = new AssetsDataSource(Zuapp.getInstance().getApplicationContext());
        // Opened here for the new view; onPause closes the data source and onResume opens it
        // again.
        mDataSource.open();

        mRecyclerView = root.findViewById(R.id.fragment_item_list_rcv_list);

        // reset the adapter before the layout manager is chosen
        mRecyclerView.setAdapter(null);

        registerForContextMenu(mRecyclerView);

        // Must run after mRecyclerView is found, because it sets the layout manager and adapter on
        // it.
        setupAdapter();


        Config config = Zuapp.getInstance().getConfig();
        // set-up native ads
        Boolean loadedNativeAdsFirstHit = false;
        // Decides the first-hit native ad flag: never for favorites, always for the "Início"
        // section sorted by "new", otherwise by chance.
        if (config.getEnableAdsFirstHit()) {
            if (mSection != null && mSection.equals("Favoritos")) {
                loadedNativeAdsFirstHit = false;
            } else if (mSection != null && mSection.equals("Início") && mSort.equals("new")) {
                loadedNativeAdsFirstHit = true;
            } else {
                // One chance in the configured odds; for example, odds of 4 gives a 1 in 4 chance.
                // Random.nextInt throws if the odds are not positive.
                loadedNativeAdsFirstHit = new Random().nextInt(config.getNativeAdsFirstHitOdds()) == 0;
            }
        }
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Reads counts from whichever layout manager is active; for the grid, the first
                // column's first visible position stands for the whole row.
                visibleItemCount = recyclerView.getChildCount();
                if (renderGrid()) {
                    totalItemCount = mGridLayoutManager.getItemCount();
                    int[] firstVisibleItems = mGridLayoutManager.findFirstVisibleItemPositions(null);
                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        firstVisibleItem = firstVisibleItems[0];
                    }
                } else {
                    totalItemCount = mLayoutManager.getItemCount();
                    firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                }

                // Arms a load only when the adapter has grown since the last one, for example from
                // previousTotal 0 to a first page of 10.
                if (loadingDone) {
                    if (totalItemCount > previousTotal) {
                        loadingDone = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: total 10, visible 4, first visible 5 gives 6 <= 6, so a load is
                // scheduled; with first visible 3 it is 6 <= 4, so nothing happens yet.
                if (!loadingDone && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                    // Checks the page just shown (mCurrentPage - 1), while loadMore checks
                    // mCurrentPage before it loads the next interstitial.
                    if (Zuapp.getInstance().allowedToLoadInterstitialAds(mCurrentPage - 1)) {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                    // Waits 2000 ms, then calls loadMore only if no load is already pending; the
                    // flag is set first so repeated runnables cannot stack requests.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                loading = true;
                                loadMore(null);
                            }
                        }

                    }, 2000);

                    // Disarms until the list grows again, so further scrolling over the same items
                    // does not schedule more loads.
                    loadingDone = true;
                }
            }

        });
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Handles only items in group Menu.FIRST, where the item id is treated as an asset id and
        // looked up in mAssets.
        if (item.getGroupId() == Menu.FIRST) {
            Asset currItem = (Asset.findById(mAssets, itemId));

            if (getActivity() instanceof BaseActivity) {
                BaseActivity act = (BaseActivity) getActivity();
                // With a matching asset and storage permission, starts a DownloadTask; otherwise
                // it asks for permission, including when no asset matches.
                if (currItem != null && act.hasStoragePermissions()) {
                    new DownloadTask().execute(currItem);
                } else {
                    act.askStoragePermissions();
                }
            }

        }
        return super.onContextItemSelected(item);
    }

    public void loadMore(View v) {
        // A null section is reported under a "Search" label with the current page number.
        if (mSection != null) {
            // Send tracking info
            Zuapp.getInstance().trackEvent( "assets", "load_more",
                    mSection + "(" + mCurrentPage + ")");
        } else {
            // Send tracking info
            Zuapp.getInstance().trackEvent( "assets", "load_more", "Search(" + mCurrentPage + ")");
        }
        // May load the interstitial that the scroll listener later shows once it is loaded.
        if (Zuapp.getInstance().allowedToLoadInterstitialAds(mCurrentPage)) {
            loadInterstitial();
        }
        loadAssets(false, v);
    }

    @Override
    public void bindLoadMore(View loadMoreLayout) {
        mLoadMoreLayout = loadMoreLayout;
        // Keeps the adapter's footer hidden once the last page has arrived, including footers
        // bound again while scrolling.
        if (mFinishedList) {
            loadMoreLayout.setVisibility(View.GONE);
        } else {
            loadMoreLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore(View loadMoreLayout) {
        // Only marks a load as pending; the delayed runnable in the scroll listener then skips its
        // call to loadMore.
        if (!loading) {
            loading = true;
        }
    }

    @Override
    public void onResume() {
        // Reopens the data source that onPause closed before the fragment becomes visible again.
        mDataSource.open();
        super.onResume();
        if (mAppBarLayout != null) {
            mAppBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        // Closes the data source while paused; it is reopened in onResume and first opened in
        // setupRecyclerView.
        mDataSource.close();
        super.onPause();
        if (mAppBarLayout != null) {
            mAppBarLayout.removeOnOffsetChangedListener(this);
        }
        // Stops any spinner still running so it does not keep animating while the fragment is
        // paused.
        if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.destroyDrawingCache();
            mSwipeLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so events stop reaching a fragment without
        // views.
        Zuapp.getInstance().getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void itemShared(final int assetId) {
        // Reports a share to the server with no further action; both callback methods ignore the
        // result.
        Call<Boolean> call = ServiceGenerator.createService(AssetService.class).increaseShareCount(Zuapp.getInstance().getAppId(), assetId);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {

            }
        });
    }

    @Override
    public void addedFavorite(String id) {
    }

    @Override
    public void removedFavorite(String id) {
    }

    @Override
    public void onRefresh() {
        // Send tracking info
        Zuapp.getInstance().trackEvent("assets", "refresh", mSection);

        // Resets the paging state so the load below starts from page 1, and the answer clears the
        // old list before adding the new page.
        mFinishedList = false;
        mResetAdapter = true;
        previousTotal = 0;
        loadAssets(true, null);
    }

    private void loadAssets(boolean refresh, View footer) {
        // The footer passed by the caller, or null on a refresh; the callback hides it when the
        // list finishes.
        mLoadMoreLayout = footer;

        // Checked before a refresh resets the page, so when a refresh starts from a later page,
        // the swipe gesture, onViewCreated or the scroll-top button show the spinner instead.
        if(mCurrentPage == 1) {
            mSwipeLayout.setRefreshing(true);
        }

        Activity actv = getActivity();

        // Nothing is requested while detached, because the branches below need a context.
        if(actv == null) return;

        Context context = actv.getApplicationContext();

        // Once the list has finished, no request is made; the else branch only stops the spinner
        // and hides the footer.
        if (!mFinishedList) {

            if (refresh) {
                mCurrentPage = 1;
            }

            AssetService service = ServiceGenerator.createService(AssetService.class);

        if (isSearch) {
            // Escapes "#" as %23 so a hashtag search term is not read as a URL fragment.
            String searchTerm = mQuery.replace("#", "%23");
            if (mByUsername) {
                // Passes 0 as the last argument, where the user-images branch passes 1.
                service.findAssetsByUsername(Zuapp.getInstance().getAppId(),
                        "new", searchTerm, 10, mCurrentPage, 0)
                        .enqueue(new AssetsRequestCallback());
            } else {
                service.findAssetsByKeywords(Zuapp.getInstance().getAppId(),
                        "new", searchTerm, 10, mCurrentPage)
                        .enqueue(new AssetsRequestCallback());
            }
        } else if (mByUsername) {
            // Reached for username lists that are not searches; mQuery must be non-null here
            // because replace is called on it.
            String searchTerm = mQuery.replace("#", "%23");
            service.findAssetsByUsername(Zuapp.getInstance().getAppId(),
                    "new", searchTerm, 10, mCurrentPage, 0)
                    .enqueue(new AssetsRequestCallback());
        } else if (mSection != null && mSection.equals("Favoritos")) {

            // if empty...
            if(App.getInstance(context).isEmpty()) {
                mEmptyFavLayout.setVisibility(View.VISIBLE);
                mSwipeLayout.setRefreshing(false);
                return;
            }
                HashMap<String, String> options = new HashMap<>();
            // Sends "-1", a comma, then the favorites' string form as the ids option.
            options.put("ids", "-1" + "," + App.getInstance(getActivity()).favorites().toString());

            service.updateFavorites(Zuapp.getInstance().getAppId(),
                    "new", 10, mCurrentPage, options).enqueue(new AssetsRequestCallback());
        }else if (mSection != null && mSection.equals("UserImages")) {
                String searchTerm = mQuery.replace("#", "%23");
                service.findAssetsByUsername(Zuapp.getInstance().getAppId(),
                        "new", searchTerm, 10, mCurrentPage, 1)
                        .enqueue(new AssetsRequestCallback());
            } else {
                if ("random".equals(mSort)) { // seed changes every ten minutes

                    // Counts ten-minute periods since the epoch, so every request within the same
                    // ten minutes uses the same seed and pages stay consistent; for example,
                    // 1,200,000 ms gives 1200 s, 20 minutes, seed 2.
                    int random_seed = (int) (Calendar.getInstance().getTimeInMillis() / 1000 / 60 / 10);

                    // "Início" and a null section query all assets; any other section is sent as
                    // the section filter.
                    if (mSection != null && !mSection.equals("Início")) {
                        service.findAssetsRandomlyInSection(Zuapp.getInstance().getAppId(), mSort, mSection, random_seed, 10, mCurrentPage)
                                .enqueue(new AssetsRequestCallback());
                    } else {
                        service.findAssetsRandomly(Zuapp.getInstance().getAppId(), mSort, random_seed, 10, mCurrentPage)
                                .enqueue(new AssetsRequestCallback());
                    }
                } else {
                    // Get assets per section
                    if (mSection != null && !mSection.equals("Início")) {
                        service.findAssetsByTags(Zuapp.getInstance().getAppId(), mSort, mSection, 10, mCurrentPage)
                                .enqueue(new AssetsRequestCallback());
                    } else {
                        service.findAll(Zuapp.getInstance().getAppId(), mSort, 10, mCurrentPage)
                                .enqueue(new AssetsRequestCallback());
                    }
                }
                // Page views are tracked only for section lists, not for searches, favorites or
                // user images.
                Zuapp.getInstance().trackPage(mSection + "/" + mSort + "/" + mCurrentPage);
            }
        } else {
            // The list has finished, so only the loading indicators are cleared.
            mSwipeLayout.setRefreshing(false);

            if (footer != null) {
                footer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Handles every list request; it must check isAdded before touching views, because the answer
     * can arrive after the fragment leaves.
     */
    public final class AssetsRequestCallback implements Callback<AssetResult> {
        @Override
        public void onResponse(Call<AssetResult> call, Response<AssetResult> response) {
            AssetResult result = response.body();
            // Returns before any field changes when detached, so loading stays set in that case.
            if(!isAdded()) {
                return;
            }

            // An answer without assets, such as an error, only ends the loading.
            loading = false;
            mSwipeLayout.setRefreshing(false);

            if (result != null) {
                List<Asset> responseArr = result.getAssets();

                // An answer body without an asset list is ignored after the loading state is
                // cleared.
                if (responseArr == null) {
                    return;
                }

                mEmptyFavLayout.setVisibility(View.GONE);

                // Clears the old list only when a successful answer arrives, so the old items stay
                // on screen until then.
                if (mResetAdapter) {
                    mAssets.clear();
                    mImageAdapter.notifyDataSetChanged();
                    mResetAdapter = false;
                }

                // Reapplies the rule from onViewCreated: pull-to-refresh stays off for searches
                // and favorites.
                if (!isSearch && (mSection == null || !mSection.equals("Favoritos"))) {
                    mSwipeLayout.setEnabled(true);
                } else {
                    mSwipeLayout.setEnabled(false);
                }

                // A full page of 10 moves to the next page; fewer marks the end. For example, 7
                // results on page 3 leave mCurrentPage at 3 and set mFinishedList.
                if (responseArr.size() < 10) {
                    mFinishedList = true;
                } else {
                    mCurrentPage++;
                }

                // Empty states appear only when both the new page and the list are empty; searches
                // and user images also switch the message text.
                if (responseArr.size() == 0 && mAssets.isEmpty() && mSection != null && mSection.equals("Favoritos")) {
                    mEmptyFavLayout.setVisibility(View.VISIBLE);
                }else if (responseArr.size() == 0 && mAssets.isEmpty() && (isSearch || mIsUserImages)) {
                    mEmptyFavLayout.setVisibility(View.VISIBLE);
                    mEmptyResultsMessage.setText(getString(R.string.empty_search));
                }

                // Appended after the optional clear, so a refresh shows only the new page.
                mAssets.addAll(responseArr);

                // Stops the adapter's loading state and hides the footer once no more pages will
                // be requested.
                if (mFinishedList) {
                    mImageAdapter.setLoading(false);
                    if (mLoadMoreLayout != null) {
                        mLoadMoreLayout.setVisibility(View.GONE);
                    }
                }

                mImageAdapter.notifyDataSetChanged();

            }
        }
        @Override
        public void onFailure(Call<AssetResult> call, Throwable t) {
            if(!isAdded()) {
                return;
            }

            mSwipeLayout.setRefreshing(false);
            loading = false;
            // A failed later page keeps the pages already listed.
            if (mCurrentPage == 1) {
                // A failed first page leaves nothing valid to show, so the list is emptied and the
                // empty layout shown.
                mAssets.clear();
                mImageAdapter.notifyDataSetChanged();
                mEmptyFavLayout.setVisibility(View.VISIBLE);
            }

        }
    }
}
