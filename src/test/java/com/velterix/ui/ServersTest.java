/*
 * Drives the app's server and group screens under Robolectric: each test gets a fresh NewsService,
 * builds activities, clicks their views and checks both the widgets and the SQLite tables behind
 * mySQLData. Control passes from screen to screen through started intents, which Next pops and
 * builds, so the click that opens a screen must come before Next. Store and Count reach the
 * database through the service directly, so they work only after the @Before step. The list
 * helpers idle the main looper first, so that posted layout and adapter work is done before rows
 * are read.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Adapter_Server;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.NewsgroupInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs of servers, groups and the main screen, on the real NewsService and the INN2 server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest
{
	/**
	 * Set anew before every test; the helpers that store or count rows go through it.
	 */
	private NewsService service;

	@Before
	public void Start()
	{
		service = AppStart.StartService();
	}

	/** The main screen; the first one of a run may restart itself in the theme of the hour. */
	private ActivityController<Activity_NewsGroups> Main()
	{
		// setup runs create, start and resume; idling the looper lets work posted during them
		// start an activity before the check below.
		ActivityController<Activity_NewsGroups> c = Robolectric.buildActivity(Activity_NewsGroups.class).setup();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(c.get()).peekNextStartedActivity();
		// Nothing started, or another class, means this screen stays; a self-restart is popped and
		// a new screen is built, and the recursion ends at the first screen that does not restart
		// itself.
		if (i == null || !i.getComponent().getClassName().equals(Activity_NewsGroups.class.getName()))
			return c;
		shadowOf(c.get()).getNextStartedActivity();
		return Main();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> Next(Activity a) throws Exception
	{
		// Pops the intent the activity started last and builds the class its component names,
		// passing that intent so its extras arrive; the activity must have started one, or the
		// component lookup fails.
		Intent i = shadowOf(a).getNextStartedActivity();
		Class<Activity> cls = (Class<Activity>) Class.forName(i.getComponent().getClassName());
		ActivityController<Activity> c = Robolectric.buildActivity(cls, i).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Picks a main screen menu item: 5 opens the add screen on a server's groups, 6 on the server list. */
	private static ActivityController<Activity> Add(ActivityController<Activity_NewsGroups> main, int item) throws Exception
	{
		shadowOf(main.get()).clickMenuItem(item);
		return Next(main.get());
	}

	/**
	 * The password is always "wrong", and a login is needed only when a name is given; the entry
	 * returned is read from the reloaded List_Server, so it is this server only while it is the
	 * one stored.
	 */
	private ServerInfo Store(int port, boolean ssl, String login)
	{
		ServerInfo s = new ServerInfo();
		s.Host = "localhost";
		s.Port = port;
		s.isSSL = ssl;
		s.isNeedLogin = login != null;
		s.LoginName = login;
		s.LoginPassword = "wrong";
		service.nntpUtils.mySQLData.Update_Host(s);
		service.Update_ListServer();
		return service.List_Server.get(0);
	}

	private int Count(String sql)
	{
		// Reads column 0 of the first row, so the query must yield one integer row, such as a
		// count(*) or a sum of count subqueries.
		Cursor c = service.nntpUtils.mySQLData.getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static String Text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void Type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void Pick(Activity a, int spinner, String item)
	{
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(item))
				s.setSelection(i);
		ShadowLooper.idleMainLooper();
	}

	private static View Row(ListView lv, int pos)
	{
		// A laid-out row is taken from the list's children at pos minus the first visible position
		// (pos 2 with first visible 0 is child 2); a row that is not laid out is built from the
		// adapter, detached from the list.
		ShadowLooper.idleMainLooper();
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		return v != null ? v : lv.getAdapter().getView(pos, null, lv);
	}

	private static String Cell(ListView lv, int pos, int id)
	{
		return ((TextView) Row(lv, pos).findViewById(id)).getText().toString();
	}

	private static void Tap(ListView lv, int pos)
	{
		// The position doubles as the row id passed to the click listener.
		lv.performItemClick(Row(lv, pos), pos, pos);
	}

	/** Types the keyword (none: leaves the field), presses BT_Refresh; returns the groups listed. */
	private static String Refresh(Activity add, String keyword) throws Exception
	{
		// With null, the field keeps whatever it holds, such as the example text the add screen
		// starts with.
		if (keyword != null)
			Type(add, R.id.ET_KeyWord, keyword);
		View bt = add.findViewById(R.id.BT_Refresh);
		bt.performClick();
		// The button is enabled again once the fetch ends, so waiting on it leaves the list final.
		AppStart.Until(() -> bt.isEnabled());
		ListView lv = (ListView) add.findViewById(R.id.LV_MyList);
		// The result begins and ends with a blank and has one blank between names, so a name can
		// be matched whole, as in " local.test.servers ".
		StringBuilder b = new StringBuilder(" ");
		for (int i = 0; i < lv.getCount(); i++)
			b.append(((GroupInfo) lv.getItemAtPosition(i)).getNewsgroup()).append(' ');
		return b.toString();
	}

	private static int Pos(ListView lv, String group)
	{
		int i = 0;
		// The group must be listed: the loop has no bound of its own.
		while (!((GroupInfo) lv.getItemAtPosition(i)).getNewsgroup().equals(group))
			i++;
		return i;
	}

	@Test
	public void AddServer() throws Exception
	{
		ActivityController<Activity_NewsGroups> main = Main();
		Activity add = Next(main.get()).get();
		// A host where nothing listens must show the connection failure dialog, open no form and
		// store no host.
		Type(add, R.id.ET_KeyWord, "localhost:1");
		add.findViewById(R.id.BT_Refresh).performClick();
		AppStart.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(add.getString(R.string.str_ConnentFail), d.getTitle().toString());
		assertTrue(d.getMessage().toString().contains("Connection refused"));
		assertNull(shadowOf(add).peekNextStartedActivity());
		assertEquals(0, Count("SELECT count(*) FROM Table_Host"));
		Type(add, R.id.ET_KeyWord, "localhost:"); // no port number: the standard port, where innd answers
		add.findViewById(R.id.BT_Refresh).performClick();
		AppStart.Until(() -> shadowOf(add).peekNextStartedActivity() != null);
		// Next pops this form, so the form read after the next refresh is the one for port 1119.
		assertEquals("119", Text(Next(add).get(), R.id.ET_Port));

		Type(add, R.id.ET_KeyWord, "localhost:1119");
		add.findViewById(R.id.BT_Refresh).performClick();
		AppStart.Until(() -> shadowOf(add).peekNextStartedActivity() != null);
		Activity form = Next(add).get();
		assertEquals("localhost:1119", Text(form, R.id.ET_Host) + ":" + Text(form, R.id.ET_Port));
		Type(form, R.id.ET_NiceName, "Tester");
		Type(form, R.id.ET_Email, "tester@localhost");
		Type(form, R.id.ET_Signature, "-- sig");
		Pick(form, R.id.SP_Charset, "KOI8-R");
		// The box starts unchecked, so one click sets isPlainText to true.
		form.findViewById(R.id.CB_isPlainText).performClick();
		// Saving must finish the form and put the server, with every field as typed, into the
		// service's list.
		form.findViewById(R.id.IB_Function).performClick();
		assertTrue(form.isFinishing());
		ServerInfo s = service.List_Server.get(0);
		assertEquals("localhost 1119 Tester tester@localhost -- sig KOI8-R true",
				s.Host + " " + s.Port + " " + s.NiceName + " " + s.Email + " " + s.Signature + " " + s.Charset + " " + s.isPlainText);
		// Pausing and resuming makes the main screen reload its spinner: the new host first, then
		// one other entry, 2 in all.
		main.pause().resume();
		Spinner sp = (Spinner) main.get().findViewById(R.id.SP_Select);
		assertEquals("localhost", sp.getItemAtPosition(0));
		assertEquals(2, sp.getCount());
	}

	@Test
	public void EditServer() throws Exception
	{
		// A stored login makes the form show the login block; toggling SSL replaces the port with
		// the standard one for the mode, 563 on and 119 off, so 1119 is not restored.
		Store(1119, false, "reader");
		ActivityController<Activity> add = Add(Main(), 6);
		ListView lv = (ListView) add.get().findViewById(R.id.LV_MyList);
		Tap(lv, 0);
		Activity form = Next(add.get()).get();
		assertEquals("1119 reader", Text(form, R.id.ET_Port) + " " + Text(form, R.id.ET_LoginName));
		assertEquals(View.VISIBLE, form.findViewById(R.id.LL_NeedLogin).getVisibility());
		form.findViewById(R.id.CB_SSL).performClick();
		assertEquals("563", Text(form, R.id.ET_Port));
		form.findViewById(R.id.CB_SSL).performClick();
		assertEquals("119", Text(form, R.id.ET_Port));
		Type(form, R.id.ET_Port, ""); // no port: the standard one
		Pick(form, R.id.SP_Charset, "KOI8-R");
		form.findViewById(R.id.IB_Function).performClick();
		// Select_Host reads the table itself, so the saved port and charset are checked apart from
		// the cached list.
		ServerInfo t = service.nntpUtils.mySQLData.Select_Host(null).get(0);
		assertEquals("119 KOI8-R", t.Port + " " + t.Charset);
		// After the resume, the server row shows the port under TV_From and the charset under
		// TV_Date.
		add.pause().resume();
		assertEquals("119 KOI8-R", Cell(lv, 0, R.id.TV_From) + " " + Cell(lv, 0, R.id.TV_Date));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS: no native Conscrypt, whatever ran before in the JVM
	public void SslAndLogin() throws Exception
	{
		// Port 1563 with SSL and the login "nobody" with the fixed wrong password, so innd refuses
		// the login.
		ServerInfo s = Store(1563, true, "nobody");
		Activity add = Add(Main(), 5).get();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The refusal shows only in what is printed, so stdout is captured and restored in
		// finally, even when Refresh throws.
		System.setOut(new PrintStream(log, true));
		try
		{
			Refresh(add, "local.test.servers");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("Authentication failed, error =481"));
		// an update on the refused login fails, and says so
		GroupInfo g = new GroupInfo(s);
		g._setNewsgroup("local.test.servers");
		service.SetGroup_Cur(g);
		assertFalse(service.nntpUtils.NNTPUpdate_NewsTree(10, 30));
		// s is the cached entry Store returned; writing it back and reloading drops the login,
		// after which the same keyword lists the group.
		s.isNeedLogin = false;
		service.nntpUtils.mySQLData.Update_Host(s);
		service.Update_ListServer();
		assertEquals(" local.test.servers ", Refresh(add, "local.test.servers"));
	}

	@Test
	public void RemoveServer() throws Exception
	{
		// Subscribing stores the host, a group row and the group's article table, whose name
		// starts with the host name.
		Inn.Subscribe(service, "local.test.servers");
		ActivityController<Activity_NewsGroups> main = Main();
		Activity add = Add(main, 6).get();
		ListView lv = (ListView) add.findViewById(R.id.LV_MyList);
		// A long press on the server row asks for confirmation; the positive button removes the
		// server.
		Row(lv, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The sum is zero only when no host row, no group row and no table named after localhost
		// is left.
		assertEquals(0, Count("SELECT (SELECT count(*) FROM Table_Host)+(SELECT count(*) FROM Table_Group)"
				+ "+(SELECT count(*) FROM sqlite_master WHERE name LIKE 'localhost%')"));
		assertEquals(0, lv.getCount());
		// Only one spinner entry is left, on the add screen and also on the main screen after it
		// resumes.
		assertEquals(1, ((Spinner) add.findViewById(R.id.SP_Select)).getCount());
		main.pause().resume();
		assertEquals(1, ((Spinner) main.get().findViewById(R.id.SP_Select)).getCount());
	}

	@Test
	public void SubscribeGroups() throws Exception
	{
		Store(1119, false, null);
		Activity add = Add(Main(), 6).get();
		Pick(add, R.id.SP_Select, "localhost");
		ListView lv = (ListView) add.findViewById(R.id.LV_MyList);
		String found = Refresh(add, "test");
		// The pattern requires every listed name to hold "test", so " local.test.servers
		// local.test.threads " matches while a list holding " junk " does not.
		assertTrue(found, found.contains(" local.test.servers ") && found.matches("( \\S*test\\S*)+ "));
		// Tapping a group that is not subscribed subscribes it.
		Tap(lv, Pos(lv, "local.test.servers"));
		Tap(lv, Pos(lv, "local.test.threads"));
		// Two group rows plus their two article tables give 4.
		assertEquals(4, Count("SELECT (SELECT count(*) FROM Table_Group WHERE mHost='localhost')+(SELECT count(*) FROM"
				+ " sqlite_master WHERE name IN ('localhostlocal_test_servers','localhostlocal_test_threads'))"));
		// After a new refresh, the row of a subscribed group shows str_isMyGroup, and a tap on it
		// unsubscribes.
		Refresh(add, "test");
		int p = Pos(lv, "local.test.servers");
		assertEquals(add.getString(R.string.str_isMyGroup), Cell(lv, p, R.id.TV_From));
		Tap(lv, p);
		assertEquals(add.getString(R.string.str_NotMyGroup), Cell(lv, p, R.id.TV_From));
		// With local.test.threads still subscribed, a total of 1 means the servers group lost both
		// its row and its table.
		assertEquals(1, Count("SELECT (SELECT count(*) FROM Table_Group)+(SELECT count(*) FROM sqlite_master"
				+ " WHERE name='localhostlocal_test_servers')"));
	}

	/** Two fixture articles posted (a fresh group's first one waits for the next), the group subscribed and updated. */
	private ActivityController<Activity_NewsGroups> Fetched() throws Exception
	{
		// The nanoTime token makes the subject unique to this run, so articles from earlier runs
		// stay out of the count.
		String token = "servers-" + System.nanoTime();
		for (int i = 0; i < 2; i++)
			Inn.Post("From: tester@example.com\nNewsgroups: local.test.servers\nSubject: " + token + "\n\nbody\n");
		Inn.Subscribe(service, "local.test.servers");
		ActivityController<Activity_NewsGroups> main = Main();
		// IB_Function starts the update; Updating turns false when it ends.
		main.get().findViewById(R.id.IB_Function).performClick();
		AppStart.Until(() -> !main.get().Updating);
		// The table name puts the host first, then the group with its dots turned to underscores.
		assertEquals(2, Count("SELECT count(*) FROM localhostlocal_test_servers WHERE mSubject='" + token + "'"));
		return main;
	}

	private static int Image(ListView lv, int pos)
	{
		// Icons are compared by the resource id their drawable was made from.
		return shadowOf(((ImageView) Row(lv, pos).findViewById(R.id.IV_State)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void MainScreen() throws Exception
	{
		// A second server with no groups is written straight to the database, and the main screen
		// is resumed to pick it up.
		ActivityController<Activity_NewsGroups> main = Fetched();
		ServerInfo other = new ServerInfo();
		other.Host = "news.example";
		service.nntpUtils.mySQLData.Update_Host(other);
		service.Update_ListServer();
		main.pause().resume();
		ListView lv = AppStart.List(main.get());
		// With all groups shown, rows 1 to 3 are the localhost server, its group and news.example;
		// row 0 is not checked.
		Pick(main.get(), R.id.SP_Select, "All my groups");
		assertEquals("localhost local.test.servers news.example",
				Cell(lv, 1, R.id.TV_Name) + " " + Cell(lv, 2, R.id.TV_Name) + " " + Cell(lv, 3, R.id.TV_Name));
		GroupInfo g = service.List_Server.get(0).List_MyGroup.get(0);
		assertTrue(g.Count_Sub >= 2);
		// Right after the fetch, both figures of the count cell equal Count_Sub, which is at least
		// the two posted articles.
		assertEquals(g.Count_Sub + "/" + g.Count_Sub, Cell(lv, 2, R.id.TV_Date));
		assertEquals(R.drawable.has_news_group, Image(lv, 2));
		Pick(main.get(), R.id.SP_Select, "news.example");
		// Filtering to news.example still gives three rows, with that server at row 1.
		assertEquals(3, lv.getCount());
		assertEquals("news.example", Cell(lv, 1, R.id.TV_Name));
		Pick(main.get(), R.id.SP_Select, "localhost");
		// Under localhost, tapping the group row opens the thread list and makes the group the
		// service's current one.
		Tap(lv, 2);
		assertEquals(Activity_ThreadList.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("local.test.servers", service.nntpUtils.gInfo.getNewsgroup());
	}

	/** Long-presses the row and picks the item of the context menu the app builds. */
	private static void Menu(ListView lv, int pos, int item)
	{
		Row(lv, pos).performLongClick();
		// The context menu shows as an AlertDialog whose list items are the MenuItems; the
		// matching one is clicked with no view.
		ListView m = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < m.getCount(); i++)
			if (((MenuItem) m.getItemAtPosition(i)).getItemId() == item)
				m.performItemClick(null, i, i);
	}

	@Test
	public void GroupMenu() throws Exception
	{
		ActivityController<Activity_NewsGroups> main = Fetched();
		ListView lv = AppStart.List(main.get());
		// The greedy pattern drops everything up to the last slash, so "2/2" leaves "2".
		String total = Cell(lv, 2, R.id.TV_Date).replaceAll(".*/", "");
		// After item 2, the charset spinner sets the group's charset both in Table_Group and in
		// the row's TV_From.
		Menu(lv, 2, 2);
		Pick(main.get(), R.id.SP_Charset, "KOI8-R");
		assertEquals(1, Count("SELECT count(*) FROM Table_Group WHERE mCharset='KOI8-R'"));
		assertEquals("KOI8-R", Cell(lv, 2, R.id.TV_From));
		// Item 3 drops the first figure to 0 and swaps the icon to not_news_group; item 4 raises
		// the figure back to the total.
		Menu(lv, 2, 3);
		assertEquals("0/" + total, Cell(lv, 2, R.id.TV_Date));
		assertEquals(R.drawable.not_news_group, Image(lv, 2));
		Menu(lv, 2, 4);
		assertEquals(total + "/" + total, Cell(lv, 2, R.id.TV_Date));
		// Item 5 empties the group's article table and shows 0/0; item 6 removes the group's row
		// and table, leaving three list rows.
		Menu(lv, 2, 5);
		assertEquals("0/0", Cell(lv, 2, R.id.TV_Date));
		assertEquals(0, Count("SELECT count(*) FROM localhostlocal_test_servers"));
		Menu(lv, 2, 6);
		assertEquals(3, lv.getCount());
		assertEquals(0, Count("SELECT (SELECT count(*) FROM Table_Group)+(SELECT count(*) FROM sqlite_master"
				+ " WHERE name='localhostlocal_test_servers')"));
	}

	@Test
	public void KeywordToWildcard() throws Exception
	{
		Store(1119, false, null);
		Activity add = Add(Main(), 5).get();
		// The keyword field starts with example text; refreshing with that text or with an empty
		// keyword lists every group, junk included.
		assertEquals("For example:alt.books", Text(add, R.id.ET_KeyWord));
		String all = Refresh(add, null);
		assertTrue(all, all.contains(" junk ") && all.contains(" local.test.servers "));
		assertEquals(all, Refresh(add, ""));
		// A star stands for the rest of a name, but the keyword is matched from the start of the
		// name, so "test*" finds no local.test group.
		assertEquals(" local.test.servers local.test.settings ", Refresh(add, "local.test.s*"));
		assertFalse(Refresh(add, "test*").contains("local.test"));
	}

	@Test
	public void AllGroupsIndex() throws Exception
	{
		Inn.Subscribe(service, "local.test.servers");
		// The index lies past the spinner's entries; the main screen sets it back to the last
		// entry, "All my groups", which is index 1 with one server.
		service.Index_ServerSelected = 5;
		ActivityController<Activity_NewsGroups> main = Main();
		assertEquals("All my groups", Text(main.get(), R.id.TV_Title));
		assertEquals(1, service.Index_ServerSelected); // the spinner's last entry, not past it
		assertEquals(4, AppStart.List(main.get()).getCount());
		// Item 5 opens the add screen for localhost, showing the group filter hint.
		Activity add = Add(main, 5).get();
		assertEquals("localhost", Text(add, R.id.TV_Title));
		assertEquals(add.getString(R.string.str_Info_GroupFilter), Text(add, R.id.TV_TopInfo));
	}

	@Test
	public void TableNameCountsAndRows()
	{
		// The table name is the host plus the group, with dots and hyphens turned to underscores:
		// "news.a-b" and "comp.lang-c" give "news_a_bcomp_lang_c".
		ServerInfo s = new ServerInfo();
		s.Host = "news.a-b";
		NewsgroupInfo n = new NewsgroupInfo();
		n._setNewsgroup("comp.lang-c");
		n._setFirstArticle(100);
		n._setLastArticle(500);
		GroupInfo g = new GroupInfo(s);
		g.valueOf(n);
		assertEquals("news_a_bcomp_lang_c 500", g.getTableName() + " " + g.getArticleCountLong());
		// With LastIndex at 450, the first count is 500 - 450 = 50 and the total is 500 - 100 =
		// 400; before LastIndex is set, the first count is 500.
		g.LastIndex = 450L;
		assertEquals("50 400", g.getArticleCountLong() + " " + g.getArticleCountLong_Totle());
		s.Host = "MyFavorite";
		// A group without a newsgroup name takes the host alone as its table name.
		assertEquals("MyFavorite", new GroupInfo(s).getTableName());

		ServerInfo t = new ServerInfo();
		t.Host = "news.example";
		t.List_MyGroup = new ArrayList<GroupInfo>();
		s.Host = "localhost";
		s.List_MyGroup = new ArrayList<GroupInfo>();
		s.List_MyGroup.add(g);
		ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
		list.add(s);
		list.add(t);
		// The layout ids are all 0: only the node list and the view types are checked, and no view
		// is made.
		Adapter_Server a = new Adapter_Server(RuntimeEnvironment.getApplication(), 0, 0, 0, 0, 0, 0, 0, 0);
		// An empty filter lists each server followed by its groups, with view type 0 for server
		// rows and 1 for group rows; a host name as the filter keeps that server alone.
		a.UpdateList(list, "");
		assertEquals("[localhost, " + g + ", news.example] 010", a.mTreeNodeList + " " + a.getItemViewType(0)
				+ a.getItemViewType(1) + a.getItemViewType(2));
		a.UpdateList(list, "news.example");
		assertEquals("[news.example]", a.mTreeNodeList.toString());
	}
}
