/*
 * Delegates count, items, ids and views to the wrapped adapter. Each position is faded in the
 * first time it is built beyond the furthest one already animated, so scrolling back up shows
 * views without fading. setAbsListView must be called before the first getView.
 */
package com.cydelin.dolphins.jigsaw.puzzle.listviewanimations.appearance.simple;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Wraps an adapter and fades each item in the first time it is shown, one after another down
 * the list view.
 */
public class AlphaInAnimationAdapter extends BaseAdapter {

    private static final long DURATION = 300, STAGGER = 100;

    private final BaseAdapter decoratedAdapter;
    private AbsListView absListView;
    /**
     * Starting at -1 lets position 0 animate first.
     */
    private int lastAnimatedPosition = -1;

    public AlphaInAnimationAdapter(BaseAdapter decoratedAdapter) {
        this.decoratedAdapter = decoratedAdapter;
    }

    public void setAbsListView(AbsListView absListView) {
        this.absListView = absListView;
    }

    @Override
    public int getCount() {
        return decoratedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decoratedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decoratedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = decoratedAdapter.getView(position, convertView, parent);
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(DURATION);
            // Example: with the first visible position at 10, position 13 waits 3 × 100 = 300 ms
            // before fading.
            fadeIn.setStartDelay(STAGGER * (position - absListView.getFirstVisiblePosition()));
            // Setting alpha to 0 now keeps the view hidden during the start delay.
            view.setAlpha(0f);
            fadeIn.start();
        }
        return view;
    }
}
