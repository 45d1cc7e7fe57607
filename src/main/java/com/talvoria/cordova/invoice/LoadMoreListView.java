package com.talvoria.cordova.invoice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for its next page once it is scrolled to its last row; onLoadComplete() ends
 * that loading, and until then it asks no more.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMore {
		void loadMore();
	}

	private OnLoadMore onLoadMore;
	/**
	 * Stays true from one request until onLoadComplete(), so scrolling in between asks no more.
	 */
	private boolean loading = false;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setLoadMoreListen(OnLoadMore onLoadMore) {
		this.onLoadMore = onLoadMore;
	}

	public void onLoadComplete() {
		loading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never asks. A list whose last row is already in view asks on its first
		// onScroll call.
		if (!loading && onLoadMore != null && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before the call, so a loadMore that leads to another onScroll does not ask
			// twice.
			loading = true;
			onLoadMore.loadMore();
		}
	}
}
