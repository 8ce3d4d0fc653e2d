// The app's extended form of commons-net's NewsgroupInfo: the jar's class is final with package-private
// setters, and the app's GroupInfo extends this one and sets its fields.
package org.apache.commons.net.nntp;

public class NewsgroupInfo {
	private String newsgroup;
	private long articleCount = 0;
	private long firstArticle = 0;
	private long lastArticle = 0;
	// 0 unknown, 1 moderated, 2 posting permitted, 3 posting prohibited
	private int postingPermission = 0;

	public String getNewsgroup() {
		return newsgroup;
	}

	public long getArticleCountLong() {
		return articleCount;
	}

	public long getFirstArticleLong() {
		return firstArticle;
	}

	public long getLastArticleLong() {
		return lastArticle;
	}

	public int getPostingPermission() {
		return postingPermission;
	}

	public void _setNewsgroup(String newsgroup) {
		this.newsgroup = newsgroup;
	}

	public void _setArticleCount(long count) {
		articleCount = count;
	}

	public void _setFirstArticle(long first) {
		firstArticle = first;
	}

	public void _setLastArticle(long last) {
		lastArticle = last;
	}

	public void _setPostingPermission(int permission) {
		postingPermission = permission;
	}
}
