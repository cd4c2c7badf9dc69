package com.garveria.zueiras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * A section's tabs under its toolbar: home ("Início", with explore, categories and voting) in
 * MainActivity, or a category (four sorted lists) in CategoryActivity.
 */
public class MainFragment extends BaseFragment {

    private static final String ARG_SECTION = "section";
    private static final String ARG_INCLUDE_CATEGORIES = "include_categories";

    private String mSection;
    private boolean mIncludeCategories;

    public MainFragment() {
    }

    public static MainFragment newInstance(String section, boolean includeCategories) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION, section);
        args.putBoolean(ARG_INCLUDE_CATEGORIES, includeCategories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSection = getArguments().getString(ARG_SECTION);
        mIncludeCategories = getArguments().getBoolean(ARG_INCLUDE_CATEGORIES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Only "Início" is shown by its localized name; a category shows its own name.
        if (mSection.equals("In\u00edcio")) {
            setupToolbar(view, getString(R.string.menu_home));
        } else {
            setupToolbar(view, mSection);
        }

        // The tabs' fragments belong to this fragment, so they go with it when it is replaced.
        ViewPager pager = view.findViewById(R.id.main_pager);
        pager.setAdapter(new TabsPagerAdapter(getChildFragmentManager(), mSection, getContext(), mIncludeCategories));

        TabLayout tabs = view.findViewById(R.id.main_tabs);
        tabs.setupWithViewPager(pager);

        return view;
    }
}
