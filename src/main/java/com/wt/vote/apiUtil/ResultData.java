/*
 * Declares the response shapes for the server API as public inner classes of plain public fields,
 * one class per call, with list payloads built from ContentData items. All but three
 * (CheckAppVersionResult, followResult and getMyInviteCode) carry an int iStatus, and
 * errorJsonResult adds message strings for failures. Paged list results pair iPage with the list
 * and, in several cases, an id marking the newest entry (iNewId, iNewTopicId, iNewFollowedId,
 * iNewFollowingId). Because these are non-static inner classes, instances created in Java code
 * need an enclosing ResultData instance. Every field keeps its Java default (0, false or null)
 * until it is set.
 */
package com.wt.vote.apiUtil;

import com.wt.vote.attitle.RObject;
import com.wt.vote.attitle.RPerson;

import java.util.ArrayList;

public class ResultData {
    /**
     * Returns the session token iToken together with the profile fields and the user's invitation
     * codes. iHadLoginPwd has no comment here but matches the 0/1 flag described in
     * ContentData.LoginUserInfo.
     */
    public class getTokenResult{
        public String iAvatarURL;//String=>用户头像地址
        public int iHadLoginPwd;
        public ArrayList<ContentData.InviteCodeItem> iInvitationCodeList;
        public int iIsQQ;// ==1已经关联QQ账号/==0为未关联
        public int iIsWeChat;//==1已经关联微信号/==0为未关联
        public String iName;//String=>用户显示昵称
        public String iQQName;//String=>QQ账号昵称
        public String iUserID;//String=>用户ID
        public String iUserMobile;//String=>用户手机号码
        public String iWeChatName;//String=>微信账号昵称
        public int iStatus;
        public String iToken;
    }

    /**
     * Failure body made up of iStatus plus three message variants; each variant stays null unless
     * it is set.
     */
    public class errorJsonResult{
        public String iMsg;
        public String iMsg_zh;

        public int iStatus;

        public String iMsg_other;
    }

    /**
     * Used for calls whose reply carries nothing beyond iStatus.
     */
    public class commonResult{
        public int iStatus;
    }

    /**
     * Has no iStatus; the two int flags alone describe the update, and iAndroidUpdateDescri holds
     * its text.
     */
    public class CheckAppVersionResult{
        public String iAndroidUpdateDescri;
        public int iIsAndroidMastUpdate;//==1强制更新/== 用户可选择更新可不更新
        public int iIsNew;//==1已经为最新版/==0不是最新版
    }

    public class getPhoneCodeResult{
        /**
         * Per its comment, 0 means the number is already registered and 1 means it is not, so do
         * not read this field as a plain true/false "is registered".
         */
        public int iIsRegister;//==0已经注册/==1未注册
        public int iStatus;
    }

    public class bindCodeResult{
        public String iQQName;//String=>QQ name
        public int iStatus;

        public String iWeChatName;//String=>wechat name
    }

    /**
     * Returns a token alongside the registration flag. iRegisterId is an int, while user ids
     * elsewhere in these types are Strings.
     */
    public class verifyWxCodeResult{
        public int iIsRegister;
        public int iRegisterId;
        public int iStatus;
        public String iToken;
    }

    public class verifyWxPhoneResult{
        public int iIsRegister;
        public int iStatus;
    }


    public class resendCodeReult{
        /**
         * The expiry time arrives as a String, so callers must parse it before doing any timing
         * with it.
         */
        public String iExpiryTime;
        public int iStatus;
    }


    public class HomeIndexResult{
        /**
         * Both home feeds use ContentData.HomeVoteItem, so rows in this list and in
         * HomeHotResult.iPopularList have identical fields.
         */
        public ArrayList<ContentData.HomeVoteItem> iTopicList;
        public int iStatus;
        public int iPage;
        public String iNewId;
        public int iIsChildHot;
    }

    public class HomeHotResult{
        public ArrayList<ContentData.HomeVoteItem> iPopularList;
        public int iPage;
        public int iStatus;
        public String iNewId;
        public String iPic;
        public String iVideo;

        /**
         * iVideoId is an int, while the other video fields and the feed's iNewId are Strings.
         */
        public int iVideoId;
        public String iVideoThumPic;
        public String iVideoTitle;
        public int iHaveVideo;
    }

    public class HomeSearResult{
        public int iStatus;
        /**
         * This list field is named searchList, without the i prefix that the other fields use.
         */
        public ArrayList<ContentData.HomeSearItem> searchList;

    }

    public class HomeSearHotKeyResult{
        public int iStatus;
        /**
         * Holds full HomeSearItem entries, while HomeSearTipResult.iTopicList holds
         * HomeSearHotItem entries that carry only an id and a title.
         */
        public ArrayList<ContentData.HomeSearItem> iTitleList;
    }

    public class HomeSearTipResult{
        public ArrayList<ContentData.HomeSearHotItem> iTopicList;
        public int iStatus;
        public String iSearWord;
    }

    public class changeNameAvaResult {
        public int iStatus;
        public String iNewAvaUrl;
        public String iNewName;
    }

    /**
     * Counts here are Strings. The mute pair repeats what getRedDotResult and getUserInfoResult
     * also report.
     */
    public class myProfileInfoResult {
        public int iStatus;
        public String iAvatarURL;//String=>用户头像地址
        public String iCountAnswer;//String=>发起意见投票帖子数目
        public String iCountFollowed;//String=>被用户关注数目
        public String iCountFollowing;//String=>用户关注数目
        public String iCountTopicPost;//String=>发起帖子数目
        public String iName;//String=>用户显示昵称
        public int iIsMute;// ==1被禁言/==0没被禁言
        public String iMuteDesc;//String=>禁言理由
    }

    public class myPostResult {
        public int iStatus;
        public int iPage;
        public String iNewTopicId;
        public ArrayList<ContentData.MyPostItem> iTopicPostList;
    }

    public class myOpinionResult {
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.MyOpinionItem> iOpinionList;
    }

    public class myStarResult {
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.MyStarItem> iFavoritesList;
        public String iTopicIds;
    }

    public class myHistoryResult {
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.MyHistoryItem> iHistoryList;
    }

    /**
     * Holds the followed and following lists with the same item type, each paired with its own
     * newest-id marker.
     */
    public class myFollowResult {
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.MyFollowItem> iFollowedList;
        public ArrayList<ContentData.MyFollowItem> iFollowingList;
        public String iNewFollowedId;//上次请求的最新用户ID
        public String iNewFollowingId;
    }

    public class myMsgListResult {
        public int iStatus;
        public ArrayList<ContentData.MyNotiMsgItem> iNotifiList;
    }

    /**
     * Bundles another user's profile with lists of their posts and both of their follow lists. Per
     * the comments, the three iNew*Id markers are 0 when there was no earlier request.
     */
    public class getUserInfoResult {

        public int iStatus;

        public String iAvatarURL;//String=>用户头像地址
        public String iTopicPostNum;//String=>用户贴子数目
        public String iName;//String=>被查看用户显示昵称
        public String iFollowedNum;//String=>被用户关注数字
        public String iFollowingNum;//String=>用户关注的数字
        public int iFollowerStatus;// ==1已关注/==0 未关注
        public String iNewTopicId;//上次请求的发帖贴子ID，如没有则为0
        public String iNewFollowedId;//上次请求的jsonarray中最新用户ID,如无，就为0
        public String iNewFollowingId;//上次请求的jsonarray中最新用户ID,如无，就为0
        public ArrayList<ContentData.MyPostItem> iTopicPostList;
        public ArrayList<ContentData.MyFollowItem> iFollowedList;
        public ArrayList<ContentData.MyFollowItem> iFollowingList;

        public int iIsBlack;
        public int iIsReporting;
        public int iIsMute;

        public String iMuteDesc;
    }

    /**
     * Reports only the new follow state in iFollowStatus and has no iStatus.
     */
    public class followResult {
        public int iFollowStatus;
    }

    public class getDetailInfoResult {
        public int iStatus;
        public String iName;//String=>被查看用户显示昵称
        public String iAvatarURL;//String=>发帖用户头像
        public String iPostQuestion;//String=>问题描述
        /**
         * iPostImg and iOriginalImage are separate String lists, holding the edited images and the
         * unedited ones respectively.
         */
        public ArrayList<String> iPostImg;//String=>问题图片URL(用户自己编辑后的)
        public ArrayList<String> iOriginalImage;//String=>原始图片，未编辑
        public String iPostDesc;//String=>内容描述
        public String iNumberOfViews;//String=>浏览数
        public String iNumberOfVotes;//String=>投票数
        public String iDate;//贴子创建时间
        public String iEndTime;//String=>截止时间
        public int iIsTimeLimit;// ==1限时帖/==0 否
        public int iIsAnonymous;// ==1帖子匿名/==0帖子不是需要匿名
        public int iIsPrivate;// ==1私密帖，只发给被邀请用户可投票/==0对所有用户公开

        /**
         * Holds boxed Integers, so unboxing a null element throws a NullPointerException.
         */
        public ArrayList<Integer> iTopVoteNums;
        public ArrayList<ContentData.DetailVoteItem> iAnswerList;
        public ArrayList<ContentData.ScanUserItem> iScanUser;
        public ArrayList<RPerson> iUserInfo;

        public int iHaveVoted;//huoqu suoyou answerlist zhong ismyvoted==1
        public int iFollowerStatus;//帖子归属用户的关注状态0未关注

        public String iUid;//String=>帖子归属用户id
        /**
         * Per its comment, 0 means the viewer's own post and 1 means someone else's, which is the
         * opposite of what a true/false reading of the name suggests.
         */
        public int isMyPost;//if 0 mypost， 1: notmypost
        public int iIsBlack;//if user is blacklisted
        public int iIsMute;//if shows mute dialog , status = 1
        public int iIsReported;//if user has reported before, status = 1
        public int iIsReporting;
        public int iIsFavorite;//if favorite before status = 1

        public int iVotePosition;//if post can vote,status = 1
        public String iMuteDesc;
        public String iReportedReason;
    }

    /**
     * Returns a post id in a field spelled iPoticPostId, so any lookup by field name must use that
     * exact spelling.
     */
    public class postVoteResult {
        public int iStatus;
        public String iPoticPostId;

    }

    public class postUserResult {
        public int iStatus;
        public ArrayList<ContentData.PostUserItem> iUserList;
    }

    public class postObjectResult {
        public int iStatus;
        public ArrayList<RObject> iPopularInfo;
    }

    public class getCommentListResult {
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.CommentItem> iCommentList;
    }

    public class getHelpListResult {
        public int iStatus;
        public ArrayList<ContentData.HelpDetailInfo> iHelpList;
    }

    public class getDefaultAvaResult{
        public int iStatus;
        public ArrayList<ContentData.DefaultAvaGroupItem> iCategoryList;
    }

    /**
     * Carries the mute state alongside the unread flag, so a single reply reports both.
     */
    public class getRedDotResult{
        public int iStatus;
        public int iIsMute;// ==1被禁言/==0没被禁言
        public String iMuteDesc;//String=>禁言理由
        public int iIsRedDot;//if no unread noti the status = 0
    }

    /**
     * Returns one new answer as a String in iNewAnswer, with the answering user's avatar, name and
     * id, plus a separate iPostUid.
     */
    public class getNewAnserResult{
        public int iStatus;
        public int iIsAnonymous;// ==1帖子匿名/==0帖子不是需要匿名
        public String iAvatar;
        public String iUName;
        public String iUid;
        public String iPostUid;
        public int iIsReported;
        public String iNewAnswer;
        public int iIsEncode;
    }

    public class getMoreVoteResult{
        public int iStatus;
        public int iPage;
        public ArrayList<ContentData.DetailVoteItem> iVoteList;
    }

    public class getSameVoteResult{
        public int iStatus;
        public ArrayList<ContentData.SearVoteItem> iAnswerList;
    }

    /**
     * Has iApplyStatus in place of iStatus, next to the same invitation code list that
     * getTokenResult carries.
     */
    public class getMyInviteCode{
        public int iApplyStatus;
        public ArrayList<ContentData.InviteCodeItem> iInvitationCodeList;
    }

    public class getLoginDescri{
        public int iStatus;
        public String iWord;

    }

    /**
     * Returns the blacklist flag together with the follower and following counts as Strings.
     */
    public class getBlacklistStatus{
        public int iStatus;
        public int iIsBlack;//== 1在被拉黑人名单中/ == 0 不在被拉黑人名单中
        public String iFollowedNum;//String=>被关注用户数
        public String iFollowingNum;//String=>关注用户数
    }

    /**
     * Paged like the other list results, with ContentData.BlacklistItem rows.
     */
    public class myBlacklistResult{
        public int iStatus;
        public ArrayList<ContentData.BlacklistItem> iBlackList;
        public int iPage;
    }

}
