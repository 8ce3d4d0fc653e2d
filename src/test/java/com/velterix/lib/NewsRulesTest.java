/*
 * Robolectric tests that write article files to the place Global.GetFile_News gives and check the
 * HTML body News builds from them. Body gives every call a fresh message-id, so files never clash,
 * while the article number stays 7. That is why element ids and cache file names all start with 7.
 * Each test starts the real service through AppStart, so News reads its settings and cache folder
 * from a live NewsService. quotesAndLines turns two settings off partway through to check both
 * modes on the same service.
 */
package com.velterix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.mail.util.UUEncoderStream;
import com.velterix.ui.AppStart;
import com.velterix.ui.NewsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.net.nntp.Article;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News turns a stored article into the page's HTML: quotes, merged lines, MIME parts, files in plain bodies. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest
{
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	NewsService service;
	int count;

	/** The body of article number 7 stored with these headers and body, as the message view gets it. */
	String Body(String article) throws Exception
	{
		Article a = new Article();
		// Only the number and message-id matter here; the other overview fields are placeholders.
		a.valueOf("7\ts\tf\td\t<rule" + ++count + "@test.local>\t");
		a.Charset = "ISO-8859-1";
		// Lines end in CRLF, and ISO-8859-1 writes one byte per character, so the test's
		// characters land in the file as the same bytes.
		Files.write(Global.GetFile_News(a).toPath(), ("Message-ID: " + a.getArticleId() + "\nX-Pad: " + new String(new char[200]).replace('\0', '-')
				+ "\n" + article).replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		News n = new News(service);
		assertTrue(n.LoadFile_News(a));
		return n.getBody();
	}

	static String Quote(int lines)
	{
		String s = "";
		for (int i = 0; i < lines; i++)
			s += "> quoted " + i + "\n";
		return s;
	}

	@Test
	public void quotesAndLines() throws Exception
	{
		service = AppStart.StartService();
		String text = "\nThis line is long enough to be merged with\nthe next one, and it is long as well\n(a new line)\n";
		// Twelve quoted lines stay inline, with no folding div.
		String s = Body(text + Quote(12));
		assertTrue(s, s.contains("merged with the next one, and it is long as well <br/>(a new line)<br/>"));
		assertFalse(s, s.contains("RS_"));
		// a quote of 13 lines or of over 300 characters shows its start, and all on a tap
		s = Body("\n" + Quote(13));
		// The div id joins the article number and the quote's index in the body.
		assertTrue(s, s.contains("<div id=\"RS_7_0\" onclick=\"ShowAll('7_0')\"><blockquote class='c1'> quoted 0<br/>"));
		// The first twelve lines show with a "more" span, and the full quote follows inside the
		// blockquote.
		assertTrue(s, s.contains("quoted 11<br/> quoted 12<span class=\"more\">") && s.contains("quoted 12<br/></blockquote></div>"));
		// A single quoted line of 301 characters is enough to fold.
		s = Body("\n> " + new String(new char[301]).replace('\0', 'q') + "\n");
		assertTrue(s, s.contains("<div id=\"RS_7_0\""));
		service.pref_HideMoreQuotedText = false;
		service.pref_SmartMergeLines = false;
		// With HideMoreQuotedText off, even twenty quoted lines are not folded.
		assertFalse(Body("\n" + Quote(20)).contains("RS_"));
		s = Body(text);
		// With SmartMergeLines off, every line break is kept.
		assertTrue(s, s.contains("merged with<br/>the next one, and it is long as well<br/>(a new line)<br/>"));
	}

	@Test
	public void mimeParts() throws Exception
	{
		service = AppStart.StartService();
		// The alternative part holds plain text and HTML; only the HTML is shown, and the inline
		// image is referenced by its Content-ID.
		String s = Body("MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"m\"\n\n"
				+ "--m\nContent-Type: multipart/alternative; boundary=\"a\"\n\n--a\nContent-Type: text/plain\n\nplain alternative\n"
				+ "--a\nContent-Type: text/html\n\n<p>html <img src=\"cid:pic@x\"></p>\n--a--\n"
				+ "--m\nContent-Type: image/png; name=pic.png\nContent-ID: <pic@x>\nContent-Transfer-Encoding: base64\n\n" + PNG + "\n"
				+ "--m\nContent-Type: application/octet-stream; name=doc.bin\nContent-Transfer-Encoding: base64\n\nAAEC\n"
				+ "--m\nContent-Type: application/pdf\nContent-Transfer-Encoding: base64\n\nAwQF\n"
				+ "--m\nContent-Type: application/octet-stream; name=\"<1> & 2.bin\"\n\nnote\n"
				+ "--m\nContent-Type: message/rfc822\n\nSubject: inner\n\ninner text\n"
				+ "--m\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\n\n" + new String("crème\n".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)
				+ "--m--\n");
		// Cache names are number_index_hash.ext, with the hash taken as String.hashCode of the
		// part's file name.
		File pic = new File(service.ExternalCacheDir, "7_0_" + "pic.png".hashCode() + ".png");
		File doc = new File(service.ExternalCacheDir, "7_1_" + "doc.bin".hashCode() + ".bin");
		// The cid: reference is replaced by the saved file's path plus an OpenFile handler.
		assertTrue(s, s.contains("<p>html <img src=\"" + pic.getPath() + "\" onclick=\"window.android.OpenFile('" + pic.getName() + "')\""));
		assertFalse(s, s.contains("plain alternative"));
		assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(pic.toPath()));
		// A part that is not an image shows the attachment icon and its name.
		assertTrue(s, s.contains("OpenFile('" + doc.getName() + "')\"><img src=\"file:///android_asset/has_att.png\"") && s.contains("doc.bin</div>"));
		assertArrayEquals(new byte[] { 0, 1, 2 }, Files.readAllBytes(doc.toPath()));
		// a part with no file name is named by its type; a name is shown as text
		assertArrayEquals(new byte[] { 3, 4, 5 }, Files.readAllBytes(new File(service.ExternalCacheDir, "7_2_" + "att.pdf".hashCode() + ".pdf").toPath()));
		assertTrue(s, s.contains("&lt;1&gt; &amp; 2.bin</div>"));
		// The embedded message's body is shown, and the UTF-8 part decodes despite the article's
		// ISO-8859-1 charset.
		assertTrue(s, s.contains("inner text<br/>") && s.contains("crème<br/>"));
	}

	@Test
	public void fileAtTheStart() throws Exception
	{
		service = AppStart.StartService();
		// a yEnc file that opens the body, text after it
		String s = Body("\n=ybegin line=128 size=3 name=f.bin\n*+,\n=yend size=3\nafter\n");
		File f = new File(service.ExternalCacheDir, "7_0_" + "f.bin".hashCode() + ".bin");
		assertArrayEquals(new byte[] { 0, 1, 2 }, Files.readAllBytes(f.toPath()));
		assertTrue(s, s.contains("OpenFile('" + f.getName() + "')") && s.endsWith("after<br/>"));
	}

	@Test
	public void truncatedBody() throws Exception
	{
		service = AppStart.StartService();
		// a uuencoded body cut off before its end: the lines read come, then the read error, once
		ByteArrayOutputStream uu = new ByteArrayOutputStream();
		UUEncoderStream e = new UUEncoderStream(uu, "t.txt");
		for (int i = 0; i < 2000; i++)
			e.write(("line " + i + "\n").getBytes());
		e.close();
		// The text is cut at the first line end after 20000 characters, so the uuencoded data has
		// no end line.
		final String article = "Content-Transfer-Encoding: x-uuencode\n\n" + uu.toString().substring(0, uu.toString().indexOf('\n', 20000)) + "\n";
		final String[] s = { null };
		// Parsing runs in a daemon thread, so a parse that hangs cannot keep the test run alive.
		Thread t = new Thread(() -> {
			try
			{
				s[0] = Body(article);
			}
			catch (Exception x)
			{
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(30000); // a parse that never ends fails here
		// Both the decoded lines and the read-error text must appear in the body.
		assertTrue(s[0], s[0] != null && s[0].contains("line 0<br/>") && s[0].contains("ReadLine Error"));
	}
}
