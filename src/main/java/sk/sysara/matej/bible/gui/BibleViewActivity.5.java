package sk.sysara.matej.bible.gui;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.widget.LineView;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.LoadChapterListener;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.db.model.Title;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;
import sk.sysara.matej.bible.gui.widget.NavigatorBarView;

/**
 * Screen showing a bible chapter as a verse list. activityMode 1 is viewing; activityMode 2 is
 * selection, where the check-all box and a selection interval are used.
 */
public class BibleViewActivity extends BaseListActivity
{
	private LoadedPreferences loadedPreferences = new LoadedPreferences();
	
	private boolean multitouchZooming;
	private ArrayAdapter<String> emptyAdapter;
	private VerseArrayAdapter adapter;
	private NavigatorBarView navBarView;
	private View footerView;
	private ListView listView;
	private TabsAdapter tabsAdapter;
	/** title waiting for deletion, its position is kept in the saved instance state */
	private Title titleToDelete = null;
	/** whether the verse filter is shown */
	private boolean showFilter = false;
	
	/** the runnable for updating the width of the tabs bar */
	private Runnable updateTabsWidth;
	
	private LinearLayout parallelBibleBarLayout;
	private int selectionId;
	private int startIntervalItemPosition = -1;
	
	private SharedPreferences preferences;
	private ImageButton buttonScrollUp;
	private ImageButton buttonScrollDown;
	private BibleNavigator navigator;
	private LoadChapterListener loadChapterListener;
	private boolean loadedPreferenceReadOnlyTitles;
	private Integer idTabToClose = null;
	
	/** 1: viewing mode, 2: selection mode */
	private int activityMode = 1;
	
	private void loadPreferencesForTabs()
	{
		// Tab bar preferences apply only in viewing mode.
		if(activityMode != 1)
		{
			return;
		}
		
		//preferences for bar with tabs
		try
		{
			loadedPreferences.tabsBarWidth = preferences.getFloat(
					getString(R.string.pref_key_tabs_bar_width), 
					Float.parseFloat(getString(R.string.pref_value_tabs_bar_width)));
		}
		catch(NumberFormatException e)
		{
			loadedPreferences.tabsBarWidth = Float.parseFloat(getString(R.string.pref_value_tabs_bar_width));
		}
		loadedPreferences.tabsTextSize = preferences.getInt(
				getString(R.string.pref_key_tabs_textsize), 
				getResources().getInteger(R.integer.pref_value_tabs_textsize));
		
		//loading values is done, now some test
		if(loadedPreferences.tabsTextSize > getResources().getInteger(R.integer.tabsTextSizeMax))
		{
			loadedPreferences.tabsTextSize = getResources().getInteger(R.integer.tabsTextSizeMax);
		}
		else if(loadedPreferences.tabsTextSize < getResources().getInteger(R.integer.tabsTextSizeMin))
		{
			loadedPreferences.tabsTextSize = getResources().getInteger(R.integer.tabsTextSizeMin);
		}
		
		if(loadedPreferences.tabsBarWidth < 0)
		{
			loadedPreferences.tabsBarWidth = 0f;
		}
		else if(loadedPreferences.tabsBarWidth > Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth)))
		{
			loadedPreferences.tabsBarWidth = Float.parseFloat(getResources().getString(R.string.tabsBarMaxWidth));
		}
		
		//update the size of tabs bar
		updateTabsWidth.run();
	}

	/**
	 * Loads the multitouch zooming preference
	 */
	private void loadPreferencesForMultitouchZooming()
	{
		multitouchZooming = preferences.getBoolean(
				getString(R.string.pref_key_zooming_bible),
				getResources().getBoolean(R.bool.pref_value_zooming_bible));
	}

	private void loadPreferencesForComponents()
	{
		//whether the single components are enabled
		loadedPreferences.componentTitlesEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_titles_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_titles_is_enabled));
		loadedPreferences.componentBookmarksEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_bookmarks_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_bookmarks_is_enabled));
		loadedPreferences.componentNotesEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_notes_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_notes_is_enabled));
		loadedPreferences.componentTagsEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_tags_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_tags_is_enabled));
		loadedPreferences.componentCrossRefsSystemEnabled = preferences.getBoolean(
				getString(R.string.pref_key_component_cross_reference_system_is_enabled), 
				getResources().getBoolean(R.bool.pref_value_component_cross_reference_system_is_enabled));
	}
	
	/**
	 * Loads the show scroll button preference
	 */
	private void loadPreferencesForScrollButton()
	{
		loadedPreferences.showScrollButton = preferences.getBoolean(
				getString(R.string.pref_key_body_show_scroll_button), 
				getResources().getBoolean(R.bool.pref_value_body_show_scroll_button));
		
		actualizeScrollButtons();

		// Both buttons start invisible whatever the preference says.
		buttonScrollUp.setVisibility(View.INVISIBLE);
		buttonScrollDown.setVisibility(View.INVISIBLE);
	}
	
	private void actualizeScrollButtons()
	{
		ActivityUtilities.actualizeScrollButtons(loadedPreferences.showScrollButton, buttonScrollUp, buttonScrollDown,
				loadedPreferences.bodyTextColor, loadedPreferences.bodyBgColor, this);
	}

	/**
	 * If navBar is null nothing happens. Otherwise every other view passed in must be non-null.
	 */
	private void setPreferencesForNavBar(View navBar, TextView textFilterText, TextView textPosition, LineView lineNavBar, LoadedPreferences loadedPreferences)
	{
		if(navBar == null)
		{
			return;
		}
			
		//loading data to text box
		if(Color.alpha(loadedPreferences.navBarLineColor) == 0)
		{
			lineNavBar.setVisibility(View.GONE);
		}
		else
		{
			lineNavBar.setVisibility(View.VISIBLE);
			lineNavBar.setForegroundColor(loadedPreferences.navBarLineColor);
		}
		textFilterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.navBarTextSize);
		textFilterText.setTypeface(Typeface.DEFAULT, loadedPreferences.navBarTextStyle);
		textPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadedPreferences.navBarTextSize);
		textPosition.setTypeface(Typeface.DEFAULT, loadedPreferences.navBarTextStyle);
		
		int red = Color.red(loadedPreferences.navBarGradientColor);
		int green = Color.green(loadedPreferences.navBarGradientColor);
		int blue = Color.blue(loadedPreferences.navBarGradientColor);
		// The gradient intensity is used directly as alpha, so it should lie in 0..255. With alpha
		// 200 the eight stops from top to bottom get alphas 80, 20, 0, 0, 10, 40, 120 and 200: a
		// faint top edge, a clear middle and the strongest tint at the bottom.
		int alpha = loadedPreferences.navBarGradientIntensity;
		
		
		//background drawable
		GradientDrawable drawableGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.argb((int)(0.4*alpha), red, green, blue),
				Color.argb((int)(0.1*alpha), red, green, blue), 
				Color.argb(0, red, green, blue),
				Color.argb(0, red, green, blue),
				Color.argb((int)(0.05*alpha), red, green, blue),
				Color.argb((int)(0.2*alpha), red, green, blue),
				Color.argb((int)(0.6*alpha), red, green, blue),
				Color.argb(alpha, red, green, blue)});
		// Both layer drawables share the same gradient instance over different base colours.
		LayerDrawable drawableSelected = new LayerDrawable(new Drawable[] {
				new ColorDrawable(loadedPreferences.navBarBgColorSel), drawableGradient });
		LayerDrawable drawableNormal = new LayerDrawable(new Drawable[] {
				new ColorDrawable(loadedPreferences.navBarBgColor), drawableGradient });
		
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the empty catch-all set must
		// stay last or pressed and focused would never show the selected layer. The ColorStateList
		// below follows the same order.
		drawable.addState(new int [] {android.R.attr.state_pressed}, drawableSelected);
		drawable.addState(new int [] {android.R.attr.state_focused}, drawableSelected);
		drawable.addState(new int [] { }, drawableNormal);
		navBar.setBackground(drawable);
		
		//text color from the color selector
		ColorStateList color = new ColorStateList(
				new int [][] { 
						new int [] {android.R.attr.state_pressed}, 
						new int [] {android.R.attr.state_focused},
						new int [] {} },
				new int [] { loadedPreferences.navBarTextColorSel, loadedPreferences.navBarTextColorSel,
						loadedPreferences.navBarTextColor }
			);

		int padding = getResources().getDimensionPixelSize(R.dimen.barSizePaddingText);
		// These are raw pixels. Without the line the bottom padding grows from 5 to 7.
		int paddingVertical = lineNavBar.getVisibility() == View.VISIBLE ? 5 : 7;
		textFilterText.setPadding(padding, 5, 5, paddingVertical);
		textPosition.setPadding(5, 5, padding, paddingVertical);
		
		textFilterText.setTextColor(color);
		textPosition.setTextColor(color);
	}
	
	private void loadPreferenceForReadOnlyTitles()
	{
		loadedPreferenceReadOnlyTitles = preferences.getBoolean(
				getString(R.string.pref_key_titles_read_only), 
				getResources().getBoolean(R.bool.pref_value_titles_read_only));
	}
	
	private void setListDataAndLastPosition(List<BibleNavigator.VerseData> verses)
	{
		if(verses == null)
		{
			return;
		}
		
		setListData(verses);
		// Selects the row of the bible's actual position. The selection interval start is reset
		// because the rows have changed.
		listView.setSelection(adapter.getPosition(adapter.getItemById(navigator.getBibleInfo().getActualPosition())));
		startIntervalItemPosition = -1;
	}
	
	/**
	 * Sets the passed bible text to the list element
	 */
	private void setListData(List<BibleNavigator.VerseData> verses)
	{
		if(verses != null)
		{
			// The filter text is applied only while the filter is shown; otherwise an empty filter
			// is used.
			adapter = new VerseArrayAdapter(verses, showFilter ? navBarView.getEditTextFilter().getEditableText() : "");
			listView.setAdapter(adapter);
			navBarView.getEditTextFilter().setCompletionDataTextual(verses);
			refreshEmptyMsgVisibility();
			// In selection mode the check-all box follows the new data and is enabled. The empty
			// adapter disables and unchecks it.
			if(activityMode == 2)
			{
				updateCheckBoxAll();
				navBarView.getCheckBoxAll().setEnabled(true);
			}
		}
	}
	
	private void setEmptyAdapterForList()
	{
		listView.setAdapter(emptyAdapter);
		// The footer takes the height of the parallel bible bar while that bar is visible, and 0
		// otherwise.
		footerView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				parallelBibleBarLayout.getVisibility() == View.VISIBLE ? 
						parallelBibleBarLayout.getHeight() : 
						0));
		refreshEmptyMsgVisibility();
		if(activityMode == 2)
		{
			navBarView.getCheckBoxAll().setEnabled(false);
			navBarView.getCheckBoxAll().setChecked(false);
		}
	}
	
	private boolean isEmptyAdapter()
	{
		// ListView wraps its adapter in a HeaderViewListAdapter when it has a header or footer, so
		// the wrapped adapter is what gets compared with emptyAdapter.
		return (listView.getAdapter() instanceof HeaderViewListAdapter ?
				((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() : 
					listView.getAdapter())
				== 
				emptyAdapter;
	}
	
	@Override
	protected void onPause()
	{
		try
		{
			// The reading position is taken only from a real, non-empty verse list. Only the verse
			// number goes into the opened tab's position, and a negative derived index leaves it
			// unchanged.
			if(navigator != null && navigator.getBibleInfo() != null && !isEmptyAdapter() && adapter != null && !adapter.isEmpty() && listView.getFirstVisiblePosition() >= 0)
			{
				int firstVisible = derivePositionFromListView();

				if(firstVisible >= 0)
				{
					navigator.tabManager.getOpenedTab().getPosition().setVerse(Position.extractVerse(adapter.getItem(firstVisible).getPosition()));
				}
			}

			// Only the actualPosition column of this BibleInfo row is written, matched by its id.
			// A SQLException shows a toast and is logged, and the listener and tab cleanup below
			// still runs.
			if(navigator != null && navigator.getBibleInfo() != null && !isEmptyAdapter())
			{
				UpdateBuilder<BibleInfo, Integer> update = getHelper().getBibleInfoDao().updateBuilder();
				update.updateColumnValue("actualPosition", navigator.getBibleInfo().getActualPosition());
				update.where().idEq(navigator.getBibleInfo().getId());
				update.update();
			}
		}
		catch (SQLException e)
		{
			Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
			Log.e("DB ERROR", e.getMessage(), e);
		}
				
		if(navigator != null)
		{
			navigator.removeOnLoadChapterListener(loadChapterListener);
		}

		if(tabsAdapter != null)
		{
			tabsAdapter.stopListeningChanges();
		}

		navigator.saveTabManger();
		
		//now we could pause
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Which keys are saved depends on the mode: pending deletion and tab closing in viewing
		// mode, and the selection state in selection mode.
		switch(activityMode)
		{
			case 1:
				if(titleToDelete != null)
				{
					// The title is stored by its position, not as the object itself.
					outState.putInt("key_title_to_delete", titleToDelete.getPosition());
				}
				if(idTabToClose != null)
				{
					outState.putInt("key_tab_id_to_close", idTabToClose);
				}
				break;				
			case 2:
				outState.putInt("key_selection_id", selectionId);
				outState.putInt("key_selection_start_interval_item_position", startIntervalItemPosition);
				break;
				
			default:
				break;
		}
		
		// The filter state, its text and its cursor are saved in every mode.
		outState.putBoolean("key_show_filter", showFilter);
		
		outState.putString("key_filter_text", navBarView.getEditTextFilter().getEditableText().toString());
		outState.putInt("key_filter_text_cursor", navBarView.getEditTextFilter().getSelectionStart());
	}

}
