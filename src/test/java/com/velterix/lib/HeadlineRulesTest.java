/*
 * Robolectric tests of how stored headlines keep thread counters, how pages, search and pruning
 * pick rows, how filters match, and how overview lines parse. Before each test a fresh NewsService
 * is created, and one group is stored and made current. Add stores a row as an update would, and
 * Get and Counts read rows back through the search query, so every check goes through
 * DatabaseHelper's own SQL. Counts prints Count_Notread/Count_Sub, which the asserts show count
 * the article itself plus every reply under it.
 */
package com.velterix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.velterix.ui.Activity_ThreadList;
import com.velterix.ui.HeadlinesTest;
import com.velterix.ui.Inn;
import com.velterix.ui.NewsService;

import java.util.ArrayList;

import org.apache.commons.net.nntp.Article;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadlineRulesTest
{
	NewsService s;
	DatabaseHelper db;
	GroupInfo g;

	@Before
	public void Group()
	{
		// create runs onCreate, so the database helper and the settings exist before the group is
		// stored.
		s = Robolectric.buildService(NewsService.class).create().get();
		db = s.nntpUtils.mySQLData;
		ServerInfo server = new ServerInfo();
		server.Host = "localhost";
		g = new GroupInfo(server);
		g._setNewsgroup("local.test.threads");
		// The group is stored before any article goes into the table named by g.getTableName().
		db.insert_Group(g);
		s.SetGroup_Cur(g);
	}

	/** Stores an article as an update does, from an overview line of its name, subject, sender and references. */
	Article Add(String name, String subject, String from, String refs, boolean unread)
	{
		Article a = new Article();
		assertTrue(a.valueOf("1\t" + subject + "\t" + from + "\tWed, 16 Dec 2026 08:00:00 +0000\t<" + name + "@x.net>\t" + refs + "\t100\t2\t"));
		a.TableName = g.getTableName();
		a.isNotRead = unread;
		SQLiteDatabase w = db.getWritableDatabase();
		db.Insert_Article(w, a);
		w.close();
		return Get(name);
	}

	Article Get(String name)
	{
		// A search with null subject and from returns every row of the group.
		for (Article a : db.Select_ArticleBySearch(g, null, null))
			if (a.getArticleId().equals("<" + name + "@x.net>"))
				return a;
		return null;
	}

	/** "unread/replies" of each named article, "-" for one not stored. */
	String Counts(String... names)
	{
		String c = "";
		for (String n : names)
		{
			Article a = Get(n);
			c += (a == null ? "-" : a.Count_Notread + "/" + a.Count_Sub) + " ";
		}
		return c.trim();
	}

	@Test
	public void counters()
	{
		Article r = Add("o'r", "Root", "Ann <ann@x.net>", "", true); // a quote, as message-ids may hold
		Article a = Add("a", "Re: Root", "Bob <bob@x.net>", "<o'r@x.net>", true);
		Add("b", "Re: Root", "Ann <ann@x.net>", "<o'r@x.net> <a@x.net>", false);
		Add("c", "Read", "Ann <ann@x.net>", "", false);
		// o'r counts itself, a and b, with o'r and a unread, which gives 2/3; a covers a and b
		// with one unread, which gives 1/2; c is alone and read.
		assertEquals("2/3 1/2 0/1 0/1", Counts("o'r", "a", "b", "c"));
		// Storing the same message-id again leaves every counter as it was, so a duplicate is not
		// counted twice.
		Add("a", "Re: Root", "Bob <bob@x.net>", "<o'r@x.net>", true);
		assertEquals("2/3 1/2 0/1", Counts("o'r", "a", "b"));
		db.GetCount_FromGroup(g);
		assertEquals(2, g.Count_Notread);
		// The group totals are 2 unread of 4 stored articles.
		assertEquals(4, g.Count_Sub);
		assertTrue(db.Update_News_Readed(a));
		// Update_News_Readed returns true only when it changes the state. Afterwards every
		// ancestor's unread count has dropped by one.
		assertFalse(db.Update_News_Readed(a));
		assertEquals("1/3 0/2 0/1", Counts("o'r", "a", "b"));
		// Marking the root marks its whole thread, while c, which is outside the thread, keeps
		// 0/1.
		db.SetArticle_NotRead(r, true);
		assertEquals("3/3 2/2 1/1 0/1", Counts("o'r", "a", "b", "c"));
		// Deleting b removes the row and takes one from both counters of each ancestor.
		assertTrue(db.Delete_Article(Get("b")));
		assertEquals("2/2 1/1 -", Counts("o'r", "a", "b"));
		db.SetArticle_NotRead(r, false);
		assertEquals("0/2 0/1", Counts("o'r", "a"));
		assertTrue(db.Delete_Article(Get("a")));
		assertEquals("0/1 -", Counts("o'r", "a"));
		// The group overload marks every article of the group, including c.
		db.SetArticle_NotRead(g, true);
		assertEquals("1/1 1/1", Counts("o'r", "c"));
		ArrayList<Article> thread = new ArrayList<Article>();
		thread.add(Get("o'r"));
		// The list overload deletes the listed roots; c is untouched.
		assertTrue(db.Delete_Article(thread));
		assertEquals("- 1/1", Counts("o'r", "c"));
	}

	@Test
	public void pagingAndPruning()
	{
		for (int i = 1; i <= 101; i++)
			Add("t" + i, "Thread " + i, "Ann <ann@x.net>", "", true);
		Add("re", "Re: Thread 101", "Bob <bob@x.net>", "<t101@x.net>", true);
		// Only the 101 roots are listed, not the reply; the asserts fix t101 first and t1 last.
		assertTrue(s.Load_NewsList(Activity_ThreadList.TYPE_ALL));
		assertEquals(50, s.List_BootArticles.size());
		assertEquals("Thread 101", s.List_BootArticles.get(0).getSubject());
		assertTrue(s.Load_NewsList());
		assertFalse(s.Load_NewsList());
		assertEquals(101, s.List_BootArticles.size());
		assertEquals("Thread 1", s.List_BootArticles.get(100).getSubject());
		// "ead 10" matches inside Thread 10, 100 and 101 and the reply's subject, which makes 4,
		// so the search matches substrings and includes replies.
		assertFalse(s.Load_NewsList("ead 10", null));
		assertEquals(4, s.List_BootArticles.size());
		// Bob's reply "Re: Thread 101" would match if '%' were a wildcard; none does, so '%' is
		// taken literally.
		assertFalse(s.Load_NewsList("Thread 1%", "bob"));
		assertEquals(0, s.List_BootArticles.size());
		// Keeping 100 threads drops t1 only. Keeping 2 leaves t100 and t101, and the reply stays
		// with its thread.
		db.Delete_Article_Unused(db.getWritableDatabase(), g, 100);
		assertEquals("- 1/1", Counts("t1", "t2"));
		db.Delete_Article_Unused(db.getWritableDatabase(), g, 2);
		assertEquals("- 1/1 2/2 1/1", Counts("t99", "t100", "t101", "re"));
	}

	@Test
	public void filterRules()
	{
		Article a = new Article();
		a.valueOf("7\tRe: Rust news\tBob Smith <bob@x.net>\tWed, 16 Dec 2026 08:00:00 +0000\t<f@x.net>\t\t100\t2\t");
		NewsFilter f = new NewsFilter();
		f.Group = "All";
		f.Subject = "Rust";
		f.From = "Bob";
		f.Execute = NewsFilter.EXEC_WATCH;
		// A filter with no enable flag set never matches and returns 0.
		assertEquals(0, f.Filter(g, a));
		f.SetEnableFlag(true, false, false);
		assertEquals(NewsFilter.EXEC_WATCH, f.Filter(g, a));
		f.SetEnableFlag(true, true, true);
		// With Group "All" the group flag is left out of the string, while with a named group it
		// appears.
		assertEquals("|Subject|From|", f.GetStr_FilterEnable());
		assertEquals(NewsFilter.EXEC_WATCH, f.Filter(g, a));
		f.From = "Carol";
		// Every enabled condition must match, so one differing sender is enough to return 0.
		assertEquals(0, f.Filter(g, a));
		f.SetEnableFlag(false, false, true);
		f.Group = "local.test.threads";
		assertEquals("|Group|", f.GetStr_FilterEnable());
		// The group condition compares against the newsgroup of the group passed in.
		assertEquals(NewsFilter.EXEC_WATCH, f.Filter(g, a));
		f.Group = "local.test.other";
		assertEquals(0, f.Filter(g, a));
	}

	@Test
	public void overviewLines() throws Exception
	{
		HeadlinesTest.Fixture();
		// Talk's reply starts with a greeting line, so the GROUP status is the second line, and
		// its fourth field is the last article number.
		String last = Inn.Talk("GROUP local.test.threads\n").split("\n")[1].split(" ")[3];
		Article b = null;
		// The overview covers the last ten numbers. Status lines fail valueOf and are skipped, and
		// '\r' is stripped first.
		for (String line : Inn.Talk("GROUP local.test.threads\n", "XOVER " + (Long.parseLong(last) - 9) + "-" + last + "\n").split("\n"))
		{
			Article a = new Article();
			if (a.valueOf(line.replace("\r", "")) && a.getArticleId().equals(HeadlinesTest.Id("b")))
				b = a;
		}
		assertEquals("Re: Root " + HeadlinesTest.T + "|Alice|alice@example.net|1", b.getSubject() + "|" + b.getFrom(1) + "|" + b.getFrom(2) + "|" + b.getLines());
		// GetPID(1) is the nearest parent, GetPID(2) the one before it, and past the chain it is
		// null.
		assertEquals(HeadlinesTest.Id("a"), b.GetPID(1));
		assertEquals(HeadlinesTest.Id("r"), b.GetPID(2));
		assertEquals(null, b.GetPID(3));
		assertTrue(b.get_xhref(), b.get_xhref().matches("[^ :]+ local\\.test\\.threads:" + b.getArticleNumber()));
		// An overview line with an empty message-id is rejected.
		assertFalse(new Article().valueOf("12\tNo id\ta@b.c\tWed, 16 Dec 2026 08:00:00 +0000\t\t\t1\t1\t"));
	}
}
