/*
 * Shows the article list of the newsgroup that a bound NewsService currently holds. It refreshes
 * headlines from the server on worker threads and loads more rows from the service when the list
 * is pulled up. Everything waits for onServiceConnected, which reads the group and preferences,
 * then either starts a refresh or loads the list directly. The Updating flag is shared by the UI
 * thread and the worker threads: it blocks menus, clicks, refreshes and syncs while a fetch runs.
 * Workers report back through mUIHandler, which reloads the list and clears the flag. Menu choices
 * set ShowType and rebuild the service's shared List_BootArticles.
 */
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.solo.pulldown.PullDownView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;

/**
 * Acts as its own pull-down listener (refresh, more, cancel) and as the item-click listener of the
 * list view.
 */
public class Activity_ThreadList extends Activity implements PullDownView.OnPullDownListener, AdapterView.OnItemClickListener
{
	private PullDownView mPullDownView;
	private ListView LV_MyList;

	private Adapter_Object listItemAdapter;
	private NewsService MyService = null;
	boolean updateEnable = true;
	/**
	 * Set to true on the UI thread before a worker thread starts, and cleared only in the
	 * WHAT_DID_REFRESH branch of mUIHandler.
	 */
	boolean Updating = false;
	private boolean isFavorite = false;
	/**
	 * Copied from pref_max_headline_fetch once the service connects, and passed as the headline
	 * limit to NNTPUpdate_NewsTree.
	 */
	int Article_MaxNum;
	/**
	 * Holds one of the TYPE_ constants. The preference value is clamped to TYPE_ALL..TYPE_VIEWED,
	 * so TYPE_SEARCH is set only by the search dialog.
	 */
	int ShowType = Activity_ThreadList.TYPE_ALL;
	static final public int TYPE_ALL = 0;// 显示列表
	static final public int TYPE_NOTREAD = 1;
	static final public int TYPE_VIEWED = 2;
	static final public int TYPE_SEARCH = 3;

	/**
	 * A list position minus one, used as an index into List_BootArticles. It is written when the
	 * context menu is built and read when an item of that menu is chosen.
	 */
	private int SelectedIndex;
	private GroupInfo groupInfo;
	/**
	 * Message codes handled by mUIHandler: refresh or sync finished, more rows loaded, and sync
	 * progress.
	 */
	private final static int WHAT_DID_REFRESH = 1;
	private final static int WHAT_DID_MORE = 2;
	private final static int WHAT_UPDATE_PROGRESS = 3;
	TextView TV_Title;
	ProgressDialog xh_pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is set before the content view, because views inflated later take their
		// styling from it.
		this.setTheme(Global.Theme_ID);
		// 设置界面总对象
		Global.mActivity_ThreadList = this;
		// Window features must be requested before setContentView, or Android throws; the custom
		// title layout is installed right after.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_news_list);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		TV_Title = (TextView) findViewById(R.id.TV_Title);
		TV_Title.setBackgroundDrawable(null);
		ImageButton IB_Update = (ImageButton) this.findViewById(R.id.IB_Function);
		IB_Update.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 开始刷新数据
				onRefresh();
			}
		});
		ImageButton IB_LogoImg = (ImageButton) this.findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// 加载列表视图
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		LV_MyList = mPullDownView.getListView();
		LV_MyList.setOnItemClickListener(this);
		listItemAdapter = new Adapter_Object(this, R.layout.mlist_item_news, // ListItem的XML实现
				R.id.TV_Name, R.id.TV_From, R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
		LV_MyList.setAdapter(listItemAdapter);
		mPullDownView.setShowFooter();
		mPullDownView.setShowHeader();

		// 设置右键菜单
		LV_MyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (Updating)
				{
					Toast.makeText(Activity_ThreadList.this, R.string.str_Updating, Toast.LENGTH_SHORT).show();
					return;
				}

				// 获取选中条目
				AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// List positions are shifted by one from List_BootArticles, so position 1 maps to
				// article 0.
				SelectedIndex = acm.position - 1;
				Article a = MyService.List_BootArticles.get(SelectedIndex);
				menu.setHeaderIcon(android.R.drawable.ic_dialog_info);
				String s = a.getSubject();
				// Subjects longer than 12 characters are cut to their first 10 plus "...". For
				// example, a 15-character subject shows as 13 characters, while subjects of 11 or
				// 12 characters stay whole.
				if (s.length() > 12)
					s = s.substring(0, 10) + "...";
				menu.setHeaderTitle(s);
				// When isFavorite is set, only Delete is offered.
				if (!isFavorite)
				{
					menu.add(0, Menu.FIRST + 2, 2, R.string.str_MarkasRead);
					menu.add(0, Menu.FIRST + 3, 3, R.string.str_MarkasUnread);
					menu.add(0, Menu.FIRST + 4, 4, R.string.str_Watch);
				}
				menu.add(0, Menu.FIRST + 6, 6, R.string.str_Delete);
			}
		});

		// 连接服务
		if (MyService == null)
		{
			// The service is found by its action, limited to this package. Nothing that uses
			// MyService runs until the conn callback fires.
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ids match those added in the context menu listener, and the article is taken
		// from the index saved when that menu was built.
		Article a = this.MyService.List_BootArticles.get(this.SelectedIndex);
		if (a != null)
		{
			switch (item.getItemId())
			{
			case Menu.FIRST + 2:// 标轻已读
				this.MyService.nntpUtils.mySQLData.SetArticle_NotRead(a, false);
				a.isNotRead = false;
				a.Count_Notread = 0;
				break;
			case Menu.FIRST + 3:// 标为未读
				this.MyService.nntpUtils.mySQLData.SetArticle_NotRead(a, true);
				a.isNotRead = true;
				// Marking a thread unread sets its unread count back to its total of sub-articles.
				a.Count_Notread = a.Count_Sub;
				break;
			case Menu.FIRST + 4:// 收藏
				a.isWatch = !a.isWatch;
				this.MyService.nntpUtils.mySQLData.UpdateArticle(a);
				break;
			case Menu.FIRST + 6:// 删除消息
				ArrayList<Article> tmpList = new ArrayList<Article>();
				tmpList.add(a);
				this.MyService.nntpUtils.mySQLData.Delete_Article(tmpList);
				// The row is removed from both the database and the in-memory list, so the adapter
				// refresh below drops it at once.
				this.MyService.List_BootArticles.remove(this.SelectedIndex);
				break;
			}
			this.listItemAdapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		// The binding made in onCreate is released and the global pointer is cleared, so nothing
		// keeps using this activity after it is destroyed.
		this.unbindService(this.conn);
		Global.mActivity_ThreadList = null;
		super.onDestroy();
	}

	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// 取回对象
			Activity_ThreadList.this.MyService = ((NewsService.MyBinder) service).getService();
			if (Activity_ThreadList.this.MyService == null)
				return;
			groupInfo = Activity_ThreadList.this.MyService.nntpUtils.gInfo;
			// With no current group the list has nothing to show, so control passes to the
			// subscription screen and this activity closes.
			if (groupInfo == null) // 如果消息组都没有，则跳转到订阅界面
			{
				Intent i = new Intent(Activity_ThreadList.this, Activity_NewsGroups.class);
				startActivity(i);
				finish();
			} else
			{
				// 初始化文章列表视图
				TV_Title.setText(groupInfo.getGroupName());
				mPullDownView.SetString_LastUpdateTime(getResources().getString(R.string.str_LastUpdate) + Global.getString_LocaleTime(groupInfo.mUpdateTime));
				listItemAdapter.SetList_Article(Activity_ThreadList.this.MyService.List_BootArticles, groupInfo.get_Server().Charset);
				Article_MaxNum = Activity_ThreadList.this.MyService.pref_max_headline_fetch;

				// 更新新闻数据
				boolean UpdateEnable = true;
				try
				{
					// For example, if the last update was 90 s ago, diff is 90000, which is below
					// 120000, so no automatic refresh runs unless the group has no articles. If
					// the stored time cannot be parsed, the catch leaves UpdateEnable true.
					Long last = Global.GetDate(groupInfo.mUpdateTime).getTime();
					Long now = new Date().getTime();
					Long diff = now - last;
					if (diff < 120000L) // 1000*60*2,2分钟
						UpdateEnable = false;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// Stays true when no refresh is started, so the list loads directly below. When a
				// refresh does start, the WHAT_DID_REFRESH handler reloads the list instead.
				boolean WasUpdate = true;
				// The else belongs to the Wi-Fi test. On Wi-Fi a refresh always starts; off Wi-Fi
				// it starts only when pref_fetch_headline_enable_notwifi allows it.
				if (UpdateEnable || (groupInfo.Count_Sub == 0))
					if (!MyService.isWifiConnent())
					{
						if (MyService.pref_fetch_headline_enable_notwifi)
						{
							// 非wifi状态下可以下载标题
							WasUpdate = false;
							// 开始刷新数据
							onRefresh();
						}
					} else
					{
						WasUpdate = false;
						// 开始刷新数据
						onRefresh();
					}
				// 载入数据
				ShowType = MyService.pref_article_list_default;
				if (ShowType < TYPE_ALL) ShowType = TYPE_ALL;
				if (ShowType > TYPE_VIEWED) ShowType = TYPE_VIEWED;
				if (WasUpdate)
					ReLoad_NewsList();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			MyService = null;
		}
	};
	boolean isFirst = true;

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there.
	 * Worker threads touch the views only through it.
	 */
	private Handler mUIHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case WHAT_DID_REFRESH:
				// onRefresh sends a Boolean result, and Sync_AllNews sends none. Only an explicit
				// false shows the connection-failure toast.
				if (msg.obj != null)
				{
					if (!((Boolean) msg.obj).booleanValue())
						Toast.makeText(Activity_ThreadList.this, R.string.str_ConnentFail, Toast.LENGTH_SHORT).show();
				}
				listItemAdapter.notifyDataSetChanged();
				// The progress dialog exists only after a sync has been started.
				if (xh_pDialog != null)
					if (xh_pDialog.isShowing())
						xh_pDialog.cancel();
				ReLoad_NewsList();
				Updating = false;
				break;
			case WHAT_DID_MORE:
				listItemAdapter.notifyDataSetChanged();
				Long TimeInMillis_End = Calendar.getInstance().getTimeInMillis();
				Toast.makeText(Activity_ThreadList.this, String.valueOf(TimeInMillis_End - TimeInMillis_Start), Toast.LENGTH_SHORT).show();
				break;
			// Each message sets the progress to the count of processed articles; the first one,
			// with 0, is what first shows the dialog.
			case WHAT_UPDATE_PROGRESS:
				Integer i = (Integer) msg.obj;
				xh_pDialog.setProgress(i);
				xh_pDialog.setMessage(new StringBuilder().append(groupInfo.getHost()).append("\r\n\r\n").append(groupInfo.getGroupName()).toString());
				xh_pDialog.setTitle(R.string.str_Syncing);
				xh_pDialog.show();
				break;
			}
		};
	};
	Long TimeInMillis_Start;
	/**
	 * Positive button of the confirmation shown when a sync is asked for without Wi-Fi.
	 */
	DialogInterface.OnClickListener DownLoad_All = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface arg0, int arg1)
		{
			Sync_AllNews();
		}
	};

	/**
	 * 重载列表
	 */
	private void ReLoad_NewsList()
	{
		// The index and the shared list are reset first, so Load_NewsList fills them again from
		// the first page of the current ShowType. The footer is then told whether the rows fill
		// the screen.
		MyService.Index_BootArticles = 0;
		MyService.List_BootArticles.clear();
		MyService.Load_NewsList(ShowType);
		listItemAdapter.notifyDataSetChanged();
		mPullDownView.setShowFooter();
		mPullDownView.notifyDidMore(mPullDownView.isFillScreenItem());
	}

	/**
	 * 从消息界面返回后，刷新列表
	 */
	protected void onResume()
	{
		// On first start onResume runs before the service connects, so both are checked.
		if ((MyService != null) && (listItemAdapter != null))
		{
			// 恢复当前消息组
			MyService.nntpUtils.gInfo = groupInfo;
			// 刷新数据
			listItemAdapter.notifyDataSetChanged();
			// Index_BootArticles was set by onItemClick, so returning from the message view
			// scrolls back to the article that was opened.
			LV_MyList.setSelection(MyService.Index_BootArticles); // 设置列表位置
		}
		super.onResume();
	}

	/**
	 * 退出时按设置标注为已读，并更新组计数.
	 */
	public void finish()
	{
		// When the preference is set, all articles of the group are marked read before the group
		// counts are recomputed. Before the service binds, or without a group, there is none.
		if (MyService != null && groupInfo != null)
		{
			if (MyService.pref_readed_with_exit)
				MyService.nntpUtils.mySQLData.SetArticle_NotRead(groupInfo, false);
			// The group's counts are recomputed after any mark-as-read, so they include it.
			this.MyService.nntpUtils.mySQLData.GetCount_FromGroup(groupInfo);
		}
		super.finish();
	}

	/**
	 * 同步最近消息
	 */
	private void Sync_AllNews()
	{
		// A refresh still running holds the connection: no sync starts until it has ended.
		if (Updating)
		{
			Toast.makeText(this, R.string.str_Updating, Toast.LENGTH_SHORT).show();
			return;
		}
		// A new dialog is built for each sync. It cannot be cancelled by the user, so it closes
		// only when WHAT_DID_REFRESH arrives.
		xh_pDialog = new ProgressDialog(this);
		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		xh_pDialog.setIcon(R.drawable.icon);
		xh_pDialog.setIndeterminate(false);
		xh_pDialog.setProgress(100);
		xh_pDialog.setCancelable(false);
		Updating = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				// Counts every article handled, including ones already downloaded, so the progress
				// reaches the size of the unread list.
				int i = 0;
				Message msg = mUIHandler.obtainMessage(WHAT_UPDATE_PROGRESS);
				msg.obj = i;
				msg.sendToTarget();
				// Headlines are updated first, so the unread list queried next includes newly
				// fetched articles.
				MyService.nntpUtils.NNTPUpdate_NewsTree(Article_MaxNum, MyService.pref_del_article_days);
				ArrayList<Article> ArticleList = MyService.nntpUtils.mySQLData.Select_ArticleNotRead_Group(groupInfo);
				xh_pDialog.setMax(ArticleList.size());
				for (Article a : ArticleList)
				{
					if (!a.downLoaded)
					{
						MyService.nntpUtils.NNTPUpdate_News(a);
					}
					msg = mUIHandler.obtainMessage(WHAT_UPDATE_PROGRESS);
					msg.obj = ++i;
					msg.sendToTarget();
				}
				// Sent without a result object, so the handler shows no failure toast after a
				// sync.
				mUIHandler.obtainMessage(WHAT_DID_REFRESH).sendToTarget();
			}
		}).start();

	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> arg0, android.view.View v, int index, long arg3)
	{
		try
		{
			if (Updating)
			{
				Toast.makeText(this, R.string.str_Updating, Toast.LENGTH_SHORT).show();
				return;
			}
			// Same one-row shift as in the context menu; the message view reads the article from
			// Index_BootArticles.
			index -= 1;
			MyService.Index_BootArticles = index;
			Intent intent = new Intent();
			intent.setClass(this, Activity_MessageView.class);
			startActivity(intent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh()
	{
		// A request made while another fetch runs is ignored.
		if (!Updating)
		{
			// 从头开始显示列表
			LV_MyList.setSelection(0);
			mPullDownView.Show_Refreshing();
			Updating = true;
			new Thread(new Runnable()
			{
				public void run()
				{
					boolean ret = MyService.nntpUtils.NNTPUpdate_NewsTree(Article_MaxNum, MyService.pref_del_article_days);
					// The header text is built after the update, so it shows the group's new
					// update time.
					mPullDownView.RefreshComplete(getResources().getString(R.string.str_LastUpdate) + Global.getString_LocaleTime(groupInfo.mUpdateTime));// 恢复头部显示
					Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
					msg.obj = ret;
					msg.sendToTarget();
				}
			}).start();
		}
	}

	@Override
	public void onMore()
	{
		// Appends the next page for the current ShowType to the shared list, and its result tells
		// the footer whether more rows remain.
		boolean MoreEn = MyService.Load_NewsList(ShowType);
		listItemAdapter.notifyDataSetChanged();
		mPullDownView.notifyDidMore(MoreEn);
	}

	@Override
	public void onRefreshCancel()
	{
		// The NNTP connection is dropped only while a refresh runs.
		if (Updating)
			MyService.nntpUtils.NNTP_DisConnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item ids 1 to 6 are handled in onOptionsItemSelected.
		menu.add(0, Menu.FIRST + 1, 1, R.string.str_Search).setIcon(android.R.drawable.ic_menu_search);

		menu.add(0, Menu.FIRST + 2, 2, R.string.str_Sync).setIcon(R.drawable.ic_menu_save);
		menu.add(0, Menu.FIRST + 3, 3, R.string.str_NewArticle).setIcon(R.drawable.ic_menu_write);
		menu.add(0, Menu.FIRST + 4, 4, R.string.str_ViewNotRead).setIcon(R.drawable.ic_menu_new);
		menu.add(0, Menu.FIRST + 5, 5, R.string.str_ViewAll).setIcon(R.drawable.ic_menu_all);
		menu.add(0, Menu.FIRST + 6, 6, R.string.str_ViewWatch).setIcon(android.R.drawable.ic_menu_view);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())// 根据id确定是哪个菜单项
		{
		case Menu.FIRST + 1:
			final CheckBox CB_FilterSubject, CB_FilterFrom;
			final EditText ET_FilterSubject, ET_FilterFrom;
			// 加载局部窗口视图
			LayoutInflater inflater = getLayoutInflater();
			// The filter layout is inflated fresh each time, and its checkboxes show or hide the
			// matching text fields.
			View layout = inflater.inflate(R.layout.layout_filter, (ViewGroup) findViewById(R.id.LL_Filter));
			final LinearLayout LL_FilterSubject = (LinearLayout) layout.findViewById(R.id.LL_FilterSubject);
			final LinearLayout LL_FilterFrom = (LinearLayout) layout.findViewById(R.id.LL_FilterFrom);
			ET_FilterSubject = (EditText) layout.findViewById(R.id.ET_FilterSubject);
			ET_FilterFrom = (EditText) layout.findViewById(R.id.ET_FilterFrom);
			CB_FilterSubject = (CheckBox) layout.findViewById(R.id.CB_FilterSubject);
			CB_FilterSubject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
				{
					if (isChecked)
						LL_FilterSubject.setVisibility(View.VISIBLE);
					else
						LL_FilterSubject.setVisibility(View.GONE);
				}
			});
			CB_FilterFrom = (CheckBox) layout.findViewById(R.id.CB_FilterFrom);
			CB_FilterFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
				{
					if (isChecked)
						LL_FilterFrom.setVisibility(View.VISIBLE);
					else
						LL_FilterFrom.setVisibility(View.GONE);
				}
			});
			new AlertDialog.Builder(this).setTitle(R.string.str_Search)
					// 标题
					.setView(layout).setNegativeButton(R.string.str_Cancel, null)
					.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// A filter whose box is unchecked stays null when it is passed to
							// Load_NewsList.
							String subject = null;
							String from = null;

							if (CB_FilterSubject.isChecked())
							{
								subject = ET_FilterSubject.getText().toString();
								// The entered text is passed through Global.ReEncode2 with the
								// server charset and ISO-8859-1 before it is used in the search.
								subject = Global.ReEncode2(subject, groupInfo.get_Server().Charset, "ISO-8859-1");
							}
							if (CB_FilterFrom.isChecked())
							{
								from = ET_FilterFrom.getText().toString();
								from = Global.ReEncode2(from, groupInfo.get_Server().Charset, "ISO-8859-1");
							}
							// Resets the list the same way as ReLoad_NewsList, but fills it
							// through the subject/from overload of Load_NewsList.
							ShowType = Activity_ThreadList.TYPE_SEARCH;
							MyService.Index_BootArticles = 0;
							MyService.List_BootArticles.clear();
							MyService.Load_NewsList(subject, from);
							listItemAdapter.notifyDataSetChanged();
							mPullDownView.setShowFooter();
							mPullDownView.notifyDidMore(mPullDownView.isFillScreenItem());
						}
					}).show();
			break;
		case Menu.FIRST + 2:
			// On Wi-Fi the sync starts at once. Off Wi-Fi it needs confirmation when
			// pref_fetch_sync_enable_notwifi allows it, and otherwise only a notice is shown.
			if (MyService.isWifiConnent())
				Sync_AllNews();
			else if (MyService.pref_fetch_sync_enable_notwifi)
				new AlertDialog.Builder(Activity_ThreadList.this).setTitle(R.string.str_Sync).setMessage(getResources().getString(R.string.str_Notwifi_SyncEnable)).setPositiveButton(R.string.str_OK, DownLoad_All)
						.setNegativeButton(R.string.str_Cancel, null).show();

			else
				new AlertDialog.Builder(Activity_ThreadList.this).setTitle(R.string.str_Sync).setMessage(getResources().getString(R.string.str_Notwifi_SyncDisable)).setPositiveButton(R.string.str_OK, null).show();
			break;
		case Menu.FIRST + 3:
			Intent intent = new Intent();
			intent.setClass(this, Activity_Post.class);
			startActivity(intent);
			break;
		case Menu.FIRST + 4:
			ShowType = Activity_ThreadList.TYPE_NOTREAD;
			ReLoad_NewsList();
			break;
		case Menu.FIRST + 5:
			ShowType = Activity_ThreadList.TYPE_ALL;
			ReLoad_NewsList();
			break;
		case Menu.FIRST + 6:
			ShowType = Activity_ThreadList.TYPE_VIEWED;
			ReLoad_NewsList();
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}
}
