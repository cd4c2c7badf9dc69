package com.garveria.zueiras.util;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's favourite assets, as asset ids in string form, in the order they were added. App keeps
 * one instance and changes it in place, so a reference kept by a caller stays up to date.
 */
public class Favorite {

    private final Set<String> mIds = new LinkedHashSet<>();

    /**
     * Builds the set from a comma-separated list such as "3,7". Empty entries are skipped.
     */
    Favorite(String ids) {
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.isEmpty()) {
                    mIds.add(id);
                }
            }
        }
    }

    public boolean haveId(String id) {
        return mIds.contains(id);
    }

    public int count() {
        return mIds.size();
    }

    void add(String id) {
        mIds.add(id);
    }

    void remove(String id) {
        mIds.remove(id);
    }

    /**
     * The ids joined by commas with no spaces, e.g. "3,7"; empty when there are none.
     */
    @Override
    public String toString() {
        return TextUtils.join(",", mIds);
    }
}
