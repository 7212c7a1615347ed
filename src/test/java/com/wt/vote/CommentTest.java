/*
 * Drives an answer's comments page and a comment's reply thread through the UI, and checks the
 * server's comment lists beside the screen. Each test posts a question with DetailTest.post and
 * logs in as one of three users. It opens the post with DetailTest.open, then follows the
 * activities that taps start with comments and thread. Robolectric only records those intents, so
 * they have to be built by hand. write fills the input and taps send, while comment and commentsOf
 * call the server directly to set up or verify state.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.wt.vote.rootContainer.ModalActivity;
import device.Start;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Comments on an answer (DetailCommentPage) and a comment's reply thread (CommentDetailFragment). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h800dp")
public class CommentTest {
    /**
     * Three accounts, given by phone number, so the author, the commenter and the replier are
     * distinct users on the server.
     */
    static final String AUTHOR = "13800001801", WRITER = "13800001802", REPLIER = "13800001803";

    @Before
    public void freshDevice() {
        TestSupport.freshDevice();
    }

    @Test
    public void aUserOpensAnAnswersCommentsAndWritesOne() throws Exception {
        String postId = DetailTest.post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(WRITER);
        ModalActivity page = comments(DetailTest.open(postId).get(), "Tea");
        assertTrue(DetailTest.texts(page).contains("Tea"));
        write(page, "Nice one");
        // Awaited, because write only taps send, and the list may change later than that.
        TestSupport.await(() -> Start.texts(page.findViewById(R.id.CommenMain2_ListView)).contains("Nice one"));
        // The count label must read "1" for the one comment just written.
        assertEquals("1", ((TextView) page.findViewById(R.id.CommenMain2_CommentNumTv)).getText().toString());
        // Server side: the answer is looked up by its stored iAnswerInfo value, and its comment
        // list must hold the comment's stored text.
        assertTrue(commentsOf(answerId(postId, "VGVh")).contains("TmljZSBvbmU"));
    }

    @Test
    public void anotherUserRepliesAndLikesAndBothSeeTheThreadAndCounts() throws Exception {
        String postId = DetailTest.post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(WRITER);
        // The first comment is made through the server as WRITER, so REPLIER finds it already
        // there on opening the page.
        comment(answerId(postId, "VGVh"), "Nice one");
        TestSupport.login(REPLIER);
        ModalActivity page = comments(DetailTest.open(postId).get(), "Tea");
        TestSupport.await(() -> DetailTest.texts(page).contains("Nice one"));
        RecyclerView list = page.findViewById(R.id.CommenMain2_ListView);
        // REPLIER taps the like count on the first row, and that row's text must then contain "1".
        list.getChildAt(0).findViewById(R.id.commentItemLikeNumTv).performClick();
        TestSupport.await(() -> Start.texts(list.getChildAt(0)).contains("1"));
        // thread taps the same first row, so the thread that opens belongs to the comment just
        // liked.
        ActivityController<ModalActivity> thread = thread(page, list);
        write(thread.get(), "Agreed");
        TestSupport.await(() -> Start.texts(thread.get().findViewById(R.id.CommenMain2_ListView)).contains("Agreed"));
        RecyclerView replies = thread.get().findViewById(R.id.CommenMain2_ListView);
        // The first reply row is tapped before writing again, and the thread's count then must
        // read 2, one for each reply written.
        replies.getChildAt(0).performClick();
        write(thread.get(), "Me too");
        TestSupport.await(() -> Start.texts(thread.get().findViewById(R.id.CommenMain2_ListView)).contains("Me too"));
        assertEquals("2", ((TextView) thread.get().findViewById(R.id.CommenMain2_CommentNumTv)).getText().toString());
        // The thread activity is ended through its lifecycle and the looper idled before the
        // comments page's first row is read for the reply count 2.
        thread.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(Start.texts(list.getChildAt(0)).contains("2"));

        // Seen again as WRITER, the comment's row must show both the like count 1 and the reply
        // count 2.
        TestSupport.login(WRITER);
        ModalActivity again = comments(DetailTest.open(postId).get(), "Tea");
        TestSupport.await(() -> DetailTest.texts(again).contains("Nice one"));
        RecyclerView mine = again.findViewById(R.id.CommenMain2_ListView);
        String row = Start.texts(mine.getChildAt(0));
        assertTrue(row, row.contains("1") && row.contains("2"));
        ModalActivity writerThread = thread(again, mine).get();
        TestSupport.await(() -> DetailTest.texts(writerThread).contains("Me too"));
        // Both replies must be in the adapter, and both rows must be laid out as children of the
        // list.
        assertEquals(2, ((RecyclerView) writerThread.findViewById(R.id.CommenMain2_ListView)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) writerThread.findViewById(R.id.CommenMain2_ListView)).getChildCount());
        // Reads the second row of the thread's list inside the fragment tagged "newcontent"; it
        // must hold "Agreed" and not the reply label string.
        String direct = Start.texts(ProfileTest.row(writerThread.getSupportFragmentManager().findFragmentByTag("newcontent"), R.id.CommenMain2_ListView, 1));
        assertTrue(direct, direct.contains("Agreed") && !direct.contains(writerThread.getString(R.string.str_reply)));
    }

    @Test
    public void aReplyIsLikedAndUnliked() throws Exception {
        String postId = DetailTest.post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(WRITER);
        String commentId = comment(answerId(postId, "VGVh"), "Nice one");
        String replyId = comment(commentId, "Agreed");
        TestSupport.login(REPLIER);
        ModalActivity page = comments(DetailTest.open(postId).get(), "Tea");
        TestSupport.await(() -> DetailTest.texts(page).contains("Nice one"));
        ModalActivity thread = thread(page, page.findViewById(R.id.CommenMain2_ListView)).get();
        TestSupport.await(() -> DetailTest.texts(thread).contains("Agreed"));
        RecyclerView replies = thread.findViewById(R.id.CommenMain2_ListView);
        TextView like = replies.getChildAt(0).findViewById(R.id.commentItemLikeNumTv);
        like.performClick();
        // The label is looked up again on each check instead of reusing like, so the check reads
        // whatever view now sits at row 0.
        TestSupport.await(() -> "1".equals(((TextView) replies.getChildAt(0).findViewById(R.id.commentItemLikeNumTv)).getText().toString()));
        // The like is checked on the server in the list under the comment, where iLikesNum must go
        // to 1 and then back to 0.
        assertTrue(commentsOf(commentId).contains("\"iLikesNum\":1"));
        replies.getChildAt(0).findViewById(R.id.commentItemLikeNumTv).performClick();
        TestSupport.await(() -> "0".equals(((TextView) replies.getChildAt(0).findViewById(R.id.commentItemLikeNumTv)).getText().toString()));
        assertTrue(commentsOf(commentId).contains("\"iLikesNum\":0"));
        // Unliking must leave the reply itself in the comment's list.
        assertTrue(commentsOf(commentId).contains(replyId));
    }

    @Test
    public void anEmptyCommentOrReplyIsNotSent() throws Exception {
        String postId = DetailTest.post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(WRITER);
        String answerId = answerId(postId, "VGVh");
        String commentId = comment(answerId, "Nice one");
        ModalActivity page = comments(DetailTest.open(postId).get(), "Tea");
        TestSupport.await(() -> DetailTest.texts(page).contains("Nice one"));
        // Whitespace-only text: three spaces on the comments page, then one space in the thread.
        write(page, "   ");
        ModalActivity thread = thread(page, page.findViewById(R.id.CommenMain2_ListView)).get();
        write(thread, " ");
        // A real sleep and then an idle give any send that did start time to finish before the
        // checks below.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // CommenMain2_matchUtilView must still be GONE on both pages after the blank sends.
        assertEquals(View.GONE, thread.findViewById(R.id.CommenMain2_matchUtilView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.CommenMain2_matchUtilView).getVisibility());
        // One "iCommentId" under the answer, the comment made above, and none under that comment,
        // so neither blank text reached the server.
        assertEquals(1, count(commentsOf(answerId), "iCommentId"));
        assertEquals(0, count(commentsOf(commentId), "iCommentId"));
    }

    /** Taps the comment count of the answer showing text and opens the comments page it starts. */
    static ModalActivity comments(ModalActivity detail, String text) {
        // The click only records the started intent; getNextStartedActivity takes it, and building
        // ModalActivity from it opens the comments page as the app would.
        DetailTest.answerCard(detail, text).findViewById(R.id.detailVoteItemCommentNumTv).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
    }

    /** Taps the first comment on the page and opens the thread it starts. */
    static ActivityController<ModalActivity> thread(ModalActivity page, RecyclerView list) {
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // setup runs create, start, postCreate, resume and visible; the idle afterwards runs work
        // posted during start-up.
        ActivityController<ModalActivity> thread = Robolectric.buildActivity(ModalActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return thread;
    }

    /**
     * Puts the text into the input and taps send; whether anything is sent is left to the page,
     * which is how blank input is tested.
     */
    static void write(ModalActivity page, String text) {
        ((EditText) page.findViewById(R.id.CommenMain2_inputEditTv)).setText(text);
        page.findViewById(R.id.CommenMain2_inputOkBtn).performClick();
    }

    /**
     * Finds, in the post detail as the logged-in user gets it, the answer whose iAnswerInfo equals
     * info exactly, and throws an AssertionError naming info when none matches.
     */
    static String answerId(String postId, String info) {
        for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(DetailTest.detail(postId))
                .getAsJsonObject().getAsJsonArray("iAnswerList")) {
            if (e.getAsJsonObject().get("iAnswerInfo").getAsString().equals(info)) return e.getAsJsonObject().get("iAnswerId").getAsString();
        }
        throw new AssertionError(info);
    }

    /** Writes text under the answer or comment parentId as the logged-in user; returns the new comment's id. */
    static String comment(String parentId, String text) {
        Map<String, String> params = new HashMap<>();
        params.put("commentId", parentId);
        // The text is Base64-encoded, URL-safe and without line breaks, from the bytes of the
        // platform default charset.
        params.put("comment", android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP));
        String reply = TestSupport.post("postcommentform", params, true);
        // The new comment's id is taken from the first entry of iCommentList in the reply.
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("iCommentList").get(0)
                .getAsJsonObject().get("iCommentId").getAsString();
    }

    /**
     * Returns the first page of comments or replies under parentId, as the logged-in user sees
     * them, as raw JSON text for substring checks.
     */
    static String commentsOf(String parentId) {
        Map<String, String> params = new HashMap<>();
        params.put("commentId", parentId);
        params.put("page", "1");
        return TestSupport.post("getcommentformlist", params, true);
    }

    static int count(String text, String word) {
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: "a,b," split on "," gives three pieces, so the count is 2. word
        // is read as a regular expression.
        return text.split(word, -1).length - 1;
    }
}
