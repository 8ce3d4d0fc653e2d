// A small replacement for the yEnc decoder's exception (ar.com.ktulu.yenc), which no package registry serves:
// thrown for a stream that is not readable yEnc.
package ar.com.ktulu.yenc;

public class YEncException extends Exception {
	private static final long serialVersionUID = 1L;

	public YEncException(String message) {
		super(message);
	}
}
