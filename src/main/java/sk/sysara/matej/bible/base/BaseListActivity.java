/*
 * Extends BaseActivity with a list screen whose list and empty-text views are looked up by the
 * framework ids android.R.id.list and android.R.id.empty each time the content view is set.
 * refreshEmptyMsgVisibility shows the empty text only when the list's real items number zero,
 * looking past any header or footer wrapping. When position keeping is turned off and the list has
 * headers or footers, a posted Runnable pushes the empty text down by their heights plus dividers.
 * That offset is added to the top padding captured when the content view was set.
 */
package sk.sysara.matej.bible.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class BaseListActivity extends BaseActivity {
	
	/**
	 * When true (the default), the empty text keeps its layout padding; when false,
	 * refreshEmptyMsgVisibility may offset it below headers and footers.
	 */
	private boolean keepEmptyTextPosition = true;

	public BaseListActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private ListView listView;

	private TextView textViewEmpty;
	/**
	 * Base top padding read from the layout, -1 until a content view is set; the header/footer
	 * offset is always added to this base, so repeated refreshes do not accumulate.
	 */
	private int paddingTextViewEmptyTop = -1;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView override repeats these lookups so the fields match the latest
		// content view; either may be null if the layout lacks that id.
		listView = (ListView)findViewById(android.R.id.list);
		textViewEmpty = (TextView)findViewById(android.R.id.empty);
		if (textViewEmpty != null)
			paddingTextViewEmptyTop = textViewEmpty.getPaddingTop();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		listView = (ListView)findViewById(android.R.id.list);
		textViewEmpty = (TextView)findViewById(android.R.id.empty);
		if (textViewEmpty != null)
			paddingTextViewEmptyTop = textViewEmpty.getPaddingTop();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		listView = (ListView)findViewById(android.R.id.list);
		textViewEmpty = (TextView)findViewById(android.R.id.empty);
		if (textViewEmpty != null)
			paddingTextViewEmptyTop = textViewEmpty.getPaddingTop();
	}
	
	protected ListView getListView() {
		return listView;
	}
	
	protected void setEmptyText(int resId) {
		// Requires an android.R.id.empty view in the layout, since textViewEmpty is dereferenced
		// here without a null check.
		textViewEmpty.setText(resId);
	}
	
	protected void setEmptyText(CharSequence text) {
		textViewEmpty.setText(text);
	}
	
	public void setKeepEmptyTextPosition(boolean keepEmptyTextPosition) {
		this.keepEmptyTextPosition = keepEmptyTextPosition;
	}
	
	protected boolean isVisibleEmptyText() {
		return textViewEmpty != null && textViewEmpty.getVisibility() == View.VISIBLE;
	}
	
	protected void refreshEmptyMsgVisibility() {
		if (listView != null && textViewEmpty != null) {
			ListAdapter adapter = listView.getAdapter();
			// The wrapping adapter counts headers and footers, so unwrapping lets only real items
			// decide emptiness; e.g. 1 header and 0 items gives a wrapped count of 1 but still
			// shows the empty text.
			if (adapter != null && adapter instanceof HeaderViewListAdapter)
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			// A null adapter hides the empty text rather than showing it.
			boolean visibility = adapter != null && adapter.getCount() <= 0;
			textViewEmpty.setVisibility(visibility ? View.VISIBLE : View.GONE);
			if (!keepEmptyTextPosition && textViewEmpty.getVisibility() == View.VISIBLE && 
				(listView.getHeaderViewsCount() > 0 || listView.getFooterViewsCount() > 0)) {
				// Created once and reused by later refreshes.
				if (updatePadding == null) {
					updatePadding = new Runnable() {
		    		public void run() {
		    			// Runs later on the UI thread, so visibility is read again because it may
		    			// have changed after posting.
		    			if (listView != null && textViewEmpty != null && textViewEmpty.getVisibility() == View.VISIBLE) {
		    				if (textViewEmpty.getVisibility() == View.VISIBLE) {
			    				int padding = 0;
			    				ListAdapter adapter = listView.getAdapter();
			    				if (adapter != null && adapter instanceof HeaderViewListAdapter) {
			    					HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)adapter;
			    					for (int i = 0; i < headerAdapter.getHeadersCount(); i++) {
			    						View header = headerAdapter.getView(i, null, listView);
			    						if (header != null)
			    							padding += header.getHeight() + listView.getDividerHeight();
			    					}
			    					// Footers take the last getFootersCount() positions; e.g.
			    					// count 5 with 2 footers visits positions 3 and 4.
			    					for (int i = adapter.getCount()-headerAdapter.getFootersCount(); i < adapter.getCount(); i++) {
			    						View footer = headerAdapter.getView(i, null, listView);
			    						if (footer != null)
			    							padding += footer.getHeight() + listView.getDividerHeight();
			    					}
			    				}
		    					// Example: base top padding 8, one 40 px header and divider height
		    					// 1 give a top padding of 49.
		    					textViewEmpty.setPadding(textViewEmpty.getPaddingLeft(), paddingTextViewEmptyTop+padding, textViewEmpty.getPaddingRight(), textViewEmpty.getPaddingBottom());
		    				}
		    			}
		    		}
		    	};
				}
				textViewEmpty.post(updatePadding);
			}
		}
	}
	
	private Runnable updatePadding;
	
}
