/*
 * Wraps a RecyclerView in a FrameLayout, optionally inside a pull-to-refresh frame, with an
 * optional status overlay for the loading, error and empty states. Construction inflates one of
 * two layouts and wires the refresh header. It then inflates the overlay and shows loading or
 * error depending on network availability. setAdapter registers the widget as the adapter's state
 * listener, so each onLoadFinished call picks the overlay state and ends any refresh in progress.
 * A pull gesture calls onRefreshBegin, which only stops the adapter; release detaches from the
 * adapter and the refresh frame.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.tools.NetworkUtils;
import com.norteno.dahai.ui.view.ColorBackgroundDecoration;
import com.norteno.dahai.ui.view.RefreshHeadLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class MissionRecyclerView extends FrameLayout implements BaseRecyclerViewAdapter.ItemStateListener, PtrHandler {
    private RecyclerView recyclerView;
    private PtrFrameLayout ptrFrameLayout;

    private BaseRecyclerViewAdapter adapter;

    /**
     * statusView and its two children stay null when the widget is built without the overlay;
     * every show and hide method checks statusView first and does nothing then.
     */
    private View statusView;
    private ImageView statusImageView;
    private TextView statusTextView;

    /**
     * Zero means no custom empty-state image, so showNoData falls back to the default drawable; a
     * null or empty noDataText likewise falls back to the default string.
     */
    private int noDataImageResId;
    private String noDataText;

    /**
     * Held only between obtainStyledAttributes and recycle inside readAttributes, and null
     * afterwards.
     */
    private TypedArray attributes;

    /**
     * Views built in code default to having both the refresh frame and the status overlay.
     */
    public MissionRecyclerView(@NonNull Context context) {
        this(context, true);
    }

    public MissionRecyclerView(@NonNull Context context, boolean withPtr) {
        this(context, withPtr, true);
    }

    public MissionRecyclerView(@NonNull Context context, boolean withPtr, boolean withStatus) {
        super(context);
        initViews(context, withPtr, withStatus);
    }

    /**
     * Views inflated from XML read supportPtr and showStatusView (both default true), plus the
     * empty-state image and text, before building their children.
     */
    public MissionRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MissionRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        attributes = context.obtainStyledAttributes(attrs, R.styleable.MissionRecyclerView);
        boolean withPtr = attributes.getBoolean(R.styleable.MissionRecyclerView_supportPtr, true);
        boolean withStatus = attributes.getBoolean(R.styleable.MissionRecyclerView_showStatusView, true);
        noDataImageResId = attributes.getResourceId(R.styleable.MissionRecyclerView_noDataImage, 0);
        noDataText = attributes.getString(R.styleable.MissionRecyclerView_noDataText);
        // The values are already copied into fields and locals, so the TypedArray can be recycled
        // here and must not be read after this.
        attributes.recycle();
        attributes = null;

        initViews(context, withPtr, withStatus);
    }

    /**
     * Both layouts must contain a RecyclerView with id paging_recycler_view; only the
     * pull-to-refresh layout supplies recycler_view_ptr_view, so ptrFrameLayout stays null
     * otherwise.
     */
    private void initViews(Context context, boolean withPtr, boolean withStatus) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (withPtr) {
            view = inflater.inflate(R.layout.vertical_paging_recycler_view, this, true);
            ptrFrameLayout = (PtrFrameLayout) view.findViewById(R.id.recycler_view_ptr_view);
        } else {
            view = inflater.inflate(R.layout.vertical_paging_recycler_view_2, this, true);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.paging_recycler_view);

        // Must run after the frame lookup above, because setupRefresh does nothing when
        // ptrFrameLayout is null.
        setupRefresh(context);
        if (withStatus) {
            setupStatusView(context);
        }
    }

    private void setupRefresh(Context context) {
        if (ptrFrameLayout != null) {
            ptrFrameLayout.setPtrHandler(this);
            // The header stays visible while refreshing; it is registered both as the header view
            // and as a UI handler, so it receives pull and refresh progress.
            ptrFrameLayout.setKeepHeaderWhenRefresh(true);
            RefreshHeadLayout header = new RefreshHeadLayout(context);
            ptrFrameLayout.setHeaderView(header);
            ptrFrameLayout.addPtrUIHandler(header);
        }
    }

    private void setupStatusView(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated into this FrameLayout after the list, so the overlay draws on top of it.
        View view = inflater.inflate(R.layout.data_loading_status_layout, this, true);
        statusView = view.findViewById(R.id.status_view);
        statusImageView = (ImageView) view.findViewById(R.id.status_image_view);
        statusTextView = (TextView) view.findViewById(R.id.status_text_view);
        statusTextView.setGravity(Gravity.CENTER);
        // Tap to retry: with a network, it resets the adapter and returns to loading; without one
        // it only shows a toast. Nothing happens before an adapter is set, and taps only arrive
        // while the overlay is clickable, which showLoadError turns on.
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        adapter.onReset();
                        showLoading();
                    } else {
                        Toast.makeText(context, R.string.network_invaild, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Initial state: loading if the network is up, otherwise the error state, which is
        // clickable for retry.
        if (NetworkUtils.isNetworkAvailable(context)) {
            showLoading();
        } else {
            showLoadError();
        }
    }

    public void showLoading() {
        if (statusView != null) {
            statusView.setVisibility(VISIBLE);
            statusImageView.setImageResource(R.drawable.icon_loading);
            statusTextView.setText(R.string.data_loading);
            // Not clickable while loading, so repeated taps cannot start several resets.
            statusView.setClickable(false);
        }
    }

    public void showLoadError() {
        if (statusView != null) {
            statusView.setVisibility(VISIBLE);
            statusImageView.setImageResource(R.drawable.icon_loading_failed);
            statusTextView.setText(R.string.data_loading_error);
            statusView.setClickable(true);
        }
    }

    /**
     * Returns false when there is no status overlay, and true once the empty state is shown.
     */
    public boolean showNoData() {
        boolean success = false;
        if (statusView != null) {
            statusView.setVisibility(VISIBLE);
            if (noDataImageResId != 0) {
                statusImageView.setImageResource(noDataImageResId);
            } else {
                statusImageView.setImageResource(R.drawable.icon_loading_error);
            }
            if (noDataText == null || noDataText.isEmpty()) {
                statusTextView.setText(R.string.data_loading_no_data);
            } else {
                statusTextView.setText(noDataText);
            }
            statusView.setClickable(false);

            success = true;
        }
        return success;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataImageResId(@IdRes int resId) {
        noDataImageResId = resId;
    }

    /**
     * Returns whether an overlay existed to hide.
     */
    public boolean hideStatus() {
        boolean success = false;
        if (statusView != null) {
            statusView.setVisibility(GONE);
            success = true;
        }
        return success;
    }

    /**
     * Replaces the retry listener set in setupStatusView and forces the overlay clickable; a later
     * showLoading or showNoData makes it unclickable again.
     */
    public void setOnStatusViewClick(OnClickListener listener) {
        if (statusView != null) {
            statusView.setClickable(true);
            statusView.setOnClickListener(listener);
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Refresh only stops the adapter here. The frame is next notified from onLoadFinished,
        // when the adapter reports a result.
        if (adapter != null) {
            adapter.onStop();
        }
    }


    /**
     * Success with items hides the overlay, success with zero items shows the empty state, and
     * failure shows the error state; onLoadFinished(true, 0), for example, shows the empty state.
     * In every case a running refresh is completed so the header retracts.
     */
    @Override
    public void onLoadFinished(boolean success, int itemCount) {
        if (success) {
            if (itemCount > 0) {
                hideStatus();
            } else {
                showNoData();
            }
        } else {
            showLoadError();
        }

        if (ptrFrameLayout != null) {
            ptrFrameLayout.refreshComplete();
        }
    }

    /**
     * Does nothing; the overlay and refresh state are driven by onLoadFinished.
     */
    @Override
    public void onFirstPageLoaded(boolean success, int itemCount, boolean refreshed) {

    }

    /**
     * These delegates rely on recyclerView, which initViews sets in every constructor.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        recyclerView.setHasFixedSize(hasFixedSize);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        recyclerView.addItemDecoration(decor);
    }

    public void smoothScrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    public void setItemAnimatorVisible(boolean visible) {
        if (!visible) {
            /**
             * 禁用动画
             */
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            // Only change animations are set to zero; add, remove and move animations keep their
            // durations, and passing true leaves the animator untouched.
            itemAnimator.setChangeDuration(0);
        }
    }
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    /**
     * The listener and, for a MissionAdapter with load-more enabled and no state view, a
     * ColorBackgroundDecoration bound to this RecyclerView are set before the RecyclerView
     * receives the adapter. The field is stored last, so the retry click and onRefreshBegin see
     * the adapter only once it is installed.
     */
    public void setAdapter(BaseRecyclerViewAdapter adapter) {
        adapter.addStateListener(this);
        if (adapter instanceof MissionAdapter) {
            MissionAdapter missionAdapter = (MissionAdapter) adapter;
            if (missionAdapter.isLoadMoreEnabled() && missionAdapter.getStateView() == null) {
                missionAdapter.bindStateView(new ColorBackgroundDecoration(recyclerView));
            }
        }
        recyclerView.setAdapter(adapter);
        this.adapter = adapter;
    }

    /**
     * Detaches from the adapter, removes the overlay and clears the refresh handler. The styled
     * attributes are recycled once read. The RecyclerView keeps its adapter.
     */
    public void release() {
        if (adapter != null) {
            adapter.removeStateListener(this);
            // Clears every listener on the adapter, not only this widget.
            adapter.clearStateListeners();
            adapter = null;
        }

        if (statusView != null) {
            // Removes only the overlay; the RecyclerView and its adapter stay attached.
            removeView(statusView);
            statusView = null;
            statusImageView = null;
            statusTextView = null;
        }

        if (ptrFrameLayout != null) {
            // With the handler cleared and the field null, onLoadFinished no longer completes a
            // refresh on this frame.
            ptrFrameLayout.setPtrHandler(null);
            ptrFrameLayout = null;
        }
        if (attributes != null) {
            attributes.recycle();
            attributes = null;
        }
    }
}
