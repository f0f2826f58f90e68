// Replacement (real work, small) for the XListView source library, written from the app's calls:
// a ListView with a header line and a footer line. A pull down of more than PULL_DISTANCE px while
// the first item is visible calls onRefresh once (on release); a pull up of more than PULL_DISTANCE
// px while the last item is visible and load is enabled, or a tap on the footer, calls onLoadMore
// once. stopRefresh/stopLoadMore end those states; setRefreshTime shows the time in the header.
// Touches are followed in dispatchTouchEvent, so rows with their own click or touch listeners
// do not hide a pull from the list.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE = 50;

    private IXListViewListener listener;
    private TextView headerText;
    private TextView footerText;
    private String refreshTime;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private float topStartY;
    private float bottomStartY;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setPadding(0, 10, 0, 10);
        addHeaderView(headerText, null, false);

        // The footer line sits in a container so that hiding it leaves no empty row.
        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(0, 10, 0, 10);
        footer.addView(footerText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);

        updateHeader(false);
        updateFooter();
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            loading = false;
        }
        updateFooter();
    }

    public void stopRefresh() {
        refreshing = false;
        updateHeader(false);
    }

    public void stopLoadMore() {
        loading = false;
        updateFooter();
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        updateHeader(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                topStartY = y;
                bottomStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // A measure starts again while its end of the list is out of sight, so a
                // scroll to the top (or end) that goes on pulling counts from there.
                if (!atTop()) {
                    topStartY = y;
                }
                if (!atBottom()) {
                    bottomStartY = y;
                }
                if (!refreshing) {
                    updateHeader(atTop() && y - topStartY > PULL_DISTANCE);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (atTop() && y - topStartY > PULL_DISTANCE) {
                    startRefresh();
                } else if (atBottom() && bottomStartY - y > PULL_DISTANCE) {
                    startLoadMore();
                } else if (!refreshing) {
                    updateHeader(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing) {
                    updateHeader(false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0;
    }

    private boolean atBottom() {
        return getLastVisiblePosition() >= getCount() - 1;
    }

    private void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        updateHeader(false);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        updateFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void updateHeader(boolean readyToRefresh) {
        String text;
        if (refreshing) {
            text = "正在刷新...";
        } else if (readyToRefresh) {
            text = "松开刷新数据";
        } else {
            text = "下拉刷新";
        }
        if (refreshTime != null) {
            text += "\n最后更新：" + refreshTime;
        }
        headerText.setText(text);
    }

    private void updateFooter() {
        footerText.setVisibility(pullLoadEnable ? VISIBLE : GONE);
        footerText.setText(loading ? "正在加载..." : "查看更多");
    }
}
