package app.ui.gallery;

import androidx.fragment.app.Fragment;

import e.l.b.p;
import e.l.b.t;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerAdapter extends t {
    public List<Fragment> fragments;

    /**
     * The caller's list is kept by reference.
     */
    public FragmentPagerAdapter(p fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int c() {
        // A null list means zero pages.
        return fragments == null ? 0 : fragments.size();
    }
}
