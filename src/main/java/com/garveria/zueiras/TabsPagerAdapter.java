/*
 * Builds the tab titles and page fragments for a pager in one of two layouts, chosen by
 * includeCategories. With it there are six tabs: explore, categories, news, shared, voting and
 * random. Without it there are four: random, news, shared and liked. The constructor fills the
 * title list once, getCount and getPageTitle read that list, and getItem must follow the same
 * position order so each title shows the matching fragment. Each feed page is an ItemFragment
 * whose arguments carry the stored section and a sort key.
 */
package com.garveria.zueiras;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set only in the constructor, so the title list and getItem always follow the same layout.
     */
    private boolean mIncludeCategories;
    /**
     * Titles in tab order. Its size is the page count: 6 with categories and 4 without.
     */
    private ArrayList<String> mSections = new ArrayList<>();
    /**
     * Passed unchanged as the "section" argument to every ItemFragment this adapter creates.
     */
    private String mSection;

    public TabsPagerAdapter(
            FragmentManager fm,
            String section,
            Context context,
            boolean includeCategories) {
        super(fm);

        mIncludeCategories = includeCategories;
        // The list is built in pieces around the news and shared tabs, which both layouts have.
        // With includeCategories false it ends as random, news, shared, liked; with true it ends
        // as explore, categories, news, shared, voting, random.
        if(includeCategories) {
            mSections.add(context.getString(R.string.menu_explore));
            mSections.add(context.getString(R.string.menu_categories));
        } else {
            mSections.add(context.getString(R.string.tab_random));
        }

        mSections.add(context.getString(R.string.tab_news));
        mSections.add(context.getString(R.string.tab_shared));
        if(!includeCategories) {
            mSections.add(context.getString(R.string.tab_liked));
        }
        if(includeCategories) {
            mSections.add(context.getString(R.string.tab_voting));
            mSections.add(context.getString(R.string.tab_random));
        }

        mSection = section;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mSections.get(position);
    }

    @Override
    public int getCount() {
        return mSections.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager treat every existing page as gone whenever
        // notifyDataSetChanged is called, so all pages are rebuilt through getItem instead of
        // reused.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for a position outside the current layout; getCount keeps the pager from
        // asking for such a position.
        Fragment fragment = null;

        // Positions 0 to 3 ask ItemFragment for sorts random, new, popular and top, in that order,
        // matching the titles random, news, shared and liked.
        if(!mIncludeCategories) {
            if (position == 0) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();
                args.putString("section", mSection);
                args.putString("sort", "random");
                fragment.setArguments(args);
            } else if(position == 1) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();
                args.putString("section", mSection);
                args.putString("sort", "new");
                fragment.setArguments(args);
            } else if(position == 2) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();
                args.putString("section", mSection);
                args.putString("sort", "popular");
                fragment.setArguments(args);
            } else if(position == 3) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();
                args.putString("section", mSection);
                args.putString("sort", "top");
                fragment.setArguments(args);
            }
        } else {
            // The order here must match the constructor's titles: explore, categories, the new and
            // popular feeds, voting, and the random feed last at position 5.
            if (position == 0) {
                fragment = new ExploreFragment();
            } else if (position == 1) {
                fragment = new CategoriesFragment();
            } else if(position == 2) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();

                args.putString("section", mSection);
                args.putString("sort", "new");
                fragment.setArguments(args);
            } else if(position == 3) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();

                args.putString("section", mSection);
                args.putString("sort", "popular");
                fragment.setArguments(args);
            } else if(position == 4) {
                fragment = new VotingFragment();
            } else if(position == 5) {
                fragment = new ItemFragment();
                Bundle args = new Bundle();

                args.putString("section", mSection);
                args.putString("sort", "random");
                fragment.setArguments(args);
            }
        }

        return fragment;
    }
}
