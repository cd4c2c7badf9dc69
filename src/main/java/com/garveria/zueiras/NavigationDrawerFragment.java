/*
 * Fills the app's navigation drawer with a fixed set of buttons, styles the selected row and
 * reports the user's choice to the host activity as a label string. Button clicks go through
 * selectMenuItem or selectSection. Each closes the drawer, waits 300 ms, restyles rows through
 * updateSelection and updateCategoryItem, and then calls onNavigationDrawerItemSelected on the
 * activity captured in onAttach. The activity must call setUp to supply the DrawerLayout and
 * create the ActionBarDrawerToggle; until it does, the drawer-dependent paths skip their work.
 * updateUserInfo switches the login, logout, profile and Facebook-link views according to the user
 * held by Zuapp and the cached mUser. The learned-drawer preference and the saved selected
 * position carry state across launches and recreation.
 */
package com.garveria.zueiras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garveria.zueiras.adapter.DrawerAdapter;
import com.garveria.zueiras.ext.DefaultDialog;
import com.garveria.zueiras.model.AppUser;
import com.garveria.zueiras.model.DrawerCategory;
import com.garveria.zueiras.model.Section;
import com.garveria.zueiras.model.SignInResponse;
import com.garveria.zueiras.model.SyncedFavorites;
import com.garveria.zueiras.model.User;
import com.garveria.zueiras.network.ServiceGenerator;
import com.garveria.zueiras.network.services.FavoritesService;
import com.garveria.zueiras.network.services.SessionService;
import com.garveria.zueiras.util.App;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user has opened it once. This shared preference
     * tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Supplied by setUp and null before then, which is why the click handlers, isDrawerOpen and
     * syncState check it first.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer child view found by the fragment id in the activity layout; openDrawer,
     * closeDrawer and isDrawerOpen all target this view.
     */
    private View mFragmentContainerView;

    /**
     * Index into mSections; written to the saved-state bundle and read back in onCreate. The value
     * 0 also makes onCreateView highlight the home row.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True only when onCreate received a saved bundle; setUp then skips the first-run auto-open,
     * so a recreated activity does not pop the drawer open again.
     */
    private boolean mFromSavedInstanceState;
    /**
     * In-memory copy of the PREF_USER_LEARNED_DRAWER preference, set to true in memory and in
     * storage whenever the drawer is auto-opened or opened by the user.
     */
    private boolean mUserLearnedDrawer;

    private SpannableString mAppNameSpan;

    /**
     * Parallel to mSections: entry i is the row view for category i. updateSelection indexes both
     * lists with the same i, so the two must keep the same length.
     */
    private ArrayList<View> mSectionsViews;
    private ArrayList<DrawerCategory> mSections;

    private RelativeLayout mDrawerMainLayout;

    private LinearLayout mDrawerLogoutArea;
    private LinearLayout mDrawerMyImagesButton;
    private LinearLayout mDrawerUploadButton;
    private LinearLayout mDrawerHomeButton;
    private LinearLayout mDrawerSettingsButton;
    private LinearLayout mDrawerLanguageButton;
    private LinearLayout mDrawerFavButton;
    private LinearLayout mDrawerHotButton;
    private LinearLayout mDrawerRateButton;
    private LinearLayout mDrawerShareButton;
    private LinearLayout mDrawerLikeButton;
    private LinearLayout mDrawerApprovedButton;

    private Button mDrawerLogoutButton;
    private Button mDrawerLoginButton;

    /**
     * Hidden after a Facebook link succeeds and shown again when the link fails or the back end
     * returns no user.
     */
    private RelativeLayout mDrawerProfileArea;
    private TextView mUsernameTextView;
    private ImageView mProfileImage;
    private LoginButton mLinkFbButton;
    /**
     * Created only in updateUserInfo when the link button is registered; onActivityResult forwards
     * results to it only when it is non-null.
     */
    CallbackManager callbackManager;

    /**
     * Cached signed-in user. updateUserInfo reloads it from Zuapp only while it is null, so
     * callers that change the user must clear or replace this field before refreshing.
     */
    private User mUser;

    /**
     * Used by updateSelection to redraw each category row after its selected flag changes.
     */
    private DrawerAdapter mSectionsAdapter;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of false means that on a first launch the drawer counts as not yet learned,
        // and setUp will open it once.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means the fragment is being recreated, so the previous selection is
        // restored instead of keeping 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // onCreateView, which creates mSections, runs after onCreate. At this point the list
            // is still null, so the guard in selectItem stops the call below before it selects
            // anything.
            mFromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(mCurrentSelectedPosition, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call this fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both lists are rebuilt empty each time the view is created, so rows from an earlier view
        // never stay paired with new category data.
        mSectionsViews = new ArrayList<>();
        mSections = new ArrayList<>();

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mDrawerMainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Every lookup below depends on these ids existing in fragment_navigation_drawer; a
        // missing id returns null, and the setOnClickListener call on it below then throws.
        mDrawerHomeButton = mDrawerMainLayout.findViewById(R.id.drawer_home_button);
        mDrawerFavButton = mDrawerMainLayout.findViewById(R.id.drawer_fav_button);
        mDrawerSettingsButton = mDrawerMainLayout.findViewById(R.id.drawer_settings_button);
        mDrawerLanguageButton = mDrawerMainLayout.findViewById(R.id.drawer_language_button);
        mDrawerHotButton = mDrawerMainLayout.findViewById(R.id.drawer_hot_button);
        mDrawerRateButton = mDrawerMainLayout.findViewById(R.id.drawer_rate_button);
        mDrawerUploadButton = mDrawerMainLayout.findViewById(R.id.drawer_upload_button);
        mDrawerMyImagesButton = mDrawerMainLayout.findViewById(R.id.drawer_my_images_button);
        mDrawerApprovedButton = mDrawerMainLayout.findViewById(R.id.drawer_approved_button);
        mDrawerLikeButton = mDrawerMainLayout.findViewById(R.id.drawer_like_button);
        mDrawerShareButton = mDrawerMainLayout.findViewById(R.id.drawer_share_button);
        mProfileImage = mDrawerMainLayout.findViewById(R.id.drawer_profile_image);
        mLinkFbButton = mDrawerMainLayout.findViewById(R.id.drawer_link_fb_button);
        mDrawerProfileArea = mDrawerMainLayout.findViewById(R.id.drawer_profile_area);
        mDrawerLoginButton = mDrawerMainLayout.findViewById(R.id.drawer_login_button);
        mDrawerLogoutButton = mDrawerMainLayout.findViewById(R.id.drawer_logout_button);
        mDrawerLogoutArea = mDrawerMainLayout.findViewById(R.id.drawer_logout_area);
        mUsernameTextView = mDrawerMainLayout.findViewById(R.id.drawer_username);

        // Kept hidden until updateUserInfo finds a signed-in user for whom isRichUser returns
        // false.
        mLinkFbButton.setVisibility(View.GONE);

        if (Zuapp.getInstance().getSignedInUser() == null) {
            mDrawerApprovedButton.setVisibility(View.GONE);
        } else {
            mDrawerApprovedButton.setVisibility(View.GONE);
        }

        // Navigation rows call a select helper, and each helper routes through selectMenuItem with
        // a fixed label.
        mDrawerHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHome();
            }
        });

        mDrawerFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFavorites();
            }
        });

        mDrawerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSettings();
            }
        });

        mDrawerLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage();
            }
        });

        mDrawerMyImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMyImages();
            }
        });

        // Both account controls start hidden; updateUserInfo later shows whichever one matches the
        // current user.
        mDrawerLoginButton.setVisibility(View.GONE);
        mDrawerLogoutArea.setVisibility(View.GONE);
        // Logout is confirmed first: only the positive button of the dialog calls logout, and the
        // negative button has no listener of its own.
        mDrawerLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show confirmation dialog
                final DefaultDialog myDialog = new DefaultDialog(getActivity());
                myDialog.setAlertTitle(R.string.logout);
                myDialog.setAlertMessage(R.string.are_sure_logout);
                myDialog.setAlertPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });

                myDialog.setAlertNegativeButton(R.string.no, null);

                myDialog.setKind("sad");
                myDialog.show();
            }
        });

        // Starts the login screen with request code 1. Its result comes back through this
        // fragment's onActivityResult. The drawer is closed only when setUp has already supplied
        // the layout.
        mDrawerLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, 1);

                Zuapp.getInstance().trackEvent("drawer", "login", null);

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }

            }
        });

        // newFacebookIntent decides whether the configured page opens in the Facebook app or as a
        // plain URL.
        mDrawerLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Zuapp.getInstance().trackEvent("drawer", "like", null);

                Intent facebook = newFacebookIntent(getActivity().getPackageManager(), Zuapp.getInstance().getFacebookPage());
                startActivity(facebook);
            }
        });

        mDrawerShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Zuapp.getInstance().trackEvent("drawer", "share", null);

                // The shared text ends with the store web address built from the running app's
                // package name, so it points at the app being run.
                String message = getString(R.string.share_message) + " http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();

                // A plain ACTION_SEND with type text/plain lets any app that accepts text handle
                // it. It is started directly rather than through Intent.createChooser.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);

            }
        });

        mDrawerHotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectHot();
            }
        });

        mDrawerApprovedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectApproved();
            }
        });

        // Tries the market: scheme first. When no installed app handles it, startActivity throws
        // ActivityNotFoundException and the same page is opened through the store's web address
        // instead.
        mDrawerRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
            }
        });

        mDrawerUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUpload();
            }
        });

        // Only position 0 gets its row highlighted here; any other restored position leaves all
        // fixed rows in their default style.
        if (mCurrentSelectedPosition == 0) {
            updateSelection(null, mDrawerHomeButton);
        }

        return mDrawerMainLayout;
    }

    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri;
        try {
            pm.getPackageInfo("com.facebook.katana", 0);
            uri = Uri.parse("fb://facewebmodal/f?href=" + url);
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse(url);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private void logout() {

        // Favorites are sent to the server only when at least one is stored and the host is
        // MainActivity. The request is queued asynchronously, and logout carries on without
        // waiting for it.
        if (App.getInstance(getContext()).favorites().count() > 0 &&
                getActivity() instanceof MainActivity) {

            ServiceGenerator.createService(FavoritesService.class)
                    .syncFavorites(App.getInstance(getContext()).favorites().toString())
                    .enqueue(new Callback<SyncedFavorites>() {
                        @Override
                        public void onResponse(Call<SyncedFavorites> call, Response<SyncedFavorites> response) {

                        }

                        @Override
                        public void onFailure(Call<SyncedFavorites> call, Throwable t) {

                        }
                    });

        }

        // The Facebook SDK session is closed only when the stored user has a username.
        User user = Zuapp.getInstance().getSignedInUser();

        if (user != null && user.getUsername() != null) {
            LoginManager.getInstance().logOut();
        }

        // The global user must be cleared before updateUserInfo runs. Otherwise updateUserInfo
        // would find mUser null, reload the old user from Zuapp and keep showing the signed-in
        // state.
        Zuapp.getInstance().setUser(null);

        mUser = null;

        updateUserInfo();

        Zuapp.getInstance().trackEvent("drawer", "logout", null);

        // The host is told last, after the drawer already shows the signed-out controls.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onLogout();
        }
    }

    /**
     * Styles one fixed row. It is drawn as selected only when clickedButton is the same object as
     * button; a null clickedButton therefore leaves the row unselected. SRC_IN recolours the icon
     * while keeping its shape from the alpha channel, and the tinted drawable is set as the
     * ImageView background.
     */
    private void updateCategoryItem(LinearLayout clickedButton, LinearLayout button, TextView text, LinearLayout bg, ImageView img, Drawable drawable) {

        int selectedTextColor = getResources().getColor(R.color.drawer_selected_text_color);
        int textColor = getResources().getColor(R.color.drawer_text_color);
        int normalColor = getResources().getColor(R.color.drawer_text_color);
        int selectedBgColor = getResources().getColor(R.color.drawer_bg_color);
        int bgColor = getResources().getColor(android.R.color.transparent);

        // This is a reference comparison, not a comparison of ids or labels.
        if (clickedButton == button) {
            text.setTextColor(selectedTextColor);
            bg.setBackgroundColor(selectedBgColor);
            drawable.setColorFilter(selectedTextColor, PorterDuff.Mode.SRC_IN);
        } else {
            text.setTextColor(textColor);
            bg.setBackgroundColor(bgColor);
            drawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        img.setBackgroundDrawable(drawable);
    }

    /**
     * Restyles the nine fixed rows by identity with clickedButton, then the dynamic category rows
     * by label with section. A section selection passes a null button and a menu selection passes
     * a null section, so only one kind of row stays highlighted.
     */
    private void updateSelection(String section, LinearLayout clickedButton) {

        // getResources needs the fragment to be attached to an activity. A delayed runnable can
        // fire after detach, so this check returns early instead of failing.
        if (!isAdded())
            return;

        TextView home_text = mDrawerHomeButton.findViewById(R.id.drawer_home_label);
        ImageView home_img = mDrawerHomeButton.findViewById(R.id.drawer_home_icon);
        LinearLayout home_bg = mDrawerHomeButton.findViewById(R.id.drawer_home_button_bg);

        TextView fav_text = mDrawerFavButton.findViewById(R.id.drawer_fav_label);
        ImageView fav_img = mDrawerFavButton.findViewById(R.id.drawer_fav_icon);
        LinearLayout fav_bg = mDrawerFavButton.findViewById(R.id.drawer_fav_button_bg);

        TextView settings_text = mDrawerSettingsButton.findViewById(R.id.drawer_settings_label);
        ImageView settings_img = mDrawerSettingsButton.findViewById(R.id.drawer_settings_icon);
        LinearLayout settings_bg = mDrawerSettingsButton.findViewById(R.id.drawer_settings_button_bg);

        TextView upload_text = mDrawerUploadButton.findViewById(R.id.drawer_upload_label);
        ImageView upload_img = mDrawerUploadButton.findViewById(R.id.drawer_upload_icon);
        LinearLayout upload_bg = mDrawerUploadButton.findViewById(R.id.drawer_upload_button_bg);

        TextView language_text = mDrawerLanguageButton.findViewById(R.id.drawer_language_label);
        ImageView language_img = mDrawerLanguageButton.findViewById(R.id.drawer_language_icon);
        LinearLayout language_bg = mDrawerLanguageButton.findViewById(R.id.drawer_language_button_bg);

        TextView rate_text = mDrawerRateButton.findViewById(R.id.drawer_rate_label);
        ImageView rate_img = mDrawerRateButton.findViewById(R.id.drawer_rate_icon);
        LinearLayout rate_bg = mDrawerRateButton.findViewById(R.id.drawer_rate_button_bg);

        TextView like_text = mDrawerLikeButton.findViewById(R.id.drawer_like_label);
        ImageView like_img = mDrawerLikeButton.findViewById(R.id.drawer_like_icon);
        LinearLayout like_bg = mDrawerLikeButton.findViewById(R.id.drawer_like_button_bg);

        TextView my_images_text = mDrawerMyImagesButton.findViewById(R.id.drawer_my_images_label);
        ImageView my_images_img = mDrawerMyImagesButton.findViewById(R.id.drawer_my_images_icon);
        LinearLayout my_images_bg = mDrawerMyImagesButton.findViewById(R.id.drawer_my_images_button_bg);

        TextView share_text = mDrawerShareButton.findViewById(R.id.drawer_share_label);
        ImageView share_img = mDrawerShareButton.findViewById(R.id.drawer_share_icon);
        LinearLayout share_bg = mDrawerShareButton.findViewById(R.id.drawer_share_button_bg);

        // A fresh drawable is loaded for each row on every call, so the colour filter applied in
        // updateCategoryItem always starts from the resource image.
        updateCategoryItem(clickedButton, mDrawerHomeButton, home_text, home_bg, home_img, getResources().getDrawable(R.drawable.ic_home));
        updateCategoryItem(clickedButton, mDrawerFavButton, fav_text, fav_bg, fav_img, getResources().getDrawable(R.drawable.ic_fav_gray));
        updateCategoryItem(clickedButton, mDrawerSettingsButton, settings_text, settings_bg, settings_img, getResources().getDrawable(R.drawable.ic_settings_black_24dp));
        updateCategoryItem(clickedButton, mDrawerLanguageButton, language_text, language_bg, language_img, getResources().getDrawable(R.drawable.ic_language_grey600_48dp));
        updateCategoryItem(clickedButton, mDrawerUploadButton, upload_text, upload_bg, upload_img, getResources().getDrawable(R.drawable.ic_upload));
        updateCategoryItem(clickedButton, mDrawerRateButton, rate_text, rate_bg, rate_img, getResources().getDrawable(R.drawable.ic_rate));
        updateCategoryItem(clickedButton, mDrawerMyImagesButton, my_images_text, my_images_bg, my_images_img, getResources().getDrawable(R.drawable.ic_perm_media_black_24dp));
        updateCategoryItem(clickedButton, mDrawerLikeButton, like_text, like_bg, like_img, getResources().getDrawable(R.drawable.ic_facebook));
        updateCategoryItem(clickedButton, mDrawerShareButton, share_text, share_bg, share_img, getResources().getDrawable(R.drawable.ic_share_black_48dp));

        // A category becomes selected only when its label equals section exactly, including case.
        // For example, with labels "A" and "B" and section "B", row 1 is selected and row 0 is
        // cleared.
        if (section != null) {

            for (int i = 0; i < mSections.size(); i++) {
                View view = mSectionsViews.get(i);
                DrawerCategory category = mSections.get(i);
                category.selected = category.label.equals(section);
                mSectionsAdapter.updateView(i, view);

            }

        } else {
            // With no section given, every category row is cleared, so no dynamic row keeps a
            // highlight once a fixed button is chosen.
            for (int i = 0; i < mSections.size(); i++) {
                DrawerCategory category = mSections.get(i);
                category.selected = false;
                View view = mSectionsViews.get(i);

                mSectionsAdapter.updateView(i, view);
            }
        }

        // After the per-row updateView calls, the adapter is told its data changed, so any row
        // bound later also shows the new selected flags.
        if (mSectionsAdapter != null)
            mSectionsAdapter.notifyDataSetChanged();

    }

    /**
     * Posting the call runs it after the DrawerLayout's pending layout work; before setUp there is
     * no layout and nothing happens.
     */
    public void syncState() {
        if (mDrawerLayout != null) {
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
        }
    }

    /**
     * Returns false before setUp, so callers need no null check of their own.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, List<Section> sections) {
        // The fragment's container view comes from the activity, so setUp must be called after the
        // activity's content view exists.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // The shadow is drawn on the start edge, which is the edge the drawer slides in from.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            // The callback can arrive after the fragment is detached, when getActivity returns
            // null, hence the isAdded guard.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Invalidating the menu makes onCreateOptionsMenu run again, so the global actions
                // appear only while the drawer is open.
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The first manual open stores the learned flag with commit, which writes to disk
                // synchronously before returning.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // This runs only on a fresh start while the flag is still false. Because the flag is
            // stored immediately, the auto-open happens once until the preferences are cleared.
            mDrawerLayout.openDrawer(mFragmentContainerView);
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Deferred so the toggle icon reflects the drawer state restored by the layout
                // rather than its initial state.
                mDrawerToggle.syncState();
            }
        });

        // The toggle is registered as the drawer listener last, and from then on receives the open
        // and close events handled above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Chooses the account controls from mUser, falling back to the user stored in Zuapp. It is
     * called again after logout, login-link results and cancellations, so every branch sets each
     * control's visibility explicitly.
     */
    public void updateUserInfo() {
        if (mUser == null) {
            mUser = Zuapp.getInstance().getSignedInUser();
        }

        // Signed out: only the login button is offered, and features that need an account are
        // hidden.
        if (mUser == null) {
            mDrawerLoginButton.setVisibility(View.VISIBLE);
            mDrawerLogoutArea.setVisibility(View.GONE);
            mDrawerMyImagesButton.setVisibility(View.GONE);
            mProfileImage.setVisibility(View.GONE);
            mLinkFbButton.setVisibility(View.GONE);
        } else {
            // The greeting is the hello_username format string filled with the user's name.
            mUsernameTextView.setText(getString(R.string.hello_username, mUser.getUsername()));
            mDrawerLoginButton.setVisibility(View.GONE);
            mDrawerLogoutArea.setVisibility(View.VISIBLE);
            mDrawerMyImagesButton.setVisibility(View.VISIBLE);

            // Glide loads the picture asynchronously, crops it to a circle and lets
            // DiskCacheStrategy.AUTOMATIC choose what to cache on disk.
            if (mUser.getPictureUrl() != null && !TextUtils.isEmpty(mUser.getPictureUrl())) {
                mProfileImage.setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(mUser.getPictureUrl())
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mProfileImage);
            } else {
                mProfileImage.setVisibility(View.GONE);
            }

            // When isRichUser is false, the link button replaces the profile image, overriding the
            // visibility set just above.
            if (!mUser.isRichUser()) {
                mProfileImage.setVisibility(View.GONE);
                mLinkFbButton.setVisibility(View.VISIBLE);
                // Tying the button to this fragment sends the Facebook login result to this
                // fragment's onActivityResult, which forwards it to callbackManager.
                mLinkFbButton.setFragment(this);


                // Callback registration
                callbackManager = CallbackManager.Factory.create();
                mLinkFbButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        //Hide Facebook Login button and close drawer
                        mDrawerProfileArea.setVisibility(View.GONE);
                        mDrawerLayout.closeDrawer(mFragmentContainerView);

                        // The back-end credentials are derived from the Facebook user id through
                        // AppUser's fb helpers, and the id of the cached user is sent along to
                        // name the account to link.
                        String id = loginResult.getAccessToken().getUserId();

                        User user = new User();
                        user.setEmail(AppUser.fbEmail(id));
                        user.setPassword(AppUser.fbPassword(id));
                        user.setId(mUser.getId());

                        // Link to Facebook
                        ServiceGenerator.createService(SessionService.class)
                                .linkFacebookAccount(user.getId(), user)
                                .enqueue(new Callback<SignInResponse>() {
                                    @Override
                                    public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                                        // Retrofit returns a null body for unsuccessful HTTP
                                        // responses, so an error status is handled the same way as
                                        // a reply with no user or no email.
                                        SignInResponse signInResponse = response.body();
                                        if (signInResponse == null || signInResponse.getUser() == null || signInResponse.getUser().getEmail() == null) {
                                            // Logout from Facebook if the back-end returns no user
                                            LoginManager.getInstance().logOut();
                                            showFbOurErrorDialog();

                                            // Show Facebook Login button
                                            updateUserInfo();
                                            mDrawerProfileArea.setVisibility(View.VISIBLE);
                                        } else {
                                            // Success - User linked with our back-end
                                            Zuapp.getInstance().setUser(signInResponse.getUser());
                                            mUser = signInResponse.getUser();

                                            // Update user info
                                            updateUserInfo();
                                            showFbSuccessDialog();

                                            mDrawerProfileArea.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<SignInResponse> call, Throwable t) {
                                        // Called for network or conversion errors, when no HTTP
                                        // response was produced.
                                        showFbOurErrorDialog();

                                        // Logout from Facebook if the back-end call fails
                                        LoginManager.getInstance().logOut();

                                        // Show Facebook Login button
                                        mDrawerProfileArea.setVisibility(View.VISIBLE);
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only redraws the current state; no dialog is shown.
                        updateUserInfo();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        updateUserInfo();
                        showFbErrorDialog();
                    }
                });
            } else {
                mLinkFbButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every result is passed to callbackManager regardless of request code, including the
     * LoginActivity request 1; the SDK manager handles only the results that belong to its own
     * login flow.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing before setUp. The drawer is closed first, and the rest waits 300 ms so the
     * close can start before the selection changes. Settings is not restyled, so the previous
     * highlight stays. A button outside the nine styled rows, such as Hot, leaves every fixed row
     * unselected.
     */
    private void selectMenuItem(final String label, final LinearLayout button) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);

            mDrawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (button != mDrawerSettingsButton)
                        updateSelection(null, button);

                    // mCallbacks is null after onDetach, so a runnable that fires late skips
                    // notifying the host.
                    if (mCallbacks != null) {
                        mCallbacks.onNavigationDrawerItemSelected(label);
                    }

                    mDrawerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mDrawerToggle.syncState();
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * Works like selectMenuItem but highlights a dynamic category by its label. The literal
     * "Settings" is excluded from restyling in the same way.
     */
    private void selectSection(final String section) {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);

        mDrawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!section.equals("Settings"))
                    updateSelection(section, null);

                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(section);
                }

                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerToggle.syncState();
                    }
                });
            }
        }, 300);
    }

    /**
     * The label strings passed from here down are exactly what onNavigationDrawerItemSelected
     * receives, so changing one changes what the host is asked to show.
     */
    public void selectHome() {
        selectMenuItem("In\u00edcio", mDrawerHomeButton);
    }

    private void selectHot() {
        selectMenuItem("Hot", mDrawerHotButton);
    }

    private void selectLanguage() {
        selectMenuItem("Language", mDrawerLanguageButton);
    }

    private void selectMyImages() {
        selectMenuItem("UserImages", mDrawerMyImagesButton);
    }

    private void selectUpload() {
        selectMenuItem("NewUpload", mDrawerUploadButton);
    }

    private void selectApproved() {
        selectMenuItem("Approved", mDrawerApprovedButton);
    }

    private void selectFavorites() {
        selectMenuItem("Favoritos", mDrawerFavButton);
    }

    private void selectSettings() {
        selectMenuItem("Settings", mDrawerSettingsButton);
    }

    // Item clicked to select
    private void selectItem(int position, View view) {
        // The position is stored before the guard, so it is saved in onSaveInstanceState even when
        // no section can be selected yet.
        mCurrentSelectedPosition = position;

        // A section is selected only when a host is attached and the category list exists and is
        // non-empty.
        if (mCallbacks != null && mSections != null && mSections.size() > 0) {
            selectSection(mSections.get(position).label);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that does not implement NavigationDrawerCallbacks fail at
            // attach time, with a clearer message than a later failure would give.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops delayed selection runnables from calling into an activity
        // that is gone.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            // The global menu and the title are shown only while the drawer is open; this runs
            // again whenever the drawer callbacks invalidate the menu.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button clicks to open or close the drawer; any other item falls
        // through to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        // After detach getActivity returns null, so the method returns early instead of failing on
        // the action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * The cast requires the host to be an AppCompatActivity, and getSupportActionBar returns null
     * when that activity has no action bar.
     */
    private ActionBar getActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        return appCompatActivity.getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(String section);
    }
}
