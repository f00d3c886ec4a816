/*
 * Lists the Bible databases recorded in the application database so the user can open one or
 * manage it. onCreate reads the mode and the currently open name from the Intent, and fill()
 * rebuilds the adapter from bibleDbUtil.getAllBibles; fill() runs again after a change message, a
 * child activity result, a delete or a move. Picking an available Bible switches the shared
 * BibleNavigator and finishes with RESULT_OK. Any other exit keeps the RESULT_CANCELED result set
 * in onCreate, which carries KEY_ON_CANCEL_EXIT_APP. The fields mode, openBibleName and
 * bibleToDelete are shared between the lifecycle callbacks, the menu handlers and the dialog
 * listeners.
 */
package sk.sysara.matej.bible.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.AppFolder;
import sk.sysara.matej.bible.base.BaseListActivity;
import sk.sysara.matej.bible.base.menu.BaseMenu;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.core.BibleApplication;
import sk.sysara.matej.bible.core.BibleNavigator;
import sk.sysara.matej.bible.core.data.Position;
import sk.sysara.matej.bible.core.interfaces.DbProvider;
import sk.sysara.matej.bible.db.AppDbHelper;
import sk.sysara.matej.bible.db.BibleDbUtil;
import sk.sysara.matej.bible.db.model.BibleInfo;
import sk.sysara.matej.bible.gui.preferences.BiblePreferencesActivity;
import sk.sysara.matej.bible.gui.support.ActivityUtilities;
import sk.sysara.matej.bible.gui.support.BibleInfoArrayAdapter;

/**
 * Registers itself as a message listener on the AppDbHelper in onCreate and removes itself in
 * onDestroy, so database change notifications refresh the list while the activity exists.
 */
public class BibleListActivity extends BaseListActivity implements AppDbHelper.MessageListener
{
	/**
	 * Values passed in the KEY_MODE extra. Open mode shows the full list with management menus;
	 * change-translation mode shows a reduced, tiny-view list with no menus.
	 */
	public static final int     MODE_OPEN_BIBLE                          = 1;
	public static final int     MODE_CHANGE_TRANSLATION                  = 2;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	private static final int    ACTIVITY_DOWNLOAD_BIBLE                  = 0;
	private static final int    ACTIVITY_IMPORT_BIBLE                    = 1;
	private static final int    ACTIVITY_EDIT_BIBLE                      = 2;
	private static final int    ACTIVITY_MANAGE_DATA                     = 3;

	/**
	 * Holds the id of bibleToDelete in the saved state, so a pending delete confirmation still
	 * knows its target after the activity is recreated.
	 */
	private static final String KEY_BIBLE_TO_DELETE                      = "key_bible_to_delete";
	public static final String  KEY_MODE                                 = "key_mode";
	/**
	 * Extra holding a Bible's db name: read on start as the currently open Bible and returned in
	 * the RESULT_OK intent when one is picked.
	 */
	public static final String  KEY_OPEN_BIBLE_NAME                      = "KEY_SELECTED_BIBLE_PATH";
	/**
	 * Copied from the incoming Intent into every canceled result, so the caller receives back the
	 * flag it sent.
	 */
	public static final String  KEY_ON_CANCEL_EXIT_APP                   = "key_need_to_exit_app";
	/**
	 * Private preference storing the name of a BibleInfoArrayAdapter.ViewMode constant. It is read
	 * in fill() in open mode only.
	 */
	private static final String KEY_VIEW_MODE_BIBLES                     = "key_view_mode_bibles";

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int    DIALOG_CONFIRM_DELETE                    = 0;
	private static final int    DIALOG_CONFIRM_DELETE_ALL                = 1;
	private static final int    DIALOG_ACCEPT_TERMS_AND_CONDITIONS       = 2;

	private BibleDbUtil         bibleDbUtil;
	private BibleInfoArrayAdapter adapter;
	private ListView            listView;
	
	/**
	 * Set from the context menu and consumed by the delete dialog. It is cleared by the negative
	 * button, by cancel, or after the delete runs.
	 */
	private BibleInfo           bibleToDelete                            = null;
	
	/**
	 * Context menu item ids, which also act as ordering keys together with the order argument of
	 * menu.add.
	 */
	private static final int    DELETE_ID                                = 2;
	private static final int    EDIT_ID                                  = 3;
	private static final int    MOVE_ID                                  = 4;
	
	private static final int    MANAGE_DATA_ID                           = 6;
	
	/**
	 * Bar menu item ids handled in onBarMenuItemSelected.
	 */
	private static final int    DOWNLOAD_BIBLE_ID                        = 7;
	private static final int    IMPORT_BIBLE_ID                          = 8;
	private static final int    MOVE_ALL_ID                              = 9;
	private static final int    PREFERENCES_ID                           = 10;
	private static final int    DELETE_ALL_ID                            = 11;
	/**
	 * Remembers the last non-null context menu info, for when MenuItem.getMenuInfo returns null.
	 */
	private AdapterView.AdapterContextMenuInfo lastMenuInfo;
	
	/**
	 * Chooses the adapter view mode, the Bible filtering in getBibles, which menus appear, and
	 * whether the caller's position is restored on selection.
	 */
	private int                 mode                                     = MODE_OPEN_BIBLE;
	/**
	 * Compared case-insensitively with a Bible's db name to detect whether the Bible being deleted
	 * or moved is the one currently open.
	 */
	private String              openBibleName                            = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processMessage(int message)
	{
		// Only APPLICATION_DATABASE_WAS_CHANGED is handled. fill() replaces the ListView adapter,
		// so it is posted with runOnUiThread whichever thread delivers the message.
		switch (message)
    {
      case APPLICATION_DATABASE_WAS_CHANGED:
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            fill();
          }
        });
        break;
    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		// Download and import refresh the list whatever the result code, since either may have
		// added rows.
		case ACTIVITY_DOWNLOAD_BIBLE:
		case ACTIVITY_IMPORT_BIBLE:
			fill();
			break;
		case ACTIVITY_EDIT_BIBLE:
			// After a successful edit, the open Bible is reopened when the edited path matches it
			// or no path came back. Parallel Bibles using that path are reloaded, and a true
			// return from reloadPB triggers changeState so views update.
			if (resultCode == RESULT_OK)
			{
				fill();
				BibleNavigator bibleNavigator = ((BibleApplication) getApplication()).getBibleNavigator();
				String dbPath = null;
				if (intent != null)
				{
					dbPath = intent.getStringExtra("key_bible_db_path");
				}
				if (dbPath == null || dbPath.equals(bibleNavigator.getDbPath()))
				{
					bibleNavigator.reopenBible();
				}
				if (bibleNavigator.getParallelBibles().reloadPB(dbPath, true))
				{
					bibleNavigator.changeState();
				}
			}
			// Runs for every edit result, including canceled ones, so the list always reflects the
			// database after EditBibleActivity returns.
			fill();
			break;
		}
	}

	// ----------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The same BibleDbUtil instance the navigator uses, so availability checks and db paths
		// agree with what the navigator opens.
		bibleDbUtil = ((BibleApplication) getApplication()).getBibleNavigator().bibleDbUtil;
		setContentView(R.layout.list_layout);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Reads the adapter field at click time, so it follows the adapter most recently
				// installed by fill().
				onBibleClick(adapter.getItem(position));
			}
		});

		TextView emptyText = (TextView) findViewById(android.R.id.empty);
		emptyText.setText(getResources().getString(R.string.no_bibles));
		getHelper().addMessageListener(this);

		Intent i = getIntent();
		if (i != null)
		{
			openBibleName = i.getStringExtra(KEY_OPEN_BIBLE_NAME);
			// Without the extra the activity behaves as the plain Bible list.
			mode = i.getIntExtra(KEY_MODE, MODE_OPEN_BIBLE);
			switch (mode)
			{
			case MODE_OPEN_BIBLE:
				setTitle(R.string.title_biblelist);
				
				break;
			case MODE_CHANGE_TRANSLATION:
				// A caller in change-translation mode may supply its own title; without one the
				// default list title is used.
				String sTitle = i.getStringExtra("key_title");
				if (sTitle != null)
				{
					setTitle(sTitle);
				} else
				{
					setTitle(R.string.title_biblelist);
				}
				break;

			}
		}
		
		// Must run before bibleToDelete is restored below, because the saved id is resolved
		// through the adapter built here.
		fill();
		
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BIBLE_TO_DELETE) == true)
		{
			if (adapter != null)
			{
				bibleToDelete = adapter.getItemById(savedInstanceState.getInt(KEY_BIBLE_TO_DELETE));
			}
		}
		if (savedInstanceState == null)
		{
			// Posted so the ListView has been laid out and getHeight is meaningful. The first
			// opened Bible is placed a quarter of the list height from the top; for example, with
			// a height of 800 px its row starts 200 px down. This only happens on a fresh start,
			// so a restored scroll position is not overridden.
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					BibleInfo bi = adapter.getFirstOpenedBible();
					if (bi != null)
					{
						listView.setSelectionFromTop(adapter.getPosition(bi), listView.getHeight() / 4);
					}
				}
			});
		}
		registerForContextMenu(listView);
		
		// Checked only on a fresh start. Managed dialogs shown via showDialog are restored by the
		// framework on recreation, so the terms dialog is not requested twice.
		if (savedInstanceState == null)
		{
			SharedPreferences sharedPref = getSharedPreferences();
			Boolean isAccepted = sharedPref.getBoolean(getString(R.string.pref_key_accept_terms_and_conditions), false);
			if (isAccepted == false)
			{
				showDialog(DIALOG_ACCEPT_TERMS_AND_CONDITIONS);
			}
		}

		// The default result is a cancel. It is replaced by RESULT_OK only in onBibleClick, and is
		// reset to a cancel when the open Bible is moved.
		Intent intentExit = new Intent();
		if (getIntent() != null)
		{
			intentExit.putExtra(KEY_ON_CANCEL_EXIT_APP, getIntent().getBooleanExtra(KEY_ON_CANCEL_EXIT_APP, false));
		}

		setActivityResult(RESULT_CANCELED, intentExit);
	}

	@Override
	protected boolean onTitleClick()
	{
		return super.onTitleClick();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Folder information is reloaded on every resume, and the views are redrawn without
		// rebuilding the adapter.
		adapter.reloadAppFolders();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (bibleToDelete != null)
		{
			// Only the id is stored; onCreate maps it back through adapter.getItemById.
			outState.putInt(KEY_BIBLE_TO_DELETE, bibleToDelete.getId());
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Unregistered before super.onDestroy so the helper stops calling fill() on a destroyed
		// activity.
		getHelper().removeMessageListener(this);
	  super.onDestroy();
	}

	private void fill()
	{
		switch (mode)
		{
		case MODE_OPEN_BIBLE:
			// The stored name is parsed with Enum.valueOf, which throws IllegalArgumentException
			// for a name that is not a ViewMode constant. STANDARD_VIEW is used when nothing is
			// stored.
			BibleInfoArrayAdapter.ViewMode viewMode = BibleInfoArrayAdapter.ViewMode.valueOf(getPreferences(MODE_PRIVATE).getString(KEY_VIEW_MODE_BIBLES, BibleInfoArrayAdapter.ViewMode.STANDARD_VIEW.name()));
			adapter = new BibleInfoArrayAdapter(this, getBibles(), viewMode);
			break;
		case MODE_CHANGE_TRANSLATION:
			adapter = new BibleInfoArrayAdapter(this, getBibles(), BibleInfoArrayAdapter.ViewMode.TINY_VIEW);
			break;
		}
		// A new adapter is installed on every call, so item positions come from the freshly loaded
		// list.
		listView.setAdapter(adapter);
    refreshEmptyMsgVisibility();
	}

	private List<BibleInfo> getBibles()
	{
		// A null list signals a database failure: the user gets a toast and the screen continues
		// with an empty list, which shows the no_bibles text.
		List<BibleInfo> retVal = bibleDbUtil.getAllBibles(getHelper());
		if (retVal == null)
		{
			Toast.makeText(this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
			retVal = new ArrayList<BibleInfo>();
		}
		
		if (mode == MODE_CHANGE_TRANSLATION)
		{
			// In change-translation mode the list is narrowed by getClosedBibles and then
			// getAvailableBibles before display.
			return bibleDbUtil.getAvailableBibles(bibleDbUtil.getClosedBibles(retVal));
		}
		
		return retVal;
	}

	private void onBibleClick(BibleInfo bibleInfo)
	{
		// Two checks guard the selection: the Bible's file must be available, and the navigator
		// must report an available Bible after switching to it. If either fails, control falls
		// through to the unavailable-file toast.
		if (bibleDbUtil.isAvailableBible(bibleInfo))
		{
			openBibleName = bibleInfo.getDbName();
			Intent result = new Intent();
			result.putExtra(KEY_OPEN_BIBLE_NAME, openBibleName);
			BibleNavigator bibleNavigator = ((BibleApplication) getApplication()).getBibleNavigator();
			bibleNavigator.setNewBibleAtSamePosition(openBibleName);
			if (bibleNavigator.isAvailableBible())
			{
				if (mode == MODE_CHANGE_TRANSLATION)
				{
					// When changing translation, the caller's packed position from key_position is
					// applied. A default Position's int form is used if the extra is missing.
					bibleNavigator.setActualPosition(getIntent().getIntExtra("key_position", new Position().asInt()));
				}
				setActivityResult(RESULT_OK, result);
				finish();
				return;
			}
		}

		Toast toast = Toast.makeText(this, R.string.msg_bible_file_unavailable, Toast.LENGTH_SHORT);
		toast.show();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public boolean onCreateBarMenu(BaseMenu menu)
	{
		BaseMenu.Item item;
		super.onCreateBarMenu(menu);
		// Management actions exist only in open mode; the numbers 1, 3, 5 and 7 are order keys
		// that group the items.
		if (mode == MODE_OPEN_BIBLE)
		{
			item = menu.addItem(DOWNLOAD_BIBLE_ID, 1, R.string.menu_download_bible);
			item.setIcon(R.drawable.ic_action_download);
			
			item = menu.addItem(IMPORT_BIBLE_ID, 1, R.string.menu_import_bible);
			item.setIcon(R.drawable.ic_action_import);
			
			item = menu.addItem(MOVE_ALL_ID, 3, R.string.menu_move);
			item.setIcon(R.drawable.ic_action_swap);
			
			item = menu.addItem(DELETE_ALL_ID, 5, R.string.menu_delete_all);
			item.setIcon(R.drawable.ic_action_trash);
			
			item = menu.addItem(PREFERENCES_ID, 7, R.string.menu_preferences);
			item.setIcon(R.drawable.ic_action_settings);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareBarMenu(BaseMenu menu)
	{
		super.onPrepareBarMenu(menu);
		BaseMenu.Item item;
		if (mode == MODE_OPEN_BIBLE)
		{
			// Move-all and delete-all are disabled on an empty list. Move-all additionally needs
			// canByMovedAll.
			boolean enabled = adapter != null && adapter.getCount() != 0;
			item = menu.findItem(MOVE_ALL_ID);
			boolean canByMovedAll = enabled && canByMovedAll();
			item.setEnabled(canByMovedAll);
			item = menu.findItem(DELETE_ALL_ID);
			item.setEnabled(enabled);
		}
		return true;
	}
	
	/**
	 * Collects the distinct app folder paths and returns false when there are none. A Bible counts
	 * as movable if it is available, unless only one folder exists and the Bible already lives in
	 * it. For example, with the single folder "/a" and every Bible in "/a", the result is false;
	 * with two folders, any available Bible makes it true.
	 */
	private boolean canByMovedAll()
	{
		Set<String> folderPathsWithBibles = new HashSet<String>();
		for (AppFolder appFolder : AppFolder.getAppFolders(this))
		{
			folderPathsWithBibles.add(appFolder.getPath());
		}
		if (folderPathsWithBibles.isEmpty())
		{
			return false;
		}
		
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (folderPathsWithBibles.size() <= 1 && folderPathsWithBibles.contains(adapter.getItem(i).getDataFolderPath()))
			{
				continue;
			}
			if (bibleDbUtil.isAvailableBible(adapter.getItem(i)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when some available Bible lives outside folderPath, meaning a move-all into
	 * that folder would actually relocate something.
	 */
	private boolean containsBibleCanBeMoved(String folderPath)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (folderPath.equals(adapter.getItem(i).getDataFolderPath()))
			{
				continue;
			}
			if (bibleDbUtil.isAvailableBible(adapter.getItem(i)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true for an available Bible when at least one app folder differs from the folder it
	 * currently uses.
	 */
	private boolean canByMovedBible(BibleInfo bibleInfo)
	{
		if (bibleDbUtil.isAvailableBible(bibleInfo))
		{
			for (AppFolder appFolder : AppFolder.getAppFolders(this))
			{
				if (appFolder.getPath().equals(bibleInfo.getDataFolderPath()) == false)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onBarMenuItemSelected(final BaseMenu.Item item)
	{
		Intent i;
		switch (item.getId())
		{
			case DOWNLOAD_BIBLE_ID:
				i = new Intent(this, LoadModuleActivity.class);
				startActivityForResult(i, ACTIVITY_DOWNLOAD_BIBLE);
				return true;
				
			case IMPORT_BIBLE_ID:
				i = new Intent(this, LoadActivity.class);
				startActivityForResult(i, ACTIVITY_IMPORT_BIBLE);
				return true;

			case PREFERENCES_ID:
				startActivity(new Intent(this, BiblePreferencesActivity.class));
				return true;
				
			case MOVE_ALL_ID:
				// Offers only folders that would receive at least one Bible. moveToAppFolder skips
				// Bibles already in the chosen folder and Bibles whose file does not exist.
				if (adapter == null || adapter.getCount() == 0)
				{
					return true;
				}
				final List<AppFolder> folders = new ArrayList<AppFolder>();
				List<String> items = new ArrayList<String>();
				for (AppFolder appFolder : AppFolder.getAppFolders(this))
				{
					if (containsBibleCanBeMoved(appFolder.getPath()))
					{
						folders.add(appFolder);
						items.add(ActivityUtilities.getStringForAppFolder(getResources(), appFolder));
					}
				}
				if (items.isEmpty())
				{
					return true;
				}
				new AlertDialog.Builder(this).setTitle(R.string.menu_move_all_to).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The index is bounds-checked against the folder list captured when the
						// dialog was built. The loop runs over the adapter as it is at click time.
						if (which >= 0 && which < folders.size() && adapter != null)
						{
							AppFolder folder = folders.get(which);
							for (int i = 0; i < adapter.getCount(); i++)
							{
								moveToAppFolder(adapter.getItem(i), folder);
							}
						}
					}
				}).show();
				return true;

			case DELETE_ALL_ID:
				showDialog(DIALOG_CONFIRM_DELETE_ALL);
				return true;

			default:
				return super.onBarMenuItemSelected(item);
		}
	}

	// -------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The context menu exists only in open mode. Unavailable Bibles get only Delete, because
		// managing, moving and editing need their file.
		if (mode != MODE_OPEN_BIBLE)
		{
			return;
		}
		BibleInfo actualBible = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (bibleDbUtil.isAvailableBible(actualBible))
		{
			menu.add(Menu.NONE, MANAGE_DATA_ID, 1, R.string.menu_manage_data);
			if (canByMovedBible(actualBible))
			{
				menu.add(Menu.NONE, MOVE_ID, 3, R.string.menu_move);
			}
			menu.add(Menu.NONE, EDIT_ID, 7, R.string.menu_edit);
		}
		menu.add(Menu.NONE, DELETE_ID, 9, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent i;
		// Falls back to the remembered menu info when the item carries none, and otherwise updates
		// it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null)
		{
			info = lastMenuInfo;
		} else
		{
			lastMenuInfo = info;
		}
		final BibleInfo actualBible = adapter.getItem(info.position);
		switch (item.getItemId())
		{
		case DELETE_ID:
			// Deletion waits for confirmation; the chosen Bible is kept in bibleToDelete for the
			// dialog listener and for the saved state.
			bibleToDelete = actualBible;
			showDialog(DIALOG_CONFIRM_DELETE);
			return true;

		case EDIT_ID:
			i = new Intent(this, EditBibleActivity.class);
			i.putExtra("key_id_edited_bible", actualBible.getId());
			startActivityForResult(i, ACTIVITY_EDIT_BIBLE);
			return true;
			
		case MANAGE_DATA_ID:
			i = new Intent(this, ManageBibleDataActivity.class);
			// ManageBibleDataActivity receives the Bible's database file path rather than its id.
			i.putExtra("key_bible_db_path", bibleDbUtil.getDbPath(actualBible));
			startActivityForResult(i, ACTIVITY_MANAGE_DATA);
			return true;
			
		case MOVE_ID:
			// Every folder except the Bible's current one is a valid target; the dialog is skipped
			// when no other folder exists.
			if (bibleDbUtil.isAvailableBible(actualBible))
			{
				final List<AppFolder> folders = new ArrayList<AppFolder>();
				List<String> items = new ArrayList<String>();
				for (AppFolder appFolder : AppFolder.getAppFolders(this))
				{
					if (appFolder.getPath().equals(actualBible.getDataFolderPath()) == false)
					{
						folders.add(appFolder);
						items.add(ActivityUtilities.getStringForAppFolder(getResources(), appFolder));
					}
				}
				if (items.isEmpty())
				{
					return true;
				}
				new AlertDialog.Builder(this).setTitle(R.string.menu_move_bible_to).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which >= 0 && which < folders.size())
						{
							moveToAppFolder(actualBible, folders.get(which));
						}
					}
				}).show();
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		DialogInterface.OnClickListener confirmOCL;
		DialogInterface.OnCancelListener cancelOCL;
		switch (id)
		{
			// On confirmation the steps run in this order: detach the navigator if this Bible is
			// open, drop it from the parallel Bibles, close its db helper before deleting the
			// file, delete the file, delete the DAO row, then close its tabs. A SQLException skips
			// the remaining steps, but the list is refreshed and bibleToDelete is cleared either
			// way.
			case DIALOG_CONFIRM_DELETE:
				confirmOCL = new DialogInterface.OnClickListener()
				{
	        public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								if (bibleToDelete != null)
								{
									try
									{
										BibleApplication application = ((BibleApplication) getApplication());
										if (bibleToDelete.getDbName().equalsIgnoreCase(openBibleName) == true)
										{
											application.getBibleNavigator().setNewBible(null);
										}
										if (application.getBibleNavigator().getParallelBibles().removePB(bibleToDelete.getId()))
										{
										  application.getBibleNavigator().changeState();
										}
										application.closeBibleDbHelper(bibleDbUtil.getDbPath(bibleToDelete));
										File file = new File(bibleDbUtil.getDbPath(bibleToDelete));
										file.delete();
										getHelper().getBibleInfoDao().delete(bibleToDelete);
										application.getBibleNavigator().tabManager.closeAllTabs(bibleToDelete.getDbName());
									}
									catch (SQLException e)
									{
										Toast.makeText(BibleListActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG)
												.show();
										Log.e("DB ERROR", e.getMessage(), e);
									}
									fill();
									bibleToDelete = null;
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								bibleToDelete = null;
								break;
						}
					}
				};
	
				cancelOCL = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						bibleToDelete = null;
					}
				};
				// The dialog is created once and reused. An empty message is set here so that
				// onPrepareDialog can put the Bible's name into it on each show.
				return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete).setMessage("")
						.setPositiveButton(R.string.alert_dialog_positive, confirmOCL).setNegativeButton(R.string.alert_dialog_negative, confirmOCL)
						.setCancelable(true).setOnCancelListener(cancelOCL).create();
				
			case DIALOG_CONFIRM_DELETE_ALL:
				confirmOCL = new DialogInterface.OnClickListener()
				{
	        public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								BibleApplication application = ((BibleApplication) getApplication());
								// Every Bible is closed and detached from the navigator before any
								// file is deleted.
								application.getBibleNavigator().setNewBible(null);
								application.getBibleNavigator().getParallelBibles().removePB(null);
								application.getBibleNavigator().changeState();
                application.closeAllBibleDbHelpers();
								// The list has to be read before the rows are deleted below,
								// because the file paths come from those rows.
								List<BibleInfo> bibles = getBibles();  // must be here
								for (BibleInfo bi : bibles)
								{
									File file = new File(bibleDbUtil.getDbPath(bi));
									file.delete();
								}
								try
								{
									// Removes every BibleInfo row. Tabs are closed only if this
									// succeeds.
									getHelper().getBibleInfoDao().deleteBuilder().delete();
									application.getBibleNavigator().tabManager.closeAllTabs();
								}
								catch (SQLException e)
								{
									Toast.makeText(BibleListActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG)
											.show();
									Log.e("DB ERROR", e.getMessage(), e);
								}
								fill();
								break;
						}
					}
				};
				// The negative button has no listener, so it only dismisses the dialog.
				return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_delete).setMessage(R.string.msg_delete_all_for_bibles)
						.setPositiveButton(R.string.alert_dialog_positive, confirmOCL)
						.setNegativeButton(R.string.alert_dialog_negative, null).setCancelable(true).create();
				
			case DIALOG_ACCEPT_TERMS_AND_CONDITIONS:
				// Accepting stores the flag under pref_key_accept_terms_and_conditions, so the
				// dialog is not shown again. Declining or cancelling finishes the activity, so the
				// list cannot be used until the terms are accepted.
				View layout = LayoutInflater.from(this).inflate(R.layout.terms_layout, null);
				
				DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences sharedPref = getSharedPreferences();
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean(getString(R.string.pref_key_accept_terms_and_conditions), true);
						editor.apply();
					}
				};
				
				DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				};
				
				return new AlertDialog.Builder(this).setIcon(new ShapeDrawable()).setTitle(R.string.title_terms_and_conditions).setView(layout).setPositiveButton(R.string.alert_dialog_accept, acceptListener)
						.setNegativeButton(R.string.alert_dialog_decline, declineListener).setOnCancelListener(cancelListener).setCancelable(true).create();
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every display of the reused delete dialog, so the message always names the
		// Bible currently pending deletion.
		if (id == DIALOG_CONFIRM_DELETE && bibleToDelete != null)
		{
			((AlertDialog) dialog).setMessage(getString(R.string.msg_delete_for_bible) + " \"" + bibleToDelete.getName() + "\"?");
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Moves a Bible's database file by copying it and then deleting the source. The move is
	 * skipped when the Bible is already in the target folder or its source file is missing. If the
	 * Bible is open, the navigator is detached first and the activity result is reset to a cancel.
	 * Each failure path removes the partial copy and reopens the Bible by name.
	 */
	private void moveToAppFolder(final BibleInfo bibleInfo, AppFolder to)
	{
		if (to.getPath().equals(bibleInfo.getDataFolderPath()))
		{
			return;
		}
		File fileFrom = new File(bibleDbUtil.getDbPath(bibleInfo));
		if (fileFrom.exists() == false)
		{
			return;
		}
		BibleApplication application = ((BibleApplication) getApplication());
		if (bibleInfo.getDbName().equalsIgnoreCase(openBibleName) == true)
		{
			application.getBibleNavigator().setNewBible(null);
			Intent result = new Intent();
			if (getIntent() != null)
			{
				result.putExtra(KEY_ON_CANCEL_EXIT_APP, getIntent().getBooleanExtra(KEY_ON_CANCEL_EXIT_APP, false));
			}
			setActivityResult(RESULT_CANCELED, result);
		}
		// The destination keeps the database name, for example "/target" + "/" + "name.db". Any
		// existing file there is deleted first, so the copy starts from nothing.
		File dest = new File(to.getPath() + File.separator + bibleInfo.getDbName());
		dest.delete();
		// Free space in the target folder is compared with the source file's size in bytes before
		// copying.
		if (to.getAvailableSpace() < fileFrom.length())
    {
      Toast.makeText(BibleListActivity.this, getResources().getString(R.string.msg_no_space_left), Toast.LENGTH_LONG).show();
      if (bibleInfo.getDbName().equalsIgnoreCase(openBibleName) == true)
      {
        application.getBibleNavigator().setNewBible(openBibleName);
      }
      return;
    }
    try
    {
      FileUtil.copyFile(fileFrom, dest);
    }
    catch (IOException e)
    {
      Toast.makeText(BibleListActivity.this, getResources().getString(R.string.cannot_start_operation), Toast.LENGTH_LONG).show();
      Log.e("COPY_FILE", e.getMessage(), e);
      dest.delete();
      if (bibleInfo.getDbName().equalsIgnoreCase(openBibleName) == true)
      {
        application.getBibleNavigator().setNewBible(openBibleName);
      }
      return;
    }
    try
    {
      // The row is updated by id. externalMemory becomes true for any folder type other than
      // SYSTEM_MEMORY. The in-memory BibleInfo is changed only after update() succeeds, so the
      // list and the database stay in step.
      UpdateBuilder<BibleInfo, Integer> ub = getHelper().getBibleInfoDao().updateBuilder();
      ub.updateColumnValue("externalMemory", AppFolder.Type.SYSTEM_MEMORY.equals(to.getType()) == false);
      ub.updateColumnValue("dataFolderPath", to.getPath());
      ub.where().idEq(bibleInfo.getId());
      ub.update();
      bibleInfo.setExternalMemory(AppFolder.Type.SYSTEM_MEMORY.equals(to.getType()) == false);
      bibleInfo.setDataFolderPath(to.getPath());
    }
    catch (SQLException e)
    {
      Toast.makeText(BibleListActivity.this, getResources().getString(R.string.database_error), Toast.LENGTH_LONG).show();
      Log.e("DB ERROR", e.getMessage(), e);
      dest.delete();
      if (bibleInfo.getDbName().equalsIgnoreCase(openBibleName) == true)
      {
        application.getBibleNavigator().setNewBible(openBibleName);
      }
      return;
    }
    
    // reopen PB or new Bible
    
    ((DbProvider) getApplication()).closeBibleDbHelper(fileFrom.getAbsolutePath());
    fileFrom.delete();
    
    adapter.notifyDataSetChanged();
    // Parallel Bibles are reloaded using the old absolute path, and a true return triggers
    // changeState. The open Bible is then reopened by name from its new folder.
    if (application.getBibleNavigator().getParallelBibles().reloadPB(fileFrom.getAbsolutePath(), true))
    {
      application.getBibleNavigator().changeState();
    }
    if (bibleInfo.getDbName().equalsIgnoreCase(openBibleName) == true)
    {
      application.getBibleNavigator().setNewBible(openBibleName);
    }
	}
	
	/**
	 * Every database access in this activity goes through the application's shared AppDbHelper,
	 * reached through the DbProvider interface.
	 */
	public AppDbHelper getHelper()
  {
    return ((DbProvider)getApplication()).getAppDbHelper();
  }

}
