/*
 * Robolectric tests that drive the app's profile pages end to end against the test server reached
 * through TestSupport. They cover the profile tab, the lists of own posts, answers, history,
 * favourites, followers and blacklist, another user's profile, notifications, push messages and
 * notification redirects. Pair creates two accounts and a two-option post owned by b, and social()
 * adds a follow, a vote, a vote notice and a comment from a. The logged-in user is global
 * LoginManager state, so each post() call acts for whoever logged in last, and the order of login
 * calls decides whose data a page shows. Pages open inside ModalActivity through modal(), and row,
 * inside, firstRowShown and labelFits check what a list binds and where its views land on screen.
 */
package com.wt.vote;

import static com.wt.vote.TestSupport.await;
import static com.wt.vote.TestSupport.login;
import static com.wt.vote.TestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.comment.PostDetailFragment;
import app.history.page.UserProfilePage;
import app.log.LoginManager;
import app.profile.OtherUserFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wt.vote.rootContainer.ModalActivity;
import device.Start;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics makes views and text measure and draw with real sizes, which the height,
 * position and line-width checks in inside() and labelFits() depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /** The author (b) and the one who follows, votes and comments (a); ends logged in as b. */
    static class Pair {
        /**
         * a and b are the login names passed to login(). aId and bId are the user ids read back
         * from LoginManager after each login. postId is the post b creates, and answerId is that
         * post's first answer, read while a is logged in.
         */
        String a, b, aId, bId, postId, answerId;

        /**
         * The steps run in a fixed order: b logs in first so the avatar and the post belong to b,
         * then a logs in and reads the post. Without social(), the constructor therefore leaves a
         * logged in, which is why several tests call login(p.b) themselves.
         */
        Pair(String a, String b) {
            this.a = a;
            this.b = b;
            login(b);
            bId = LoginManager.getInstance().getUserInfo().iUserID;
            // Gives b a default avatar before posting.
            post("changeimgorname", map("defaultAvaId", "avatar1.png"), true);
            // Posts with no images and two encoded options; the new post's id comes back in
            // iPoticPostId.
            postId = json(post("postnewpoticpost", map("postQuestion", "Tea or coffee?", "countPostImg", "0",
                    "opinionInfo", "[{\"info\":\"VGVh\",\"isEncode\":1},{\"info\":\"Q29mZmVl\",\"isEncode\":1}]"), true)).get("iPoticPostId").getAsString();
            login(a);
            aId = LoginManager.getInstance().getUserInfo().iUserID;
            // The first entry of iAnswerList is the first option, the one tests vote for and
            // comment under.
            answerId = json(post("gettopicpostinfo", map("topicPostId", postId, "notifiId", "0"), true))
                    .getAsJsonArray("iAnswerList").get(0).getAsJsonObject().get("iAnswerId").getAsString();
        }

        /** a follows b, votes on and comments on b's post. */
        Pair social() {
            // Acting as a: follow b, vote for the first option, send the vote notice, then comment
            // on that answer, so b ends with one follower and notices to read.
            post("followuser", map("uid", bId), true);
            post("postvote", map("answerId", answerId), true);
            post("sendvotenotify", map("answerId", answerId), true);
            post("postcommentform", map("commentId", answerId, "comment", "R29vZA"), true);
            // Switches to b so the follower, notification and red-dot pages show b's side.
            login(b);
            return this;
        }
    }

    /**
     * Builds a map from alternating keys and values; for example map("uid", "7", "page", "1")
     * gives {uid=7, page=1}. A repeated key keeps its last value, and an odd number of arguments
     * throws ArrayIndexOutOfBoundsException when kv[i + 1] is read.
     */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Parses a response body; Gson's getAsJsonObject throws IllegalStateException when the top
     * level is not a JSON object, which fails the test.
     */
    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** Opens a page in ModalActivity, as the device would. */
    static Fragment modal(Intent intent) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // lets posted work such as the fragment transaction finish; otherwise findFragmentByTag
        // could still find no newcontent fragment.
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return modal.getSupportFragmentManager().findFragmentByTag("newcontent");
    }

    /**
     * Names the page class in the contentFragment extra and passes argument through unchanged;
     * tests pass null when the page needs no arguments.
     */
    static Fragment modal(Class<?> page, android.os.Bundle argument) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ModalActivity.class);
        intent.putExtra("contentFragment", page.getName());
        intent.putExtra("argument", argument);
        return modal(intent);
    }

    /** Row position of the list under the fragment's view, bound by its adapter. */
    static View row(Fragment page, int id, int position) {
        // Waits until the adapter holds more than position items, then creates and binds a holder
        // by hand instead of reading a laid-out child, so any position can be reached even off
        // screen. The view is not attached to the list and is never measured, so it serves text
        // and click checks only. Each call builds a new holder that does not follow later data
        // changes, which is why tests call row() again inside await to see an update.
        RecyclerView list = page.requireView().findViewById(id);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Fails unless view has a height and lies within each of boxes on screen. */
    static void inside(View view, View... boxes) {
        // Compares window coordinates on the vertical axis only: the view's top must not be above
        // the box's top, nor its bottom below the box's bottom. For example, a 40-pixel view at y
        // 100 inside an 80-pixel box at y 80 passes, since 100 >= 80 and 140 <= 160. A zero height
        // fails even when the position fits.
        int[] v = new int[2], b = new int[2];
        view.getLocationInWindow(v);
        for (View box : boxes) {
            box.getLocationInWindow(b);
            assertTrue(v[1] + " in " + b[1] + "+" + box.getHeight(), view.getHeight() > 0 && v[1] >= b[1] && v[1] + view.getHeight() <= b[1] + box.getHeight());
        }
    }

    /** Fails unless the first row the list shows has its title (titleId) inside the list and inside the row's tap target (rootId). */
    static void firstRowShown(Fragment page, int titleId, int rootId) {
        // Unlike row(), this uses the list's first laid-out child, so it checks real on-screen
        // geometry. It only works for pages whose list has the UserStarPageRecyclerView id.
        RecyclerView list = page.requireView().findViewById(R.id.UserStarPageRecyclerView);
        await(() -> list.getChildCount() > 0);
        inside(list.getChildAt(0).findViewById(titleId), list, list.getChildAt(0).findViewById(rootId));
    }

    /** Fails unless the first row shows its button's label (text) on one line inside the button. */
    static void labelFits(Fragment page, String text) {
        // Waits until the first laid-out row's button shows text after trimming, then checks the
        // button's text Layout. The label must be one line, its width must fit the width left
        // after both horizontal paddings, and its height must fit the height left after both
        // vertical paddings. For example, a 200-pixel button with 24 pixels of padding on each
        // side leaves 152, so a 160-pixel label fails.
        RecyclerView list = page.requireView().findViewById(R.id.userFollow_listView);
        await(() -> list.getChildCount() > 0 && text.equals(Start.texts(list.getChildAt(0).findViewById(R.id.userFollowItem_followBtn)).trim()));
        android.widget.TextView button = list.getChildAt(0).findViewById(R.id.userFollowItem_followBtn);
        android.text.Layout label = button.getLayout();
        assertTrue(button.getText().toString(), label.getLineCount() == 1
                && label.getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight()
                && label.getHeight() <= button.getHeight() - button.getTotalPaddingTop() - button.getTotalPaddingBottom());
    }

    /**
     * getNextStartedActivity removes the intent it returns from Robolectric's queue, so each call
     * sees the next start. It returns null when nothing was started.
     */
    static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("contentFragment");
    }

    /**
     * Clicks a view inside a dialog and idles, so any dialog or page it opens exists before the
     * next lookup.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void profileTabShowsCountsRedDotAndOpensEachRow() {
        // After social(), b is logged in with one post, one follower and unread notices, which the
        // counts and the red dot below need.
        Pair p = new Pair("13911000001", "13911000002").social();
        // Mutes b on the server; the report warning icon asserted below depends on it.
        TestSupport.server().mute(p.b, "Spam");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.indexMainViewPager);
        // Index 3 of the main pager is the profile tab; idling attaches its fragment before the
        // search below.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        // The profile page is looked up among all of the activity's fragments; get() throws if
        // none is attached.
        UserProfilePage page = (UserProfilePage) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserProfilePage).findFirst().get();
        View root = page.requireView();
        ListView list = root.findViewById(R.id.bottomList);
        await(() -> Start.texts(list).contains("My posts\n  1\n"));
        assertTrue(Start.texts(list), Start.texts(list).contains("Followers\n  1\n"));
        await(() -> root.findViewById(R.id.messageIconRedDot).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.homeUserInfo_reportWarnIcon).getVisibility());
        // Targets are listed in the order of the list's rows. Following and Followers open the
        // same fragment class, and the message icon opens the same page as the last row.
        String[] pages = {"app.vote.home.UserStarFragment", "app.history.page.HistoryPageFragment",
                "app.vote.home.UserOpinionFragment", "app.vote.home.MyPostFragment", "app.history.page.UserFollowFragment",
                "app.history.page.UserFollowFragment", "app.notification.page.NotificationFragment"};
        String[] titles = {"Favourites", "History", "My answers", "My posts", "Following", "Followers", "Notifications"};
        // Each row's text must begin with its title, and the next started page must be the
        // matching one. started() pops each start, so one row's intent cannot satisfy the next
        // row's check.
        for (int i = 0; i < 7; i++) {
            assertTrue(Start.texts(list.getChildAt(i)).startsWith("  " + titles[i] + "\n"));
            list.performItemClick(list.getChildAt(i), i, i);
            assertEquals(pages[i], started(main));
        }
        root.findViewById(R.id.messageIcon).performClick();
        assertEquals(pages[6], started(main));
        root.findViewById(R.id.settingsIcon).performClick();
        assertEquals("app.avatar.SettingMainPage", started(main));
        // The avatar opens a preview dialog, not a new activity.
        root.findViewById(R.id.homeUserInfo_avaImv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.ui2.ImagePreviewDialog);
        // Renames the user only in LoginManager, then sends the local broadcast the page listens
        // for. The text check shows the page takes the new name from LoginManager on that
        // broadcast.
        LoginManager.getInstance().getUserInfo().iName = "Renamed";
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main)
                .sendBroadcast(new Intent("com.wt.vote.updateuserNAME_result"));
        ShadowLooper.idleMainLooper();
        assertTrue(Start.texts(root).contains("Renamed"));
    }

    /** Checks the page the activity started last is the post. */
    static void opensPost(Fragment page, String postId) {
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(PostDetailFragment.class.getName(), next.getStringExtra("contentFragment"));
        assertEquals(postId, next.getBundleExtra("argument").getString("iPostID"));
    }

    @Test
    public void myPostsListMineAndOpenThePost() {
        Pair p = new Pair("13911000011", "13911000012");
        // The constructor leaves a logged in, but b owns the post.
        login(p.b);
        // A reported post must show the report icon on its row.
        TestSupport.server().reportPost(p.postId, "Spam");
        Fragment page = modal(app.vote.home.MyPostFragment.class, null);
        View row = row(page, R.id.UserStarPageRecyclerView, 0);
        // row() gives a detached row for text and clicks; this checks the laid-out first row's
        // geometry separately.
        firstRowShown(page, R.id.userStarItemTitleTv, R.id.userStarItemRootView);
        assertTrue(Start.texts(row).contains("Tea or coffee?"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.userStarItemReportIcon).getVisibility());
        row.findViewById(R.id.userStarItemRootView).performClick();
        opensPost(page, p.postId);
    }

    @Test
    public void myOpinionsListMyVoteAndOpenThePost() {
        Pair p = new Pair("13911000021", "13911000022");
        // Still logged in as a, who votes for the first option; the row then shows that option's
        // text.
        post("postvote", map("answerId", p.answerId), true);
        Fragment page = modal(app.vote.home.UserOpinionFragment.class, null);
        View row = row(page, R.id.UserStarPageRecyclerView, 0);
        assertTrue(Start.texts(row), Start.texts(row).contains("Tea"));
        // The vote row opens the post from its titleVoteLayout area.
        row.findViewById(R.id.titleVoteLayout).performClick();
        opensPost(page, p.postId);
    }

    @Test
    public void historyListsViewedPostsAndClears() {
        // Logged in as a, whose only view of the post is the gettopicpostinfo call in the Pair
        // constructor, so the history row comes from that call.
        Pair p = new Pair("13911000031", "13911000032");
        Fragment page = modal(app.history.page.HistoryPageFragment.class, null);
        View row = row(page, R.id.UserStarPageRecyclerView, 0);
        firstRowShown(page, R.id.userStarItemTitleTv, R.id.userStarItemRootView);
        assertTrue(Start.texts(row).contains("Tea or coffee?"));
        row.findViewById(R.id.userStarItemRootView).performClick();
        opensPost(page, p.postId);
        // The right navigation button asks for confirmation in a dialog whose btn_1 clears the
        // history. The empty view and an empty server list must both follow.
        page.requireView().findViewById(R.id.naviRightBtn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_1);
        await(() -> page.requireView().findViewById(R.id.UserStarEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, json(post("gethistorylist", map("page", "1"), true)).getAsJsonArray("iHistoryList").size());
    }

    @Test
    public void favouritesListStarredPostsAndSwipeDeletes() {
        Pair p = new Pair("13911000041", "13911000042");
        // a stars b's post.
        post("addfavorites", map("topPostId", p.postId), true);
        Fragment page = modal(app.vote.home.UserStarFragment.class, null);
        View row = row(page, R.id.UserStarPageRecyclerView, 0);
        // Favourite rows use their own userStarItem1 ids.
        firstRowShown(page, R.id.userStarItem1TitleTv, R.id.userStarItem1RootView);
        assertTrue(Start.texts(row).contains("Tea or coffee?"));
        row.findViewById(R.id.userStarItem1RootView).performClick();
        opensPost(page, p.postId);
        // The delete area on the bound row is clicked directly, without a swipe gesture. The empty
        // view and the server's empty list confirm the removal.
        row.findViewById(R.id.userStarItem1DelLayout).performClick();
        await(() -> page.requireView().findViewById(R.id.UserStarEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, json(post("getfavoriteslist", map("page", "1"), true)).getAsJsonArray("iFavoritesList").size());
    }

    static String text(Fragment page, int id) {
        return ((android.widget.TextView) page.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void followersAndFollowingListsFollowAndUnfollow() {
        Pair p = new Pair("13911000051", "13911000052").social();
        // followType 3 goes under the variable followers and 4 under following. b's followers list
        // holds a, whom b does not follow yet, so its button reads Follow.
        android.os.Bundle followers = new android.os.Bundle();
        followers.putInt("followType", 3);
        Fragment page = modal(app.history.page.UserFollowFragment.class, followers);
        View row = row(page, R.id.userFollow_listView, 0);
        android.widget.Button button = row.findViewById(R.id.userFollowItem_followBtn);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        // Rebinds the row on every poll, since the holder bound earlier does not change after the
        // follow.
        await(() -> "Following".equals(((android.widget.Button) row(page, R.id.userFollow_listView, 0)
                .findViewById(R.id.userFollowItem_followBtn)).getText().toString()));
        // The longer label must still fit inside the laid-out button.
        labelFits(page, "Following");
        android.os.Bundle following = new android.os.Bundle();
        following.putInt("followType", 4);
        Fragment list = modal(app.history.page.UserFollowFragment.class, following);
        View friend = row(list, R.id.userFollow_listView, 0);
        // The first row of the following list must show a's name as the server reports it.
        assertTrue(Start.texts(friend).contains(json(post("getuserinfo", map("uid", p.aId, "notifiId", "0"), true)).get("iName").getAsString()));
        friend.findViewById(R.id.userFollowItem_followBtn).performClick();
        // Unfollowing asks for confirmation; the right button confirms, and then both the page's
        // list and the server's list end empty.
        click(ShadowDialog.getLatestDialog(), R.id.common_alert_rightBtn);
        await(() -> list.requireView().findViewById(R.id.userFollowEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, json(post("getuserfollowing", map("page", "1"), true)).getAsJsonArray("iFollowingList").size());
    }

    @Test
    public void otherUsersProfileFollowsBlocksReportsAndLoadsMore() throws Exception {
        Pair p = new Pair("13911000061", "13911000062");
        // b adds ten posts to the one from Pair, eleven in all; only the last, with day 2, is
        // timed.
        login(p.b);
        for (int i = 0; i < 10; i++) post("postnewpoticpost", map("postQuestion", "Q" + i, "countPostImg", "0", "day", i == 9 ? "2" : "0", "opinionInfo", "[{\"info\":\"eA\",\"isEncode\":1}]"), true);
        login(p.a);
        // a views b's profile.
        Fragment page = modal(OtherUserFragment.class, OtherUserFragment.buildArguments(p.bId, "b", "0"));
        // The post tab count waits for all eleven posts.
        await(() -> "11".equals(text(page, R.id.otherUser_postTabNumTv)));
        inside(page.requireView().findViewById(R.id.otherUser_nameTv), page.requireView());
        assertTrue(page.requireView().findViewById(R.id.otherUser_infoViewPager).getHeight() > 0);
        View follow = page.requireView().findViewById(R.id.otherUser_headFollowBtn);
        // Following b raises the follower count to 1 and relabels the head button. The second tap
        // unfollows only after the confirm dialog.
        follow.performClick();
        await(() -> "1".equals(text(page, R.id.otherUser_followerTabNumTv)));
        assertEquals("Following", text(page, R.id.otherUser_headFollowBtn));
        follow.performClick();
        click(ShadowDialog.getLatestDialog(), R.id.common_alert_rightBtn);
        await(() -> "0".equals(text(page, R.id.otherUser_followerTabNumTv)));
        // The server must agree, with iFollowerStatus at 0 after the unfollow.
        assertEquals(0, json(post("getuserinfo", map("uid", p.bId, "notifiId", "0"), true)).get("iFollowerStatus").getAsInt());

        // The posts list lives in a UserInfoFragment held by the same fragment manager as the
        // profile page.
        app.profile.UserInfoFragment posts = (app.profile.UserInfoFragment) page.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.profile.UserInfoFragment).findFirst().get();
        // The first load holds ten of the eleven posts; the load-more call below must fetch the
        // last one.
        assertEquals(10, posts.getPostList().size());
        // the newest post is timed: its time-left badge shows whole
        View badge = posts.requireView().<RecyclerView>findViewById(R.id.rv_my_post).getChildAt(0).findViewById(R.id.userStarItemVideoTimeTv);
        assertEquals(View.VISIBLE, badge.getVisibility());
        inside(badge, (View) badge.getParent());
        // Pulling up: the refresh layout (no footer here) calls the page's load-more listener.
        java.lang.reflect.Field pull = com.scwang.smart.refresh.layout.SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        // The listener field is private, so it is read by reflection and invoked directly. This
        // depends on the library keeping the field name mLoadMoreListener.
        pull.setAccessible(true);
        com.scwang.smart.refresh.layout.SmartRefreshLayout layout = posts.requireView().findViewById(R.id.refresh_layout);
        ((com.scwang.smart.refresh.layout.listener.OnLoadMoreListener) pull.get(layout)).onLoadMore(layout);
        await(() -> posts.getPostList().size() == 11);
        // The follower tab button switches the pager to index 1.
        page.requireView().findViewById(R.id.otherUser_followerTabBtn).performClick();
        assertEquals(1, ((ViewPager) page.requireView().findViewById(R.id.otherUser_infoViewPager)).getCurrentItem());

        // The More dialog's btn_1 starts the report page.
        page.requireView().findViewById(R.id.otherUser_moreBtn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_1);
        assertEquals("app.report.ReportReasonFragment", started(page.requireActivity()));
        // btn_2 blocks after a confirmation; the head button then reads Unblock, and the server's
        // blacklist holds one entry.
        page.requireView().findViewById(R.id.otherUser_moreBtn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_2);
        click(ShadowDialog.getLatestDialog(), R.id.common_alert_rightBtn);
        await(() -> "Unblock".equals(text(page, R.id.otherUser_headFollowBtn)));
        assertEquals(1, json(post("getblacklist", map("page", "1"), true)).getAsJsonArray("iBlackList").size());
        // The same head button unblocks without a dialog and empties the blacklist.
        follow.performClick();
        await(() -> "Follow".equals(text(page, R.id.otherUser_headFollowBtn)));
        assertEquals(0, json(post("getblacklist", map("page", "1"), true)).getAsJsonArray("iBlackList").size());

        // a user the server doesn't know: More does nothing
        Fragment unknown = modal(OtherUserFragment.class, OtherUserFragment.buildArguments("999999", "x", "0"));
        // Waits for the match view to be hidden before tapping More. The tap has no assertion
        // after it, so it must only not throw.
        await(() -> unknown.requireView().findViewById(R.id.otherUser_matchUtilView).getVisibility() == View.GONE);
        unknown.requireView().findViewById(R.id.otherUser_moreBtn).performClick();
    }

    /**
     * Label of the follow button in a freshly bound row at position.
     */
    static String button(Fragment page, int list, int position) {
        return ((android.widget.Button) row(page, list, position).findViewById(R.id.userFollowItem_followBtn)).getText().toString();
    }

    @Test
    public void blacklistPageUnblocksAndBlocksAgain() {
        Pair p = new Pair("13911000071", "13911000072");
        login(p.b);
        // b blocks a on the server before the blacklist page opens, so its first row reads
        // Unblock.
        post("addblacklist", map("uid", p.aId), true);
        // This UserFollowFragment comes from app.avatar and lists blocked users, unlike the
        // app.history class of the same simple name.
        Fragment page = modal(app.avatar.UserFollowFragment.class, null);
        assertEquals("Unblock", button(page, R.id.userFollow_listView, 0));
        labelFits(page, "Unblock");
        // Unblocking needs no confirmation; blocking again does, through the dialog's right
        // button.
        row(page, R.id.userFollow_listView, 0).findViewById(R.id.userFollowItem_followBtn).performClick();
        await(() -> "Block".equals(button(page, R.id.userFollow_listView, 0)));
        assertEquals(0, json(post("getblacklist", map("page", "1"), true)).getAsJsonArray("iBlackList").size());
        row(page, R.id.userFollow_listView, 0).findViewById(R.id.userFollowItem_followBtn).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.common_alert_rightBtn);
        await(() -> "Unblock".equals(button(page, R.id.userFollow_listView, 0)));
        assertEquals(1, json(post("getblacklist", map("page", "1"), true)).getAsJsonArray("iBlackList").size());
    }

    @Test
    public void blacklistStatesDecideTheButtons() {
        Pair p = new Pair("13911000081", "13911000082");
        // a, still logged in from the constructor, blocks b.
        post("addblacklist", map("uid", p.bId), true);
        login(p.b);
        Fragment blockedBy = modal(OtherUserFragment.class, OtherUserFragment.buildArguments(p.aId, "a", "0"));
        // Viewed by b, a's profile shows zero posts and hides the follow button while a blocks b.
        await(() -> "0".equals(text(blockedBy, R.id.otherUser_postTabNumTv)));
        assertEquals(View.GONE, blockedBy.requireView().findViewById(R.id.otherUser_headFollowBtn).getVisibility());
        // With both blocks in place, the profile's head button and the blacklist row both read
        // Unblock.
        post("addblacklist", map("uid", p.aId), true);
        Fragment both = modal(OtherUserFragment.class, OtherUserFragment.buildArguments(p.aId, "a", "0"));
        await(() -> "Unblock".equals(text(both, R.id.otherUser_headFollowBtn)));
        Fragment list = modal(app.avatar.UserFollowFragment.class, null);
        assertEquals("Unblock", button(list, R.id.userFollow_listView, 0));
    }

    @Test
    public void notificationsListOpenTheirPagesAndClear() {
        // social() creates the vote and comment notices for b.
        Pair p = new Pair("13911000091", "13911000092").social();
        login(p.a);
        // a also answers b's post with an encoded answer before b reads the list.
        post("addnewanswer", map("topicPostId", p.postId, "answerInfo", "TWlsaw", "isEncode", "1", "answerPic", "0"), true);
        login(p.b);
        Fragment page = modal(app.notification.page.NotificationFragment.class, null);
        // Rows are checked by position: four items are expected in all, and the texts of the first
        // three are pinned.
        assertTrue(Start.texts(row(page, R.id.UserStarPageRecyclerView, 0)).contains("voted on your post"));
        View comment = row(page, R.id.UserStarPageRecyclerView, 1);
        assertTrue(Start.texts(comment), Start.texts(comment).contains("commented on your answer"));
        assertTrue(Start.texts(row(page, R.id.UserStarPageRecyclerView, 2)).contains("voted on your post"));
        assertEquals(4, page.requireView().<RecyclerView>findViewById(R.id.UserStarPageRecyclerView).getAdapter().getItemCount());
        // Tapping the commenter's avatar opens a's profile, with a's id under userID.
        comment.findViewById(R.id.userMsgItemTitleAvaImv).performClick();
        Intent profile = shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(OtherUserFragment.class.getName(), profile.getStringExtra("contentFragment"));
        assertEquals(p.aId, profile.getBundleExtra("argument").getString("userID"));
        comment.findViewById(R.id.userMsgItemRootView).performClick();
        opensPost(page, p.postId);
        // Opening a notice must clear the server's red dot.
        assertEquals(0, json(post("getnotifireddot", map(), true)).get("iIsRedDot").getAsInt());
        // navRightBt opens a dialog whose btn_1 clears every notice, after which the empty view
        // shows and the server list is empty.
        page.requireView().findViewById(R.id.navRightBt).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_1);
        await(() -> page.requireView().findViewById(R.id.UserStarEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, json(post("getnotificationlist", map(), true)).getAsJsonArray("iNotifiList").size());
    }

    /**
     * Builds the broadcast the push receiver handles. It carries the receiver's action, the app's
     * package so the broadcast reaches the app's own receiver, the push message with content as
     * its payload, and kind to say whether the message arrived or was tapped.
     */
    static Intent push(String kind, String content) {
        com.xiaomi.mipush.sdk.MiPushMessage message = new com.xiaomi.mipush.sdk.MiPushMessage();
        message.content = content;
        message.notifyId = 5;
        Intent intent = new Intent(app.push.BasePushReceiver.ACTION).setPackage("com.wt.vote");
        intent.putExtra(app.push.BasePushReceiver.EXTRA_MESSAGE, message);
        return intent.putExtra(app.push.BasePushReceiver.EXTRA_KIND, kind);
    }

    @Test
    public void pushTokenIsUploadedAndAMessageOpensItsPage() {
        // After social(), b is logged in and a has left notices.
        Pair p = new Pair("13911000101", "13911000102").social();
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until q returns a value for the application, uploads the token, then waits until
        // the logged-in user's iPushToken equals that value.
        await(() -> b.i.c.a.i_2.q(application) != null);
        main.uploadPushToken();
        await(() -> b.i.c.a.i_2.q(application).equals(LoginManager.getInstance().getUserInfo().iPushToken));
        // A one-element array lets the anonymous receiver hand back the JSON it got.
        String[] arrived = new String[1];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(application).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                arrived[0] = intent.getStringExtra("jsonString");
            }
        }, new android.content.IntentFilter("com.wt.vote.newnotification"));
        // Type 7 names a as the sender, so a tap must lead to a's profile.
        String message = "{\"iType\":7,\"uid\":" + p.bId + ",\"notifiId\":\"1\",\"iSenderUid\":\"" + p.aId + "\",\"iSenderName\":\"a\"}";
        application.sendBroadcast(push(app.push.BasePushReceiver.KIND_ARRIVED, message));
        // An arrived message is forwarded unchanged as jsonString in the local newnotification
        // broadcast.
        await(() -> message.equals(arrived[0]));
        // A tapped message starts an activity from the application. That intent then builds a
        // MainActivity, which must itself start a's profile page.
        application.sendBroadcast(push(app.push.BasePushReceiver.KIND_CLICKED, message));
        ShadowLooper.idleMainLooper();
        Intent tapped = shadowOf(application).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent profile = shadowOf(again).getNextStartedActivity();
        assertEquals(OtherUserFragment.class.getName(), profile.getStringExtra("contentFragment"));
        assertEquals(p.aId, profile.getBundleExtra("argument").getString("userID"));
    }

    @Test
    public void redirectOpensThePostTheUserOrTheNotifications() throws Exception {
        login("13911000111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each case holds a notification type, the JSON key that carries the target id, and the
        // expected page. For example, the case {"3", "iTopicId", "PostDetailFragment"} builds
        // {notifiId 4, iSenderName n, iTopicId 42}, and type 3 must open PostDetailFragment with
        // 42 in its arguments.
        String[][] cases = {{"1", "iId", "PostDetailFragment"}, {"2", "iId", "PostDetailFragment"},
                {"3", "iTopicId", "PostDetailFragment"}, {"4", "iTopicId", "PostDetailFragment"},
                {"7", "iSenderUid", "OtherUserFragment"}, {"9", "iId", "NotificationFragment"}};
        for (String[] c : cases) {
            main.redirectToPage(new org.json.JSONObject("{\"notifiId\":\"4\",\"iSenderName\":\"n\",\"" + c[1] + "\":\"42\"}"), Integer.parseInt(c[0]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertTrue(c[0], next.getStringExtra("contentFragment").endsWith("." + c[2]));
            // NotificationFragment takes no id, so only the other pages have their argument bundle
            // searched for a value of 42. Only the bundle's text is searched, so the key itself is
            // not checked.
            if (!c[2].startsWith("Noti")) assertTrue(next.getBundleExtra("argument").toString().contains("=42"));
        }
    }
}
