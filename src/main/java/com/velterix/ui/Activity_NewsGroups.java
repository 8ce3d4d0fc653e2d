package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Adapter_Server;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;
import com.solo.pulldown.PullDownView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;

public class Activity_NewsGroups extends Activity implements PullDownView.OnPullDownListener,
		AdapterView.OnItemClickListener {
	// 触发刷新UI消息
	private static final int WHAT_DID_REFRESH = 1;
	/**
	 * These message codes let the worker threads report to mUIHandler, which runs on the UI
	 * thread.
	 */
	private static final int WHAT_UPDATE_PROGRESS = 2;
	private static final int WHAT_SYNC_START = 3;
	private static final int WHAT_SYNC_PROGRESS = 4;

	private ArrayAdapter<String> Adapter_Spinner;
	private List<String> List_Spinner = new ArrayList<String>();

	private Adapter_Server mAdapter_ListGroup; // 给ListView装配数据的Adapter
	private ListView LV_MyList; // ListView
	private PullDownView mPullDownView;
	private Spinner SP_Charset, SP_Select;
	TextView TV_Title;
	boolean Updating = false;
	private static boolean isFirst = true;

	private Long TimeInMillis_Start;
	
	private ProgressDialog xh_pDialog;

	private NewsService MyService = null;
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService = ((NewsService.MyBinder) service).getService();
			if (MyService != null) {
				// isFirst is static, so UI_Start and the theme check run once per process, not
				// once per activity instance.
				if (isFirst) {
					isFirst = false;
					MyService.UI_Start();
					// CheckTheme has already finished this activity and started a new one, so the
					// list is not built here.
					if (CheckTheme())
						return;
				}

				MyService.Update_ListServer();
				MyService.Update_Filter();

				mAdapter_ListGroup = new Adapter_Server(Activity_NewsGroups.this, R.layout.mlist_item_info,
						R.id.TV_Name, R.layout.mlist_item_news, R.id.TV_Name, R.id.TV_From, R.id.IV_State,
						R.id.TV_Info, R.id.TV_Date);
				mAdapter_ListGroup.UpdateList(MyService.List_Server, "");

				LV_MyList.setAdapter(mAdapter_ListGroup);
				ListServer_Refresh();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};

	/**
	 * 当用户选择服务器
	 */
	private AdapterView.OnItemSelectedListener SpinnerOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			MyService.Index_ServerSelected = position;
			ListMyGroup_Refresh();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before any view is inflated so that the layout picks it up.
		setTheme(Global.Theme_ID);
		Global.Theme_Exec();

		Global.mActivity_NewsGroups = this;

		// A window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_news_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setBackgroundResource(Global.ThemeIcon_ID);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Updating)
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				else {
					// The theme can only change by restarting the activity, so this is refused
					// while an update runs.
					Global.Theme_ID = Global.Theme_Swap(Global.Theme_ID, MyService.pref_Text_Size);
					finish();
					Intent i = new Intent(Activity_NewsGroups.this, Activity_NewsGroups.class);
					startActivity(i);
				}
			}
		});

		ImageButton IB_Update = (ImageButton) findViewById(R.id.IB_Function);
		IB_Update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Updating)
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				else
					Update_AllNews(false);
			}
		});

		ProgressBar PB_ProgressBar = (ProgressBar) findViewById(R.id.PB_ProgressBar);
		PB_ProgressBar.setVisibility(View.INVISIBLE);

		SP_Select = (Spinner) findViewById(R.id.SP_Select);
		SP_Select.setVisibility(View.INVISIBLE);
		Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, List_Spinner);
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Select.setAdapter(Adapter_Spinner);

		TV_Title = (TextView) findViewById(R.id.TV_Title);

		Button BT_Drop = (Button) findViewById(R.id.BT_Drop);
		BT_Drop.setVisibility(View.VISIBLE);
		BT_Drop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SP_Select.performClick();
			}
		});

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);

		LV_MyList = mPullDownView.getListView();
		LV_MyList.setOnItemClickListener(this);
		mPullDownView.setHideFooter();
		// Fetch-more is disabled here; onMore does nothing.
		mPullDownView.enableAutoFetchMore(false, 1);
		mPullDownView.setShowHeader();

		LV_MyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (Updating)
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				else {
					AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// List positions run one ahead of the adapter's node list, so one is
					// subtracted before the lookup. onItemClick does the same.
					int SelectedIndex = acm.position - 1;
					Object o = mAdapter_ListGroup.getItem(SelectedIndex);
					if (o.getClass().equals(GroupInfo.class)) {
						SelectedGroupInfo = (GroupInfo) o;
						menu.setHeaderIcon(android.R.drawable.ic_dialog_alert);
						menu.setHeaderTitle(SelectedGroupInfo.getGroupName());
						// Item ids 2 to 6 must match the cases in onContextItemSelected.
						menu.add(0, 2, 1, R.string.str_Charset);
						menu.add(0, 3, 2, R.string.str_MarkasRead);
						menu.add(0, 4, 3, R.string.str_MarkasUnread);
						menu.add(0, 5, 4, R.string.str_GroupReset);
						menu.add(0, 6, 5, R.string.str_Delete);
					}
				}
			}
		});

		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * 当前选择的 Group
	 */
	GroupInfo SelectedGroupInfo = null;

	private void GetAllCharSets(String defaultCharset) {
		List<String> List_Spinner = new ArrayList<String>();

		SP_Charset = (Spinner) findViewById(R.id.SP_Charset);
		ArrayAdapter<String> Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				List_Spinner);
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Charset.setAdapter(Adapter_Spinner);

		// 获取Java当前支持的字符集
		int index = 0;
		int sel = 0;
		String defaultCharsetName = "ISO-8859-1";
		try {
			// A name Java does not recognise throws here, and the default stays ISO-8859-1.
			defaultCharsetName = Charset.forName(defaultCharset).displayName();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

			Map<?, ?> charsets = Charset.availableCharsets();
			for (Iterator<?> iterator = charsets.values().iterator(); iterator.hasNext();) {
				Charset cs = (Charset) iterator.next();
				// Only registered charsets are listed. sel counts listed entries only, so it
				// matches the spinner position.
				if (cs.isRegistered()) {
					List_Spinner.add(cs.displayName());
					if (cs.displayName().equals(defaultCharsetName))
						sel = index;
					index++;
				}
			}
			SP_Charset.setSelection(sel);
			Adapter_Spinner.notifyDataSetChanged();

		SP_Charset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String charset = parent.getItemAtPosition(position).toString();
				// The listener is attached after the initial setSelection, and it writes to the
				// database only when the chosen name differs from the group's charset.
				// Re-selecting the current charset changes nothing.
				if (!charset.equals(SelectedGroupInfo.Charset)) {
					SelectedGroupInfo.Charset = parent.getItemAtPosition(position).toString();
					MyService.nntpUtils.mySQLData.UpdateCharset_Group(SelectedGroupInfo);
					mAdapter_ListGroup.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 2: {
			GetAllCharSets(SelectedGroupInfo.Charset);
			SP_Charset.performClick();
			break;
		}

		case 3: {
			MyService.nntpUtils.mySQLData.SetArticle_NotRead(SelectedGroupInfo, false);
			MyService.nntpUtils.mySQLData.GetCount_FromGroup(SelectedGroupInfo);
			break;
		}

		case 4: {
			MyService.nntpUtils.mySQLData.SetArticle_NotRead(SelectedGroupInfo, true);
			MyService.nntpUtils.mySQLData.GetCount_FromGroup(SelectedGroupInfo);
			break;
		}

		case 5: {
			MyService.nntpUtils.mySQLData.Reset_Group(SelectedGroupInfo);
			MyService.nntpUtils.mySQLData.GetCount_FromGroup(SelectedGroupInfo);
			break;
		}

		case 6: {
			MyService.RemoveFor_MyGroups(SelectedGroupInfo);
			// The group is removed from the service, from its server's list and from the adapter's
			// nodes, so that none of them still shows it.
			SelectedGroupInfo.get_Server().List_MyGroup.remove(SelectedGroupInfo);
			mAdapter_ListGroup.mTreeNodeList.remove(SelectedGroupInfo);
			break;
		}
		}
		mAdapter_ListGroup.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}

	private boolean CheckTheme() {
		int theme = Global.Theme_Swap(R.style.Theme_toLight_M, MyService.pref_Text_Size);
		int h = new Date().getHours();
		int m = new Date().getMinutes();
		// The end threshold is checked second, so when both the start and end times have passed,
		// the Theme_toLight_M choice wins. Before the start time the theme is the night one too.
		if (h > MyService.pref_Theme_H_Start
				|| (h == MyService.pref_Theme_H_Start && m >= MyService.pref_Theme_M_Start))
			theme = Global.Theme_Swap(R.style.Theme_toNight_M, MyService.pref_Text_Size);
		if (h > MyService.pref_Theme_H_End || (h == MyService.pref_Theme_H_End && m >= MyService.pref_Theme_M_End))
			theme = Global.Theme_Swap(R.style.Theme_toLight_M, MyService.pref_Text_Size);

		// A differing theme is stored globally and the activity restarts, because a theme only
		// takes effect from onCreate.
		if (Global.Theme_ID != theme) {
			Global.Theme_ID = theme;
			finish();
			Intent i = new Intent(Activity_NewsGroups.this, Activity_NewsGroups.class);
			startActivity(i);
			return true;
		}
		return false;
	}


	protected void onResume() {
		super.onResume();
		// The list is refreshed only once the service is bound and no update is running.
		if (MyService != null && Updating == false) {
			ListServer_Refresh();
		}
	}

	protected void onDestroy() {
		unbindService(conn);
		super.onDestroy();
	}

	/**
	 * 刷新 Spinner List
	 */
	private void ListServer_Refresh() {
		// The listener is detached while the spinner is rebuilt and reselected, so setSelection
		// does not run ListMyGroup_Refresh a second time. It is attached again only after the
		// refresh.
		SP_Select.setOnItemSelectedListener(null);

		List_Spinner.clear();
		for (ServerInfo s : MyService.List_Server)
			List_Spinner.add(s.Host);
		List_Spinner.add(getString(R.string.str_AllmyGroups));
		Adapter_Spinner.notifyDataSetChanged();

		// Only the trailing "all my groups" entry is present, so no server exists yet. The add
		// screen is opened with the index one past the last server, the same value the add-server
		// menu item uses.
		if (List_Spinner.size() == 1) {
			Intent intent = new Intent();
			MyService.Index_ServerSelected = MyService.List_Server.size();
			intent.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
			startActivity(intent);
		} else {
			if (MyService.Index_ServerSelected >= List_Spinner.size())
				MyService.Index_ServerSelected = List_Spinner.size() - 1;
			SP_Select.setSelection(MyService.Index_ServerSelected, true);
			ListMyGroup_Refresh();
			SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);
		}
	}

	private void ListMyGroup_Refresh() {
		String keyWord = SP_Select.getSelectedItem().toString();
		TV_Title.setText(keyWord);

		// Spinner entries are the server hosts followed by one extra entry. Any index at or past
		// the server count passes an empty keyword instead of that entry's label.
		if (MyService.Index_ServerSelected >= MyService.List_Server.size())
			keyWord = "";
		mAdapter_ListGroup.UpdateList(MyService.List_Server, keyWord);
		mAdapter_ListGroup.notifyDataSetChanged();
		mPullDownView.SetString_LastUpdateTime(getString(R.string.str_LastUpdate) + Global.getString_LocaleTime(mUpdateTime));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 3, 1, getString(R.string.str_Sync)).setIcon(R.drawable.ic_menu_save);
		menu.add(0, 2, 2, getString(R.string.str_FilterManager)).setIcon(android.R.drawable.ic_menu_crop);
		menu.add(0, 4, 3, getString(R.string.str_About)).setIcon(R.drawable.ic_menu_help);
		menu.add(0, 5, 4, getString(R.string.str_AddGroups)).setIcon(R.drawable.ic_menu_add);
		menu.add(0, 6, 5, getString(R.string.str_AddServer)).setIcon(R.drawable.ic_menu_adds);
		menu.add(0, 7, 6, getString(R.string.str_Settings)).setIcon(R.drawable.ic_menu_manage);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 2:
			intent = new Intent();
			intent.setClass(Activity_NewsGroups.this, Activity_FilterManager.class);
			startActivity(intent);
			break;

		case 3: {
			// On wifi the sync starts without asking. Otherwise the preference decides between a
			// confirm dialog and a refusal.
			if (MyService.isWifiConnent())
				Update_AllNews(true);
			else {
				if (MyService.pref_fetch_sync_enable_notwifi)
					new AlertDialog.Builder(this).setTitle(R.string.str_Sync)
							.setMessage(getString(R.string.str_Notwifi_SyncEnable))
							.setPositiveButton(R.string.str_OK, DownLoad_All)
							.setNegativeButton(R.string.str_Cancel, null).show();
				else {
					new AlertDialog.Builder(this).setTitle(R.string.str_Sync)
							.setMessage(getString(R.string.str_Notwifi_SyncDisable))
							.setPositiveButton(R.string.str_OK, null).show();
				}
			}
			break;
		}

		case 4:
			intent = new Intent();
			intent.setClass(Activity_NewsGroups.this, Activity_About.class);
			startActivity(intent);
			break;

		case 5:
			intent = new Intent();
			// Adding groups needs a real server, so the all-groups index falls back to the first
			// server.
			if (MyService.Index_ServerSelected >= MyService.List_Server.size())
				MyService.Index_ServerSelected = 0;
			intent.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
			startActivity(intent);
			break;

		case 6:
			intent = new Intent();
			// One past the last server is the value the add screen receives for a new server.
			MyService.Index_ServerSelected = MyService.List_Server.size();
			intent.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
			startActivity(intent);
			break;

		case 7:
			intent = new Intent();
			intent.setClass(Activity_NewsGroups.this, Activity_Settings.class);
			startActivity(intent);
			break;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {

	}

	/**
	 * 用户在非WIFI下确认同步时 开始同步
	 */
	DialogInterface.OnClickListener DownLoad_All = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Update_AllNews(true);
		}
	};

	/**
	 * 标记 线程运行时是否被取消
	 */
	private boolean isCancel = false;
	String mUpdateTime = " Unknown";

	/**
	 * 更新全部Group
	 * @param syncEn 是否同步
	 */
	private void Update_AllNews(final boolean syncEn) {
		if (Updating == false) {
			TimeInMillis_Start = new Date().getTime();
			Updating = true;
			isCancel = false;
			if (syncEn == true) {
				try {
					// If the last update was under 2 * 60 * 1000 = 120000 ms ago, the headline
					// fetch is skipped and article download starts at once. The initial " Unknown"
					// time fails to parse, and the exception falls through to a full fetch.
					Long last = Global.GetDate(mUpdateTime).getTime();
					Long now = new Date().getTime();
					Long diff = now - last;
					if (diff < 2 * 60 * 1000) {
						Sync_AllNews();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				xh_pDialog = new ProgressDialog(Activity_NewsGroups.this);
				xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				xh_pDialog.setIcon(R.drawable.icon);
				xh_pDialog.setIndeterminate(false);
				xh_pDialog.setProgress(0);
				xh_pDialog.setCancelable(true);
				xh_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isCancel = true;
						// Disconnecting is what interrupts a fetch that is blocked on the network;
						// the flag alone is only seen between groups.
						MyService.nntpUtils.NNTP_DisConnect();
					}
				});
				xh_pDialog.setMessage(getString(R.string.str_Fetching_Headline));
				xh_pDialog.setTitle(R.string.str_Syncing);
				xh_pDialog.show();
			}

			final int Article_MaxNum = MyService.pref_max_headline_fetch;
			mPullDownView.Show_Refreshing();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int index = 0;
						// index counts every node, including non-group nodes, so arg1 is a
						// node-list position rather than a group count.
						for (Object O : mAdapter_ListGroup.mTreeNodeList) {
							if (isCancel == true)
								break;
							if (O.getClass().equals(GroupInfo.class)) {
								GroupInfo g = (GroupInfo) O;
								MyService.SetGroup_Cur(g);
								boolean ret = MyService.nntpUtils.NNTPUpdate_NewsTree(Article_MaxNum, MyService.pref_del_article_days);
								if (ret == true) 
									MyService.nntpUtils.mySQLData.GetCount_FromGroup(g);
								// This is checked again after the fetch, so a group interrupted by
								// a cancel is not reported as a result.
								if (isCancel == true)
									break;
								
								Message msg = mUIHandler.obtainMessage(WHAT_UPDATE_PROGRESS);
								msg.arg1 = index;
								msg.arg2 = ret ? 1: 0;
								msg.obj = g;
								msg.sendToTarget();
								// After the loop this holds the update time of the last group
								// processed.
								mUpdateTime = g.mUpdateTime;
							}
							index++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mPullDownView.RefreshComplete(getString(R.string.str_LastUpdate)
							+ Global.getString_LocaleTime(mUpdateTime));
					Message msg;
					// The sync phase follows only a non-cancelled fetch. Otherwise
					// WHAT_DID_REFRESH clears Updating.
					if (syncEn == true && isCancel == false)
						msg = mUIHandler.obtainMessage(WHAT_SYNC_START);
					else
						msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
					msg.sendToTarget();
				}
			}).start();
		}
	}
	
	/**
	 * This is reached either from WHAT_SYNC_START or from the two-minute shortcut, both with
	 * Updating already true. Only its closing WHAT_DID_REFRESH clears it.
	 */
	private void Sync_AllNews() {
		xh_pDialog = new ProgressDialog(Activity_NewsGroups.this);
		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		xh_pDialog.setIcon(R.drawable.icon);
		xh_pDialog.setIndeterminate(false);
		xh_pDialog.setProgress(0);
		xh_pDialog.setCancelable(true);
		isCancel = false;
		xh_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
				MyService.nntpUtils.NNTP_DisConnect();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (Object O : mAdapter_ListGroup.mTreeNodeList) {
						if (isCancel == true)
							break;
						if (O.getClass().equals(GroupInfo.class)) {
							GroupInfo g = (GroupInfo) O;
							MyService.SetGroup_Cur(g);
							
							// Each group starts at progress 0 of 100 until its unread count is
							// known. The max then becomes that count.
							int i = 0;
							xh_pDialog.setMax(100);
							Message msg = mUIHandler.obtainMessage(WHAT_SYNC_PROGRESS);
							msg.obj = i;
							msg.sendToTarget();

							ArrayList<Article> ArticleList = MyService.nntpUtils.mySQLData
									.Select_ArticleNotRead_Group(g);
							if (ArticleList.size() > 0) {
								xh_pDialog.setMax(ArticleList.size());
								for (Article a : ArticleList) {
									// Already downloaded articles are not fetched again but still
									// advance the progress count.
									if (a.downLoaded == false)
										MyService.nntpUtils.NNTPUpdate_News(a);
									if (isCancel == true)
										break;
									msg = mUIHandler.obtainMessage(WHAT_SYNC_PROGRESS);
									msg.obj = ++i;
									msg.sendToTarget();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.sendToTarget();
			}
		}).start();
	}

	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_REFRESH:
				if (xh_pDialog != null)
					xh_pDialog.cancel();
				// Updating is released only here or by the Back key.
				Updating = false;
				break;

			case WHAT_SYNC_START:
				if (xh_pDialog != null)
					xh_pDialog.dismiss();
				Sync_AllNews();
				break;

			case WHAT_UPDATE_PROGRESS:
				GroupInfo gi = (GroupInfo)msg.obj;
				// arg2 carries whether the group fetch succeeded; a failure shows a toast naming
				// the group.
				if (msg.arg2 == 1) {
					mAdapter_ListGroup.notifyDataSetChanged();
					Global.showTextToast(getApplicationContext(), gi.getGroupName() + ":" + gi.Count_Notread);
				} else
					Global.showTextToast(getApplicationContext(), gi.getGroupName() + ":" + getString(R.string.str_Failure));
				break;

			case WHAT_SYNC_PROGRESS: {
				Integer i = (Integer) msg.obj;
				GroupInfo g = MyService.nntpUtils.gInfo;
				// The dialog is never shown in Sync_AllNews itself; the first progress message
				// makes it visible. The message names the group the service currently holds.
				xh_pDialog.setProgress(i);
				xh_pDialog.setMessage(g.getHost() + "\r\n\r\n" + g.getGroupName());
				xh_pDialog.setTitle(R.string.str_Syncing);
				xh_pDialog.show();
				break;
			}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Updating == true)
			Global.showTextToast(getApplicationContext(), R.string.str_Updating);
		else {
			int px = position - 1;
			Object O = mAdapter_ListGroup.mTreeNodeList.get(px);
			if (O.getClass().equals(GroupInfo.class)) {
				GroupInfo g = (GroupInfo) O;
				MyService.SetGroup_Cur(g);
				Intent intent = new Intent();
				intent.setClass(this, Activity_ThreadList.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh() {
		Update_AllNews(false);
	}

	@Override
	public void onMore() {

	}

	@Override
	public void onRefreshCancel() {
		// A pull-down cancel only matters while an update is running.
		if (Updating == true) {
			isCancel = true;
			MyService.nntpUtils.NNTP_DisConnect();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back during an update cancels it instead of leaving. Updating is cleared here at
			// once, before the worker thread stops.
			if (Updating == true) {
				Global.showTextToast(getApplicationContext(), getString(R.string.str_Cancel) + ":"
						+ getString(R.string.str_Update));
				isCancel = true;
				MyService.nntpUtils.NNTP_DisConnect();
				Updating = false;
			} else
				finish();
		}
		// Returning false for every key, Back included, leaves further handling to the system.
		return false;
	}
}
