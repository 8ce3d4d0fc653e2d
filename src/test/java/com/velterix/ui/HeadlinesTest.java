/*
 * Drives the main screen, thread list and filter manager under Robolectric against a live news
 * server, and checks counts, toasts, stored articles and list rows. Fixture posts a fixed set of
 * articles once per JVM run, and Start chains it with the service start, the subscription and the
 * main screen. Update, Open_Group and LongPress click through the UI and wait on AppStart.Until
 * until the activities' Updating flags drop. Results are read back through the service's
 * nntpUtils.mySQLData queries and through adapter rows built fresh with a null convertView.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NNTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The jobs of issue 6 as a user runs them, against INN2: update headlines, sync, the thread list, filters. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesTest
{
	static final String GROUP = "local.test.threads";
	/**
	 * Null until the first Fixture call, then "T" plus the base-36 millisecond clock. It goes into
	 * every subject and Message-ID, so a run finds only its own articles on a server that keeps
	 * older ones.
	 */
	public static String T;
	NewsService s;
	Activity_NewsGroups m;

	/** Posts once per run: 51 single threads "Page n", then "Root" with Bob's reply and Alice's reply to that. */
	public static void Fixture() throws Exception
	{
		// T is static, so the articles are posted once and every later test in the JVM reuses
		// them; the counts the tests assert depend on a single posting.
		if (T != null)
			return;
		T = "T" + Long.toString(System.currentTimeMillis(), 36);
		ArrayList<String> c = new ArrayList<String>();
		// Posts p0 to p50, 51 pages, so with the root and its two replies there are 54 articles in
		// 52 threads. A 50-headline limit therefore leaves out Page 0 to Page 3.
		for (int i = 0; i < 51; i++)
			Post(c, "p" + i, "Page " + i + " " + T, "Carol <carol@example.net>", "");
		Post(c, "r", "Root " + T, "Alice <alice@example.net>", "");
		Post(c, "a", "Re: Root " + T, "Bob <bob@example.net>", Id("r"));
		// Alice's reply names both the root and Bob's reply in References, so it sits under Bob's
		// reply and the thread holds three articles.
		Post(c, "b", "Re: Root " + T, "Alice <alice@example.net>", Id("r") + " " + Id("a"));
		String answer = Inn.Talk(c.toArray(new String[0]));
		// Talk puts each server reply on its own line, so any reply starting with 44 after a
		// newline fails the fixture, with the whole transcript as the message.
		assertFalse(answer, answer.contains("\n44"));
	}

	public static String Id(String name)
	{
		return "<" + name + "." + T + "@example.net>";
	}

	static void Post(ArrayList<String> c, String name, String subject, String from, String refs)
	{
		c.add("POST\n");
		// The References header is written only when refs is given. The body repeats the subject
		// so that the sync test can find it in the stored file. Each article ends with the lone
		// "." line that POST data needs.
		c.add("Newsgroups: " + GROUP + "\nFrom: " + from + "\nSubject: " + subject + "\nMessage-ID: " + Id(name)
				+ (refs.equals("") ? "" : "\nReferences: " + refs) + "\n\nBody of " + subject + "\n.\n");
	}

	/** The service, the group subscribed, then the main screen as the launcher opens it (and its restart in the time's theme). */
	void Start() throws Exception
	{
		Fixture();
		s = AppStart.StartService();
		Inn.Subscribe(s, GROUP);
		Main();
	}

	void Main() throws Exception
	{
		// Replaces m on every call, so later helpers always act on the newest main activity.
		m = AppStart.Main();
	}

	void Update() throws Exception
	{
		// IB_Function on the main screen starts the update; the wait ends when that activity's
		// Updating flag is false.
		m.findViewById(R.id.IB_Function).performClick();
		AppStart.Until(() -> !m.Updating);
	}

	/** The "unread/total" of the main list's group row (below the header and the server's row). */
	String Counts()
	{
		// getView with no convertView builds a new row from the adapter's current data, so the
		// text reflects the latest counts and not a recycled view.
		View v = AppStart.List(m).getAdapter().getView(2, null, AppStart.List(m));
		return ((TextView) v.findViewById(R.id.TV_Date)).getText().toString();
	}

	/** The thread list's row (0 = the first thread): subject, "unread/replies", and the unread and watch marks. */
	static String Row(Activity_ThreadList t, int row)
	{
		// Skips the adapter's first entry with row + 1. " unread" is added only when the state
		// icon came from notdown_notread, and " watched" only when IV_Watch is visible. Example:
		// "Root Tabc 3/3 unread".
		View v = AppStart.List(t).getAdapter().getView(row + 1, null, AppStart.List(t));
		return ((TextView) v.findViewById(R.id.TV_Name)).getText() + " " + ((TextView) v.findViewById(R.id.TV_Info)).getText()
				+ (shadowOf(((ImageView) v.findViewById(R.id.IV_State)).getDrawable()).getCreatedFromResId() == R.drawable.notdown_notread ? " unread" : "")
				+ (v.findViewById(R.id.IV_Watch).getVisibility() == View.VISIBLE ? " watched" : "");
	}

	Article Find(String subject)
	{
		// Keeps only an exact subject match and returns the first one. Null means no stored
		// article has that subject, and tests use this to prove an article was not fetched or was
		// deleted.
		for (Article a : s.nntpUtils.mySQLData.Select_ArticleBySearch(s.nntpUtils.gInfo, subject, null))
			if (a.getSubject().equals(subject))
				return a;
		return null;
	}

	void SetPref(int key, boolean on)
	{
		// commit writes synchronously, so Update_Settings reads the new value.
		PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean(s.getString(key), on).commit();
		s.Update_Settings();
	}

	static void Wifi(boolean on)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network of type Wi-Fi or mobile; the app's "not Wi-Fi" preferences
		// are tested against this.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void OK(AlertDialog d)
	{
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the test asserts on it.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the group on the main screen and waits for the thread list's own refresh, if it starts one. */
	Activity_ThreadList Open_Group() throws Exception
	{
		// Position and id 2 select the group row, the same row Counts reads.
		AppStart.List(m).performItemClick(null, 2, 2);
		// Takes the intent the main activity started from its shadow and opens it through
		// AppStart.Open.
		final Activity_ThreadList t = (Activity_ThreadList) AppStart.Open(shadowOf(m).getNextStartedActivity());
		AppStart.Until(() -> !t.Updating);
		return t;
	}

	@Test
	public void updateHeadlines() throws Exception
	{
		Start();
		// Limits an update to the 50 newest headlines.
		PreferenceManager.getDefaultSharedPreferences(s).edit().putString(s.getString(R.string.pref_max_headline_fetch), "50").commit();
		s.Update_Settings();
		// Before any update, the group row shows nothing unread and nothing in total.
		assertEquals("0/0", Counts());
		Update();
		// the newest 50: Page 4 to Page 50, the root and its two replies
		assertEquals("50/50", Counts());
		// The toast has the form "group:number fetched".
		assertEquals(GROUP + ":50", ShadowToast.getTextOfLatestToast());
		Article root = Find("Root " + T);
		// The root counts itself and both replies, and all three are unread.
		assertEquals(3, root.Count_Sub);
		assertEquals(3, root.Count_Notread);
		assertEquals(null, Find("Page 3 " + T));
		// A second update finds nothing new, so the counts stay at 50/50 and no articles are
		// stored twice.
		Update();
		assertEquals("50/50", Counts());
	}

	@Test
	public void updateFailsOrIsCancelled() throws Exception
	{
		// This test needs no fixture articles and no main screen yet.
		s = AppStart.StartService();
		Inn.Subscribe(s, GROUP);
		// a server that takes the connection and never answers
		ServerSocket silent = new ServerSocket(0);
		silent.setSoTimeout(10000);
		ServerInfo server = s.List_Server.get(0);
		// The stored server is pointed at the silent port and saved with Update_Host.
		server.Port = silent.getLocalPort();
		s.nntpUtils.mySQLData.Update_Host(server);
		// The new service instance reads the stored host again, so the update connects to the
		// silent port.
		s = AppStart.StartService(); // the app starts again, with no connection open
		Main();
		m.findViewById(R.id.IB_Function).performClick();
		// accept returns once the app connects. The test never sends a greeting, so the app stays
		// waiting on it.
		Socket app = silent.accept();
		app.setSoTimeout(10000);
		// Reads NNTPUtils' private client field through reflection, only to know when the
		// connection is open.
		Field client = NNTPUtils.class.getDeclaredField("client");
		client.setAccessible(true);
		AppStart.Until(() -> ((NNTPClient) client.get(s.nntpUtils)).isConnected()); // Back comes after the connect
		// Sends only ACTION_DOWN of Back. During an update this cancels the update and does not
		// finish the activity, as the next assertions show.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(m.Updating || m.isFinishing());
		assertEquals("Cancel:Update", ShadowToast.getTextOfLatestToast());
		// read returns -1 only when the app has closed its end of the socket. If the app never
		// closes it, the socket timeout makes read throw and the test fails.
		assertEquals(-1, app.getInputStream().read());
		// Once closed, the next connect is refused, and the update ends with the "Failed" toast.
		silent.close(); // now nothing listens there
		m.findViewById(R.id.IB_Function).performClick();
		AppStart.Until(() -> (GROUP + ":Failed").equals(ShadowToast.getTextOfLatestToast()));
		AppStart.Until(() -> !m.Updating);
	}

	@Test
	public void sync() throws Exception
	{
		Start();
		// On a mobile network with non-Wi-Fi sync disabled, menu item 3 (sync) shows a warning,
		// and OK does not start anything.
		Wifi(false);
		SetPref(R.string.pref_fetch_sync_enable_notwifi, false);
		shadowOf(m).clickMenuItem(3);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m.getString(R.string.str_Notwifi_SyncDisable), shadowOf(d).getMessage());
		OK(d);
		assertFalse(m.Updating);
		// With non-Wi-Fi sync enabled, the message changes and OK starts the sync.
		SetPref(R.string.pref_fetch_sync_enable_notwifi, true);
		shadowOf(m).clickMenuItem(3);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m.getString(R.string.str_Notwifi_SyncEnable), shadowOf(d).getMessage());
		OK(d);
		AppStart.Until(() -> !m.Updating);
		ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Progress equal to max means the sync went through every article.
		assertEquals(p.getMax(), p.getProgress());
		// GetFile_News gives the file where an article's body is cached; the root's file must hold
		// its body text.
		File f = Global.GetFile_News(Find("Root " + T));
		assertTrue(Global.GetString(new java.io.FileInputStream(f)).contains("Body of Root " + T));
		assertTrue(Global.GetFile_News(Find("Page 0 " + T)).exists());
		// Deleted here so the last assertion proves that the sync from the thread list fetched it
		// again.
		f.delete();
		Wifi(true);
		final Activity_ThreadList t = Open_Group();
		// Starts a refresh, then asks for sync (Menu.FIRST + 2) while Updating is true, which only
		// shows the str_Updating toast.
		t.findViewById(R.id.IB_Function).performClick(); // while a refresh runs, the sync waits
		shadowOf(t).clickMenuItem(Menu.FIRST + 2);
		assertEquals(t.getString(R.string.str_Updating), ShadowToast.getTextOfLatestToast());
		AppStart.Until(() -> !t.Updating);
		// Runs once the refresh has ended, and rewrites the deleted file.
		shadowOf(t).clickMenuItem(Menu.FIRST + 2);
		AppStart.Until(() -> !t.Updating);
		assertTrue(f.exists());
	}

	/** Long-presses the thread list's row (0 = the first thread) and picks the context menu's item. */
	static void LongPress(Activity_ThreadList t, int row, int item)
	{
		// populateItems lays out the child views so getChildAt can find the row; row + 1 skips the
		// first entry. clickOnItem picks the context menu entry by its index.
		shadowOf(AppStart.List(t)).populateItems();
		AppStart.List(t).getChildAt(row + 1).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void threadList() throws Exception
	{
		Start();
		Wifi(false);
		// On a mobile network with non-Wi-Fi headline fetch disabled, opening the group fetches
		// nothing, so List_BootArticles stays empty.
		SetPref(R.string.pref_fetch_headline_enable_notwifi, false);
		Activity_ThreadList t = Open_Group();
		assertEquals(0, s.List_BootArticles.size());
		t.finish();
		SetPref(R.string.pref_fetch_headline_enable_notwifi, true);
		t = Open_Group();
		// The root thread, which received the last posts, comes first, followed by Page 50.
		assertEquals("Root " + T + " 3/3 unread", Row(t, 0));
		assertEquals("Page 50 " + T + " 1/1 unread", Row(t, 1));
		// The first page holds 50 of the 52 threads.
		assertEquals(50, s.List_BootArticles.size());
		ListView lv = AppStart.List(t);
		// Context item 3 on row 5 deletes that thread before the next page is loaded.
		LongPress(t, 5, 3); // a deleted thread: the next page follows on from the rest, each thread once
		// The adapter's last entry is the footer; clicking it loads the next page.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick(); // the footer: more
		ArrayList<Article> all = s.nntpUtils.mySQLData.Select_ArticleBoot(s.nntpUtils.gInfo, Activity_ThreadList.TYPE_ALL, 0, 0);
		// 52 threads minus the deleted one leave 51, which is below 99. Comparing each id with the
		// database's own order proves no thread was skipped or repeated after the deletion shifted
		// the offsets.
		assertEquals(Math.min(99, all.size()), s.List_BootArticles.size());
		for (int i = 0; i < s.List_BootArticles.size(); i++)
			assertEquals(all.get(i).getArticleId(), s.List_BootArticles.get(i).getArticleId());
		// Context items 0 to 2 are mark read (0/3, no unread mark), mark unread (3/3 again) and
		// watch.
		LongPress(t, 0, 0);
		assertEquals("Root " + T + " 0/3", Row(t, 0));
		LongPress(t, 0, 1);
		assertEquals("Root " + T + " 3/3 unread", Row(t, 0));
		LongPress(t, 0, 2);
		// Marks row 1, Page 50, as read.
		LongPress(t, 1, 0);
		// Menu.FIRST + 6 leaves only the watched root in the list.
		shadowOf(t).clickMenuItem(Menu.FIRST + 6);
		assertEquals(1, s.List_BootArticles.size());
		assertEquals("Root " + T + " 3/3 unread watched", Row(t, 0));
		// After Menu.FIRST + 4, Page 50, now read, no longer shows, and Page 49 follows the root.
		shadowOf(t).clickMenuItem(Menu.FIRST + 4);
		assertEquals("Page 49 " + T + " 1/1 unread", Row(t, 1));
		// Menu.FIRST + 1 opens a filter dialog. Subject T plus From "bob" matches only Bob's
		// reply, even though the header has "Bob".
		shadowOf(t).clickMenuItem(Menu.FIRST + 1);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ET_FilterSubject)).setText(T);
		((CheckBox) d.findViewById(R.id.CB_FilterFrom)).setChecked(true);
		((EditText) d.findViewById(R.id.ET_FilterFrom)).setText("bob");
		OK(d);
		assertEquals(1, s.List_BootArticles.size());
		assertEquals(Id("a"), s.List_BootArticles.get(0).getArticleId());
		// After Menu.FIRST + 5, the read Page 50 is listed again at row 1.
		shadowOf(t).clickMenuItem(Menu.FIRST + 5);
		assertEquals("Page 50 " + T + " 0/1", Row(t, 1));
		// Context item 3 deletes the root thread. The database search then finds no article with
		// the root's subject, so the deletion reaches storage.
		LongPress(t, 0, 3);
		assertEquals("Page 50 " + T + " 0/1", Row(t, 0));
		assertEquals(0, s.nntpUtils.mySQLData.Select_ArticleBySearch(s.nntpUtils.gInfo, "Root " + T, null).size());
		// With pref_readed_with_exit on, leaving through the logo finishes the list and marks the
		// group read, so the main row's unread count becomes 0.
		SetPref(R.string.pref_readed_with_exit, true);
		t.findViewById(R.id.IB_LogoImg).performClick();
		assertTrue(t.isFinishing());
		m.onResume();
		assertTrue(Counts(), Counts().startsWith("0/"));
	}

	/** Opens the filter editor the manager started, fills it (group and action by position), presses OK. */
	static void Edit_Filter(Activity_FilterManager fm, String name, String subject, String from, int group, int action)
			throws Exception
	{
		// Opens the editor the manager started. Each check box is set from whether its text is
		// given; setText(null) leaves the field empty. onResume at the end makes the manager show
		// the saved filter.
		Activity f = AppStart.Open(shadowOf(fm).getNextStartedActivity());
		((EditText) f.findViewById(R.id.ET_FilterName)).setText(name);
		((CheckBox) f.findViewById(R.id.CB_FilterSubject)).setChecked(subject != null);
		((EditText) f.findViewById(R.id.ET_FilterSubject)).setText(subject);
		((CheckBox) f.findViewById(R.id.CB_FilterFrom)).setChecked(from != null);
		((EditText) f.findViewById(R.id.ET_FilterFrom)).setText(from);
		((Spinner) f.findViewById(R.id.SP_FilterGroup)).setSelection(group);
		((Spinner) f.findViewById(R.id.SP_Execute)).setSelection(action);
		f.findViewById(R.id.IB_Function).performClick();
		assertTrue(f.isFinishing());
		fm.onResume();
	}

	@Test
	public void filters() throws Exception
	{
		Start();
		// Main menu item 2 opens the filter manager.
		shadowOf(m).clickMenuItem(2);
		Activity_FilterManager fm = (Activity_FilterManager) AppStart.Open(shadowOf(m).getNextStartedActivity());
		// BT_Refresh is the manager's add button; each click starts a new editor for Edit_Filter
		// to open.
		View add = fm.findViewById(R.id.BT_Refresh);
		add.performClick();
		Edit_Filter(fm, "drop", "Page 1 " + T, null, 1, NewsFilter.EXEC_DELETE);
		add.performClick();
		Edit_Filter(fm, "bob", null, "Bob", 0, NewsFilter.EXEC_MARKREAD);
		add.performClick();
		Edit_Filter(fm, "watch", "nothing", null, 0, NewsFilter.EXEC_NO_ACTION);
		add.performClick();
		Edit_Filter(fm, "gone", "Page 2 " + T, null, 0, NewsFilter.EXEC_DELETE);
		// The four filters are counted in TV_Answer.
		assertEquals("4 filters", ((TextView) fm.findViewById(R.id.TV_Answer)).getText().toString());
		ListView lv = (ListView) fm.findViewById(R.id.LV_MyList);
		shadowOf(lv).populateItems();
		// Opening the first row shows the stored subject, group position and action, which proves
		// the values round-trip.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Activity f = AppStart.Open(shadowOf(fm).getNextStartedActivity());
		assertEquals("Page 1 " + T, ((EditText) f.findViewById(R.id.ET_FilterSubject)).getText().toString());
		assertEquals(1, ((Spinner) f.findViewById(R.id.SP_FilterGroup)).getSelectedItemPosition());
		assertEquals(NewsFilter.EXEC_DELETE, ((Spinner) f.findViewById(R.id.SP_Execute)).getSelectedItemPosition());
		// Row 2 ("watch") is edited to match the root and to watch it.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		Edit_Filter(fm, "watch", "Root " + T, null, 0, NewsFilter.EXEC_WATCH);
		// Long-press and OK delete row 3, "gone", so Page 2 is no longer deleted on update.
		lv.getChildAt(3).performLongClick();
		OK((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("3 filters", ((TextView) fm.findViewById(R.id.TV_Answer)).getText().toString());
		// IB_Function leaves the manager; the update that follows applies the filters to the
		// incoming headlines.
		fm.findViewById(R.id.IB_Function).performClick();
		Update();
		// Page 1 was dropped by "drop"; Page 2 stays unread because its filter was removed.
		assertEquals(null, Find("Page 1 " + T));
		assertTrue(Find("Page 2 " + T).isNotRead);
		Article root = Find("Root " + T);
		assertTrue(root.isWatch && root.isNotRead);
		// Two of the three articles stay unread.
		assertEquals(2, root.Count_Notread); // Bob's reply is stored read
		ArrayList<Article> replies = s.nntpUtils.mySQLData.Select_ArticleBySearch(s.nntpUtils.gInfo, "Re: Root " + T, null);
		assertEquals(2, replies.size());
		// The search returns newest first, so index 0 is Alice's reply.
		assertTrue(replies.get(0).isNotRead && replies.get(0).isWatch); // Alice's, newest first
		assertTrue(!replies.get(1).isNotRead && replies.get(1).isWatch); // Bob's: read, then watched
	}
}
