/*
 * Opens a new socket for each Talk call, writes each command with CRLF line ends and collects
 * every reply line. After a reply code that carries a text block, it reads on to the closing "."
 * line. Post wraps Talk for one article. Subscribe registers the local server and one group in the
 * app through the service.
 */
package com.velterix.ui;

import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: speaks NNTP to the INN2 reader server of .ci/newsserver on localhost:1119, to post the articles a
 * test reads and to read what the app posted.
 */
public class Inn
{
	/** Sends the commands (each with its data, if any) and returns every line the server answered. */
	public static String Talk(String... commands) throws Exception
	{
		return Talk(1119, commands);
	}

	/** The same on another port, such as innd's 119, where localhost is a feeding peer (IHAVE). */
	public static String Talk(int port, String... commands) throws Exception
	{
		Socket socket = new Socket("localhost", port);
		try
		{
			socket.setSoTimeout(10000);
			// ISO-8859-1 maps each byte to one char and back, so 8-bit article bytes survive as
			// text and can be restored later.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			// The transcript starts with the server's greeting line.
			StringBuilder answer = new StringBuilder(in.readLine()).append('\n');
			for (String c : commands)
			{
				// A command and its data are separate entries, so the 340 reply to POST is read
				// before the article is sent.
				out.write(c.replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				String line = in.readLine();
				answer.append(line).append('\n');
				// 215 lists, 220 to 222 (article, head, body), 224 overview and 230 new-news
				// replies end with a "." line; every other reply is a single line.
				boolean multi = line.startsWith("215") || line.startsWith("220") || line.startsWith("221")
						|| line.startsWith("222") || line.startsWith("224") || line.startsWith("230");
				while (multi && !(line = in.readLine()).equals("."))
					answer.append(line).append('\n');
			}
			return answer.toString();
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Stores the server localhost:1119 in the app (name and an email INN accepts) and subscribes the group through the
	 * service, with the group's numbers from the server's list, as the add screens do.
	 */
	public static GroupInfo Subscribe(NewsService service, String group)
	{
		ServerInfo s = new ServerInfo();
		s.Host = "localhost";
		s.Port = 1119;
		s.NiceName = "Tester";
		s.Email = "tester@example.com";
		service.nntpUtils.mySQLData.Update_Host(s);
		service.Update_ListServer();
		ServerInfo stored = service.List_Server.get(0);
		// Asks the server for groups matching the name, and subscribes the first exact match. If
		// none is found, it throws AssertionError.
		for (GroupInfo g : service.nntpUtils.NNTP_Get_ListAllGroups(stored, group))
			if (g.getNewsgroup().equals(group))
			{
				service.AddTo_MyGroups(g);
				return g;
			}
		throw new AssertionError("no group " + group);
	}

	/** Posts one article (headers, blank line, body; \n line ends) and returns the server's answers. */
	public static String Post(String article) throws Exception
	{
		// Doubles a dot that starts a line after a newline so the server does not read it as the
		// end of the article, then adds the "." terminator.
		return Talk("POST\n", article.replace("\n.", "\n..") + "\n.\n");
	}
}
