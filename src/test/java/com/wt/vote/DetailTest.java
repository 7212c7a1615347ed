/*
 * Robolectric tests of the post detail page, each on a fresh device that knows the vote sound.
 * post logs in as the author and uploads a question with two copies of a red 8x8 PNG from picture.
 * A test then logs in as another user, opens the page with open, and acts through answerCard,
 * addPage and the page's views. Results are checked on screen, through texts and drawn colours,
 * and on the server through detail. Started pages are rebuilt from recorded intents, and addPage
 * keeps the request code in addRequest so the add page's result can be passed back.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.comment.DetailAddVotePage;
import app.comment.PhoneLoginDialog;
import app.comment.PostDetailFragment;
import app.comment.ReportDialog;
import app.comment.VoteAnimaDialogFragment;
import app.profile.WarningDialog;
import app.ui2.ImagePreviewDialog;
import com.wt.vote.apiUtil.BackgroundWebIntentService;
import com.wt.vote.apiUtil.WebUtil;
import com.wt.vote.rootContainer.ModalActivity;
import device.Start;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Post detail: viewing, voting and its cancel window, adding an answer, favourites and following the author. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DetailTest {
    /**
     * Four accounts by phone number: the poster, a voter, a third user who adds answers, and one
     * the server mutes.
     */
    static final String AUTHOR = "13800001301", VOTER = "13800001302", OTHER = "13800001303", MUTED = "13800001304";

    @Before
    public void freshDevice() {
        TestSupport.freshDevice();
        // The device's media player knows the app's vote sound (res/raw/notify_sound).
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), android.net.Uri.parse("android.resource://com.wt.vote/2131689472")),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void aPostShowsItsQuestionImagesAnswersCountsAndNewAnswerAndTellsItsViewsOnLeaving() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(OTHER);
        // OTHER adds an answer directly through the server, with encoded info and no picture, so
        // VOTER's page must show it along with the new-answer banner.
        Map<String, String> answer = new HashMap<>();
        answer.put("topicPostId", postId);
        answer.put("answerInfo", "TWlsaw");
        answer.put("isEncode", "1");
        answer.put("answerPic", "0");
        TestSupport.post("addnewanswer", answer, true);
        TestSupport.login(VOTER);
        // One-element array, so the anonymous receiver can store the view count it receives.
        String[] lookNum = new String[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lookNum[0] = intent.getStringExtra("lookNum");
            }
        }, new IntentFilter("com.wt.vote.detail.looknum"));
        ActivityController<ModalActivity> controller = open(postId);
        ModalActivity activity = controller.get();
        String texts = texts(activity);
        assertTrue(texts, texts.contains("Tea or coffee?") && texts.contains("Tea") && texts.contains("Coffee"));
        assertTrue(texts, texts.contains("1 viewers") && texts.contains("1 votes") && texts.contains("Milk"));
        // the answer card's percentage and counts lie whole inside their rows
        for (int id : new int[] {R.id.detailVoteItemProgressNumTv, R.id.detailVoteItemVoteNumTv, R.id.detailVoteItemCommentNumTv}) {
            View figure = activity.findViewById(id);
            ProfileTest.inside(figure, (View) figure.getParent());
        }
        View banner = activity.findViewById(R.id.detailPage_topNewAnswerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        RecyclerView shareList = activity.findViewById(R.id.detailPage_shareListView);
        RecyclerView viewers = shareList.getChildAt(0).findViewById(R.id.detailShareAvaListView);
        // The first row of the share list holds the viewer avatars, and there must be exactly one.
        assertEquals(1, viewers.getAdapter().getItemCount());
        ViewPager pager = activity.findViewById(R.id.detailPage_topImvViewPager);
        // Two files were uploaded, but the pager has one page, which matches post's one picture
        // together with its original.
        assertEquals(1, pager.getAdapter().getCount());
        // The uploaded picture is red throughout, so a red pixel drawn in the pager shows that the
        // image has loaded.
        TestSupport.await(() -> TestSupport.drawn(pager, Color.RED));
        pager.getChildAt(0).performClick();
        ImagePreviewDialog preview = (ImagePreviewDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, preview.imageUrls.size());
        // the preview shows the picture and, in the window still, its Close button
        TestSupport.await(() -> TestSupport.drawn(preview.viewPager, Color.RED));
        assertTrue(preview.findViewById(R.id.close).getGlobalVisibleRect(new android.graphics.Rect()));
        // closed and opened again, it draws as the first time
        preview.findViewById(R.id.close).performClick();
        pager.getChildAt(0).performClick();
        ImagePreviewDialog again = (ImagePreviewDialog) ShadowDialog.getLatestDialog();
        TestSupport.await(() -> TestSupport.drawn(again.viewPager, Color.RED));
        // After three more seconds of virtual time, the new-answer banner must have gone.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());
        activity.findViewById(R.id.detailPage_closeBtn).performClick();
        // The view count is checked only after the close tap, the full end of the lifecycle and an
        // idle; by then the receiver must hold "1".
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("1", lookNum[0]);
    }

    @Test
    public void aVoteMovesTheCountsAndIsCancelledWithinTheWindow() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(VOTER);
        ModalActivity activity = open(postId).get();
        answerCard(activity, "Tea").performClick();
        TestSupport.await(() -> texts(activity).contains("1 votes"));
        // The vote dialog fragment is found under the tag "content2", the same tag the login
        // dialog uses in the logged-out case.
        VoteAnimaDialogFragment dialog = (VoteAnimaDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("content2");
        assertTrue(detail(postId).contains("\"iHaveVoted\":1"));
        // Two seconds of virtual time must bring the dialog's count to "1", and half a second more
        // must show the cancel bar.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("1", dialog.voteNumTv.getText().toString());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View cancelBar = activity.findViewById(R.id.detailPage_bomCancelLayout);
        assertEquals(View.VISIBLE, cancelBar.getVisibility());
        int[] at = new int[2];
        cancelBar.getLocationInWindow(at);
        // The bar must have a height and end within the root view's height, so it lies wholly on
        // screen.
        assertTrue(cancelBar.getHeight() > 0 && at[1] + cancelBar.getHeight() <= cancelBar.getRootView().getHeight());
        // Cancelling after four more seconds must still undo the vote, both on screen and on the
        // server.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        activity.findViewById(R.id.detailPage_bomCancelBtn).performClick();
        TestSupport.await(() -> texts(activity).contains("0 votes"));
        assertTrue(detail(postId).contains("\"iHaveVoted\":0"));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A cancelled vote must start no background service, even three seconds later.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // another answer comes, and its push, which names the post by iTopicId, reloads the page
        TestSupport.login(OTHER);
        TestSupport.post("addnewanswer", ProfileTest.map("topicPostId", postId, "answerInfo", "SnVpY2U", "isEncode", "1", "answerPic", "0"), true);
        TestSupport.login(VOTER);
        Intent push = new Intent("com.wt.vote.newnotification");
        push.putExtra("jsonString", "{\"iType\":3,\"notifiId\":\"0\",\"iId\":\"9999\",\"iTopicId\":\"" + postId + "\"}");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(push);
        TestSupport.await(() -> texts(activity).contains("Juice"));
    }

    @Test
    public void aTimedVoteShowsTheCancelBarAtOnceAndNotifiesTheAuthorWhenTheWindowCloses() throws Exception {
        // day 1 makes the post timed, so the cancel bar must appear straight after the vote.
        String postId = post(AUTHOR, "Rain tomorrow?", 1);
        TestSupport.login(VOTER);
        ModalActivity activity = open(postId).get();
        answerCard(activity, "Tea").performClick();
        View cancelBar = activity.findViewById(R.id.detailPage_bomCancelLayout);
        TestSupport.await(() -> cancelBar.getVisibility() == View.VISIBLE);
        // The bar counts the seconds left down to 1 and closes when none are left, within the 6 s window.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, cancelBar.getVisibility());
        // While the window is still open, no notify service has started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, cancelBar.getVisibility());
        // The cancel button is tapped after the bar has gone; the next started service must be the
        // sendvotenotify call, and the vote must stay at 1.
        activity.findViewById(R.id.detailPage_bomCancelBtn).performClick();
        Intent notify = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("sendvotenotify", notify.getStringExtra("api"));
        boolean[] sent = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = intent.getBooleanExtra("success", false);
            }
        }, new IntentFilter("com.wt.vote.intentserviceApi_sendvotenotify"));
        // Robolectric records the service start without running it, so the test builds the intent
        // service, calls onHandleIntent itself and waits for the success broadcast.
        Robolectric.buildIntentService(BackgroundWebIntentService.class, notify).create().get().onHandleIntent(notify);
        TestSupport.await(() -> sent[0]);
        assertTrue(detail(postId).contains("\"iHaveVoted\":1"));
        TestSupport.login(AUTHOR);
        // The author's notification list must now hold an entry with iType 2.
        assertTrue(TestSupport.post("getnotificationlist", new HashMap<>(), true).contains("\"iType\":2"));
    }

    @Test
    public void mutedReportedAndLoggedOutVotersAreStopped() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        // The post is reported on the server before any page opens; the author, still logged in
        // from post, must see the report bar and its reason.
        TestSupport.server().reportPost(postId, "Spam");
        ModalActivity own = open(postId).get();
        assertEquals(View.VISIBLE, own.findViewById(R.id.detailPage_naviReportLayout).getVisibility());
        assertTrue(texts(own).contains("Reported: Spam"));
        answerCard(own, "Tea").performClick();
        // Voting on one's own reported post must open a ReportDialog instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReportDialog);
        TestSupport.login(VOTER);
        ModalActivity reported = open(postId).get();
        // Another user must find the content hidden and the report layout shown; open also treats
        // that layout as the page being loaded.
        assertEquals(View.GONE, reported.findViewById(R.id.detailPage_contentLayout).getVisibility());
        assertEquals(View.VISIBLE, reported.findViewById(R.id.detailPage_reportLayout).getVisibility());

        String other = post(AUTHOR, "Milk or juice?", 0);
        TestSupport.login(MUTED);
        // The mute is set on the server after login; a vote tap must then show a WarningDialog
        // with the mute reason, and the server must keep iHaveVoted at 0.
        TestSupport.server().mute(MUTED, "Muted for spam");
        ModalActivity muted = open(other).get();
        answerCard(muted, "Tea").performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof WarningDialog && Start.texts(warning.getWindow().getDecorView()).contains("Muted for spam"));
        assertTrue(detail(other).contains("\"iHaveVoted\":0"));

        // After logout, a vote tap must put the phone login dialog under the tag "content2".
        app.log.LoginManager.getInstance().logout(false);
        ModalActivity loggedOut = open(other).get();
        answerCard(loggedOut, "Tea").performClick();
        // The idle lets the dialog's fragment transaction commit before the lookup.
        ShadowLooper.idleMainLooper();
        assertTrue(loggedOut.getSupportFragmentManager().findFragmentByTag("content2") instanceof PhoneLoginDialog);
    }

    @Test
    public void anAnswerWithAPictureAppearsOnReturnAndASimilarAnswerTakesTheVote() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(VOTER);
        ModalActivity detail = open(postId).get();
        ModalActivity add = addPage(detail);
        EditText input = add.findViewById(R.id.detailAddNewContentEditTv);
        input.setText("Green tea");
        RecyclerView pictures = add.findViewById(R.id.detailAddNewImageView);
        // The picture list must be laid out with a height, so its first item can be tapped.
        assertTrue(pictures.getHeight() > 0);
        pictures.getChildAt(0).findViewById(R.id.img_product).performClick();
        // The picker is answered with an intent whose "setpic" extra is the path of a fresh red
        // PNG, returned to the request the page started.
        Intent picked = new Intent().putExtra("setpic", picture());
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        add.findViewById(R.id.postvotebtn).performClick();
        // Posting must finish the add page.
        TestSupport.await(add::isFinishing);
        // Both pages start ModalActivity, so the result goes back by its request code.
        shadowOf(detail).callOnActivityResult(addRequest, Activity.RESULT_OK,
                shadowOf(add).getResultIntent());
        // The reloaded list is drawn on the next frame.
        TestSupport.await(() -> {
            // Each wait step advances 16 ms of virtual time, about one frame, before reading the
            // texts.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return texts(detail).contains("Green tea");
        });
        View card = answerCard(detail, "Green tea");
        assertEquals(View.VISIBLE, card.findViewById(R.id.detailVoteItemInfoImv).getVisibility());
        assertTrue(detail(postId).contains("/files/"));

        TestSupport.login(OTHER);
        ModalActivity second = open(postId).get();
        ModalActivity sameAdd = addPage(second);
        ((EditText) sameAdd.findViewById(R.id.detailAddNewContentEditTv)).setText("coff");
        android.widget.ListView same = sameAdd.findViewById(R.id.detailAddNewListView);
        TestSupport.await(() -> same.getAdapter() != null && same.getVisibility() == View.VISIBLE && same.getHeight() > 0);
        assertEquals(1, same.getAdapter().getCount());
        // getView with a null convertView builds the row straight from the adapter, whatever the
        // ListView itself has drawn.
        View similar = same.getAdapter().getView(0, null, same);
        assertTrue(Start.texts(similar).contains("Coffee"));
        // Approving the similar answer must close the add page and record a vote on the server.
        similar.findViewById(R.id.detailHavePost_toApproveBtn).performClick();
        TestSupport.await(sameAdd::isFinishing);
        assertTrue(detail(postId).contains("\"iHaveVoted\":1"));
    }

    @Test
    public void theFavouriteTogglesOnServerAndScreen() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        TestSupport.login(VOTER);
        ModalActivity activity = open(postId).get();
        RecyclerView shareList = activity.findViewById(R.id.detailPage_shareListView);
        // The third share item, index 2, is tapped twice; its icon's source resource must go to
        // share_higlight and then back to share_ic, with iIsFavorite following it on the server.
        shareList.getChildAt(2).performClick();
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return shadowOf(iconOf(shareList)).getCreatedFromResId() == R.drawable.share_higlight;
        });
        assertTrue(detail(postId).contains("\"iIsFavorite\":1"));
        shareList.getChildAt(2).performClick();
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return shadowOf(iconOf(shareList)).getCreatedFromResId() == R.drawable.share_ic;
        });
        assertTrue(detail(postId).contains("\"iIsFavorite\":0"));
    }

    @Test
    public void theAuthorIsFollowedUnfollowedAndUnblockedFromThePost() throws Exception {
        String postId = post(AUTHOR, "Tea or coffee?", 0);
        // The author's uid is read from iUid in the post detail, before switching users, for the
        // block call below.
        String authorId = com.google.gson.JsonParser.parseString(detail(postId)).getAsJsonObject().get("iUid").getAsString();
        TestSupport.login(VOTER);
        ModalActivity activity = open(postId).get();
        TextView follow = activity.findViewById(R.id.detailPage_headPostFollowBtn);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        TestSupport.await(() -> follow.getText().toString().equals("Following"));
        assertTrue(detail(postId).contains("\"iFollowerStatus\":1"));
        follow.performClick();
        // Unfollowing asks for confirmation, and the dialog's right button gives it.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        TestSupport.await(() -> follow.getText().toString().equals("Follow"));
        assertTrue(detail(postId).contains("\"iFollowerStatus\":0"));

        Map<String, String> block = new HashMap<>();
        block.put("uid", authorId);
        // VOTER blocks the author directly on the server, so the reopened page must show
        // "Blocked".
        TestSupport.post("addblacklist", block, true);
        boolean[] heard = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter("com.wt.vote.updateBlacklist_result"));
        ActivityController<ModalActivity> blocked = open(postId);
        TextView unblock = blocked.get().findViewById(R.id.detailPage_headPostFollowBtn);
        assertEquals("Blocked", unblock.getText().toString());
        unblock.performClick();
        TestSupport.await(() -> unblock.getText().toString().equals("Follow"));
        assertTrue(detail(postId).contains("\"iIsBlack\":0"));
        // The blacklist-update broadcast is checked only after the page is destroyed and the
        // looper idled.
        blocked.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(heard[0]);
    }

    /**
     * The favourite item's icon is read as the ImageView's background drawable, whose creating
     * resource id the tests compare.
     */
    static android.graphics.drawable.Drawable iconOf(RecyclerView shareList) {
        return ((android.widget.ImageView) shareList.getChildAt(2).findViewById(R.id.detailShareItemIconImv)).getBackground();
    }

    /**
     * Request code of the last add page opened by addPage, shared static state that is read later
     * to route the result back; each addPage call overwrites it.
     */
    static int addRequest;

    /** Opens the add page from the detail page's button, as the detail page starts it. */
    static ModalActivity addPage(ModalActivity detail) {
        ((com.wt.vote.widget.ShadowBtnView) detail.findViewById(R.id.detailPage_addNewBtn)).getShowButton().performClick();
        // The started intent must name DetailAddVotePage as its content fragment, which confirms
        // that the tap opened the add page.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(DetailAddVotePage.class.getName(), intent.getStringExtra("contentFragment"));
        addRequest = started.requestCode;
        return Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
    }

    /** The card of the answer showing text. */
    static View answerCard(ModalActivity activity, String text) {
        // Searches only the laid-out children of the vote list, by a case-sensitive substring of
        // their texts, so the first child containing text wins; it throws an AssertionError
        // carrying all the page's text.
        RecyclerView list = activity.findViewById(R.id.detailPage_voteListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Start.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i).findViewById(R.id.detailVoteItemCardView);
        }
        throw new AssertionError(texts(activity));
    }

    /** The post page for postId, once the post has loaded. */
    static ActivityController<ModalActivity> open(String postId) {
        // Builds the page as the app does: ModalActivity with PostDetailFragment named in
        // contentFragment and the arguments from newArguments(postId, "0").
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class);
        intent.putExtra("contentFragment", PostDetailFragment.class.getName());
        intent.putExtra("argument", PostDetailFragment.newArguments(postId, "0"));
        // The window is laid out before the page asks for the post, as a device does before a reply comes back.
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class, intent)
                .create().start().postCreate(null).visible().resume();
        // Ready once the vote list has a child or the report layout is visible, so that reported
        // posts open too.
        TestSupport.await(() -> controller.get().findViewById(R.id.detailPage_voteListView) != null
                && ((RecyclerView) controller.get().findViewById(R.id.detailPage_voteListView)).getChildCount() > 0
                || controller.get().findViewById(R.id.detailPage_reportLayout) != null
                && controller.get().findViewById(R.id.detailPage_reportLayout).getVisibility() == View.VISIBLE);
        return controller;
    }

    static String texts(Activity activity) {
        // Text of the whole activity window, read through Start.texts on its decor view.
        return Start.texts(activity.getWindow().getDecorView());
    }

    /** The post as the logged-in user gets it from the server. */
    static String detail(String postId) {
        Map<String, String> params = new HashMap<>();
        params.put("topicPostId", postId);
        params.put("notifiId", "0");
        return TestSupport.post("gettopicpostinfo", params, true);
    }

    /** phone's user posts question with one picture and its original, and the answers "Tea" and "Coffee"; day > 0 makes it timed. */
    static String post(String phone, String question, int day) throws Exception {
        // Logs in first, so the caller is still logged in as phone afterwards.
        TestSupport.login(phone);
        Map<String, String> params = new HashMap<>();
        params.put("postQuestion", question);
        params.put("postDesc", "");
        // Two images are declared and two files sent; opinionInfo gives two encoded answers, each
        // with no images.
        params.put("countPostImg", "2");
        // day is sent only when positive, so 0 leaves the post untimed.
        if (day > 0) params.put("day", String.valueOf(day));
        params.put("opinionInfo", "[{\"info\":\"VGVh\",\"isEncode\":1,\"countImg\":0},{\"info\":\"Q29mZmVl\",\"isEncode\":1,\"countImg\":0}]");
        ArrayList<WebUtil.fileDataObject> files = new ArrayList<>();
        files.add(new WebUtil.fileDataObject("myPicture1", "image/png", picture()));
        files.add(new WebUtil.fileDataObject("myPicture2", "image/png", picture()));
        String reply = TestSupport.post("postnewpoticpost", params, files, true);
        // The new post's id is read from iPoticPostId in the reply.
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().get("iPoticPostId").getAsString();
    }

    static String picture() throws Exception {
        File file = File.createTempFile("pic", ".png");
        // An 8x8 bitmap filled red and saved as PNG to a new temp file, whose path is returned;
        // red is the colour the drawn checks look for.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
