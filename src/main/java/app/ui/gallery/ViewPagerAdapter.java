/*
 * A PagerAdapter whose page objects are the views themselves. instantiateItem adds the stored view
 * to the container and returns it as the key. isViewFromObject compares by identity, and
 * destroyItem removes the view again.
 */
package app.ui.gallery;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    public List<View> views;

    public ViewPagerAdapter() {
        views = new ArrayList<View>();
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    /**
     * A null list is ignored. Otherwise the new views are appended, after clearing when
     * removePrevious is true. The pager sees the new count only once the caller calls
     * notifyDataSetChanged.
     */
    public void setViews(List<View> newViews, boolean removePrevious) {
        if (newViews == null) return;
        if (removePrevious)
            views.clear();
        views.addAll(newViews);
    }
}
