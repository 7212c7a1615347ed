package app.ui2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    public int leftInset;
    public int topInset;
    public int bottomInset;

    public SpacingDecoration(int left, int top, int right, int bottom) {
        this.leftInset = left;
        this.topInset = top;
        this.bottomInset = bottom;
    }

    /**
     * Every item gets the same left, top and bottom offsets, whatever its position.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = leftInset;
        outRect.top = topInset;
        outRect.right = 0;
        outRect.bottom = bottomInset;
    }
}
