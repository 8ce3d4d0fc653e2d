/*
 * Drives the posting screens the way a user would: from the thread list's menu, from a reply in
 * the message view, and from share intents. Each post is then read back from the news server.
 * Server starts the real service with localhost:1119 and sets the signature and an email the
 * server accepts. Threads, NewArticle and Send walk through the UI, and Arrived waits on XOVER
 * until the posted article shows up. Token is set per test instance, so each test finds only the
 * articles it posted itself.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Posting jobs: new articles, replies, forwards and shares, attachments, leaving, BIG5; read back from INN2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingTest
{
	static final String GROUP = "local.test.posting";
	/**
	 * JUnit builds a new instance for each test, so every test gets its own nanoTime-based token.
	 */
	final String Token = "t" + Long.toString(System.nanoTime(), 36);
	NewsService Service;

	/** The real service with the server localhost:1119 (this signature) and the groups subscribed. */
	ServerInfo Server(String signature, String... groups)
	{
		Service = AppStart.StartService();
		for (String g : groups)
			Inn.Subscribe(Service, g);
		ServerInfo s = Service.List_Server.get(0);
		s.Signature = signature;
		// INN2 refuses a From address whose domain has no dot, as Inn.Subscribe's tester@localhost
		s.Email = "tester@localhost.localdomain";
		// Saves the changed signature and email so the post screens read them.
		Service.nntpUtils.mySQLData.Update_Host(s);
		return s;
	}

	/** From the start (Activity_NewsGroups) into the group's thread list. */
	Activity_ThreadList Threads() throws Exception
	{
		Activity a = AppStart.Main();
		Click(a, o -> o instanceof GroupInfo && ((GroupInfo) o).getNewsgroup().equals(GROUP));
		final Activity_ThreadList threads = (Activity_ThreadList) AppStart.Open(shadowOf(a).getNextStartedActivity());
		AppStart.Until(() -> !threads.Updating);
		return threads;
	}

	/** Clicks the row of the screen's list whose item passes the test. */
	static void Click(Activity a, Predicate<Object> row)
	{
		ListView list = AppStart.List(a);
		// Starts at 1 to skip the list's first entry, and clicks every row that matches, not only
		// the first.
		for (int i = 1; i < list.getCount(); i++)
			if (row.test(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
	}

	/** The thread list's menu New article. */
	Activity_Post NewArticle() throws Exception
	{
		Activity_ThreadList threads = Threads();
		// Menu.FIRST + 3 starts the post screen for a new article.
		shadowOf(threads).clickMenuItem(Menu.FIRST + 3);
		return (Activity_Post) AppStart.Open(shadowOf(threads).getNextStartedActivity());
	}

	/** Types subject and text (null: as offered), presses the title's send button and waits for the post to end. */
	static void Send(final Activity_Post post, String subject, String text) throws Exception
	{
		if (subject != null)
			post.ET_Subject.setText(subject);
		if (text != null)
			post.ET_Body.setText(text);
		post.findViewById(R.id.IB_Function).performClick();
		// Waits until the screen finishes or the last dialog is no longer a ProgressDialog, for
		// example when an error dialog has replaced it.
		AppStart.Until(() -> post.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/** The group's article (headers and body as the server sends them) whose overview line holds text. */
	static String Arrived(final String text) throws Exception
	{
		final String[] found = new String[1];
		// Repeats GROUP and XOVER until an overview line contains the text. The first tab field of
		// that line is the article number, and ARTICLE fetches it. The result still holds Talk's
		// greeting and status lines before the headers, and the app's CRLFs come back as "\n".
		AppStart.Until(() -> {
			for (String line : Inn.Talk("GROUP " + GROUP + "\n", "XOVER 1-\n").split("\n"))
				if (line.contains(text))
					found[0] = Inn.Talk("GROUP " + GROUP + "\n", "ARTICLE " + line.split("\t")[0] + "\n");
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void newArticle() throws Exception
	{
		Server("Sig " + Token, "local.test.threads", GROUP);
		// With pref_XNoArchiveEnable on, the post carries "X-No-Archive: yes".
		PreferenceManager.getDefaultSharedPreferences(Service).edit().putBoolean("pref_XNoArchiveEnable", true).commit();
		Service.Update_Settings();
		Activity_Post post = NewArticle();
		Spinner groups = (Spinner) post.findViewById(R.id.SP_GroupName);
		// Both subscribed groups are offered, and the group the list was opened from is selected.
		assertEquals(2, groups.getCount());
		assertEquals(GROUP, groups.getSelectedItem());
		assertEquals("New article", post.TV_Title.getText().toString());
		assertEquals("From: \"Tester\"<tester@localhost.localdomain>", post.TV_From.getText().toString());
		// The offered body is a blank line, the "-- " separator and the signature; Send puts the
		// typed text before it.
		assertEquals("\r\n-- \r\nSig " + Token + "\r\n\r\n", post.ET_Body.getText().toString());
		Send(post, "New " + Token, "Hello " + Token + post.ET_Body.getText());
		assertTrue(post.isFinishing());
		String a = Arrived("New " + Token);
		assertTrue(a, a.contains("\nNewsgroups: " + GROUP + "\n") && a.contains("\nSubject: New " + Token + "\n"));
		// The From shown on screen quotes the name; the From header sent does not.
		assertTrue(a, a.contains("\nFrom: Tester <tester@localhost.localdomain>\n") && a.contains("\nOrganization: localhost\n"));
		assertTrue(a, a.contains("\nX-Newsreader: VelteRix Usenet NewsReaders 1\n") && a.contains("\nX-No-Archive: yes\n"));
		assertTrue(a, a.contains("\nHello " + Token + "\n-- \nSig " + Token + "\n"));
	}

	@Test
	public void newArticleMistakes() throws Exception
	{
		ServerInfo s = Server("", GROUP);
		// The server does not carry this group, so the post is refused with 441 and the error
		// dialog stays open.
		GroupInfo missing = new GroupInfo(s);
		missing._setNewsgroup("local.test.none" + Token);
		Service.AddTo_MyGroups(missing);
		Activity_Post post = NewArticle();
		((Spinner) post.findViewById(R.id.SP_GroupName)).setSelection(1);
		Send(post, "Refused " + Token, "text");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed", shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("441 No valid newsgroups"));

		// With no email stored, opening a new article finishes the post screen at once, opens the
		// server settings and shows a toast.
		s.Email = "";
		Service.nntpUtils.mySQLData.Update_Host(s);
		post = NewArticle();
		assertTrue(post.isFinishing());
		assertEquals(Activity_ServerInfo.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		assertEquals(post.getString(R.string.str_Must_NiceName_Email), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reply() throws Exception
	{
		Server("Sig " + Token, GROUP);
		String head = "Newsgroups: " + GROUP + "\nSubject: Re: Thread " + Token + "\nMessage-ID: <";
		// The root uses the same header lines without "Re: "; the child names the root in
		// References.
		Inn.Post("From: Root <root@localhost.localdomain>\n" + head.replace("Re: ", "") + "root." + Token + "@test>\n\nroot text\n");
		Inn.Post("From: Child <child@localhost.localdomain>\n" + head + "child." + Token + "@test>\nReferences: <root." + Token + "@test>\n\nchild text\n");
		Activity_ThreadList threads = Threads();
		Click(threads, o -> o instanceof Article && ((Article) o).getSubject().equals("Thread " + Token));
		Activity_MessageView view = (Activity_MessageView) AppStart.Open(shadowOf(threads).getNextStartedActivity());
		// Entry 1 is the child, the article the reply quotes.
		String number = view.ArticleList.get(1).getArticleNumber();
		// Calls the WebView's "android" JavaScript interface with the article number and its text,
		// the way the page would.
		Object bridge = shadowOf((WebView) view.findViewById(R.id.WV_View)).getJavascriptInterface("android");
		Method m = bridge.getClass().getMethod("ReNews", String.class, String.class);
		m.setAccessible(true);
		// The quoted text ends with a "-- " signature, which the reply drops. Its line that
		// already starts with ">" gets ">>".
		m.invoke(bridge, number, "child text\n> root text\n-- \nchild sig");
		ShadowLooper.idleMainLooper();
		Activity_Post post = (Activity_Post) AppStart.Open(shadowOf(view).getNextStartedActivity());
		assertEquals("Reply", post.TV_Title.getText().toString());
		assertFalse(post.findViewById(R.id.SP_GroupName).isEnabled());
		assertEquals("Re: Thread " + Token, post.ET_Subject.getText().toString());
		assertEquals("Child <child@localhost.localdomain> wrote:\n> child text\r\n>> root text\r\n\r\n\r\n-- \r\nSig " + Token + "\r\n\r\n",
				post.ET_Body.getText().toString());
		Send(post, null, "Answer " + Token + "\n" + post.ET_Body.getText());
		assertTrue(post.isFinishing());
		String a = Arrived("Re: Thread " + Token + "\tTester");
		// References lists the root and then the child.
		assertTrue(a, a.contains("\nReferences: <root." + Token + "@test> <child." + Token + "@test>\n"));
		assertTrue(a, a.contains("\nAnswer " + Token + "\nChild <child@localhost.localdomain> wrote:\n> child text\n>> root text\n\n\n-- \nSig "));
		// After the reply, the root is first in the TYPE_VIEWED list.
		ArrayList<Article> watched = Service.nntpUtils.mySQLData.Select_ArticleBoot(Service.nntpUtils.gInfo, Activity_ThreadList.TYPE_VIEWED, 0, 50);
		assertEquals("<root." + Token + "@test>", watched.get(0).getArticleId());
	}

	/** A picture file of that size, made as a camera or gallery would. */
	static File Picture(File f, int w, int h) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Writes a PNG when the name ends in ".png" and a JPEG at quality 90 otherwise.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Android's media provider, which the camera intent's file Uri passes (targetSdk < 30); it keeps the file. */
	public static class Media extends ContentProvider
	{
		@Override
		public Bundle call(String method, String path, Bundle extras)
		{
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void attachments() throws Exception
	{
		Server("", GROUP);
		// Registers Media under MediaStore's authority, so the app's provider calls reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity_Post post = NewArticle();
		GridView grid = post.GV_AttList;
		grid.performItemClick(null, 0, 0);
		Intent photo = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", photo.getAction() + " " + photo.getType());
		File big = Picture(new File(Environment.getExternalStorageDirectory(), "DCIM/big" + Token + ".png"), 2000, 1600);
		shadowOf(post).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		// The 2000x1600 picture is too big. A smaller copy, 1677x1341, is written to the temp
		// directory and attached in its place.
		assertEquals(post.getString(R.string.str_ImageTooBig), ShadowToast.getTextOfLatestToast());
		assertEquals(new File(Global.GetDir_Temp(), big.getName()).getPath(), post.listItem.get(0).get("AttFile"));
		assertTrue(post.listItem.get(0).get("Info").toString().endsWith("[1677x1341]"));

		grid.performItemClick(null, 2, 2);
		Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
		// No camera runs here, so the test writes the picture to the EXTRA_OUTPUT path itself and
		// returns no data.
		File shot = Picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(post.listItem.get(1).get("Info").toString().endsWith("[300x200]"));

		grid.performItemClick(null, 1, 1);
		Intent zoomIntent = shadowOf(post).getNextStartedActivityForResult().intent;
		Activity_ImageZoom zoom = (Activity_ImageZoom) AppStart.Open(zoomIntent);
		zoom.findViewById(R.id.IB_RotateRight).performClick();
		zoom.findViewById(R.id.IB_ZoomOut).performClick();
		zoom.findViewById(R.id.IB_Function).performClick();
		shadowOf(post).receiveResult(zoomIntent, shadowOf(zoom).getResultCode(), null);
		// Rotating turns 300x200 into 200x300, and zooming out gives 160x240. The file name is cut
		// to its last characters after "...".
		assertEquals("...era_0.jpg\r\n" + Global.Format_Size("" + shot.length()) + "[160x240]", post.listItem.get(1).get("Info"));

		// The first long-click removes position 0 and returns true. The second, on position 1,
		// returns false and removes nothing.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1));
		assertEquals(3, grid.getCount());
		assertEquals(R.drawable.camera, post.listItem.get(2).get("AttFile"));
		assertEquals("Attachments(1):" + Global.Format_Size("" + shot.length()), post.TV_AttInfo.getText().toString());
		ShadowLooper.idleMainLooper(); // the layout pass
		assertEquals(grid.getLayoutParams().width, grid.getWidth()); // the strip as wide as the code sets it
	}

	/** A file outside the app, as another app would share it. */
	static File Shared(String name, String text) throws Exception
	{
		File f = new File(Environment.getExternalStorageDirectory(), "share/" + name);
		f.getParentFile().mkdirs();
		// Writes the text with the default charset and returns the file.
		return Files.write(f.toPath(), text.getBytes()).toFile();
	}

	@Test
	public void forwardAndShare() throws Exception
	{
		Server("", GROUP);
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "own.txt");
		// A file inside the app's own data directory, offered together with the two outside files.
		Files.write(own.toPath(), new byte[1]);
		ArrayList<Uri> files = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(Picture(new File(Environment.getExternalStorageDirectory(), "share/p.png"), 40, 30)),
				Uri.fromFile(Shared("note.txt", "note " + Token)), Uri.fromFile(own)));
		Activity_Post post = (Activity_Post) AppStart.Open(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(RuntimeEnvironment.getApplication(), Activity_Post.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Fwd " + Token).putExtra(Intent.EXTRA_TEXT, "Look\u00a0" + Token).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
		assertEquals("Forward", post.TV_Title.getText().toString());
		assertEquals("Fwd " + Token, post.ET_Subject.getText().toString());
		// The no-break space arrives as a plain space, and two CRLFs are added after the text.
		assertEquals("Look " + Token + "\r\n\r\n", post.ET_Body.getText().toString());
		assertEquals(4, post.listItem.size());
		Send(post, null, null);
		String a = Arrived("Fwd " + Token);
		// Five pieces mean four part delimiters: the text part, p.png, note.txt and the closing
		// delimiter. own.txt is therefore not sent.
		assertEquals(a, 5, a.split("\n------=_Part_").length);
		assertTrue(a, a.contains("filename=p.png\n") && a.contains("filename=note.txt\n") && a.contains("\nLook " + Token + "\n"));
	}

	@Test
	public void plainTextServer() throws Exception
	{
		ServerInfo s = Server("", GROUP);
		// With isPlainText on, the post carries no MIME headers, and the file follows the text
		// uuencoded ("begin 644").
		s.isPlainText = true;
		Service.nntpUtils.mySQLData.Update_Host(s);
		String words = "Gr\u00fc\u00dfe in plain words that go on past the seventy-two columns of a news line";
		Activity_Post post = (Activity_Post) AppStart.Open(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), Activity_Post.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Plain " + Token).putExtra("sms_body", words + "\n" + Token).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Shared("n.txt", "uu " + Token))));
		assertEquals("Forward", post.TV_Title.getText().toString());
		Send(post, null, null);
		String a = Arrived("Plain " + Token);
		assertFalse(a, a.contains("MIME-Version") || a.contains("Content-Type"));
		int body = a.indexOf("\n\n");
		// words is 75 characters with spaces at 52, 60, 63 and 65. The wrap cuts at the last of
		// these, 65, and " news line" starts the next line; the body must start right after the
		// blank line.
		assertEquals(a, body + 2, a.indexOf(words.substring(0, 65) + "\n" + words.substring(65) + "\n" + Token + "\nbegin 644 n.txt\n", body));
	}

	@Test
	public void leaving() throws Exception
	{
		Server("", GROUP);
		Activity_Post post = NewArticle();
		Back(post);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(post.getString(R.string.str_WarningMsg), shadowOf(d).getMessage().toString());
		assertFalse(post.isFinishing());
		Back(post);
		assertTrue(post.isFinishing());

		// More than three seconds pass before the next post screen is opened.
		Thread.sleep(3200);
		post = (Activity_Post) AppStart.Open(new Intent(RuntimeEnvironment.getApplication(), Activity_Post.class));
		Back(post);
		assertFalse(post.isFinishing());
		// Here Back alone does not leave the screen; only the dialog's OK finishes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(post.isFinishing());
	}

	static void Back(Activity a)
	{
		// Sends both halves of the key press, then runs the looper so any dialog or finish takes
		// effect.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void big5() throws Exception
	{
		// Robolectric sets the locale again before each test
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		ServerInfo s = Server("", GROUP);
		// Stores Big5 as the server's charset, so the name, subject and body are sent in it.
		s.Charset = "Big5";
		s.NiceName = "\u7b80\u4f53 " + Token;
		Service.nntpUtils.mySQLData.Update_Host(s);
		Send(NewArticle(), "\u7b80\u4f53\u4e2d\u6587", "\u8fd9\u662f\u7b80\u4f53");
		// Turns the text back into bytes with ISO-8859-1, undoing Talk's decoding, so MimeMessage
		// parses the raw bytes and decodes the headers and charset.
		MimeMessage m = new MimeMessage(null, new ByteArrayInputStream(Arrived(Token).getBytes(StandardCharsets.ISO_8859_1)));
		// The assertions expect other characters than those typed, the forms the sent text arrives
		// in.
		assertEquals("\u7c21\u9ad4 " + Token, ((InternetAddress) m.getFrom()[0]).getPersonal());
		assertEquals("\u7c21\u9ad4\u4e2d\u6587", m.getSubject());
		assertEquals("\u9019\u662f\u7c21\u9ad4", ((MimeMultipart) m.getContent()).getBodyPart(0).getContent());
	}
}
