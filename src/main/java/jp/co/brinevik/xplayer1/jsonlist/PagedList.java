/*
 * ArrayList that also carries paging state for a result page: a more flag, false by default, and
 * next and previous URLs, null until set; nothing here checks that they agree.
 */
package jp.co.brinevik.xplayer1.jsonlist;

import java.util.ArrayList;

public final class PagedList<E> extends ArrayList<E> {
	private boolean more = false;
	private String nextUrl = null;
	private String prevUrl = null;

    public final void setNextUrl( final String nextUrl ) {
        this.nextUrl = nextUrl;
    }

	public final void setMore( final boolean more ) {
		this.more = more;
	}

	public final boolean isMore() {
		return more;
	}

	public final String getNextUrl() {
		return nextUrl;
	}

    public final void setPrevUrl( final String prevUrl ) {
        this.prevUrl = prevUrl;
    }
	
	public final String getPrevUrl() {
		return this.prevUrl;
	}

}
