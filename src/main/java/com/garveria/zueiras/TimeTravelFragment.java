/*
 * Lets the user pick a past date within a range sent by the server, then lists the assets the
 * server returns for that day. onCreateView hides the content, requests the allowed range and sets
 * up the list. When RangeRequestListener gets the range, it builds the date picker and shows the
 * content. Choosing a date calls getImages, which clears the list and requests that day's assets;
 * AssetsRequestListener then refills the shared mAssets list or shows the empty view. Both
 * listeners return early once the fragment is no longer added, and the data source opened in
 * setupRecyclerView is closed in onDestroyView.
 */
package com.garveria.zueiras;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.adapter.ImageAdapter;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.model.AssetResult;
import com.garveria.zueiras.model.TimeTravelRange;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.AssetService;
import com.garveria.zueiras.network.services.TimeTravelService;
import com.garveria.zueiras.util.AssetsDataSource;
import com.garveria.zueiras.util.FavoriteListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimeTravelFragment extends BaseFragment implements ImageAdapter.ShareListener, FavoriteListener {

    /**
     * Parses the range strings, which the code expects in dd-MM-yyyy form, such as 05-03-2016.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Passed to the ImageAdapter and also searched by onContextItemSelected. It is always cleared
     * and refilled in place, never replaced.
     */
    private ArrayList<Asset> mAssets;
    /**
     * Range bounds from the server. They stay null until RangeRequestListener stores them.
     */
    private String mEndDate;
    private String mStartDate;

    private RecyclerView mRecyclerView;
    private AssetsDataSource mDataSource;
    private LinearLayoutManager mLayoutManager;

    private LinearLayout mEmptyResults;
    private RelativeLayout mMainLayout;
    private ProgressBar mLoading;
    private TextView mSelectedDate;
    private TextView mStartMessage;
    private Button mPickDateButton;

    private DatePickerDialog toDatePickerDialog;

    private int previousTotal = 0;
    /**
     * How close to the end of the list counts as near the bottom in the scroll check.
     */
    private int visibleThreshold = 1;
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;

    public static TimeTravelFragment newInstance() {
        TimeTravelFragment fragment = new TimeTravelFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Zuapp.getInstance().trackPage("Time Travel");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_travel, container, false);
        mMainLayout = view.findViewById(R.id.fragment_time_travel_main_content);
        mLoading = view.findViewById(R.id.fragment_time_travel_loading);
        mPickDateButton = view.findViewById(R.id.fragment_time_travel_btn_open_picker);
        mSelectedDate = view.findViewById(R.id.fragment_time_travel_btn_selected_date);
        mEmptyResults = view.findViewById(R.id.fragment_time_travel_empty);
        mRecyclerView = view.findViewById(R.id.fragment_time_travel_rcv_list);
        mStartMessage = view.findViewById(R.id.fragment_time_travel_start_message);

        mMainLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

        setupToolbar(view, getString(R.string.menu_time_travel));
        // The range request is asynchronous, and the picker is only built in its callback. Until
        // then the date button has no click action and the main content stays hidden.
        getRange();
        setupRecyclerView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with open() in setupRecyclerView, which runs on each onCreateView, so each view
        // gets its own open data source.
        mDataSource.close();
        super.onDestroyView();
    }

    @Override
    public void onNeedPermissions() {
        ((BaseActivity) getActivity()).verifyStoragePermissions();
    }

    private void setupRecyclerView(View view) {
        mAssets = new ArrayList<>();
        mDataSource = new AssetsDataSource(getActivity());
        mDataSource.open();

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        registerForContextMenu(mRecyclerView);


        // This fragment handles both the share callbacks and the favorite callbacks coming from
        // the adapter.
        ImageAdapter adapter = new ImageAdapter(mAssets, mDataSource, null, false);
        adapter.shareListener = this;
        adapter.favoriteListener = this;

        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Near-bottom test. With 20 items, 5 visible children and a threshold of 1, it
                // fires once the first visible position reaches 14, because 20 - 5 = 15 <= 14 + 1.
                // The only effect is a log line.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    Log.d("ZWA", "Show FS Ads");
                }
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids are read as asset ids, and group Menu.FIRST is handled as the download
        // action.
        int assetId = item.getItemId();
        if(item.getGroupId() == Menu.FIRST) { // download
            final Asset asset = Asset.findById(mAssets, assetId);

            if (getActivity() instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) getActivity();

                // Downloads only when the asset is found and storage permission is held. In every
                // other case storage permission is requested.
                if(asset != null && activity.hasStoragePermissions()) {
                    DownloadTask task = new DownloadTask();
                    task.execute(asset);
                } else {
                    activity.askStoragePermissions();
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    private void setupPickerButton() {
        // Both bounds start as now, and a parse failure leaves them there. For example, a bad end
        // string skips parsing the start too, so min and max both stay at today.
        Date maxDate = new Date();
        Date minDate = new Date();

        try {
            // The range end is also the picker's initial date.
            maxDate = dateFormatter.parse(mEndDate);
            minDate = dateFormatter.parse(mStartDate);

        } catch (Exception e) {}

        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(maxDate);

        toDatePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Material_Dialog, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is zero-based, like Calendar's month field, so it passes
                // straight through.
                newDate.set(year, monthOfYear, dayOfMonth);
                // The shown date is formatted in the app's chosen language as a short date. The
                // request below still uses dd-MM-yyyy, such as 05-03-2016.
                String language = Zuapp.getInstance().getSelectedLanguage();
                Locale locale = new Locale(language);
                mSelectedDate.setText(getString(R.string.youre_in) + " " + DateFormat.getDateInstance(DateFormat.SHORT, locale).format(newDate.getTime()));

                SimpleDateFormat formatterLocal = new SimpleDateFormat("dd-MM-yyyy");
                getImages(formatterLocal.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Limits the selectable days to the range the server sent.
        toDatePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        toDatePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());

        mPickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDatePickerDialog.show();
            }
        });
    }

    private void getImages(String date) {
        // Old results are cleared and the spinner shown before the request, so assets from the
        // previous date are not listed while the new ones load.
        mAssets.clear();
        mStartMessage.setVisibility(View.GONE);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mLoading.setVisibility(View.VISIBLE);

        Zuapp.getInstance().trackEvent("time travel", "date", date);
        Call<AssetResult> call = ServiceGenerator.createService(AssetService.class).findByDate(Zuapp.getInstance().getAppId(), date);
        call.enqueue(new AssetsRequestListener());
    }

    private void getRange() {
        Call<TimeTravelRange> call = ServiceGenerator.createService(TimeTravelService.class).getTimeTravelRange(Zuapp.getInstance().getAppId());
        call.enqueue(new RangeRequestListener());
    }

    @Override
    public void itemShared(int assetId) {
        Call<Boolean> call = ServiceGenerator.createService(AssetService.class).increaseShareCount(Zuapp.getInstance().getAppId(), assetId);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {}

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {}
        });
    }

    @Override
    public void addedFavorite(String assetId) {

    }

    @Override
    public void removedFavorite(String assetId) {

    }

    @Override
    public void onShareError(String message) {

    }

    @Override
    public void onShare(Intent intent) {
        startActivity(intent);
    }

    public final class AssetsRequestListener implements Callback<AssetResult> {
        @Override
        public void onResponse(Call<AssetResult> call, Response<AssetResult> response) {
            // A response can arrive after the fragment has been removed; it is dropped then,
            // before any view is touched.
            if(!isAdded()) {
                return;
            }
            AssetResult result = response.body();
            // A null body, as Retrofit gives for a non-success HTTP status, returns early and
            // leaves the spinner visible.
            if(result == null) {
                return;
            }
            List<Asset> assets = result.getAssets();
            mAssets.clear();
            // An empty result swaps the list for the empty view. Otherwise the list is refilled
            // and shown, and the empty view is hidden.
            if(assets.size() == 0) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mLoading.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mEmptyResults.setVisibility(View.VISIBLE);
            } else {
                mAssets.addAll(assets);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mLoading.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyResults.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<AssetResult> call, Throwable t) {
            if(!isAdded()) {
                return;
            }
            mRecyclerView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mEmptyResults.setVisibility(View.VISIBLE);
        }
    }

    public final class RangeRequestListener implements Callback<TimeTravelRange> {
        @Override
        public void onResponse(Call<TimeTravelRange> call, Response<TimeTravelRange> response) {
            if(!isAdded()) {
                return;
            }
            TimeTravelRange range = response.body();
            if(range == null) {
                return;
            }

            // Stored before setupPickerButton, which parses both values.
            mStartDate = range.getStart();
            mEndDate = range.getEnd();

            setupPickerButton();
            mMainLayout.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mPickDateButton.setEnabled(true);
        }

        @Override
        public void onFailure(Call<TimeTravelRange> call, Throwable t) {
            if(!isAdded()) {
                return;
            }
            // On failure the content shows with the empty view, but no picker is built, so the
            // date button has no click action.
            mMainLayout.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mEmptyResults.setVisibility(View.VISIBLE);
        }
    }
}
