package sk.sysara.matej.bible.gui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Arrays;
import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.utilities.OnGestureListener;
import sk.sysara.matej.bible.base.utilities.SearchMatcher;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.base.widget.DynamicListView;
import sk.sysara.matej.bible.base.widget.IconableMultiAutoCompleteTextView;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

public class BibleViewActivity extends BaseListActivity{

	private boolean openNavigator = false;
	private boolean startBibleListOnResume = true;

	private TextView tvChapterSelection;
	private TextView tvBookSelection;

	private TextView textViewEmpty;
	private ListView listView;
	private View headerView;
	private boolean collapseEmptyParallelBibles = true;

	private DynamicListView tabsList;
	private TabsAdapter tabsAdapter;
	private boolean multitouchZooming;

	private LoadChapterListener loadChapterListener;
	private SharedPreferences preferences;
	private VerseArrayAdapter adapter;

	private ImageButton buttonScrollDown;

	private ImageButton buttonScrollUp;

	private BibleNavigator navigator;

	private int biblenavigatorState;

	private ArrayAdapter<String> emptyAdapter;

	private View footerView;

	private NavigatorBarView navBarView;

	private OnGestureListener gestureListenerForBar;

	private OnGestureListener gestureListenerForList;

	private OnGestureListener gestureListenerForTabs;

	private View buttonChapterSelection;

	private String buttonChapterShortcut;

	private LinearLayout parallelBibleBarLayout;

	private Title titleToDelete = null;

	private boolean showFilter = false;

	private int selectionId;

	private Runnable updateTabsWidth;

	private int startIntervalItemPosition = -1;

	private Integer idTabToClose = null;

	private boolean showTabs = false;

	private boolean ignoreTabUpadate = false;

	private boolean isListViewFling = false;

	private int activityMode = 1;

	private LoadedPreferences loadedPreferences = new LoadedPreferences();

	private enum NavigatorFormat{
		LARGE, MEDIUM, SMALL
	}
	private NavigatorFormat navigatorFormat = NavigatorFormat.LARGE;

	private static class ViewHolder{
		private TextView tVerse;
		private TextView[] tVersePBS;
		private int mainBibleIndex;
		private CheckBox checkBox;
		private FrameLayout shadow;
		private TextView textViewTitle;
		@SuppressWarnings("unused")
		private View verseRow;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences();
		navigator = ((BibleApplication)getApplication()).getBibleNavigator();
		biblenavigatorState = navigator.getState();

		setContentView(R.layout.main);

		if (getIntent() != null){
			// Mode 1 shows tabs and the filter jump. Mode 2 selects verses. Any other value falls
			// back to 1.
			activityMode = getIntent().getIntExtra("key_mode", 1);
		}
		emptyAdapter = null;
		loadChapterListener = new LoadChapterListener(){
			@Override
			public void chapterLoaded(List<BibleNavigator.VerseData> list){
				setListDataAndLastPosition(list);
			}
		};
		navigator.addOnLoadChapterListener(loadChapterListener);

		// handlers for fast scroll buttons
		buttonScrollUp = (ImageButton)this.findViewById(R.id.ImageButtonFastScrollUp);
		buttonScrollDown = (ImageButton)this.findViewById(R.id.ImageButtonFastScrollDown);
		buttonScrollUp.setVisibility(View.INVISIBLE);
		buttonScrollDown.setVisibility(View.INVISIBLE);
		this.buttonScrollUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(0);
					}
				});
				v.setVisibility(View.INVISIBLE);
			}
		});
		this.buttonScrollDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						// The last adapter index is the last verse; the footer is not part of the
						// adapter.
						if(adapter != null) listView.setSelection(adapter.getCount()-1);
					}
				});			
				v.setVisibility(View.INVISIBLE);
			}
		});


		navBarView = new NavigatorBarView(BibleViewActivity.this, (activityMode == 2));
		navBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		navBarView.setOnNavigatorBarClickListener(
				new NavigatorBarView.OnNavigatorBarClickListener() {
					@Override
					public boolean onLongClick(NavigatorBarView parent, int buttonId) {
						switch (buttonId) {
						case 1:
							return onTitleLongClick();
						case 2:
							return performShortcut(buttonChapterShortcut);
						default:
							break;
						}
						return false;
					}
					@Override
					public void onClick(NavigatorBarView parent, int buttonId) {
						switch (buttonId) {
						case 1:
							onTitleClick();
							break;
						case 2:
							openNavigator();
							break;
						case 3:
							startSearch();
							break;
						case 4:
							startFilter();
							break;
						default:
							break;
						}
					}
				});
		setCustomTitleView(navBarView);

		navBarView.getEditTextFilter().setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Suggestions start after one typed character.
		navBarView.getEditTextFilter().setThreshold( 1);
		navBarView.getEditTextFilter().setTokenizer( new IconableMultiAutoCompleteTextView.SpaceTokenizer());
		navBarView.getEditTextFilter().addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(adapter!=null)
				{
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Highlighting is reapplied after every edit of the filter text.
				SearchMatcher.searchExpressionSyntaxHighlight(e, 1);
			}
		});

		this.buttonChapterSelection = this.findViewById(R.id.buttonPositionSelection);
		tvBookSelection = (TextView)buttonChapterSelection.findViewById(R.id.buttonBookSelection);
		tvChapterSelection = (TextView)buttonChapterSelection.findViewById(R.id.buttonChapterSelection);
		buttonChapterSelection.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// With pinch zoom on, a press that turned into a pinch must not also open the
				// navigator or run the shortcut.
				if(!multitouchZooming || !gestureListenerForBar.isRecognizedGesture()){
					if (performShortcut(buttonChapterShortcut)) {
						return true;
					}
				}
				return false;
			}
		});
		buttonChapterSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if(!multitouchZooming || !gestureListenerForBar.isRecognizedGesture()){
					openNavigator();
				}
			}
		});


		// Gesture threshold example: 0.6 cm is 0.2362 in, so at 320 dpi it is about 76 px. The
		// same threshold is used for the bar, the list and the tabs.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 0.6 cm expressed in pixels
		gestureListenerForBar = new OnGestureListener(dm.densityDpi * 0.23622048f) {
			private int originValue;

			@Override
			protected void onStartPinch(float x1, float y1) {
				if(!multitouchZooming) return;
				originValue = loadedPreferences.navBarTextSize;
			}

			@Override
			protected void onChangePinch(float x1, float y1, float scale) {
				if(!multitouchZooming) return;
				// The cast truncates, and the size is kept between 8 and 80 sp. Nothing is redrawn
				// when the clamped size has not changed.
				int newTextSize = (int) (originValue*scale);
				if(newTextSize > 80) newTextSize = 80;
				else if(newTextSize < 8) newTextSize = 8;
				if(newTextSize != loadedPreferences.navBarTextSize){
					loadedPreferences.navBarTextSize = newTextSize;
					tvBookSelection.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					tvBookSelection.append("");
					tvChapterSelection.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					tvChapterSelection.append("");
				}
			}

			@Override
			protected void onFinishPinch() {
				if(!multitouchZooming) return;
				preferences.edit().putInt(getString(R.string.pref_key_navigator_bar_textsize), loadedPreferences.navBarTextSize).apply();
			}
		};
		buttonChapterSelection.setOnTouchListener(gestureListenerForBar);

		parallelBibleBarLayout = (LinearLayout) findViewById(R.id.parallelBiblesBarLayout);

		// Read from the activity's own preferences, not the shared ones.
		collapseEmptyParallelBibles = this.getPreferences(Context.MODE_PRIVATE).getBoolean("key_collapse_empty_parallel_texts", true);

		setEmptyText(R.string.no_verses);
		textViewEmpty = (TextView) findViewById(android.R.id.empty);

		// verses Layout
		listView = (ListView) findViewById(android.R.id.list);
		headerView = (View)findViewById(R.id.topLayout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.verse_row_footer, null, false);
		// The whole footer is added to the list. The field then keeps only its inner text view.
		listView.addFooterView(footerView);

		footerView=footerView.findViewById(R.id.textView);
		// remove the default divider between list items
		listView.setDivider(null);

		listView.setOnScrollListener(new ActivityUtilities.OnFastScrollListener(buttonScrollUp, buttonScrollDown){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
				// The scroll buttons react only when that preference is on. Fling tracking below
				// runs either way.
				if (loadedPreferences.showScrollButton) super.onScrollStateChanged(view, scrollState);
				
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isListViewFling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isListViewFling = false;
					
					// Set by a tab click made during a fling. The idle state that ends that fling
					// is skipped, so the scroll position of the tab just left is not written into
					// the newly opened tab.
					if(ignoreTabUpadate){
						ignoreTabUpadate = false;
						return;
					}
					
					// Swipes and pinches also end in the idle state. They must not move the stored
					// position, and an empty adapter has no verse to read.
					if(!gestureListenerForList.isRecognizedGesture() && !isEmptyAdapter()){
						if (navigator != null && navigator.getBibleInfo() != null){
							int verseNumb = derivePositionFromListView();
							if (verseNumb >= 0) {
								navigator.setActualPosition(adapter.getItem(verseNumb).getPosition());
							}
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isListViewFling = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (loadedPreferences.showScrollButton) super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The verse range is shown only in the large navigator format.
				if(navigatorFormat != NavigatorFormat.LARGE) return;

				// The footer counts as an item, so more than one item is needed before any verse
				// exists. firstVisibleItem must also be a verse, not the footer.
				if(totalItemCount > 1 && adapter != null && firstVisibleItem < adapter.getCount())
					{

					int firstVerseIndex = derivePositionFromListView();

					int lastVerseIndex = firstVisibleItem + visibleItemCount - 1;
					/* do not count the last visible item when less than 40 % of it is shown */
					if(firstVerseIndex < lastVerseIndex && lastVerseIndex < adapter.getCount()){
						View v = listView.getChildAt(visibleItemCount-1);
						// The last visible row is left out of the range only when less than
						// lastItemOffset of it shows and that part is under 40 % of its height. A
						// row 100 px tall with 30 px shown is dropped.
						if(v != null && (listView.getHeight() - v.getTop()) < loadedPreferences.lastItemOffset){
							if((listView.getHeight() - v.getTop()) < 0.4d*v.getHeight()){
								lastVerseIndex = lastVerseIndex - 1;
							}
						}
					}
					// Shown as "chapter: first-last /count". The last index may point at the
					// footer, so it is capped at the last verse.
					tvChapterSelection.setText(navigator.getNameChapter()+": "+adapter.getItem(firstVerseIndex).getVerse().getVerse()+"-"+adapter.getItem(lastVerseIndex<adapter.getCount()?lastVerseIndex:adapter.getCount()-1).getVerse().getVerse()+" /"+navigator.getCountVerse());
				}
				else tvChapterSelection.setText(navigator.getNameChapter()+": ?-? /"+navigator.getCountVerse());
			}
		});

		gestureListenerForList = new OnGestureListener(dm.densityDpi * 0.23622048f) {

			private int originValue;
			private int originItemPos;
			private int originItemOnDisplayPosY;

			@Override
			protected void onSwipeToLeft() {
				changeToNeighbor(true);
			}

			@Override
			protected void onSwipeToRight() {
				changeToNeighbor(false);
			}

			private void changeToNeighbor(boolean next){
				if(navigator.isAvailableBible()){
					setEmptyAdapterForList();
					setListDataAndLastPosition(next?navigator.getNextChapter():navigator.getPreviousChapter());
					updateTitle();
				}
			}

			@Override
			protected void onStartPinch(float x1, float y1) {
				if(!multitouchZooming) return;
				originValue = loadedPreferences.bodyTextSize;
				// pointToPosition returns -1 off any row, and then getChildAt gives null. The
				// offset then falls back to 0.
				originItemPos = listView.pointToPosition((int)x1, (int)y1);
				int firstPosition = listView.getFirstVisiblePosition();
				View originView = listView.getChildAt(originItemPos - firstPosition);
				originItemOnDisplayPosY = originView == null?0:originView.getTop();
			}

			@Override
			protected void onChangePinch(float x1, float y1, float scale) {
				if(!multitouchZooming) return;
				int newTextSize = (int) (originValue*scale);
				if(newTextSize > 80) newTextSize = 80;
				else if(newTextSize < 8) newTextSize = 8;
				if(newTextSize != loadedPreferences.bodyTextSize){
					float finalScale = newTextSize / (float)originValue;
					// Keeps the pinched row near its old screen spot: a positive top is divided by
					// the scale and a negative top is multiplied by it. With scale 2, a top of 100
					// becomes 50 and a top of -40 becomes -80.
					int finalOffset = (int) (originItemOnDisplayPosY/(originItemOnDisplayPosY<0?1/finalScale:finalScale));
					loadedPreferences.bodyTextSize = newTextSize;
					// The new size is stored even with no adapter, so the pinch still tracks it.
					// Only the redraw is skipped.
					if(adapter==null) return;
					textViewEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(originItemPos, finalOffset);
				}
			}

			@Override
			protected void onFinishPinch() {
				if(!multitouchZooming) return;
				preferences.edit().putInt(getString(R.string.pref_key_body_textsize), loadedPreferences.bodyTextSize).apply();
				if(adapter==null) return;
				adapter.notifyDataSetChanged();
			}

			@Override
			protected TextView[] getClickableTextViews(View v, MotionEvent event) {

				ListView listView = (ListView) v;
				int po = listView.pointToPosition((int)event.getX(), (int)event.getY());
				// A negative position means the finger is not over a row.
				if(po < 0 || listView.getChildCount() == 0) return null;
				View itemView = listView.getChildAt(po - listView.getFirstVisiblePosition());
				if(itemView == null || !(itemView.getTag() instanceof ViewHolder)) return null;
				ViewHolder vh = (ViewHolder) itemView.getTag();
				if(vh.tVerse == null) return null;
				// The main verse view is put last, after any parallel texts.
				if(vh.tVersePBS == null || vh.tVersePBS.length == 0) return new TextView[]{vh.tVerse};
				TextView[] tViews = Arrays.copyOf(vh.tVersePBS, vh.tVersePBS.length+1);
				tViews[tViews.length-1] = vh.tVerse;
				return tViews;
			}			
		};
		listView.setOnTouchListener(gestureListenerForList);

		listView.setOnItemClickListener((new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions at or past the adapter count belong to the footer and are ignored.
				if (parent.getAdapter() != null && position < adapter.getCount()) {                
					// In mode 1, tapping a result while filter text is present clears the filter
					// and opens that verse's chapter. A recognized gesture does not count as a
					// tap.
					if(showFilter && activityMode == 1 && navBarView.getEditTextFilter().getText().length()>0 && !gestureListenerForList.isRecognizedGesture()){
						navBarView.getEditTextFilter().setText("");
						hideFilterWithKeyboard();
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getChapter(adapter.getItem(position).getPosition()));
						updateTitle();
					}
					// In mode 2 a tap toggles the verse in the current selection. The "all"
					// checkbox is then brought up to date.
					if(activityMode == 2){
						int verseId = adapter.getItem(position).getPosition();
						if(navigator.isSelected(selectionId, verseId)){
							navigator.deselectVerse(selectionId, verseId);
						} else navigator.selectVerse(selectionId, verseId);
						adapter.notifyDataSetChanged();
						updateCheckBoxAll();
					}
				}
			}
		}));

		if(activityMode == 2)
			navBarView.getCheckBoxAll().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selects or deselects every position of the shown chapter at once.
					if(!v.isEnabled() || !(v instanceof CheckBox)) return;
					if(((CheckBox)v).isChecked())
						navigator.selectVerse(selectionId, adapter.getAllChapterPositions());
					else navigator.deselectVerse(selectionId, adapter.getAllChapterPositions());
					adapter.notifyDataSetChanged();
				}
			});
		////////////////////////// TABS
		if(activityMode == 1){
			tabsList = (DynamicListView) findViewById(R.id.tabsList);
			tabsList.setDragedItemBackgroudColor(Color.argb(230, 0, 0, 0));
			updateTabsWidth = new Runnable() {
				private final int tabsBarBaseWidth = getResources().getDimensionPixelSize(R.dimen.tabsBarBaseWidth);
				@Override public void run() {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabsList.getLayoutParams();
					// The final width is the fixed base width plus the stored extra width,
					// converted from dp.
					params.width = tabsBarBaseWidth + (int)Utils.dpToPx(loadedPreferences.tabsBarWidth);
					tabsList.requestLayout();
				}
			};
			gestureListenerForTabs = new OnGestureListener(
					dm.densityDpi * 0.23622048f) {

				private float touchStartX;
				private int touchItemPosition = -1;

				private int originValue;
				private int originItemPos;
				private float originValueTabsWith;

				private int originPinchX2;
				private int originItemOnDisplayPosY;

				// The resource string must parse as a float, or creating this listener throws.
				private float maxBarWidth = Utils.dpToPx(Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth)));
				private int maxTextSize = getResources().getInteger(R.integer.tabsTextSizeMax);
				private int minTextSize = getResources().getInteger(R.integer.tabsTextSizeMin);

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					if((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
						touchStartX = event.getX();
						int position = tabsList.pointToPosition((int)event.getX(), (int)event.getY());
						// -1 marks a touch that started outside any tab.
						touchItemPosition = (position >= 0 && position < tabsList.getAdapter().getCount())?position:-1;
					}
					return super.onTouch(arg0, event);
				}


				@Override
				protected void onSwipeToLeft() {

					View swipedItemView = tabsList.getChildAt(touchItemPosition - tabsList.getFirstVisiblePosition());
					// A left swipe closes a tab only if it began in the right 60 % of the row. For
					// a row 200 px wide with its right edge at 200, touchStartX must be at least
					// 80. A touchItemPosition of -1 gives a null child, so it returns here.
					if(swipedItemView == null || (swipedItemView.getRight() - touchStartX) > swipedItemView.getWidth()*0.6f) {
						 touchItemPosition = -1;
						 return; }

					// Tabs with a customization need confirmation through dialog 4. Plain tabs are
					// deleted at once.
					if(navigator.tabManager.getTab(touchItemPosition).getCustomization() != null){
						idTabToClose = touchItemPosition;
						showDialog(4);
					} else tabsList.deleteItem(touchItemPosition, 1);

				}

				@Override
				protected void onSwipeToRight() {

					View swipedItemView = tabsList.getChildAt(touchItemPosition - tabsList.getFirstVisiblePosition());
					// Mirror of the left swipe: the swipe must begin in the left 60 % of the row.
					// Otherwise the pending item is dropped.
					if(swipedItemView == null || (touchStartX - swipedItemView.getLeft()) > swipedItemView.getWidth()*0.6f) {
						 touchItemPosition = -1;
						 return; }

					if(navigator.tabManager.getTab(touchItemPosition).getCustomization() != null){
						idTabToClose = touchItemPosition;
						showDialog(4);
					} else tabsList.deleteItem(touchItemPosition, 2);
				}

				@Override
				protected void onStartPinch(float x1, float y1) {
					if(!multitouchZooming) return;
					// Ends any drag in progress so the pinch does not also move a tab.
					tabsList.touchEventsEnded();
					originValue = loadedPreferences.tabsTextSize;
					originItemPos = tabsList.pointToPosition((int)x1, (int)y1);

					originValueTabsWith = Utils.dpToPx(loadedPreferences.tabsBarWidth);
					originPinchX2 = tabsList.getWidth() - (int)x1;

					int firstPosition = tabsList.getFirstVisiblePosition();
					View originView = tabsList.getChildAt(originItemPos - firstPosition);
					originItemOnDisplayPosY = originView == null?0:originView.getTop();
				}

				@Override
				protected void onChangePinch(float x1, float y1, float scale) {
					if(!multitouchZooming) return;
					// The bar widens as the first finger moves left from where the pinch began.
					// With a start width of 100 px, a list width of 300 and x1 at 200,
					// originPinchX2 is 100. Moving x1 to 150 gives 100+300-150-100 = 150 px.
					float newWidth = originValueTabsWith+ (int)tabsList.getWidth() - (int)x1 - originPinchX2;
					// The width stays between 0 and maxBarWidth.
					if(!(newWidth < 0)) newWidth = Math.min(maxBarWidth, newWidth);
					else newWidth = 0;
					loadedPreferences.tabsBarWidth = Utils.pxToDp(newWidth);
					// Drops any width update still pending, so at most one layout pass is queued
					// per move.
					tabsList.removeCallbacks(updateTabsWidth);
					tabsList.post(updateTabsWidth);
					int newTextSize = (int) (originValue*scale);
					if(newTextSize > maxTextSize) newTextSize = maxTextSize;
					else if(newTextSize < minTextSize) newTextSize = minTextSize;
					if(newTextSize != loadedPreferences.tabsTextSize){
						float finalScale = newTextSize / (float)originValue;
						int finalOffset = (int) (originItemOnDisplayPosY/(originItemOnDisplayPosY<0?1/finalScale:finalScale));
						loadedPreferences.tabsTextSize = newTextSize;
						if(tabsAdapter==null) return;
						tabsAdapter.notifyDataSetChanged();
						tabsList.setSelectionFromTop(originItemPos, finalOffset);
					}
				}

				@Override
				protected void onFinishPinch() {
					if(!multitouchZooming) return;
					preferences.edit().putInt(getString(R.string.pref_key_tabs_textsize), loadedPreferences.tabsTextSize)
					.putFloat(getString(R.string.pref_key_tabs_bar_width), Utils.round(loadedPreferences.tabsBarWidth, 2))
					.apply();
					if(tabsAdapter==null) return;
					tabsAdapter.notifyDataSetChanged();
				}
				
			};
			tabsList.setOnTouchListener(gestureListenerForTabs);

			tabsList.setAdapter(tabsAdapter = new TabsAdapter(navigator.tabManager));

			tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					if(gestureListenerForTabs.isRecognizedGesture()) return;
					if(isListViewFling) ignoreTabUpadate = true;
					// Before switching, the first visible verse is stored in the tab being left,
					// so reopening that tab returns to the same verse.
					if(adapter != null && !isEmptyAdapter() && listView.getFirstVisiblePosition() >= 0 && adapter.getCount() > 0){
						int firstVerseIndex = derivePositionFromListView();
						if(firstVerseIndex >= 0) navigator.tabManager.getOpenedTab().getPosition().setVerse(Position.extractVerse(adapter.getItem(firstVerseIndex).getPosition()));
					}
					// Clicking the tab that is already open only saves the position.
					if(navigator.tabManager.getOpenedTabId() == pos) return;
					navigator.tabManager.openTab(pos);
					if(navigator.isAvailableBible()){
						setEmptyAdapterForList();
						setListDataAndLastPosition(navigator.getActualChapter());
						updateTitle();
					} else {
						// A tab whose bible is no longer available is removed instead of opened.
						tabsList.deleteItem(pos, 3);
						Toast.makeText(getBaseContext(), R.string.unavailable, Toast.LENGTH_SHORT).show();
					}
				}
			});

			View buttonCreateNewTab = findViewById(R.id.buttonNewTab);
			buttonCreateNewTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigator.tabManager.createTab(null);
					scrollToActiveTab();
				}
			});
			buttonCreateNewTab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(BibleViewActivity.this, TabCreateActivity.class);
					BibleNavigator.TabManager.Tab tab = navigator.tabManager.getOpenedTab();
					if(tab != null && tab.getCustomization() != null){
						intent.putExtra("key_color_bible_name", tab.getCustomization().getBibleColor());
						intent.putExtra("key_color_reference", tab.getCustomization().getReferenceColor());
						intent.putExtra("key_color_background", tab.getCustomization().getBackgroundColor());
					}
					startActivityForResult(intent, 20);
					return true;
				}
			});

			View buttonCloseTab = findViewById(R.id.buttonCloseTab);
			buttonCloseTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Closing the last plain tab also hides the tab bar and saves that choice.
					if(navigator.tabManager.getCount() <=1 && navigator.tabManager.getOpenedTab().getCustomization() == null &&
							BibleViewActivity.this.showTabs){
						BibleViewActivity.this.hideTabs();
						BibleViewActivity.this.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("key_show_tabs", showTabs).apply();
					}

					if(navigator.tabManager.getOpenedTab().getCustomization() != null){
						idTabToClose = navigator.tabManager.getOpenedTabId();
						showDialog(4);
					} else tabsList.deleteItem(navigator.tabManager.getOpenedTabId(), 3);

				}
			});
			buttonCloseTab.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long-click is consumed only when some other tab is plain and there is
					// something to close. Otherwise it returns false.
					for (int i = navigator.tabManager.getCount()-1; i >= 0; i--) {
						if(i == navigator.tabManager.getOpenedTabId()) continue;
						if(navigator.tabManager.getTab(i).getCustomization() == null) {
							navigator.tabManager.closeAllSimpleTabs();
							return true;
						}
					}
					return false;
				}
			});
			// Scrolls to the open tab only on a fresh start; a restored list keeps its own scroll.
			if(savedInstanceState == null && navigator.tabManager.getOpenedTabId() >= 0) tabsList.setSelection(navigator.tabManager.getOpenedTabId());
		}
		/////////////////// TABS END
		
		loadPreferences();
		setEmptyAdapterForList();
		initializeFilter(getIntent(), savedInstanceState);

		if(activityMode == 1){
			if(getPreferences(Context.MODE_PRIVATE).getBoolean("key_show_tabs", false)) showTabs();
			else hideTabs();
		} else findViewById(R.id.tabsLayout).setVisibility(View.GONE);

		// Until the terms are accepted, the bible list opens with request code 1 and no chapter is
		// loaded here. The onResume start of the list is also turned off.
		if(savedInstanceState==null && activityMode == 1 && !preferences.getBoolean(getString(R.string.pref_key_accept_terms_and_conditions), false)){
			// terms and conditions have to be accepted first
			Intent intent = new Intent(this, BibleListActivity.class);
			intent.putExtra("key_need_to_exit_app", true);
			startActivityForResult(intent, 1);
			startBibleListOnResume = false;
		} else {
			navigator.setOpenedBible();
			if (navigator.isAvailableBible()) {
				navigator.addOnLoadChapterListener(loadChapterListener);
				setEmptyAdapterForList();
				setListDataAndLastPosition(navigator.getActualChapter());
				updateTitle();

				switch (activityMode) {
				case 2:
					if(savedInstanceState==null){
						selectionId = navigator.createSelection(); // create new verses selection
						startIntervalItemPosition = -1;
						Intent intent = getIntent();
						if(intent.hasExtra("key_position")){
							int position = intent.getIntExtra("key_position", -1);
							navigator.selectVerse(selectionId, position);
						}
					} else{
						// The saved selection is reused only while the navigator still has it;
						// otherwise a new one is made.
						startIntervalItemPosition = savedInstanceState.getInt("key_selection_start_interval_item_position");
						selectionId = savedInstanceState.getInt("key_selection_id");
						if(!navigator.existsSelection(selectionId))
							selectionId = navigator.createSelection(); // create new verses selection when the saved one no longer exists
					} break;
				case 1:
					titleToDelete = null;
					if(savedInstanceState != null && savedInstanceState.containsKey("key_title_to_delete")){
						BibleNavigator.VerseData vd = navigator.getVerseDataForPosition(savedInstanceState.getInt("key_title_to_delete"));
						if(vd != null) titleToDelete = vd.getTitle();
					}
					// Restored only from saved state; on a fresh start no tab is waiting to close.
					idTabToClose = savedInstanceState!=null?savedInstanceState.getInt("key_tab_id_to_close"):null;
					break;
				default:
					break;
				}
			}
		}
		registerForContextMenu(listView);
	}
}
