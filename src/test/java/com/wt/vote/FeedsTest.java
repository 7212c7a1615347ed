/*
 * Drives the app's home feeds under Robolectric from end to end. Helper methods create users and
 * posts through the app's own requests. Each test then builds the main activity or a modal
 * activity, waits for a list to fill, and reads or taps its rows. Rows are read by binding fresh
 * view holders straight from the list's adapter, so rows that are off screen still count, while
 * taps go through real touch events after the row is scrolled into view. An opened row is checked
 * by the intent the activity starts, and pulls are drags made of touch events over the refresh
 * views.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.comment.PostDetailFragment;
import app.log.LoginManager;
import app.profile.OtherUserFragment;
import app.vote.base.home.IndexFragment;
import app.vote.home.HomeTimeFragment;
import app.vote.home.HotFragment;
import app.vote.home.HotTopicListFragment;
import com.google.gson.JsonParser;
import com.wt.vote.rootContainer.ModalActivity;
import device.Start;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 9-12: the home index, the timed timeline, the hot list with its video and a #topic's list, with posts another user made. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Added to the clock in newUser, so two users made in the same microsecond still get different
     * phones; the counter is shared by every test in the class.
     */
    private static int users;

    /** Logs in a new user through the app's own requests; returns the phone. */
    private static String newUser() {
        // The phone is 139 followed by eight digits: microseconds from System.nanoTime plus the
        // counter, taken modulo 100,000,000 and zero-padded by %08d; for example, 1234567 gives
        // 13901234567.
        String phone = String.format("139%08d", (System.nanoTime() / 1000 + users++) % 100_000_000);
        TestSupport.login(phone);
        return phone;
    }

    /** Posts as the logged-in user through the app's postnewpoticpost request; returns the post id. */
    private static String post(String question, String desc, String topic, boolean timed) {
        Map<String, String> p = new HashMap<>();
        p.put("postQuestion", question);
        // Only the description is sent as URL-safe Base64 without line wrapping; the question goes
        // as plain text.
        p.put("postDesc", Base64.encodeToString(desc.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
        // A topic goes wrapped in # signs inside a one-element JSON array; when topic is null the
        // field is left out and the post has no topic.
        if (topic != null) p.put("popularInfo", "[{\"iObjectText\":\"#" + topic + "#\"}]");
        // day=1 makes the post a timed one, the kind the timeline test reads; untimed posts leave
        // day out.
        if (timed) p.put("day", "1");
        // Every test post has the same shape: no images, and the single encoded opinion below with
        // no images.
        p.put("countPostImg", "0");
        p.put("opinionInfo", "[{\"info\":\"eWVz\",\"isEncode\":1,\"countImg\":0}]");
        // The reply must be a JSON object that carries iPoticPostId; if it does not, parsing
        // throws and the test fails here rather than later.
        return JsonParser.parseString(TestSupport.post("postnewpoticpost", p, true)).getAsJsonObject().get("iPoticPostId").getAsString();
    }

    /** The texts of every row, each bound by the list's own adapter. */
    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // The adapter is read on every pass and is null before the page has loaded, so the result
        // is then an empty list. Start.texts flattens each bound row into one string.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) texts.add(Start.texts(row(list, i)));
        return texts;
    }

    /**
     * Binds row i into a new holder of the right view type instead of asking the list for a
     * laid-out child, so rows off screen can be read. Clicks on the returned view run the
     * listeners the adapter bound. The raw adapter type is why the unchecked warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /**
     * Returns the index of the first row whose text contains text, or -1. The match is on a
     * substring, so a text that is a prefix of an earlier row's text matches that earlier row.
     */
    private static int rowOf(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        return -1;
    }

    /** A finger on the on-screen centre of row i's title, given to the list as the window would. */
    private static void tap(RecyclerView list, int i) {
        // Scrolls and then runs the main looper so the row is laid out; otherwise
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(i);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.homeItemTitleTv);
        int[] at = new int[2], origin = new int[2];
        title.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Moves the title's centre from window coordinates to the list's own, since the list reads
        // touch coordinates relative to itself. For example, a title at window y 300 with height
        // 40, in a list at window y 100, gives y = 220.
        float x = at[0] - origin[0] + title.getWidth() / 2f, y = at[1] - origin[1] + title.getHeight() / 2f;
        // Fails early if the title has no height or its centre lies outside the list, where the
        // touch would miss the row.
        assertTrue(title.getHeight() > 0 && y > 0 && y < list.getHeight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, not a move or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work posted by the touch handling so the started activity is recorded before
        // open reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Taps row i and returns the post id the started detail page is given. */
    private static String open(Activity activity, RecyclerView list, int i) {
        tap(list, i);
        // Robolectric records the intent instead of starting the activity. The detail page learns
        // its fragment from contentFragment and its arguments from the argument bundle.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailFragment.class.getName(), intent.getStringExtra("contentFragment"));
        return intent.getBundleExtra("argument").getString("iPostID");
    }

    /** A finger drawn down (dy > 0: pull to refresh) or up (dy < 0: load more) over the view. */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starts high for a pull down and low for a pull up, leaving room for the drag in its
        // direction.
        float y = dy > 0 ? 50 : 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Twenty moves 16 ms apart spread dy evenly; for example, dy = -300 takes the finger from
        // y 400 to 385, 370 and so on down to 100, so the view sees a steady drag rather than a
        // jump.
        for (int i = 1; i <= 20; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 50, y + dy * i / 20f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 50, y + dy, 0));
        // Two seconds of main-looper time let the refresh animation and the request it starts run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Clicks a bottom tab button and returns the first attached fragment of the given type; get()
     * throws if no such fragment is attached.
     */
    private static <T extends Fragment> T tab(MainActivity activity, int button, Class<T> type) {
        activity.findViewById(button).performClick();
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    /**
     * Builds and sets up a ModalActivity from the intent and returns fragment 0, the content page
     * the intent named.
     */
    private static Fragment modal(Intent intent) {
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void indexTabListsPostsAndOpensTheTappedOne() {
        // One user makes the post and a second user views it, so the feed shows another user's
        // post.
        newUser();
        String q = "index " + System.nanoTime();
        String id = post(q, "d", null, false);
        newUser();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IndexFragment page = tab(activity, R.id.indexGroup, IndexFragment.class);
        // The newest post must be at the top of the index.
        TestSupport.await(() -> rowOf(page.showListView, q) == 0);
        assertEquals(id, open(activity, page.showListView, 0));
    }

    @Test
    public void indexPagesOnPullUpAndStartsOverOnPullDown() {
        newUser();
        String first = "page " + System.nanoTime();
        post(first, "d", null, false);
        // Eleven posts in all, with the first one oldest, so a page of ten leaves the first post
        // off page one.
        for (int i = 0; i < 10; i++) post("page more " + i, "d", null, false);
        newUser();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IndexFragment page = tab(activity, R.id.indexGroup, IndexFragment.class);
        TestSupport.await(() -> rowOf(page.showListView, "page more 9") == 0);
        // Page one holds exactly ten rows, the "page more" posts with the newest first, and not
        // the first post.
        assertEquals(10, page.showListView.getAdapter().getItemCount());
        assertEquals(-1, rowOf(page.showListView, first));
        // The list is scrolled to its end so that the upward drag pulls past the last row.
        page.showListView.scrollBy(0, 100_000);
        drag(activity.findViewById(R.id.homeIndex_pullRefreshView), -300);
        // Page two is appended after the ten rows, which puts the first post at index 10.
        TestSupport.await(() -> rowOf(page.showListView, first) == 10);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Back at the top, a pull down starts over: page two is dropped and the count returns to
        // ten.
        page.showListView.scrollBy(0, -100_000);
        drag(activity.findViewById(R.id.homeIndex_pullRefreshView), 300);
        TestSupport.await(() -> page.showListView.getAdapter().getItemCount() == 10);
        assertEquals(0, rowOf(page.showListView, "page more 9"));
        String again = "page again " + System.nanoTime();
        // A post made after the load appears at the top only after another pull down.
        post(again, "d", null, false);
        drag(activity.findViewById(R.id.homeIndex_pullRefreshView), 300);
        TestSupport.await(() -> rowOf(page.showListView, again) == 0);
    }

    @Test
    public void timelineTakesNewerPostsOnPullDownCountsTheViewAndOpensTheAuthor() {
        String author = newUser();
        // The author's id is read while still logged in as the author, for the avatar check at the
        // end.
        String authorId = LoginManager.getInstance().getUserInfo().iUserID;
        String q1 = "timed " + System.nanoTime();
        post(q1, "d", null, true);
        String me = newUser();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTimeFragment page = tab(activity, R.id.resultGroup, HomeTimeFragment.class);
        TestSupport.await(() -> rowOf(page.showListView, q1) == 0);
        // Switches the login to post as the author while the page stays open, then back to the
        // viewer before the refresh.
        TestSupport.login(author);
        String q2 = "timed " + System.nanoTime();
        post(q2, "d", null, true);
        TestSupport.login(me);
        // The pull down must put the newer post above the one already shown.
        drag(activity.findViewById(R.id.homeTime_pullRefreshView), 450);
        TestSupport.await(() -> rowOf(page.showListView, q2) == 0);
        assertEquals(1, rowOf(page.showListView, q1));
        TestSupport.login(author);
        String q3 = "timed " + System.nanoTime();
        String id3 = post(q3, "d", null, true);
        TestSupport.login(me);
        drag(activity.findViewById(R.id.homeTime_pullRefreshView), 450);
        TestSupport.await(() -> rowOf(page.showListView, q3) == 0);

        // The list must be laid out before tap can find the row's title.
        assertTrue(page.showListView.getHeight() > 0);
        tap(page.showListView, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(id3, intent.getBundleExtra("argument").getString("iPostID"));
        // Starts the detail page from the recorded intent and waits until it shows the post;
        // destroying it afterwards hands control back to the list.
        ActivityController<ModalActivity> detail = Robolectric.buildActivity(ModalActivity.class, intent).setup();
        TestSupport.await(() -> Start.texts(detail.get().getWindow().getDecorView()).contains(q3));
        detail.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Rebinding row 0 reads the count after the visit: one view by the viewing user gives 1.
        assertEquals("1", ((TextView) row(page.showListView, 0).findViewById(R.id.homeItemLookNumTv)).getText().toString());

        // Tapping the avatar must open the other-user page with the author's id.
        row(page.showListView, 0).findViewById(R.id.homeItemAvaImv).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherUserFragment.class.getName(), intent.getStringExtra("contentFragment"));
        assertEquals(authorId, intent.getBundleExtra("argument").getString(OtherUserFragment.ARG_ARTILCE_UID));
    }

    @Test
    public void hotListPlaysPausesAndClosesItsVideoAndOpensPosts() {
        newUser();
        String q = "hot " + System.nanoTime();
        String id = post(q, "d", null, false);
        newUser();
        String video = "http://127.0.0.1/files/hot.mp4";
        // Robolectric's media player is told that this address plays for 125,000 ms with no
        // preparation delay, so the duration label can be checked without a network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        // The gateway serves this video as the hot list's header.
        TestSupport.server().setVideo(video, "Hot video");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HotFragment page = tab(activity, R.id.hotGroup, HotFragment.class);
        // The post must be below row 0, which is the video header.
        TestSupport.await(() -> rowOf(page.showListView, q) > 0);
        assertTrue(page.showListView.getHeight() > 0);
        // Cleared once the list has loaded with the header.
        TestSupport.server().setVideo(null, null);
        View header = row(page.showListView, 0);
        assertTrue(Start.texts(header).contains("Hot video"));
        TextureView texture = header.findViewById(R.id.HotItemVideoView);
        // Robolectric does not render, so the texture's listener is called by hand with a new
        // SurfaceTexture.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        ShadowLooper.idleMainLooper();
        // 125,000 ms is 125 s, shown as minutes and seconds: 02:05.
        assertEquals("02:05", ((TextView) header.findViewById(R.id.HotItemVideoTimeTv)).getText().toString());
        View play = header.findViewById(R.id.HotItemVideoPlayPauseBtn);
        // Playing hides the button and pausing shows it again.
        play.performClick();
        assertEquals(View.INVISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());

        int before = page.showListView.getAdapter().getItemCount();
        // Closing the header removes its row from the adapter, so the count drops by one and row 0
        // is no longer the video.
        header.findViewById(R.id.HotVideoItemCloseBtn).performClick();
        assertEquals(before - 1, page.showListView.getAdapter().getItemCount());
        assertFalse(rows(page.showListView).get(0).contains("Hot video"));
        assertEquals(id, open(activity, page.showListView, rowOf(page.showListView, q)));
        // Two rounds of posting and pulling down check that refresh still works once the header is
        // gone.
        for (int pull = 0; pull < 2; pull++) {
            String made = "hot made " + pull + " " + System.nanoTime();
            post(made, "d", null, false);
            drag(activity.findViewById(R.id.homeHot_pullRefreshView), 450);
            TestSupport.await(() -> rowOf(page.showListView, made) >= 0);
        }
    }

    @Test
    public void topicInADescriptionOpensThatTopicsPosts() {
        newUser();
        String topic = "t" + System.nanoTime();
        // The description names the topic between # signs and the post is tagged with it; the
        // second post only names it in its question.
        String id = post("topic " + topic, "about #" + topic + "# here", topic, false);
        post("other " + topic, "d", null, false);
        newUser();
        // Opens the detail page directly with the same intent shape a feed row starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                .putExtra("contentFragment", PostDetailFragment.class.getName())
                .putExtra("argument", PostDetailFragment.newArguments(id, "0"));
        Fragment detail = modal(intent);
        TextView desc = detail.requireView().findViewById(R.id.detailPage_headTitleInfoTv);
        TestSupport.await(() -> desc.getText().toString().contains(topic));
        Spanned text = (Spanned) desc.getText();
        // The first clickable span in the description is the topic link; onClick is called
        // directly instead of through a touch.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(desc);
        Intent topicIntent = shadowOf(detail.requireActivity()).getNextStartedActivity();
        assertEquals(HotTopicListFragment.class.getName(), topicIntent.getStringExtra("contentFragment"));

        // The topic list page is built from the intent the span started.
        Fragment list = modal(topicIntent);
        RecyclerView rows = list.requireView().findViewById(R.id.HlistSearRecyclerView);
        TestSupport.await(() -> rows.getAdapter() != null);
        // Only the tagged post is listed, not the one whose question merely names the topic.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(id, open(list.requireActivity(), rows, 0));
    }

    @Test
    public void aTopicWithoutPostsShowsAnEmptyList() {
        newUser();
        Bundle args = new Bundle();
        // A new topic text in # signs that no post uses.
        args.putString("objectContent", "#none" + System.nanoTime() + "#");
        Fragment list = modal(new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class)
                .putExtra("contentFragment", HotTopicListFragment.class.getName()).putExtra("argument", args));
        RecyclerView rows = list.requireView().findViewById(R.id.HlistSearRecyclerView);
        TestSupport.await(() -> rows.getAdapter() != null);
        assertEquals(0, rows.getAdapter().getItemCount());
        // An empty topic list leaves the match view hidden.
        assertEquals(View.GONE, list.requireView().findViewById(R.id.HlistSear_matchUtilView).getVisibility());
    }
}
