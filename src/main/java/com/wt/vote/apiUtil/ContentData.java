/*
 * Declares the item shapes that the server's list and detail responses are built from, as public
 * inner classes holding only public fields, with no methods or checks. ResultData's response types
 * hold these items in ArrayLists, and DefaultAvaGroupItem nests DefaultAvaItem lists to form a
 * two-level avatar catalogue. Most members carry an i prefix; isOpen, isSelected and childPosition
 * break that pattern. Flag-like int fields use 1 and 0 as their comments describe, while counts
 * are Strings in some types and ints in others. Because these are non-static inner classes, each
 * instance created in Java code needs an enclosing ContentData instance (outer.new X()).
 */
package com.wt.vote.apiUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentData {
    /**
     * Shares most of its fields with ResultData.getTokenResult, but names the token iLoginToken
     * rather than iToken and adds push-token and mute fields. Code that copies one type into the
     * other must map the token field by hand.
     */
    public class LoginUserInfo {
        public String iAvatarURL;//String=>用户头像地址
        public int iHadLoginPwd;//==1为已经设置登录密码/==0为尚未设置登录密码
        public int iIsQQ;// ==1已经关联QQ账号/==0为未关联

        public int iIsWeChat;//==1已经关联微信号/==0为未关联
        public String iLoginToken;
        public String iName;//String=>用户显示昵称
        public String iPushToken;//String=>设备注册推送id
        public String iQQName;//String=>QQ账号昵称
        public String iUserID;//String=>用户ID
        public String iUserMobile;//String=>用户手机号码
        public String iWeChatName;//String=>微信账号昵称
        public int iIsMute;// ==1被禁言/==0没被禁言
        public String iMuteDesc;//String=>禁言理由
    }

    public class InviteCodeItem {
        /**
         * The expiry time is kept as a String, so any comparison against the current time needs
         * parsing first.
         */
        public String iExpiredTime;
        public String iInvitationCode;
        public int iIsUsed;

    }

    /**
     * Same shape as MyHistoryItem except that it lacks iTopicId and iUid, which leaves iId as its
     * only post identifier.
     */
    public class MyPostItem {
        public String iAvatarURL;
        public String iDate;
        public String iEndTime;
        public String iId;
        public int iIsAnonymous;
        public int iIsHot;
        public int iIsPrivate;
        public int iIsReported;
        public int iIsTimeLimit;
        /**
         * View, vote and picture counts are Strings here, unlike the int counts in DetailVoteItem
         * and CommentItem, so arithmetic on them needs parsing.
         */
        public String iNumberOfViews;
        public String iNumberOfVotes;
        public String iPicCount;
        public String iTopicPostImg;
        public String iTopicQuestion;
    }

    /**
     * Names the post id iPostID and its text iPostQuestion, where the My* items use iId or
     * iTopicId and iTopicQuestion, so code written for one type does not read the other.
     */
    public class HomeVoteItem {
        public String iAvatarURL;
        public String iDate;
        public String iEndTime;
        public int iIsAnonymous;
        public int iIsHot;
        public int iIsPrivate;
        public int iIsTimeLimit;
        public String iNumberOfViews;
        public String iNumberOfVotes;
        public String iPicCount;
        public String iPostID;
        public String iPostImg;
        public String iPostQuestion;
        public String iUName;
        public String iUid;
    }

    public class HomeSearItem {
        public String iNumberOfViews;
        public String iNumberOfVotes;
        public String iTopicId;
        public String iTopicImg;
        public String iTopicQuestion;
    }

    public class HomeSearHotItem {
        public String iTopicId;
        public String iTopicTitle;
    }

    /**
     * Matches MyHistoryItem plus iUName, except that the vote count is spelled iNumberofvotes with
     * a lower-case "of". Any lookup by field name must use that exact spelling.
     */
    public class MyStarItem {
        public String iAvatarURL;
        public String iDate;
        public String iEndTime;
        public String iId;
        public int iIsAnonymous;
        public int iIsHot;
        public int iIsPrivate;
        public int iIsReported;
        public int iIsTimeLimit;
        public String iNumberOfViews;
        public String iNumberofvotes;
        public String iPicCount;
        public String iTopicId;
        public String iTopicPostImg;
        public String iTopicQuestion;
        public String iUName;
        public String iUid;
    }

    public class MyHistoryItem {
        public String iAvatarURL;
        public String iDate;
        public String iEndTime;
        public String iId;
        public int iIsAnonymous;
        public int iIsHot;
        public int iIsPrivate;
        public int iIsReported;
        public int iIsTimeLimit;
        public String iNumberOfViews;
        public String iNumberOfVotes;
        public String iPicCount;
        public String iTopicId;
        public String iTopicPostImg;
        public String iTopicQuestion;
        public String iUid;
    }

    /**
     * One row type serves both the followed and following lists in ResultData.myFollowResult and
     * ResultData.getUserInfoResult.
     */
    public class MyFollowItem {
        public String iAvatarURL;
        public String iFollowedUid;
        public int iFollowerStatus;
        public String iFollowingUid;
        public int iIsBlack;
        public String iUserName;
    }

    public class ScanUserItem {
        public String iUid;
        public String iUserImg;
    }

    /**
     * One answer option of a post, with its vote and comment counts held as ints. It and
     * CommentItem are the only types here declared Serializable.
     */
    public class DetailVoteItem implements Serializable{
        public String iAvatarURL;
        public String iEndTime;
        public String iName;

        public String iAnswerDate;
        public String iAnswerId;
        public String iAnswerImg;
        public String iAnswerInfo;
        public String iUid;
        public int iIsMyVoted;

        public int iIsEncode;
        public int iCommentNum;
        public int iVotesNum;

        public int iIsBlackComment;//comment status
        public int iMaxProgress;

    }

    public class SearVoteItem {
        public String iAnswerId;
        public String iAnswerInfo;
        /**
         * Starts false on every new instance and, unlike its sibling fields, has no i prefix.
         */
        public boolean isOpen = false;
        public int iIsEncode;//==1用户选择加密/==0 否
    }

    public class PostUserItem {
        public String iAvatarURL;
        public String iUName;
        public String iUid;
    }

    public class HelpDetailInfo {
        public String iAnswer;//String=>帮助详情
        public String iId;//String=>id
        public String iQuestion;//String=>问题标题
    }

    /**
     * Carries both the chosen answer (the iAnswer* fields) and the post it belongs to (iId,
     * iPostQuestion, iTopicImg), so a single row holds everything needed to show an opinion
     * alongside its post.
     */
    public class MyOpinionItem {
        public String iAnswerDate;//String=>投票时间
        public String iAnswerId;//String=>选项ID
        public String iAnswerImg;
        public String iAnswerInfo;//String=>选项内容
        public String iAvatarURL;//String=>发帖者头像URL
        public String iDate;//String=>发帖时间
        public String iEndTime;//String=>截止时间
        public String iId;//String => 帖子唯一标识ID
        public String iAnswerUserName;//String=>发帖者昵称
        public String iNumberOfViews;//String=>浏览数
        public String iNumberOfVotes;//String=>投票数
        public String iPostQuestion;//String=>问题描述
        public String iTopicImg;//String=>问题图片URL
        public String iUid;//String=>发帖者uid
        public int iIsAnonymous;//==1帖子匿名/==0帖子不是需要匿名
        public int iIsEncode;//==1此意见投票用户选择加密/==0 否
        public int iIsMyAnswer;//==1此意见是用户自己意见/==0，否，可能是别人的意见
        public int iIsPrivate;//==1私密贴/==0 否
        public int iIsTimeLimit;//==1限时贴/==0 否
        public int iIsVote;//==1投票帖/==0 否

    }

    public class MyNotiMsgItem {
        public String iAnswerInfo;//投票或评论或回复内容//发起投票/回复的post的question
        public String iAvatarURL;//头像
        public String iComment;//回复的评论
        /**
         * The date is a formatted String, as its comment shows, rather than a timestamp, so
         * ordering by time needs parsing.
         */
        public String iDate;//YYYY-MM-DD HH:MM:SS发生时间
        public String iId;//进入入口
        public int iIsEncode;//用户选择加密
        public String iName;//用户昵称
        public String iPostID;//投票/评论/回复的帖子ID
        public String iPostQuestion;//问题描述
        public String iReportDesc;//review被举报是只有这个有
        public String iSubComment;//回复原评论的评论
        public int iType;//1用户投票了你的投票帖/用户评论了你的投票帖/2用户回复了你的评论/3用户投票了别人投票帖/用户评论了别人投票帖/4用户回复了别人评论//4评论你的填含选项意见
        public String iUid;//用户ID
    }

    /**
     * Has iId and iCategoryName fields like DefaultAvaGroupItem. isSelected and childPosition
     * start at false and 0 on each new instance.
     */
    public class DefaultAvaItem {
        public String iAvatar;//avatar
        public String iAvatarId;

        public String iId;
        public String iCategoryName;

        public boolean isSelected;
        public int iType;
        public int childPosition;//记录选中的avatar的child index
    }

    public class DefaultAvaGroupItem {
        /**
         * Null until assigned, so iterating a group needs a null check.
         */
        public ArrayList<DefaultAvaItem> iAvatarList;
        public String iCategoryName;
        public String iId;
    }

    /**
     * Like and comment counts are ints here, and iIsLiked is an int flag rather than a boolean.
     */
    public class CommentItem  implements Serializable{
        public int iIsLiked;
        public int iLikesNum;
        public int iCommentNum;
        public String iUAvatarURL;//String=>用户头像URL
        public String iComment;//String=>评论内容
        public String iCommentId;//String=>评论ID
        public String iDate;//String=>评论时间
        public String iToUName;//String=>对方昵称
        public String iToUid;//String=>对方用户ID
        public String iUName;//String=>用户昵称
        public String iUid;//String=>用户ID
        public String iCommentFormId;
        public int iIsBlackComment;//if comment uid in blacklist , status = 1
    }

    /**
     * Uses iUAvatarURL, as CommentItem does, rather than the iAvatarURL name most other items use.
     */
    public class BlacklistItem {
        public int iIsBlack;//==1拉黑人/==0非拉黑人
        public String iUAvatarURL;//String=>用户头像地址
        public String iUName;//String=>用户显示昵称
        public String iUid;//String=>用户ID
    }

}
