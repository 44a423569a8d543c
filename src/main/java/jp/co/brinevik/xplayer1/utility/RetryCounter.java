/*
 * Counts attempts against a limit; reset sets the count back to zero.
 */
package jp.co.brinevik.xplayer1.utility;

public final class RetryCounter {

	private int count;
	private int limit;

	public RetryCounter() {
		this(0, 5);
	}
	
	public RetryCounter(int count, int limit) {
		this.count = count;
		this.limit = limit;
	}
	
	public boolean incrementAndCheck() {
		// Compares before incrementing: with the defaults 0 and 5, the seventh call is the first
		// to return true.
		return count++ > limit;
	}
	
	public void reset() {
		count = 0;
	}

}
