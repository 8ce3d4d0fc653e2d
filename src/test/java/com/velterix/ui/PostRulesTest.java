/*
 * Opens a new Activity_Post for each test and calls its private methods by name through
 * reflection. The tests check the exact text for line wrapping, quoting, body layouts and cursor
 * positions in each reply mode, and the size summary and width of the attachment grid. Open runs
 * before every test, so each starts with a newly started service subscribed to PostingTest's
 * group.
 */
package com.velterix.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the posting jobs rest on, on an Activity_Post bound to the real service. */
@RunWith(RobolectricTestRunner.class)
public class PostRulesTest
{
	NewsService Service;
	Activity_Post Post;

	@Before
	public void Open()
	{
		Service = AppStart.StartService();
		Inn.Subscribe(Service, PostingTest.GROUP);
		Post = (Activity_Post) AppStart.Open(new Intent(RuntimeEnvironment.getApplication(), Activity_Post.class));
	}

	Object Call(String name, Object... args) throws Exception
	{
		// Takes the first declared method with that name; arguments are not used to choose between
		// overloads. If no method has the name, it throws NoSuchMethodException.
		for (Method m : Activity_Post.class.getDeclaredMethods())
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(Post, args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void autoReLine() throws Exception
	{
		// The 80-character line starting with ">" stays whole. In spaced, 80 characters long, the
		// spaces sit at 50, 60 and 70; the last one in range is 60, so the cut gives 60 characters
		// and then " ddddddddd" plus the rest.
		String quoted = ">" + "q".repeat(79), spaced = "a".repeat(50) + " bbbbbbbbb ccccccccc ddddddddd";
		assertEquals("short\r\n" + quoted + "\r\n", Call("AutoReLine", "short\r\n" + quoted));
		// cut at the last space from column 49 to 66; the space starts the next line
		assertEquals(spaced.substring(0, 60) + "\r\n" + spaced.substring(60) + "\r\n", Call("AutoReLine", spaced));
		// no space past column 48: hard cuts every 66 characters; exactly 72 stays whole
		String hard = "h".repeat(150);
		// 150 characters split as 66 + 66 + 18.
		assertEquals("h".repeat(66) + "\r\n" + "h".repeat(66) + "\r\n" + "h".repeat(18) + "\r\n", Call("AutoReLine", hard));
		assertEquals("h".repeat(72) + "\r\n", Call("AutoReLine", "h".repeat(72)));
	}

	@Test
	public void quotedText() throws Exception
	{
		Post.str_From = "Ann <a@b.c>";
		// Line ends are mixed on purpose. A line that already starts with ">" gets ">" with no
		// space; every other line gets "> ". The second call also drops everything from the "-- "
		// signature line on.
		Post.str_QuotedText = "> old\nhi\r\n>> older\n-- \nsig";
		String head = "Ann <a@b.c> wrote:\n";
		assertEquals(head + ">> old\r\n> hi\r\n>>> older\r\n> -- \r\n> sig", Call("Add_QuotedText", false, false));
		assertEquals(head + ">> old\r\n> hi\r\n>>> older", Call("Add_QuotedText", false, true));
		// short: whole lines up to the first break past 100, at most 11 lines; else 100 characters
		Post.str_QuotedText = "line\n".repeat(12);
		// Each "> line" with its CRLF is 8 characters; 11 lines are 88 characters, so the 11-line
		// cap ends the quote first.
		assertEquals(head + "> line\r\n".repeat(10) + "> line", Call("Add_QuotedText", true, false));
		String l60 = "w".repeat(60);
		Post.str_QuotedText = l60 + "\n" + l60 + "\n" + l60;
		// Two quoted lines of 62 characters total 126 with the break, so the first break past 100
		// comes after the second line.
		assertEquals(head + "> " + l60 + "\r\n> " + l60, Call("Add_QuotedText", true, false));
		Post.str_QuotedText = "x".repeat(150);
		// With no break at all, the quote is cut at 100 characters, and those 100 include the "> "
		// prefix but not the heading.
		assertEquals(head + ("> " + Post.str_QuotedText).substring(0, 100), Call("Add_QuotedText", true, false));
	}

	@Test
	public void replyModes() throws Exception
	{
		Service.nntpUtils.gInfo.get_Server().Signature = "me";
		Post.str_From = "Ann <a@b.c>";
		Post.str_Subject = "Topic";
		Post.str_QuotedText = "hi\n-- \nsig";
		// Modes 1 and 5 put the blank lines and signature before the quote, with the cursor at 0.
		// Modes 0 and 4 put the quote first, with the cursor after its two CRLFs. Modes 5 and 4
		// drop the quoted signature, and mode 6 quotes nothing.
		String sig = "\r\n-- \r\nme\r\n\r\n", all = "Ann <a@b.c> wrote:\n> hi\r\n> -- \r\n> sig", bare = "Ann <a@b.c> wrote:\n> hi";
		String[] bodies = { "\r\n\r\n" + sig + all, "\r\n\r\n" + sig + bare, all + "\r\n\r\n" + sig, bare + "\r\n\r\n" + sig, "\r\n\r\n" + sig };
		int[] modes = { 1, 5, 0, 4, 6 }, cursors = { 0, 0, all.length() + 4, bare.length() + 4, 0 };
		for (int i = 0; i < modes.length; i++)
		{
			Post.ReplyMode = modes[i];
			Call("UpdateUI");
			assertEquals("mode " + modes[i], bodies[i], Post.ET_Body.getText().toString());
			assertEquals("mode " + modes[i], cursors[i], Post.ET_Body.getSelectionStart());
		}
		assertEquals("Reply", Post.TV_Title.getText().toString());
		assertEquals("Re: Topic", Post.ET_Subject.getText().toString());
		// A subject already starting with "RE: " gets no second prefix, whatever its case.
		Post.str_Subject = "RE: Topic";
		Call("UpdateUI");
		assertEquals("RE: Topic", Post.ET_Subject.getText().toString());
	}

	@Test
	public void attachmentSizes() throws Exception
	{
		GridView grid = Post.GV_AttList;
		// Each column is 90% of the grid's height. The width is one column per grid entry: four
		// with two files added, three after one is removed.
		int base = (int) (grid.getLayoutParams().height * 0.9);
		for (int size : new int[] { 1234567, 2000 })
		{
			File f = new File(Environment.getExternalStorageDirectory(), size + ".bin");
			RandomAccessFile r = new RandomAccessFile(f, "rw");
			r.setLength(size);
			r.close();
			// Clicks the entry second from the end and feeds back the file as that picker's
			// result.
			grid.performItemClick(null, grid.getCount() - 2, 0);
			shadowOf(Post).receiveResult(shadowOf(Post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		// 1234567 bytes formats as 1.2M, and 2000 bytes as 2.0k.
		assertEquals("1234567.bin\r\n1.2M", Post.listItem.get(0).get("Info"));
		assertEquals("Attachments(2):1.2M", Post.TV_AttInfo.getText().toString());
		assertEquals(base, grid.getRequestedColumnWidth());
		assertEquals(4 * base, grid.getLayoutParams().width);
		// A long-click on position 0 removes that attachment.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals("Attachments(1):2.0k", Post.TV_AttInfo.getText().toString());
		assertEquals(3 * base, grid.getLayoutParams().width);
	}
}
