/*
 * Bound service that every screen reaches through MyBinder to share one state: the database helper
 * and the current group inside nntpUtils, the server list, the paged thread list, string templates
 * and the parsed settings. onCreate builds the database helper, writes default settings, reads
 * them, loads templates and the version code, then reads servers and filters from the database.
 * Screens call Update_Settings, Update_ListServer and Update_Filter again after changing data.
 * SetGroup_Cur must be called before Load_NewsList, since paging and search read the group from
 * nntpUtils.gInfo. List_BootArticles is filled in place, never replaced, so an adapter holding it
 * sees every page appended.
 */
package com.velterix.ui;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.GBK2BIG5;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;

/**
 * 后台服务: holds the data the screens share (database, servers, the open thread list) and the
 * settings. Every screen binds it with the action "VelteRix.NewsReader".
 */
public class NewsService extends Service {
	// 主题帖列表每页条数
	private final static int PageSize = 50;

	/**
	 * nntpUtils carries the database helper, the current group and the filter list, all of which
	 * this service sets.
	 */
	public NNTPUtils nntpUtils;

	public ArrayList<ServerInfo> List_Server = new ArrayList<ServerInfo>();
	public int Index_ServerSelected = 0;
	// One list object for the service's life; the thread list adapter holds it.
	public ArrayList<Article> List_BootArticles = new ArrayList<Article>();
	public int Index_BootArticles = 0;
	/**
	 * Remembered so the no-argument Load_NewsList continues with the same type. After a search it
	 * is TYPE_SEARCH, so a further page call returns false.
	 */
	private int ShowType = Activity_ThreadList.TYPE_ALL;

	public ServerInfo Cur_ServerInfo = null;
	public NewsFilter Cur_NewsFilter = null;
	public Article aTmp = null;
	public File ExternalCacheDir;

	/**
	 * These are read once in onCreate from string resources.
	 */
	public String strFormat_Att, strFormat_ReplyLong, strFormat_Hide, strFormat_SizeTooBig, strFormat_LoadFail;
	/**
	 * The HTML templates stay null when an asset cannot be read.
	 */
	public String strFormat_Html, strFormat_Article;
	/**
	 * This stays 0 when the package lookup fails.
	 */
	public int myVersionCode = 0;

	// 设置
	public int pref_max_headline_fetch;
	public int pref_del_article_days;
	public int pref_del_buffer_days;
	public int pref_article_list_default;
	public int pref_article_show_mode;
	public int pref_ReplyMode;
	public int pref_Text_Size;
	public int pref_fetch_article_size_notwifi;
	/**
	 * The theme times keep their previous values whenever the stored setting does not split into
	 * four parts.
	 */
	public int pref_Theme_H_Start, pref_Theme_M_Start, pref_Theme_H_End, pref_Theme_M_End;
	public boolean pref_fetch_headline_enable_notwifi;
	public boolean pref_fetch_sync_enable_notwifi;
	public boolean pref_readed_with_exit;
	public boolean pref_HideMoreQuotedText;
	public boolean pref_SmartMergeLines;
	public boolean pref_AnimationEnable;
	public boolean pref_NavigationButtonEnable;
	public boolean pref_TouchNavigationEnable;
	public boolean pref_Traditional2Simplified;
	public boolean pref_XNoArchiveEnable;

	/**
	 * Local binder: a client casts the IBinder it receives to MyBinder and calls getService to get
	 * this same instance, which works only inside the app's process.
	 */
	public class MyBinder extends Binder {
		public NewsService getService() {
			return NewsService.this;
		}
	}

	/**
	 * One binder object is returned to every bind.
	 */
	private final MyBinder myBinder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nntpUtils = new NNTPUtils();
		// The database file is "NewsReader.db" at schema version 1.
		nntpUtils.mySQLData = new DatabaseHelper(this, "NewsReader.db", null, 1);

		// Defaults come only from settings.xml; false leaves values the user has set.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// Settings are read only after the defaults are written, so on a fresh install the first
		// read sees the defaults rather than empty values. The return value is ignored here.
		Update_Settings();

		strFormat_Att = getString(R.string.strFormat_Att);
		strFormat_ReplyLong = getString(R.string.strFormat_ReplyLong);
		strFormat_Hide = getString(R.string.strFormat_Hide);
		strFormat_SizeTooBig = getString(R.string.strFormat_SizeTooBig);
		strFormat_LoadFail = getString(R.string.strFormat_LoadFail);
		try {
			// Each asset failure is only logged, leaving the later templates unread.
			strFormat_Html = Global.GetString(getAssets().open("news.html"));
			strFormat_Article = Global.GetString(getAssets().open("article.html"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			myVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getExternalCacheDir can return null when shared storage is not available.
		ExternalCacheDir = getExternalCacheDir();

		Update_ListServer();
		Update_Filter();
	}

	/**
	 * Runs once, when the first screen binds: article files under the work directory and cached
	 * attachments not changed for pref_del_buffer_days days are deleted.
	 */
	public void UI_Start() {
		// A single timestamp serves both deletes, so they use the same cutoff.
		Long now = new Date().getTime();
		Global.DeleteFile(Global.GetDir_Work(), pref_del_buffer_days, now);
		Global.DeleteFile(ExternalCacheDir, pref_del_buffer_days, now);
	}

	// 重新读取服务器及其订阅的组
	public void Update_ListServer() {
		// Clearing and refilling keeps the same list object, so anything holding List_Server sees
		// the new contents.
		List_Server.clear();
		List_Server.addAll(nntpUtils.mySQLData.Select_Host(null));
	}

	// 重新读取过滤器
	public void Update_Filter() {
		// Unlike the server list, this replaces the list object held by nntpUtils.
		nntpUtils.List_NewsFilter = nntpUtils.mySQLData.Select_Filter();
	}

	// 设置当前组
	public void SetGroup_Cur(GroupInfo g) {
		nntpUtils.gInfo = g;
	}

	// 订阅组
	public void AddTo_MyGroups(GroupInfo g) {
		// As DatabaseHelper.GetGroupInfo does for stored groups, a group without a charset takes
		// its server's.
		if (g.Charset == null || g.Charset.length() < 2)
			g.Charset = g.get_Server().Charset;
		nntpUtils.mySQLData.insert_Group(g);
		// The in-memory list of the server is kept in step with the database without a reload.
		g.get_Server().List_MyGroup.add(g);
	}

	// 取消订阅组
	public void RemoveFor_MyGroups(GroupInfo g) {
		nntpUtils.mySQLData.RemoveFor_MyGroups(g);
		g.get_Server().List_MyGroup.remove(g);
	}

	/**
	 * Appends the next PageSize of the current group's threads to List_BootArticles. They start
	 * at the list's size, as a deleted thread leaves the list and the database alike, so they
	 * are read from the page that holds that position and the one after it. Returns whether a
	 * further page may exist, that is whether a full page came back. A search has no pages.
	 */
	public boolean Load_NewsList(int showType) {
		ShowType = showType;
		if (showType == Activity_ThreadList.TYPE_SEARCH)
			return false;
		// Example: with 70 threads held, page is 1 and skip is 20. Pages 1 and 2, which are rows
		// 50 to 149, are read, and the sublist from 20 to 70 of those appends rows 70 to 119.
		int page = List_BootArticles.size() / PageSize, skip = List_BootArticles.size() % PageSize;
		ArrayList<Article> list = nntpUtils.mySQLData.Select_ArticleBoot(nntpUtils.gInfo, showType, page, PageSize);
		if (skip > 0)
			list.addAll(nntpUtils.mySQLData.Select_ArticleBoot(nntpUtils.gInfo, showType, page + 1, PageSize));
		// Math.min guards a short result: if only 35 rows come back with skip 20, just 15 are
		// appended.
		List<Article> next = list.subList(Math.min(skip, list.size()), Math.min(skip + PageSize, list.size()));
		List_BootArticles.addAll(next);
		// An exactly full last page returns true; the next call then appends nothing and returns
		// false. With 101 threads the calls return true, true and false.
		return next.size() == PageSize;
	}

	// 按上次的类型载入下一页
	public boolean Load_NewsList() {
		return Load_NewsList(ShowType);
	}

	// 搜索: the list gets every match at once, so there is no further page.
	public boolean Load_NewsList(String subject, String from) {
		ShowType = Activity_ThreadList.TYPE_SEARCH;
		List_BootArticles.clear();
		// A search ignores any show type and replaces the whole list rather than appending.
		List_BootArticles.addAll(nntpUtils.mySQLData.Select_ArticleBySearch(nntpUtils.gInfo, subject, from));
		return false;
	}

	// 是否为wifi连接
	public boolean isWifiConnent() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no network, which counts as not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	// 繁体转简体 (按设置)
	public String GetLocalString(String s) {
		if (pref_Traditional2Simplified)
			return GBK2BIG5.toSimplified(s);
		return s;
	}

	/**
	 * Reads the settings. Returns false when the text size changed from the one held before, so
	 * the screens have to be restarted in the new theme.
	 */
	public boolean Update_Settings() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When called from onCreate the old value is 0, since nothing has been read yet.
		int oldText_Size = pref_Text_Size;

		pref_max_headline_fetch = GetPref_Int(sp, R.string.pref_max_headline_fetch);
		pref_del_article_days = GetPref_Int(sp, R.string.pref_del_article_days);
		pref_del_buffer_days = GetPref_Int(sp, R.string.pref_del_buffer_days);
		pref_article_list_default = GetPref_Int(sp, R.string.pref_article_list_default);
		pref_article_show_mode = GetPref_Int(sp, R.string.pref_article_show_mode);
		pref_ReplyMode = GetPref_Int(sp, R.string.pref_ReplyMode);
		pref_Text_Size = GetPref_Int(sp, R.string.pref_TextSize);
		pref_fetch_article_size_notwifi = GetPref_Int(sp, R.string.pref_fetch_article_size_notwifi);

		// "HH:MM-HH:MM": the day theme from the first time, the night theme from the second.
		String[] t = sp.getString(getString(R.string.pref_Theme), "").split("[:-]");
		if (t.length == 4) {
			pref_Theme_H_Start = Global.GetInteger(t[0].trim());
			pref_Theme_M_Start = Global.GetInteger(t[1].trim());
			pref_Theme_H_End = Global.GetInteger(t[2].trim());
			pref_Theme_M_End = Global.GetInteger(t[3].trim());
		}

		pref_fetch_headline_enable_notwifi = GetPref_Boolean(sp, R.string.pref_fetch_headline_enable_notwifi);
		pref_fetch_sync_enable_notwifi = GetPref_Boolean(sp, R.string.pref_fetch_sync_enable_notwifi);
		pref_readed_with_exit = GetPref_Boolean(sp, R.string.pref_readed_with_exit);
		pref_HideMoreQuotedText = GetPref_Boolean(sp, R.string.pref_HideMoreQuotedText);
		pref_SmartMergeLines = GetPref_Boolean(sp, R.string.pref_SmartMergeLines);
		pref_AnimationEnable = GetPref_Boolean(sp, R.string.pref_AnimationEnable);
		pref_NavigationButtonEnable = GetPref_Boolean(sp, R.string.pref_NavigationButtonEnable);
		pref_TouchNavigationEnable = GetPref_Boolean(sp, R.string.pref_TouchNavigationEnable);
		pref_Traditional2Simplified = GetPref_Boolean(sp, R.string.pref_Traditional2Simplified);
		pref_XNoArchiveEnable = GetPref_Boolean(sp, R.string.pref_XNoArchiveEnable);

		return oldText_Size == pref_Text_Size;
	}

	// List preferences hold numbers as strings.
	private int GetPref_Int(SharedPreferences sp, int keyID) {
		// A missing key hands an empty string to Global.GetInteger.
		return Global.GetInteger(sp.getString(getString(keyID), ""));
	}

	private boolean GetPref_Boolean(SharedPreferences sp, int keyID) {
		// A missing key reads as false.
		return sp.getBoolean(getString(keyID), false);
	}
}
