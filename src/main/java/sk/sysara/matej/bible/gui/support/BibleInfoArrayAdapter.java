/*
 * An array adapter that shows each BibleInfo as a bible_item_view row with its name, description,
 * language and a location-and-size line. It keeps the list passed to the constructor and reads
 * items from it directly. AppFolders are cached by path so each row can label where the bible's
 * database lives, using ActivityUtilities.getStringForAppFolder. ViewMode limits how many
 * description lines a row shows.
 */
package sk.sysara.matej.bible.gui.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;

public class BibleInfoArrayAdapter extends ArrayAdapter<BibleInfo> {

	public enum ViewMode {
		FULL_VIEW,
		STANDARD_VIEW,
		TINY_VIEW
	}
	
	private int itemLayoutId;
	/**
	 * The same list handed to the superclass. getItem and getView read from this reference.
	 */
	private List<BibleInfo> items;
	private ViewMode viewMode;
	private Context context;
	private BibleDbUtil bibleDbUtil;
	/**
	 * Keyed by AppFolder.getPath() and looked up by BibleInfo.getDataFolderPath(), so the two
	 * strings must match exactly. A missing key makes the label lookup return null.
	 */
	private Map<String, AppFolder> appFolders;
	
	public BibleInfoArrayAdapter(Context context, List<BibleInfo> items, ViewMode viewMode) {
		super(context, R.layout.bible_item_view, items);
		this.viewMode = viewMode;
		this.context = context;
		this.bibleDbUtil = new BibleDbUtil();
		
		this.itemLayoutId = R.layout.bible_item_view;
		this.items = items;
		reloadAppFolders();
	}
	
	/**
	 * A new map replaces the old one. Call this when the set of AppFolders may have changed; rows
	 * pick up the new labels on their next getView.
	 */
	public void reloadAppFolders() {
		appFolders = new HashMap<String, AppFolder>();
		for (AppFolder af : AppFolder.getAppFolders(context)) {
			appFolders.put(af.getPath(), af);
		}
	}

	@Override
	public BibleInfo getItem(int index) {
		return items.get(index);
	}
	
	/**
	 * Returns the first open bible in list order, or null when the list is null or no bible is
	 * open.
	 */
	public BibleInfo getFirstOpenedBible() {
		
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isOpen()) {
					return items.get(i);
				}
			}
		}
		return null;
	
	}
	
	/**
	 * A linear search that returns the first bible whose id matches, or null.
	 */
	public BibleInfo getItemById(int id) {
		if (items != null) {
			for (int index = 0; index < items.size(); index++) {
				if (items.get(index).getId() == id) {
					return items.get(index);
				}
			}
		}
		
		return null;
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled convertView keeps its earlier contents. That is why the background,
		// visibility and line limits below are set in every branch rather than only when they
		// change.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(itemLayoutId, null);
		}
		final BibleInfo bibleInfo = items.get(position);
		if (bibleInfo != null) {
			if (bibleInfo.isOpen()) {
				// 256/10 is 25 in integer division, about a 10% white highlight for open bibles.
				// The fully transparent color clears any highlight left on a recycled row.
				v.setBackground(new ColorDrawable(Color.argb(256/10, 255, 255, 255)));
			} else {
				v.setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
			}
			TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
			TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
			TextView textViewLanguage = (TextView) v.findViewById(R.id.textViewLanguage);
			TextView textViewSize = (TextView) v.findViewById(R.id.textViewSize);

			if (textViewName != null) {
				textViewName.setText(bibleInfo.getName());
			}

			if (textViewDescription != null) {
				// A null or empty description hides the view, so it takes no space.
				if (bibleInfo.getDescription() == null || bibleInfo.getDescription().length() == 0) {
					textViewDescription.setVisibility(View.GONE);
				} else {
					textViewDescription.setVisibility(View.VISIBLE);
					textViewDescription.setText("\t"+bibleInfo.getDescription());
					switch (viewMode) {
					case FULL_VIEW:
						textViewDescription.setEllipsize(null);
						textViewDescription.setMaxLines(Integer.MAX_VALUE);
						break;
					case STANDARD_VIEW:
						textViewDescription.setEllipsize(TextUtils.TruncateAt.END);
						textViewDescription.setMaxLines(3);
						break;
					case TINY_VIEW:
						textViewDescription.setEllipsize(TextUtils.TruncateAt.END);
						textViewDescription.setMaxLines(1);
						break;
					}
				}
			}
			
			if (textViewLanguage != null) {
				textViewLanguage.setText(bibleInfo.getLanguage());
			}
			
			if (textViewSize != null) {
				File file = new File(bibleDbUtil.getDbPath(bibleInfo));
				String appFolderStringResource = ActivityUtilities.getStringForAppFolder(context.getResources(), appFolders.get(bibleInfo.getDataFolderPath()));
				// When the folder is unknown, an existing database file is labelled nonstandard
				// and a missing one unmounted.
				if (appFolderStringResource == null) {
					appFolderStringResource = context.getString(file.exists() ? R.string.location_nonstandard : R.string.location_unmounted);
				}
				// The size is added only when the file exists, giving "label: size". Otherwise the
				// label is shown alone.
				textViewSize.setText(file.exists() ? appFolderStringResource+": "+FileUtil.formatFileSize(file) : appFolderStringResource);
			}
		}
		return v;
	}

}
