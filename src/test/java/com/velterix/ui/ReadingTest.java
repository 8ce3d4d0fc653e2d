/*
 * End-to-end Robolectric tests of the reader against a local news server. Post feeds a fixed set
 * of articles once, Start binds the service to the test group, and Open goes from the group list
 * through the thread list into Activity_MessageView. Tests then act on the page by reflection on
 * its JavaScript bridge, through Call and Show, and check the rendered HTML, the cache files, the
 * database and the intents started. Articles are found by the run token T in their ids and
 * subjects, so articles from other runs never match. Open keeps the message view's controller in
 * view, which tests use to pause, resume or destroy it.
 */
package com.velterix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.sun.mail.util.UUEncoderStream;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import javax.mail.internet.MailDateFormat;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading threads and acting on articles, from the group list on, against INN2. The page's script does not run
 * here: the tests call the bridge object "android" as the script does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest
{
	/**
	 * The newsgroup every test article is posted to and every test subscribes to.
	 */
	static final String G = "local.test.reading";
	// one token a run: the articles are posted once, and each test finds them by it
	static final String T = "rd" + System.currentTimeMillis();
	/**
	 * Image bytes posted twice as base64 attachments of article "2", and expected back byte for
	 * byte in the cache and download folders.
	 */
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/**
	 * Count of single-article threads m0..m52: more than the first page of 50 threads, so
	 * moveThroughThreads has to load a second page.
	 */
	static final int ROOTS = 53;
	/**
	 * Number of articles fed by Post; zero until it succeeds, and also used as the headline fetch
	 * limit.
	 */
	static int posted;
	NewsService service;
	/**
	 * Controller of the message view that Open built last, kept so tests can drive its lifecycle.
	 */
	ActivityController<Activity_MessageView> view;

	static String Id(String n)
	{
		return "<" + T + "." + n + "@test.local>";
	}

	/**
	 * Builds one article in wire form; head, when given, must start with "\n" because it is
	 * appended straight after the last header.
	 */
	static String Art(String n, String refs, String subject, String head, String body)
	{
		// A line starting with "." is dot-stuffed to "..", and "\n.\n" closes the article as the
		// NNTP transfer requires.
		return ("Newsgroups: " + G + "\nFrom: Ann <ann@test.local>\nSubject: " + subject + "\nMessage-ID: " + Id(n)
				+ (refs == null ? "" : "\nReferences: " + refs) + head + "\n\n" + body).replace("\n.", "\n..") + "\n.\n";
	}

	/**
	 * Maps each byte to the char of the same value, so raw 8-bit bytes pass through String APIs
	 * unchanged and come back with the same charset.
	 */
	static String Latin1(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Posts once: single-article threads m0..m52, a thread with a quote and a '/' in its ids (q), an 8-bit Big5
	 * subject (b), a Big5 encoded subject (c), and the thread 0..6: a large root, quotes, two images, an HTML reply,
	 * a uuencoded and a yEnc file, one to be cancelled.
	 */
	static void Post() throws Exception
	{
		// Once posted is set, later calls return without feeding the articles again.
		if (posted > 0)
			return;
		// The same 256 bytes 0..255 are sent both uuencoded and yEnc-encoded; readThread expects
		// each file to decode back to exactly this array.
		byte[] all = new byte[256];
		StringBuilder y = new StringBuilder("=ybegin line=128 size=256 name=data.bin\n");
		for (int i = 0; i < 256; i++)
		{
			all[i] = (byte) i;
			// yEnc adds 42 to each byte; a result that is NUL, tab, LF, CR, space or '=' is
			// escaped as '=' plus the value plus 64. For example i=214 gives c=0, written "=@",
			// and i=19 gives c=61 ('='), written "=}".
			int c = (i + 42) & 0xFF;
			if (c == 0 || c == 9 || c == 10 || c == 13 || c == 32 || c == '=')
				y.append('=').append((char) ((c + 64) & 0xFF));
			else
				y.append((char) c);
		}
		ByteArrayOutputStream uu = new ByteArrayOutputStream();
		// The encoder writes the begin line with the file name data.bin, the encoded lines and the
		// end line when closed.
		UUEncoderStream ue = new UUEncoderStream(uu, "data.bin");
		ue.write(all);
		ue.close();
		// The part headers start with "\n" so they follow the "--b1" boundary line directly.
		String r = Id("0"), png = "\nContent-Type: image/png\nContent-Transfer-Encoding: base64\n\n" + Base64.getMimeEncoder().encodeToString(PNG);
		StringBuilder quote = new StringBuilder();
		// Sixteen quote lines, enough that the shown article includes the "more" span readThread
		// looks for.
		for (int i = 0; i < 16; i++)
			quote.append("> quoted line ").append(i).append('\n');
		ArrayList<String> c = new ArrayList<String>();
		for (int i = 0; i < ROOTS; i++)
			c.add(Art("m" + i, null, T + " m" + i, "", "one\n"));
		c.add(Art("q'1", null, T + " odd ids", "", "quote\n"));
		c.add(Art("q/2", Id("q'1"), "Re: odd ids", "", "slash\n"));
		c.add(Art("b", null, T + " " + Latin1("繁體".getBytes("Big5")), "", Latin1("測試內容\n".getBytes("Big5"))));
		c.add(Art("c", null, "=?Big5?B?" + Base64.getEncoder().encodeToString("繁體中文".getBytes("Big5")) + "?= " + T, "\nMIME-Version: 1.0\nContent-Type: text/plain; charset=Big5\nContent-Transfer-Encoding: 8bit",
				Latin1("測試內容\n".getBytes("Big5"))));
		// A root body of 11000 characters, over the 10000-byte limit readThread sets, so it is
		// refused as too big until loaded with flag "1".
		c.add(Art("0", null, T + " thread", "", new String(new char[11000]).replace('\0', 'x')));
		c.add(Art("1", r, "Re: quotes", "", "Bob wrote:\n> first\n>> second\n> first again\n\nThis line is long enough to be merged with\nthe next one.\n\n" + quote));
		c.add(Art("2", r, "Re: images", "\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b1\"",
				"--b1\nContent-Type: text/plain\n\ntwo images\n--b1" + png.replace("png\n", "png; name=a.png\n") + "\n--b1" + png.replace("png\n", "png; name=b.png\n") + "\n--b1--\n"));
		// The encoder's CRs are dropped because the article is written with bare LF line ends.
		c.add(Art("4", r, "Re: uu", "", "a uuencoded file\n" + Latin1(uu.toByteArray()).replace("\r", "")));
		// "4" is added before "3", but "3" refers to "2" and "5" to "4", so in thread order they
		// still read 0 to 6.
		c.add(Art("3", r + " " + Id("2"), "Re: html", "\nMIME-Version: 1.0\nContent-Type: text/html", "<p>an <b>html</b> part</p>\n"));
		c.add(Art("5", r + " " + Id("4"), "Re: yEnc", "", "a yEnc file\n" + y + "\n=yend size=256\n"));
		c.add(Art("6", r, "Re: gone", "", "cancelled\n"));
		// fed to innd (port 119, localhost is a peer): nnrpd refuses an 8-bit subject that is not UTF-8
		ArrayList<String> feed = new ArrayList<String>();
		for (String a : c)
		{
			// IHAVE names the article by its Message-ID, cut from "Message-ID: " up to and
			// including the next '>'.
			feed.add("IHAVE " + a.substring(a.indexOf("Message-ID: ") + 12, a.indexOf('>', a.indexOf("Message-ID: ")) + 1) + "\n");
			// IHAVE takes the article as given, so the Path and Date headers are written here.
			feed.add("Path: test\nDate: " + new MailDateFormat().format(new Date()) + "\n" + a);
		}
		String answer = Inn.Talk(119, feed.toArray(new String[0]));
		// 235 is the NNTP reply for an article transferred, so the answer must hold one per
		// article; otherwise the answer is shown as the message.
		assertEquals(answer, c.size(), answer.split("\n235 ", -1).length - 1);
		// Waits until the last article fed can be found by STAT (reply 223) before any test reads
		// the group.
		AppStart.Until(() -> Inn.Talk("STAT " + Id("6") + "\n").contains("\n223"));
		posted = c.size();
	}

	/** The server stored as Inn.Subscribe does, with the charset the add-server screen gives a new server. */
	void Start() throws Exception
	{
		service = AppStart.StartService();
		Post();
		Inn.Subscribe(service, G);
		ServerInfo s = service.List_Server.get(0);
		// Sets the charset from the resource string and writes the server back to the database so
		// the app reads it.
		s.Charset = RuntimeEnvironment.getApplication().getString(R.string.str_DefaultCharset);
		service.nntpUtils.mySQLData.Update_Host(s);
		service.pref_max_headline_fetch = posted; // the thread list holds this run's threads
	}

	/** From the start: the group list, a tap on the group, its updated thread list, a tap on the thread. */
	Activity_MessageView Open(final String n) throws Exception
	{
		Activity a = AppStart.Main();
		ListView lv = AppStart.List(a);
		// Starts at position 1 and scans until the row holding the GroupInfo for G.
		int i = 1;
		while (!(lv.getItemAtPosition(i) instanceof GroupInfo && ((GroupInfo) lv.getItemAtPosition(i)).getNewsgroup().equals(G)))
			i++;
		lv.performItemClick(null, i, 0);
		final Activity_ThreadList tl = (Activity_ThreadList) AppStart.Open(shadowOf(a).getNextStartedActivity());
		final int[] at = { -1 };
		// Waits until the thread list has finished updating and holds the thread whose root has id
		// n; at[0] is left at that root's index.
		AppStart.Until(() -> {
			if (tl.Updating)
				return false;
			for (at[0] = 0; at[0] < service.List_BootArticles.size(); at[0]++)
				if (service.List_BootArticles.get(at[0]).getArticleId().equals(Id(n)))
					return true;
			return false;
		});
		// The clicked position is the index plus one, as the list's positions run one ahead of
		// List_BootArticles.
		AppStart.List(tl).performItemClick(null, at[0] + 1, 0);
		view = Robolectric.buildActivity(Activity_MessageView.class, shadowOf(tl).getNextStartedActivity()).setup();
		// Runs the work the view has queued on the main looper, so the page has been loaded before
		// the activity is returned.
		ShadowLooper.idleMainLooper();
		return view.get();
	}

	static String Page(Activity_MessageView v)
	{
		// The HTML last given to the WebView by loadDataWithBaseURL.
		return shadowOf(v.WV_View).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Invokes, by reflection, the first declared method with that name on the object registered as
	 * "android", then idles the main looper so UI work the call posted is done before returning;
	 * an unknown name fails with that name.
	 */
	static Object Call(Activity_MessageView v, String method, Object... args) throws Exception
	{
		Object b = shadowOf(v.WV_View).getJavascriptInterface("android");
		for (Method m : b.getClass().getDeclaredMethods())
			if (m.getName().equals(method))
			{
				m.setAccessible(true);
				Object r = m.invoke(b, args);
				ShadowLooper.idleMainLooper();
				return r;
			}
		throw new AssertionError(method);
	}

	/** ShowNews as the page's script calls it: while it answers "*~^", again 200 ms later with flag "0". */
	static String Show(final Activity_MessageView v, final String number, String flag) throws Exception
	{
		String s = (String) Call(v, "ShowNews", number, flag);
		while (s.equals("*~^"))
		{
			Thread.sleep(200);
			s = (String) Call(v, "ShowNews", number, "0");
		}
		return s;
	}

	/**
	 * Turns a short article name into its article number, looked up in the view's ArticleList; an
	 * unknown name fails the test.
	 */
	static String No(Activity_MessageView v, String n)
	{
		for (Article a : v.ArticleList)
			if (a.getArticleId().equals(Id(n)))
				return a.getArticleNumber();
		throw new AssertionError(n);
	}

	/**
	 * Returns the i-th cache file whose name starts with the number and "_", in the order
	 * listFiles gives, or null when there are fewer.
	 */
	File Cached(String number, int i)
	{
		ArrayList<File> list = new ArrayList<File>();
		for (File f : service.ExternalCacheDir.listFiles())
			if (f.getName().startsWith(number + "_"))
				list.add(f);
		return i < list.size() ? list.get(i) : null;
	}

	@Test
	public void readThread() throws Exception
	{
		Start();
		// Below the root's 11000 characters, so the root is shown as too big while the smaller
		// replies load.
		service.pref_fetch_article_size_notwifi = 10000;
		Activity_MessageView v = Open("0");
		// The title's range is 1-based and inclusive: articles 1 to 7 of the thread's 7.
		assertEquals("[1-7/7] " + T + " thread", v.TV_Title.getText().toString());
		String page = Page(v);
		assertTrue(page.contains("href=\"file:///android_asset/" + Global.Theme_CssName + "\""));
		int at = 0;
		// Each block is searched for after the previous one, so the page must hold the seven
		// articles in this order.
		for (String n : new String[] { "0", "1", "2", "3", "4", "5", "6" })
			assertTrue(n, (at = page.indexOf("id=\"B_" + No(v, n) + "\"", at)) > 0);
		String s = Show(v, No(v, "1"), "0");
		assertTrue(s, s.contains("<blockquote class='c1'> first<br/><blockquote class='c2'> second<br/></blockquote> first again<br/></blockquote>"));
		assertTrue(s, s.contains("merged with the next one.<br/>"));
		assertTrue(s, s.contains("<span class=\"more\">"));
		String n = No(v, "2");
		s = Show(v, n, "0");
		assertArrayEquals(PNG, Files.readAllBytes(Cached(n, 0).toPath()));
		assertTrue(s, s.contains("<img src=\"" + Cached(n, 0).getPath() + "\""));
		assertTrue(Show(v, No(v, "3"), "0").contains("<b>html</b>"));
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		for (String f : new String[] { "4", "5" })
		{
			// n ends as the number of "5", which the reopened page must no longer hold because it
			// has been read.
			s = Show(v, n = No(v, f), "0");
			assertArrayEquals(f, all, Files.readAllBytes(Cached(n, 0).toPath()));
			assertTrue(s, s.contains("OpenFile('" + Cached(n, 0).getName() + "')") && s.contains("data.bin"));
		}
		String big = No(v, "0"), gone = No(v, "6");
		assertEquals(String.format(service.strFormat_SizeTooBig, big, ""), Show(v, big, "0"));
		// Cancels "6" on the server through ctlinnd, run as the news user, so its load fails.
		Runtime.getRuntime().exec(new String[] { "su", "news", "-s", "/bin/sh", "-c", "/usr/lib/news/bin/ctlinnd cancel '" + Id("6") + "'" }).waitFor();
		assertEquals(String.format(service.strFormat_LoadFail, gone, ""), Show(v, gone, "0"));
		// read: five articles, in the database and in the thread's count; the root and the lost one are unread
		Article root = service.nntpUtils.mySQLData.Select_ArticleBoot(service.nntpUtils.gInfo, 1, 0, 0).get(0);
		assertEquals(Id("0"), root.getArticleId());
		assertEquals(2, root.Count_Notread);
		assertEquals(2, service.List_BootArticles.get(service.Index_BootArticles).Count_Notread);
		HashMap<String, Article> map = service.nntpUtils.mySQLData.Select_ArticleSub(service.nntpUtils.gInfo, root);
		assertFalse(map.get(Id("5")).isNotRead);
		assertTrue(map.get(Id("6")).isNotRead);
		// opened again, the thread shows its unread articles under the control that shows the rest
		view.pause().stop().destroy();
		v = Open("0");
		page = Page(v);
		// Format of the control that hides the rest, filled with "0".
		assertTrue(page.contains(String.format(service.strFormat_Hide, "0")));
		assertTrue(page.contains("B_" + big) && page.contains("B_" + gone) && !page.contains("B_" + n));
		// Flag "1" loads the root even over the size limit, which leaves one unread.
		assertTrue(Show(v, big, "1").contains("xxxxxxxxxx"));
		assertEquals(1, service.List_BootArticles.get(service.Index_BootArticles).Count_Notread);
	}
	@Test
	public void moveThroughThreads() throws Exception
	{
		Start();
		service.pref_article_show_mode = Activity_MessageView.MODE_SHOW_ONE;
		Activity_MessageView v = Open("0");
		// With MODE_SHOW_ONE the title shows a single article, 1 to 1 of 7.
		assertEquals("[1-1/7] " + T + " thread", v.TV_Title.getText().toString());
		v.IB_toDown.performClick();
		assertTrue(Page(v).contains("B_" + No(v, "1")) && !Page(v).contains("B_" + No(v, "0")));
		assertEquals("[2-2/7] " + T + " thread", v.TV_Title.getText().toString());
		v.IB_toUP.performClick();
		// The second press is already at the first article, so only the toast follows and the
		// title stays 1.
		v.IB_toUP.performClick();
		assertEquals(v.getString(R.string.str_isFirstMsg), ShadowToast.getTextOfLatestToast());
		assertEquals("[1-1/7] " + T + " thread", v.TV_Title.getText().toString());
		// the tree: each level indented further; a tap shows that article
		v.IB_Tree.performClick();
		ListView tree = (ListView) v.window.getContentView().findViewById(R.id.LV_MyList);
		assertTrue(v.window.isShowing());
		assertEquals(7, tree.getCount());
		int[] pad = new int[7];
		for (int i = 0; i < 7; i++)
			pad[i] = tree.getAdapter().getView(i, null, tree).findViewById(R.id.IV_Icon).getPaddingLeft();
		// 22 pixels per level: the root at 0, replies to it at 22, "3" (to "2") and "5" (to "4")
		// at 44.
		assertArrayEquals(new int[] { 0, 22, 22, 44, 22, 44, 22 }, pad);
		// Position 3 is the fourth article, so the title becomes 4-4 of 7.
		tree.performItemClick(null, 3, 0);
		assertFalse(v.window.isShowing());
		assertEquals("[4-4/7] " + T + " thread", v.TV_Title.getText().toString());
		// The menu key toggles the toolbar: hidden on the first press, shown again on the second.
		v.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, v.LL_ToolBar.getVisibility());
		v.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, v.LL_ToolBar.getVisibility());
		// swipes: to the left the next thread, to the right back
		Swipe(v, 400, 100);
		// The next thread in the list is "c", whose encoded Big5 subject is shown decoded.
		assertEquals("[1-1/1] 繁體中文 " + T, v.TV_Title.getText().toString());
		Swipe(v, 100, 400);
		assertEquals(0, service.Index_BootArticles);
		// the next thread on and on: the first page of threads ends at 50, the next page is loaded, then the end
		for (int i = 1; i <= 50; i++)
			v.IB_toRight.performClick();
		assertEquals(50, service.Index_BootArticles);
		assertTrue(v.TV_Title.getText().toString().endsWith(service.List_BootArticles.get(50).getSubject()));
		int at;
		// Presses until the index no longer moves: the press at the last thread leaves it where it
		// is and shows the last-message toast.
		do
		{
			at = service.Index_BootArticles;
			v.IB_toRight.performClick();
		} while (at != service.Index_BootArticles);
		assertEquals(v.getString(R.string.str_isLastMsg), ShadowToast.getTextOfLatestToast());
		// More than ROOTS threads were loaded, so a further page was fetched, and the walk stopped
		// at the list's last thread.
		assertTrue(service.List_BootArticles.size() > ROOTS && at == service.List_BootArticles.size() - 1);
	}

	int Favorites(String id)
	{
		// Number of rows in MyFavorite for the Message-ID, used to check FavMe adds and removes
		// exactly one.
		Cursor c = service.nntpUtils.mySQLData.getReadableDatabase().rawQuery("SELECT _id FROM MyFavorite WHERE mMsgID=?", new String[] { id });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void articleActions() throws Exception
	{
		Start();
		Activity_MessageView v = Open("0");
		String n = No(v, "2"), uu = No(v, "4");
		Show(v, n, "0");
		// Index 2 of ArticleList is article "2", as the thread reads 0 to 6 in order.
		Article a = v.ArticleList.get(2);
		File news = Global.GetFile_News(a), fav = Global.GetFile_FavoriteNews(a);
		// Favouring copies the article file to the favourite file, adds one database row and sets
		// isFav; FavMe with 0 undoes all three.
		Call(v, "FavMe", n, 1);
		assertArrayEquals(Files.readAllBytes(news.toPath()), Files.readAllBytes(fav.toPath()));
		assertEquals(1, Favorites(Id("2")));
		assertTrue(service.nntpUtils.mySQLData.Select_ArticleSub(service.nntpUtils.gInfo, v.ArticleList.get(0)).get(Id("2")).isFav);
		Call(v, "FavMe", n, 0);
		assertFalse(fav.exists());
		assertEquals(0, Favorites(Id("2")));
		assertFalse(service.nntpUtils.mySQLData.Select_ArticleSub(service.nntpUtils.gInfo, v.ArticleList.get(0)).get(Id("2")).isFav);
		// an attachment: saved to the download folder, or opened
		File att = Cached(n, 0);
		Call(v, "OpenFile", att.getName());
		// Dialog item 0 saves the attachment to the download folder; item 1 opens it with
		// ACTION_VIEW.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertArrayEquals(PNG, Files.readAllBytes(new File(Global.GetDir_DownLoad(), att.getName()).toPath()));
		Call(v, "OpenFile", att.getName());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		assertEquals(Uri.fromFile(att), i.getData());
		Dialog last = ShadowDialog.getLatestDialog();
		// A file one level above the cache; asking for it by "../" must open no dialog, so the
		// latest dialog is unchanged.
		new File(service.ExternalCacheDir.getParentFile(), "outside.png").createNewFile();
		Call(v, "OpenFile", "../outside.png");
		assertSame(last, ShadowDialog.getLatestDialog());
		// share: both images, or the uuencoded file to a new post
		Call(v, "ShareMe", n, "two", 0);
		// The started activity is a chooser, whose target intent is in EXTRA_INTENT; it sends both
		// images.
		i = (Intent) shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
		assertEquals(2, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		Show(v, uu, "0");
		// The uuencoded article's page offers forwarding, calling ShareMe with its text and 1.
		assertTrue(Page(v).contains("ShareMe('" + uu + "',Txt('" + uu + "'),1)\">" + v.getString(R.string.str_Forwards) + "<"));
		Call(v, "ShareMe", uu, "file", 1);
		i = shadowOf(v).getNextStartedActivity();
		assertEquals(Activity_Post.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(Uri.fromFile(Cached(uu, 0)), i.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("file", i.getStringExtra(Intent.EXTRA_TEXT));
		// refresh: the article and its attachments go, and come again
		Call(v, "Refresh", n);
		assertFalse(news.exists());
		assertNull(Cached(n, 0));
		Show(v, n, "1");
		assertTrue(news.exists() && Cached(n, 1) != null);
		Call(v, "ReNews", n, "quoted");
		i = shadowOf(v).getNextStartedActivity();
		assertEquals(Activity_Post.class.getName(), i.getComponent().getClassName());
		assertEquals("Re: images", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("quoted", i.getStringExtra(Intent.EXTRA_TEXT));
		// References is the thread's chain: the root's id, then the replied article's id.
		assertEquals(Id("0") + " " + Id("2"), i.getStringExtra("References"));
		assertEquals("Ann <ann@test.local>", i.getStringExtra("From"));
		// More: Refresh, HeaderInfo, zoom
		Call(v, "More", n);
		// In the More dialog item 1 opens the header view and item 0 refreshes the article, which
		// deletes its file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Activity_HeaderInfo.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		Call(v, "More", n);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertFalse(news.exists());
	}

	/**
	 * Value of the header row whose "Name" equals name, e.g. "Subject:", or null when no row has
	 * it; values keep the space after the colon.
	 */
	static String Header(Activity_HeaderInfo h, String name)
	{
		ListView lv = (ListView) h.findViewById(R.id.LV_MyList);
		for (int i = 0; i < lv.getCount(); i++)
			if (((HashMap<?, ?>) lv.getItemAtPosition(i)).get("Name").equals(name))
				return (String) ((HashMap<?, ?>) lv.getItemAtPosition(i)).get("Value");
		return null;
	}

	@Test
	public void headerInfo() throws Exception
	{
		Start();
		Activity_MessageView v = Open("b");
		String n = No(v, "b");
		Show(v, n, "0");
		Call(v, "HeaderInfo", n);
		Activity_HeaderInfo h = (Activity_HeaderInfo) AppStart.Open(shadowOf(v).getNextStartedActivity());
		// With the default charset the 8-bit subject is still the raw Big5 bytes read as Latin-1.
		assertEquals(" " + T + " " + Latin1("繁體".getBytes("Big5")), Header(h, "Subject:"));
		assertEquals(" Ann <ann@test.local>", Header(h, "From:"));
		Spinner sp = (Spinner) h.findViewById(R.id.SP_Charset);
		int i = 0;
		while (!sp.getItemAtPosition(i).equals("Big5"))
			i++;
		// Choosing Big5 decodes the same bytes again; i is reused later to choose Big5 for article
		// "2".
		sp.setSelection(i);
		ShadowLooper.idleMainLooper();
		assertEquals(" " + T + " 繁體", Header(h, "Subject:"));
		// The function button stores the charset for the article and closes the view.
		h.findViewById(R.id.IB_Function).performClick();
		assertTrue(h.isFinishing());
		for (Article a : service.nntpUtils.mySQLData.Select_ArticleBoot(service.nntpUtils.gInfo, 0, 0, 0))
			if (a.getArticleId().equals(Id("b")))
				assertEquals("Big5", a.Charset);
		// back in the message view, the article is shown again in Big5
		view.pause().resume();
		assertTrue(Page(v).contains("<b>" + T + " 繁體</b>"));
		assertTrue(Show(v, n, "0").contains("測試內容"));
		Call(v, "HeaderInfo", n);
		h = (Activity_HeaderInfo) AppStart.Open(shadowOf(v).getNextStartedActivity());
		h.findViewById(R.id.BT_Filter).performClick();
		assertEquals(Activity_FilterInfo.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		// The filter takes From and Subject from the headers, the subject without its leading
		// space.
		assertEquals("Ann <ann@test.local>", service.Cur_NewsFilter.From);
		assertEquals(T + " 繁體", service.Cur_NewsFilter.Subject);
		// in a thread, the page shows the article whose charset changed (the third) and its replies
		v = Open("0");
		Show(v, n = No(v, "2"), "0");
		Call(v, "HeaderInfo", n);
		h = (Activity_HeaderInfo) AppStart.Open(shadowOf(v).getNextStartedActivity());
		((Spinner) h.findViewById(R.id.SP_Charset)).setSelection(i);
		ShadowLooper.idleMainLooper();
		h.findViewById(R.id.IB_Function).performClick();
		view.pause().resume();
		assertEquals("[3-4/" + v.ArticleList.size() + "] " + T + " thread", v.TV_Title.getText().toString()); // "6" may be cancelled
	}

	@Test
	public void oddMessageIds() throws Exception
	{
		Start();
		Activity_MessageView v = Open("q'1");
		assertEquals("[1-2/2] " + T + " odd ids", v.TV_Title.getText().toString());
		assertTrue(Show(v, No(v, "q/2"), "0").contains("slash"));
	}

	@Test
	public void overtakenLoad() throws Exception
	{
		Start();
		Activity_MessageView v = Open("0");
		String done = No(v, "1"), slow = No(v, "3"), body = Show(v, done, "0");
		// a server whose queue is full: a connect to it waits out the app's 5 s
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		Socket[] queue = { new Socket("localhost", full.getLocalPort()), new Socket("localhost", full.getLocalPort()) };
		// Points the group's server at the full socket, so the next load blocks at connecting.
		service.nntpUtils.gInfo.get_Server().Port = full.getLocalPort();
		long start = System.currentTimeMillis();
		assertEquals("*~^", Call(v, "ShowNews", slow, "0"));
		Thread.sleep(500); // its load is at the connect
		// the page asks for another article meanwhile: the slow load, when it fails, does not answer for it
		assertEquals(body, Show(v, done, "0"));
		// Sleeps until 7 s after the slow load began, past its 5 s connect wait, so it has failed
		// before the check that follows.
		Thread.sleep(Math.max(0, start + 7000 - System.currentTimeMillis()));
		// The failed slow load must not have replaced the answer for done, which still gives its
		// body.
		assertEquals(body, Call(v, "ShowNews", done, "0"));
		full.close();
		queue[0].close();
		queue[1].close();
	}

	@Test
	public void traditionalToSimplified() throws Exception
	{
		Start();
		service.pref_Traditional2Simplified = true;
		Activity_MessageView v = Open("c");
		// Subject and body are turned to simplified characters before display.
		assertEquals("[1-1/1] 繁体中文 " + T, v.TV_Title.getText().toString());
		assertTrue(Page(v).contains("<b>繁体中文 " + T + "</b>"));
		assertTrue(Show(v, No(v, "c"), "0").contains("测试内容"));
	}

	/** GetRange_Next from the start, then GetRange_Prev back: the ranges as "start-end". */
	static String Walk(Activity_MessageView v, int mode) throws Exception
	{
		// Both are private, so they are called by reflection.
		Method next = Activity_MessageView.class.getDeclaredMethod("GetRange_Next");
		Method prev = Activity_MessageView.class.getDeclaredMethod("GetRange_Prev");
		next.setAccessible(true);
		prev.setAccessible(true);
		v.ArticleShowMode = mode;
		// Start and end are 0-based and end-exclusive: "0-1" is the first article alone, and 0-7
		// shows as "[1-7/7]" in the title.
		v.ArticleIndexStart = v.ArticleIndexEnd = 0;
		String s = "";
		// Each true from the method stands for a new range; ranges going forward come before "|",
		// those going back after it.
		while ((Boolean) next.invoke(v))
			s += v.ArticleIndexStart + "-" + v.ArticleIndexEnd + " ";
		s += "|";
		while ((Boolean) prev.invoke(v))
			s += " " + v.ArticleIndexStart + "-" + v.ArticleIndexEnd;
		return s;
	}

	@Test
	public void ranges() throws Exception
	{
		// a thread in tree order: a, b (to a), c (to b), d (to a), e (to d), f (to e)
		Activity_MessageView v = new Activity_MessageView();
		String[] refs = { "", "<a>", "<a> <b>", "<a>", "<a> <d>", "<a> <d> <e>" };
		for (int i = 0; i < 6; i++)
		{
			Article a = new Article();
			// A tab-separated line with number i, the id <a>..<f> and the references of the tree
			// in the comment above.
			a.valueOf(i + "\ts\tf\td\t<" + (char) ('a' + i) + ">\t" + refs[i]);
			v.ArticleList.add(a);
		}
		assertEquals("0-6 |", Walk(v, Activity_MessageView.MODE_SHOW_ALL));
		// By subthread: a alone, then b with c, then d with e and f; back from there b-c, then a.
		assertEquals("0-1 1-3 3-6 | 1-3 0-1", Walk(v, Activity_MessageView.MODE_SHOW_SUB));
		assertEquals("0-1 1-2 2-3 3-4 4-5 5-6 | 4-5 3-4 2-3 1-2 0-1", Walk(v, Activity_MessageView.MODE_SHOW_ONE));
		// unread articles first, either way
		v.ArticleList.get(1).isNotRead = v.ArticleList.get(4).isNotRead = true;
		// With b and e unread, all-mode ranges start at the unread ones: b with c, then e with f;
		// going back gives b-c, then a.
		assertEquals("1-3 4-6 | 1-3 0-1", Walk(v, Activity_MessageView.MODE_SHOW_ALL));
	}

	static void Swipe(Activity_MessageView v, float from, float to)
	{
		// Down at x=from and up 100 ms later at x=to, 10 pixels lower; from greater than to is a
		// swipe to the left.
		v.WV_View.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 300, 0));
		v.WV_View.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 310, 0));
		ShadowLooper.idleMainLooper();
	}
}
