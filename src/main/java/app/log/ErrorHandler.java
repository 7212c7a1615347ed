package app.log;

import android.app.Activity;

import app.ui2.CommonAlertDialog;
import app.util.Logger;
import app.util.ViewUtil;
import app.util2.CommonHelper;

import com.google.gson.Gson;
import com.wt.vote.MyApplication;
import com.wt.vote.apiUtil.ResultData;

public class ErrorHandler {

    /**
     * 供 CommonAlertDialog 取值
     */
    public interface ActivityProvider {
        /**
         * 獲取caller的activity
         */
        Activity getActivity();
    }
    /**
     * This is static and any caller can set it. When it is null, the dialog falls back to the main
     * activity.
     */
    public static ErrorHandler.ActivityProvider activityProvider;

    /**
     * 顯示錯誤訊息/跳轉登入
     * */
    public static void showError(int error, String aJsonString){
        String messageStr = "";
        // -100 is the socket-timeout code from WebCallback, and it shares this general message.
        if (error == -1 || error == -2 || error == -999 || error == -100 || error == -5 || error == -201) {
    		messageStr = MyApplication.getInstance().getString(2131755196);
        } else if (error == -202) {
            messageStr = MyApplication.getInstance().getString(2131755198);
    	} else if(error == -7) {
    		messageStr = MyApplication.getInstance().getString(2131755194);
        } else if(error == -8) {
            messageStr = MyApplication.getInstance().getString(2131755212);
        } else if(error == -9) {
            messageStr = MyApplication.getInstance().getString(2131755202);
        } else if(error == -1002) {
            messageStr = MyApplication.getInstance().getString(2131755211);
        } else if(error == -1003) {
            messageStr = MyApplication.getInstance().getString(2131755190);
        } else if(error == -1004) {
            messageStr = MyApplication.getInstance().getString(2131755197);
        } else if(error == -1005) {
            messageStr = MyApplication.getInstance().getString(2131755200);
        } else if(error == -1008) {
            messageStr = MyApplication.getInstance().getString(2131755475);
        } else if(error == -1006) {
            messageStr = MyApplication.getInstance().getString(2131755213);
        } else if(error == -1007) {
            messageStr = MyApplication.getInstance().getString(2131755477);
        } else if(error == -1009) {
            messageStr = MyApplication.getInstance().getString(2131755215);
        } else if(error == -2001) {
            messageStr = MyApplication.getInstance().getString(2131755191);
        } else if(error == -3005) {
            messageStr = MyApplication.getInstance().getString(2131755192);
        } else if(error == -2002) {
            messageStr = MyApplication.getInstance().getString(2131755199);
        } else if(error == -2003) {
            messageStr = MyApplication.getInstance().getString(2131755214);
        } else if(error == -2004) {
            messageStr = MyApplication.getInstance().getString(2131755193);
        } else if(error == -2006) {
            messageStr = MyApplication.getInstance().getString(2131755386);
        } else if(error == -2005 || error == -2009) {
            messageStr = MyApplication.getInstance().getString(2131755494);
        } else if(error == -2007) {
            messageStr = MyApplication.getInstance().getString(2131755493);
        } else if(error == -203) {
            return;
    	} else if(error == -3000) {
    		messageStr = MyApplication.getInstance().getString(2131755133);
    	} else if(error == -3001) {
    		messageStr = MyApplication.getInstance().getString(2131755132);
    	} else if(error == -3002) {
    		messageStr = MyApplication.getInstance().getString(2131755474);
    	} else if(error == -3003) {
    		messageStr = MyApplication.getInstance().getString(2131755476);
    	} else if(error == -3004) {
    		messageStr = MyApplication.getInstance().getString(2131755473);
    	} else if (error == -3006) {
    		messageStr = MyApplication.getInstance().getString(2131755224);
    	} else if (error == -3007) {
    		messageStr = MyApplication.getInstance().getString(2131755223);
    	} else if (error == -3008) {
    		messageStr = MyApplication.getInstance().getString(2131755219);
    	} else if (error == -3009) {
    		messageStr = MyApplication.getInstance().getString(2131755218);
    	} else if (error == -4001) {
    		messageStr = MyApplication.getInstance().getString(2131755328);
    	} else if (error == -4003) {
    		messageStr = MyApplication.getInstance().getString(2131755327);
    	} else if (error == -4006) {
    		messageStr = MyApplication.getInstance().getString(2131755169);
    	} else if (error == -4007) {
            messageStr = MyApplication.getInstance().getString(2131755393);
        } else if (error == -4008) {
            messageStr = MyApplication.getInstance().getString(2131755394);
        } else if (error == -1111111) {
            return;
		} else if (error == -333 || error == -3 || error == -222) {
			Logger.debug("ErrorUtil", "aJsonString======" + aJsonString);
			// aJsonString must parse into an errorJsonResult. The text comes from the server body,
			// not from resources.
			ResultData.errorJsonResult errorJsonResult = new Gson().fromJson(aJsonString, ResultData.errorJsonResult.class);
			messageStr = errorJsonResult.iMsg_zh;
			// The logout happens before the dialog opens, so the session is already cleared
			// whether or not the user confirms.
			LoginManager.getInstance().logout(false);

			Activity activity;
			if (activityProvider != null) {
				activity = activityProvider.getActivity();
			} else {
				activity = MyApplication.getInstance().getMainActivity();
			}
			CommonAlertDialog dialog = new CommonAlertDialog(activity, false, "", messageStr, "",
					activity.getString(2131755063));
			// Confirming opens the login screen and finishes this activity.
			dialog.setListener(new ModalLauncher(activity));
			dialog.show();
			return;
        } else {
            messageStr = CommonHelper.concatInt("UnKnownErrorCode", error);
        }
    	// Built on the application instance, so the toast does not depend on which activity is
    	// showing.
    	ViewUtil viewUtil = new ViewUtil(MyApplication.getInstance());
    	viewUtil.showToast(messageStr);
	}
}
