/*
 * Shows a BaseMenu as a modal drop-down list built on ListPopupWindow. The caller fills getMenu(),
 * may call setAnchorView, and then calls show or postShow; each show first measures every visible
 * row and sizes the popup to the widest. A click looks the item up by the row id the adapter
 * supplies, ignores disabled items, passes the rest to the listener and closes the popup.
 * Releasing the menu key closes it too.
 */
package sk.sysara.matej.bible.base.menu;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import sk.sysara.matej.bible.R;

public class BasePopupMenu implements AdapterView.OnItemClickListener, View.OnKeyListener {
    private final Context context;
    private final BaseMenu menu;
    private final ListPopupWindow popupWindow;
    private final ListAdapter adapter;

    /**
     * May stay null; clicks then only close the popup.
     */
    private OnMenuItemClickListener listener;

    /**
     * Parent for measuring rows, created on first measurement and reused on later shows.
     */
    private FrameLayout mMeasureParent = null;

    public BasePopupMenu(Context context) {
        this.context = context;
        menu = new BaseMenu();
        popupWindow = new ListPopupWindow(context);
        // The adapter reads the menu created here, so items added later through getMenu() appear
        // without setting another adapter.
        adapter = new BaseMenuAdapter(context, menu);
        popupWindow.setAdapter(adapter);
        // Modal, so the popup takes touches and key events while it is open.
        popupWindow.setModal(true);
        popupWindow.setAnimationStyle(R.style.BaseMenuAnimation);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.base_menu_background));
        popupWindow.setListSelector(context.getResources().getDrawable(R.drawable.title_item_bg_selector));
        popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setOnItemClickListener(this);
    }

    public BaseMenu getMenu() {
        return menu;
    }

    public void show() {
        // The width is set before show, since show lays the popup out with the current content
        // width.
        popupWindow.setContentWidth(measureContentWidth(adapter));
        popupWindow.show();
        // The list view exists only once the popup has been shown, so the key listener is attached
        // afterwards.
        popupWindow.getListView().setOnKeyListener(this);
    }

    public void postShow() {
        popupWindow.setContentWidth(measureContentWidth(adapter));
        // ListPopupWindow's own postShow only reshows a popup built by an earlier show(), so the
        // show itself is posted, and the key listener attached once the list view exists.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                popupWindow.show();
                popupWindow.getListView().setOnKeyListener(BasePopupMenu.this);
            }
        });
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setAnchorView(View anchorView, float verticalOffsetDps, float horizontalOffsetDps) {
        popupWindow.setAnchorView(anchorView);
        // Offsets are given in dp and converted with the screen density, truncated by the cast;
        // example: 8 dp at density 2.0 gives 16 px, and 1.5 dp at density 1.5 gives 2.25, stored
        // as 2.
        popupWindow.setVerticalOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalOffsetDps, context.getResources().getDisplayMetrics()));
        popupWindow.setHorizontalOffset((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalOffsetDps, context.getResources().getDisplayMetrics()));
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the item id from BaseMenuAdapter.getItemId, narrowed back from long to int.
        BaseMenu.Item menuItem = menu.findItem((int) id);

        // A disabled item keeps the popup open and notifies nobody.
        if (!menuItem.isEnabled()) {
            return;
        }

        if (listener != null) {
            listener.onMenuItemClick(menuItem);
        }
        // Dismissed after the listener, so the listener runs while the popup is still showing.
        popupWindow.dismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the release of the menu key while showing is consumed; any other key returns false
        // and goes on to the list's own handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && isShowing()) {
            dismiss();
            return true;
        }

        return false;
    }

    /**
     * Measures each row at its natural size and returns the widest; an empty menu gives 0.
     */
    private int measureContentWidth(ListAdapter adapter) {
        int width = 0;
        int height = 0;

        int maxWidth = 0;

        // With UNSPECIFIED the zero sizes are ignored, so rows report their full desired size.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED);

        int count = adapter.getCount();
        int lastViewType = 0;
        View itemView = null;

        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A recycled view is reused only for rows of the same view type; a change of type
            // drops it so getView inflates a fresh one.
            if (positionType != lastViewType) {
                lastViewType = positionType;
                itemView = null;
            }

            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(context);
            }
            // Passing a parent lets inflation give the row FrameLayout layout params even though
            // the row is never attached.
            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }

        return maxWidth;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(BaseMenu.Item item);
    }
}
