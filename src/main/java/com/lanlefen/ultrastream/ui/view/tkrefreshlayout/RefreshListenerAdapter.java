package com.lanlefen.ultrastream.ui.view.tkrefreshlayout;

/**
 * Callbacks of {@link TwinklingRefreshLayout}; all are empty so a caller overrides only what it
 * needs. Everything is called on the main thread.
 */
public abstract class RefreshListenerAdapter {

    /**
     * The header was pulled past its height and released, or startRefresh was called. The caller
     * ends it with finishRefreshing().
     */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /**
     * The footer was pulled past its height and released, or the content scrolled to its end with
     * auto load-more on. The caller ends it with finishLoadmore().
     */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }

    /**
     * finishLoadmore() ended a running load-more.
     */
    public void onFinishLoadMore() {
    }

    /**
     * A pull-down was released before reaching the header height, so no refresh starts.
     */
    public void onRefreshCanceled() {
    }

    /**
     * A pull-up was released before reaching the footer height, so no load-more starts.
     */
    public void onLoadmoreCanceled() {
    }
}
