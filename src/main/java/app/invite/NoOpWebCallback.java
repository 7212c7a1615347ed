/*
 * Shared WebUtil.SimpleCallback whose completion hook does nothing, for requests that need no
 * follow-up.
 */
package app.invite;

import com.wt.vote.apiUtil.WebUtil;

public final class NoOpWebCallback implements WebUtil.SimpleCallback {
    public static final NoOpWebCallback INSTANCE = new NoOpWebCallback();

    @Override
    public final void onComplete() {
    }
}
