/*
 * Lets the user edit an integer-to-integer mapping between two BibleMap objects and returns the
 * result to the caller. The two maps and their titles arrive as intent extras. The starting
 * mapping comes from saved state when present, and otherwise from BookMappingTool. fill() wraps
 * the current mapping in a MappingAdapter, which holds the user's edits from then on, so both
 * saving state and the Confirm button read the mapping back from the adapter. The bar menu can
 * replace the mapping with an empty one or a freshly generated one.
 */
package sk.sysara.matej.bible.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.core.BookMappingTool;
import sk.sysara.matej.bible.core.data.BibleMap;
import sk.sysara.matej.bible.core.interfaces.Config;
import sk.sysara.matej.bible.gui.support.MappingAdapter;

public class BibleMappingListActivity extends BaseListActivity {
	/**
	 * Intent extra keys shared with the caller: the two maps and titles come in, and KEY_MAPPING
	 * carries the edited HashMap back out; KEY_MAPPING also keys the saved instance state.
	 */
	public static final String KEY_FROM_BIBLE_MAP = "key_from_bible_map";
	public static final String KEY_TO_BIBLE_MAP = "key_to_bible_map";
	public static final String KEY_MAPPING = "key_mapping";
	public static final String KEY_FROM_BIBLE_MAP_TITLE = "key_from_bible_map_title";
	public static final String KEY_TO_BIBLE_MAP_TITLE = "key_to_bible_map_title";
	/**
	 * Bar menu item ids; items with other ids fall through to the base class in
	 * onBarMenuItemSelected.
	 */
	private static final int RESET_MAP_ID = Menu.FIRST;
	private static final int AUTO_FILL_ID = Menu.FIRST + 1;
	
	private MappingAdapter adapter;
	private BibleMap fromBibleMap = null;
	private BibleMap toBibleMap = null;
	/**
	 * Mapping handed to the next adapter; it is replaced on reset or auto fill and refreshed from
	 * the adapter when state is saved.
	 */
	private HashMap<Integer, Integer> mapping = null;
	private String fromTitle = null;
	private String toTitle = null;
	private ListView listView;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapping_layout);
		listView = (ListView) findViewById(android.R.id.list);
		setTitle(R.string.title_mapping);
		setEmptyText(R.string.no_bibles);
		final Intent intent = getIntent();
		if (intent != null) {
			Serializable extra = intent.getSerializableExtra(KEY_FROM_BIBLE_MAP);
			// An extra of the wrong type is ignored, which leaves that map null.
			if (extra != null && extra instanceof BibleMap) fromBibleMap = (BibleMap) extra;
			extra = intent.getSerializableExtra(KEY_TO_BIBLE_MAP);
			if (extra != null && extra instanceof BibleMap) toBibleMap = (BibleMap) extra;
			fromTitle = intent.getStringExtra(KEY_FROM_BIBLE_MAP_TITLE);
			toTitle = intent.getStringExtra(KEY_TO_BIBLE_MAP_TITLE);
			// Missing titles become empty strings so the header text views never receive null.
			fromTitle = (fromTitle == null ? "" : fromTitle);
			toTitle = (toTitle == null ? "" : toTitle);
			setCustomTitleView(R.layout.mapping_header);
			((TextView)findViewByIdInTitleView(R.id.text1)).setText(toTitle);
			((TextView)findViewByIdInTitleView(R.id.text2)).setText(fromTitle);
			findViewByIdInTitleView(R.id.rootLayout).setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return onTitleLongClick();
					}
				});
			
			// Confirm returns whatever the adapter currently holds as RESULT_OK, including any
			// manual edits.
			findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(KEY_MAPPING, adapter.getMapping());
					setActivityResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			
			// Saved state wins over generation, so edits made before a configuration change
			// survive instead of being overwritten by a new automatic mapping.
			mapping = (savedInstanceState != null && savedInstanceState.containsKey(KEY_MAPPING)
				? (HashMap<Integer, Integer>) savedInstanceState.getSerializable(KEY_MAPPING)			 
				: generateMap()) ;		
			fill();
		}
		else {
			// Without an intent there is nothing to map, so the caller gets RESULT_CANCELED.
			setActivityResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void fill() {
		// A new adapter is built on each call, so edits held by the previous adapter are dropped;
		// with a null mapping the list keeps its old adapter.
		if (mapping != null) {
			adapter = new MappingAdapter(this, R.layout.mapping_row, fromBibleMap, toBibleMap, mapping);
			listView.setAdapter(adapter);
			refreshEmptyMsgVisibility();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter holds the edited mapping, so it is copied back into the field before saving.
		if (adapter != null) mapping = adapter.getMapping();
		if (mapping != null) outState.putSerializable(KEY_MAPPING, mapping);
	}
	
	@Override
	public boolean onCreateBarMenu(BaseMenu menu) {
		super.onCreateBarMenu(menu);
		menu.addItem(AUTO_FILL_ID, 2, R.string.menu_auto_fill)
				.setIcon(R.drawable.ic_action_sort);
		menu.addItem(RESET_MAP_ID, 5, R.string.menu_clear)
				.setIcon(R.drawable.ic_action_cancel);
		return true;
	}

	@Override
	public boolean onBarMenuItemSelected(BaseMenu.Item item) {
		switch (item.getId()) {
		case RESET_MAP_ID:
			// Reset leaves no pairs at all, while auto fill regenerates from the two maps; both
			// discard manual edits.
			mapping = new HashMap<Integer, Integer>();
			fill();
			return true;
		case AUTO_FILL_ID:
			mapping = generateMap();
			fill();
			return true;
		default: return super.onBarMenuItemSelected(item);
		}
	}

	/**
	 * Wraps the generated result in a new HashMap, the type held in the field and passed through
	 * Bundles and intents as a Serializable.
	 */
	private HashMap<Integer, Integer> generateMap() {
		BookMappingTool bookMappingTool = new BookMappingTool();
		return new HashMap<Integer, Integer>(bookMappingTool.generate(fromBibleMap, toBibleMap, Config.MIN_LENGTH_BOOK_MAPPING_INTERVAL, false));
	}

}
