// The app's extended form of commons-net's NNTPClient (the jar's has no connect_SSL and works with the jar's
// Article and NewsgroupInfo): the calls the app makes, on top of the jar's NNTP protocol class.
package org.apache.commons.net.nntp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.io.DotTerminatedMessageReader;
import org.apache.commons.net.io.DotTerminatedMessageWriter;

public class NNTPClient extends NNTP {

	/** Connects to host:port, over TLS with the JVM's default SSLSocketFactory when ssl is true. */
	public void connect_SSL(String host, int port, boolean ssl) throws IOException {
		setSocketFactory(ssl ? SSLSocketFactory.getDefault() : null);
		connect(host, port);
	}

	@Override
	protected void _connectAction_() throws IOException {
		if (_socket_ instanceof SSLSocket) {
			// the server's certificate must name the host that was asked for
			SSLSocket s = (SSLSocket) _socket_;
			SSLParameters p = s.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(p);
			s.startHandshake();
		}
		super._connectAction_();
	}

	/** AUTHINFO USER/PASS; true when the server answers 281. */
	public boolean authenticate(String user, String password) throws IOException {
		int reply = authinfoUser(user);
		if (reply == NNTPReply.MORE_AUTH_INFO_REQUIRED)
			reply = authinfoPass(password);
		return reply == NNTPReply.AUTHENTICATION_ACCEPTED;
	}

	/** GROUP; fills info (when given) from the 211 reply "211 count first last name". */
	public boolean selectNewsgroup(String newsgroup, NewsgroupInfo info) throws IOException {
		if (!NNTPReply.isPositiveCompletion(group(newsgroup)))
			return false;
		if (info != null) {
			String[] f = getReplyString().trim().split("\\s+");
			try {
				info._setArticleCount(Long.parseLong(f[1]));
				info._setFirstArticle(Long.parseLong(f[2]));
				info._setLastArticle(Long.parseLong(f[3]));
				info._setNewsgroup(f.length > 4 ? f[4] : newsgroup);
			} catch (RuntimeException e) {
				return false;
			}
		}
		return true;
	}

	/** XOVER low-high; one Article per overview line, none when the server has none. */
	public Iterable<Article> iterateArticleInfo(long low, long high) throws IOException {
		ArrayList<Article> list = new ArrayList<Article>();
		if (!NNTPReply.isPositiveCompletion(xover(low + "-" + high)))
			return list;
		BufferedReader br = new DotTerminatedMessageReader(_reader_);
		String line;
		while ((line = br.readLine()) != null) {
			Article a = new Article();
			if (a.valueOf(line))
				list.add(a);
		}
		br.close();
		return list;
	}

	/** LIST ACTIVE wildmat ("" for all groups); IOException when the server refuses it. */
	public Iterable<NewsgroupInfo> iterateNewsgroups(String wildmat) throws IOException {
		return readNewsgroups(wildmat.equals("") ? list() : listActive(wildmat));
	}

	/** LIST */
	public Iterable<NewsgroupInfo> iterateNewsgroups() throws IOException {
		return readNewsgroups(list());
	}

	// The whole list is read at once, so a caller that stops early leaves no reply half read.
	private Iterable<NewsgroupInfo> readNewsgroups(int reply) throws IOException {
		if (!NNTPReply.isPositiveCompletion(reply))
			throw new IOException(getReplyString());
		ArrayList<NewsgroupInfo> list = new ArrayList<NewsgroupInfo>();
		BufferedReader br = new DotTerminatedMessageReader(_reader_);
		String line;
		while ((line = br.readLine()) != null) {
			// name last first flag
			String[] f = line.trim().split("\\s+");
			if (f.length < 4)
				continue;
			NewsgroupInfo info = new NewsgroupInfo();
			try {
				long last = Long.parseLong(f[1]);
				long first = Long.parseLong(f[2]);
				info._setNewsgroup(f[0]);
				info._setLastArticle(last);
				info._setFirstArticle(first);
				info._setArticleCount(last >= first ? last - first + 1 : 0);
			} catch (NumberFormatException e) {
				continue;
			}
			switch (Character.toLowerCase(f[3].charAt(0))) {
			case 'y':
				info._setPostingPermission(2);
				break;
			case 'm':
				info._setPostingPermission(1);
				break;
			case 'n':
				info._setPostingPermission(3);
				break;
			default:
				info._setPostingPermission(0);
			}
			list.add(info);
		}
		br.close();
		return list;
	}

	/** ARTICLE number; a reader over the article's text up to the closing dot, null when refused. */
	public BufferedReader retrieveArticle(String articleNumber) throws IOException {
		if (!NNTPReply.isPositiveCompletion(article(articleNumber)))
			return null;
		return new DotTerminatedMessageReader(_reader_);
	}

	/** POST; a writer for the article on 340 (close it, then call completePendingCommand), else null. */
	public Writer postArticle() throws IOException {
		if (post() != NNTPReply.SEND_ARTICLE_TO_POST)
			return null;
		return new DotTerminatedMessageWriter(_writer_);
	}

	/** Reads the reply that closes a command; true when it is positive. */
	public boolean completePendingCommand() throws IOException {
		return NNTPReply.isPositiveCompletion(getReply());
	}
}
