/*
 * Exercises the invite, share and report flows under Robolectric, using click, open, next,
 * started, type and content from SettingsTest and post and open from DetailTest. Each test logs in
 * through TestSupport, opens a page and taps through to a share sheet or form. It then checks the
 * intent bound for WeChat, QQ or Weibo, feeds a reply back and waits for the toast the app shows.
 * Outgoing messages are rebuilt from the intent extras with the SDKs' own classes so their
 * contents can be checked. The gateway server from TestSupport supplies verification codes and the
 * last report stored.
 */
package com.wt.vote;

import static com.wt.vote.SettingsTest.click;
import static com.wt.vote.SettingsTest.content;
import static com.wt.vote.SettingsTest.next;
import static com.wt.vote.SettingsTest.open;
import static com.wt.vote.SettingsTest.started;
import static com.wt.vote.SettingsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import app.comment.ShareDialog;
import app.invite.InviteHowFragment;
import app.report.ReportFragment;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.wt.vote.rootContainer.ModalActivity;
import com.wt.vote.wxapi.ShareQQEntryActivity;
import device.Start;
import gateway.GatewayServer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteShareReportTest {
    @Test
    public void anInviteCodeIsRequestedCopiedSharedAndRegistersANewUser() {
        GatewayServer server = TestSupport.server();
        TestSupport.login("13900001401");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.profileGroup));
        ListView menu = main.findViewById(R.id.bottomList);
        // Position 7 of the profile menu is the invite entry; the page it starts is opened as a
        // ModalActivity.
        menu.performItemClick(null, 7, 7);
        ModalActivity invites = open(next());
        View get = invites.findViewById(R.id.myInviteCodeGetBtn);
        // The get button is usable only once the page has loaded.
        TestSupport.await(() -> get.isEnabled() && get.getVisibility() == View.VISIBLE);
        click(get);
        ListView codes = invites.findViewById(R.id.myInviteCodeListView);
        // Exactly one code comes back, and the get button then hides.
        TestSupport.await(() -> codes.getAdapter() != null && codes.getAdapter().getCount() == 1);
        assertEquals(View.GONE, get.getVisibility());
        // The code's row view is taken straight from the list adapter.
        View item = codes.getAdapter().getView(0, null, codes);
        // Copy shows a toast and puts the code on the clipboard; it is read back from there as the
        // code for the later steps.
        click(item.findViewById(R.id.myInviteCode_copyBtn));
        assertEquals(invites.getString(R.string.invite_copied_tv), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) invites.getSystemService(Context.CLIPBOARD_SERVICE);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

        // shared as text to WeChat; WeChat's answer reaches this page
        TestSupport.installApp("com.tencent.mm");
        // With WeChat marked installed, share item 0 sends the code as a text message.
        click(item.findViewById(R.id.myInviteCode_shareBtn));
        shareItem(0);
        Intent toWeChat = next();
        // The request is rebuilt from the intent's extras with the SDK's own Req class so its text
        // can be checked.
        WXTextObject text = (WXTextObject) new SendMessageToWX.Req(toWeChat.getExtras()).message.mediaObject;
        assertTrue(text.text.contains(code));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // A send-failed reply must give the share-failed toast.
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        TestSupport.weChatReplies(resp);
        TestSupport.await(() -> invites.getString(R.string.first_page_share_failed_tv).equals(ShadowToast.getTextOfLatestToast()));

        // The how-to link opens a page whose QR image has a background set.
        ModalActivity how = open(started(invites.findViewById(R.id.my_invite_how_to_tv)));
        assertTrue(content(how) instanceof InviteHowFragment);
        assertNotNull(how.findViewById(R.id.inviteHow_qrImv).getBackground());

        // A second phone signs up with the copied code through the app's requests: first the code
        // check, then the verification code the gateway last issued for that phone; a token in the
        // reply means the sign-up went through.
        String phone = "13900001411";
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("invitationCode", code);
        TestSupport.post("checkinvitationcode", params, false);
        params.put("mobile", phone);
        params.put("verificationCode", server.lastCode(phone));
        assertTrue(TestSupport.post("checkverificationcode", params, false).contains("iToken"));
    }

    @Test
    public void aPostIsSharedToWeChatAndQq() throws Exception {
        // DetailTest.post makes the post as one phone, and another phone views it.
        String postId = DetailTest.post("13900001402", "Rain or sun?", 0);
        TestSupport.login("13900001403");
        TestSupport.installApp("com.tencent.mm");
        TestSupport.installApp("com.tencent.mobileqq");
        ModalActivity detail = DetailTest.open(postId).get();
        TestSupport.await(() -> Start.texts(detail.getWindow().getDecorView()).contains("Rain or sun?"));

        // The more button opens the share sheet, and item 0 goes to WeChat.
        click(detail.findViewById(R.id.detailPage_moreBtn));
        shareItem(0);
        Intent toWeChat = next();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        WXWebpageObject page = (WXWebpageObject) new SendMessageToWX.Req(toWeChat.getExtras()).message.mediaObject;
        // The shared link must end with op=post, the post id and limit=0.
        assertTrue(page.webpageUrl.endsWith("?op=post&id=" + postId + "&limit=0"));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // A user-cancel reply must give the cancelled toast.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        TestSupport.weChatReplies(resp);
        TestSupport.await(() -> detail.getString(R.string.share_canceld).equals(ShadowToast.getTextOfLatestToast()));

        click(detail.findViewById(R.id.detailPage_moreBtn));
        // Item 3 goes through ShareQQEntryActivity, which is built from the recorded intent and
        // starts QQ for a result.
        shareItem(3);
        ShareQQEntryActivity qq = Robolectric.buildActivity(ShareQQEntryActivity.class, next()).setup().get();
        Intent toQq = shadowOf(qq).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQq.getPackage());
        assertTrue(toQq.getStringExtra("targetUrl").endsWith("id=" + postId + "&limit=0"));
        // An OK result with an empty JSON response must give the success toast.
        shadowOf(qq).receiveResult(toQq, Activity.RESULT_OK, new Intent().putExtra("response", "{}"));
        TestSupport.await(() -> detail.getString(R.string.share_succeed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPostIsSharedToWeiboOnceItIsInstalled() throws Exception {
        String postId = DetailTest.post("13900001406", "Tea or coffee?", 0);
        TestSupport.login("13900001407");
        ModalActivity detail = DetailTest.open(postId).get();
        TestSupport.await(() -> Start.texts(detail.getWindow().getDecorView()).contains("Tea or coffee?"));
        click(detail.findViewById(R.id.detailPage_moreBtn));
        // Before Weibo is installed, item 2 only shows a toast saying it is missing.
        shareItem(2);
        assertEquals(detail.getString(R.string.weibo_not_installed), ShadowToast.getTextOfLatestToast());

        TestSupport.installWeibo();
        click(detail.findViewById(R.id.detailPage_moreBtn));
        shareItem(2);
        // TestSupport.weiboReplies takes the outgoing intent and a reply code: 0 here leads to the
        // success toast, and 2 below leads to the cancel toast.
        Intent toWeibo = TestSupport.weiboReplies(next(), 0);
        assertEquals("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY", toWeibo.getAction());
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        WeiboMultiMessage message = new WeiboMultiMessage();
        // The message is read back from the intent's bundle so its text and link can be checked.
        message.readFromBundle(toWeibo.getExtras());
        assertTrue(message.textObject.text.startsWith("Tea or coffee?"));
        assertTrue(((WebpageObject) message.mediaObject).actionUrl.endsWith("/share?op=post&id=" + postId + "&limit=0"));
        TestSupport.await(() -> detail.getString(R.string.share_succeed).equals(ShadowToast.getTextOfLatestToast()));

        click(detail.findViewById(R.id.detailPage_moreBtn));
        shareItem(2);
        TestSupport.weiboReplies(next(), 2);
        TestSupport.await(() -> detail.getString(R.string.share_canceld).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReportWithAPictureIsSentAfterReasonOtherIsRefusedWithoutText() throws Exception {
        GatewayServer server = TestSupport.server();
        String postId = DetailTest.post("13900001404", "Tabs or spaces?", 0);
        TestSupport.login("13900001405");
        ModalActivity detail = DetailTest.open(postId).get();
        TestSupport.await(() -> Start.texts(detail.getWindow().getDecorView()).contains("Tabs or spaces?"));
        click(detail.findViewById(R.id.detailPage_moreBtn));
        // The report button in the dialog that the more button opened starts the report page.
        ModalActivity report = open(started(ShadowDialog.getLatestDialog().findViewById(R.id.btn_report)));

        RecyclerView reasons = report.findViewById(R.id.reportReason_RecyclerView);
        RecyclerView.Adapter adapter = reasons.getAdapter();
        // The holder for position 10 is created with view type 10 and bound by hand, so it need
        // not be on screen.
        RecyclerView.ViewHolder other = adapter.createViewHolder(reasons, 10);
        adapter.bindViewHolder(other, 10);
        click(other.itemView.findViewById(R.id.reasonItemLayout));
        assertTrue(content(report) instanceof ReportFragment);
        // Sending this reason with no detail text is refused with a toast.
        click(report.findViewById(R.id.ReportMain_naviRightBtn));
        assertEquals(report.getString(R.string.report_error_8), ShadowToast.getTextOfLatestToast());
        type(report, R.id.ReportMain_ReasonDetailEditTv, "Copied from my post");
        // The image list must be laid out before a picture is added.
        assertTrue(report.findViewById(R.id.ReportMainImagesRecyclerView).getHeight() > 0);
        // Hands a picture result with request code 115 and a setpic extra straight to the report
        // fragment, as the picker would.
        content(report).onActivityResult(115, Activity.RESULT_OK, new Intent().putExtra("setpic", DetailTest.picture()));
        click(report.findViewById(R.id.ReportMain_naviRightBtn));
        // The page finishes once the report is sent.
        TestSupport.await(report::isFinishing);
        // The server's record joins the reason text, the detail, the post id and 1 with |.
        assertEquals(report.getString(R.string.report_reason_4) + "|Copied from my post|" + postId + "|1", server.lastReport(false));
    }

    /** Taps item position of the share sheet now showing. */
    private static void shareItem(int position) {
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list_share);
        // A short idle lets the share list lay out; without it findViewHolderForAdapterPosition
        // can return null.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        click(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.root_item));
    }
}
