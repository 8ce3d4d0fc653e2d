// The app's extended form of commons-net's Article: one overview (XOVER) line plus the app's own row state;
// the jar's class has none of the app's fields, so this one takes its name.
package org.apache.commons.net.nntp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import com.velterix.lib.Global;

public class Article {
	public String id = "-1";
	public String TableName;
	public String GroupName;
	public String ServerHost;
	public String Charset;
	public boolean isNotRead = false;
	public boolean isWatch = false;
	public boolean isFav = false;
	public boolean downLoaded = false;
	public boolean isDisplay = false;
	public boolean hasChange = false;
	public int Count_Notread = 0;
	public int Count_Sub = 0;
	public int Level = 0;

	private String articleNumber;
	private String subject = "";
	private String from = "";
	private String date = "";
	private String articleId;
	private String[] references = new String[0];
	private String size = "";
	private String lines = "";
	private String xref = "";
	private ArrayList<String> subIDs = null;

	/**
	 * Reads one overview line: number, subject, from, date, message-id, references, bytes, lines
	 * and xref, separated by tabs. Returns false when the number or the message-id is missing.
	 */
	public boolean valueOf(String line) {
		if (line == null)
			return false;
		String[] f = line.split("\t", -1);
		if (f.length < 5)
			return false;
		String number = f[0].trim();
		String msgId = f[4].trim();
		if (!number.matches("\\d+") || msgId.equals(""))
			return false;
		articleNumber = number;
		subject = f[1];
		from = f[2];
		date = f[3].trim();
		articleId = msgId;
		references = f.length > 5 ? splitIds(f[5]) : new String[0];
		size = f.length > 6 ? f[6].trim() : "";
		lines = f.length > 7 ? f[7].trim() : "";
		xref = f.length > 8 ? f[8].trim() : "";
		if (xref.regionMatches(true, 0, "Xref:", 0, 5))
			xref = xref.substring(5).trim();
		return true;
	}

	private static String[] splitIds(String s) {
		s = s.trim();
		if (s.equals(""))
			return new String[0];
		return s.split("\\s+");
	}

	public boolean isDummy() {
		return articleId == null;
	}

	public String getArticleNumber() {
		return articleNumber;
	}

	public String getArticleId() {
		return articleId;
	}

	/** The subject as received. */
	public String getSubject1() {
		return subject;
	}

	/** The subject as shown: raw 8-bit text read in Charset, then MIME encoded words decoded. */
	public String getSubject() {
		return decode(subject);
	}

	private String decode(String s) {
		if (Charset != null && Charset.length() > 0)
			s = Global.ReEncode(s, Charset);
		if (s.contains("=?")) {
			try {
				s = MimeUtility.decodeText(s);
			} catch (Exception e) {
			}
		}
		return s;
	}

	/** The charset named by the subject's first encoded word, or null. */
	public String GetSubjectCharset() {
		int start = subject.indexOf("=?");
		if (start == -1)
			return null;
		int end = subject.indexOf('?', start + 2);
		if (end == -1)
			return null;
		String charset = subject.substring(start + 2, end);
		// RFC 2231 language suffix, as in =?utf-8*en?...
		int star = charset.indexOf('*');
		if (star != -1)
			charset = charset.substring(0, star);
		return charset.length() > 0 ? charset : null;
	}

	/** The sender as received. */
	public String getFrom() {
		return from;
	}

	/** 1 the sender's name (the address when it has none), 2 the address, 3 "name <address>". */
	public String getFrom(int part) {
		String s = from;
		if (Charset != null && Charset.length() > 0)
			s = Global.ReEncode(s, Charset);
		String name = null;
		String address = "";
		try {
			InternetAddress[] list = InternetAddress.parseHeader(s, false);
			if (list.length > 0) {
				name = list[0].getPersonal();
				address = list[0].getAddress();
			}
		} catch (Exception e) {
			// not an address list: the text stays the name, an <address> in it the address
			int lt = s.indexOf('<');
			int gt = s.indexOf('>', lt + 1);
			if (lt != -1 && gt != -1) {
				address = s.substring(lt + 1, gt).trim();
				name = decode(s.substring(0, lt).replace("\"", "").trim());
			} else {
				name = decode(s.trim());
			}
		}
		if (address == null)
			address = "";
		if (name != null && name.trim().length() == 0)
			name = null;
		switch (part) {
		case 1:
			return name != null ? name : address;
		case 2:
			return address;
		default:
			if (name == null)
				return address;
			return address.equals("") ? name : name + " <" + address + ">";
		}
	}

	/** The date as received. */
	public String getDate() {
		return date;
	}

	/** The date written with the pattern (default "yyyy-MM-dd HH:mm"); as received when it can't be read. */
	public String getDate(String pattern) {
		Date d = Global.GetDate(date);
		if (d == null)
			return date;
		return new SimpleDateFormat(pattern != null ? pattern : "yyyy-MM-dd HH:mm").format(d);
	}

	public String getSize() {
		return size;
	}

	public String getLines() {
		return lines;
	}

	public String get_xhref() {
		return xref;
	}

	public String[] getReferences() {
		return references;
	}

	/** The references, each followed by a blank ("" for none), so that an id can be appended. */
	public String GetStrReferences() {
		StringBuilder sb = new StringBuilder();
		for (String r : references)
			sb.append(r).append(' ');
		return sb.toString();
	}

	public boolean IsReply() {
		return references.length > 0;
	}

	/** The i-th message-id counting back from the last reference (1 = the direct parent), or null. */
	public String GetPID(int i) {
		if (i < 1 || i > references.length)
			return null;
		return references[references.length - i];
	}

	public void AddSubID(String sid) {
		if (subIDs == null)
			subIDs = new ArrayList<String>();
		subIDs.add(sid);
	}

	public ArrayList<String> GetSubIDs() {
		return subIDs;
	}

	public void CleanSubIDs() {
		subIDs = null;
	}
}
