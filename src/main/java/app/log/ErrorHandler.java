/*
 * Turns an error code into user feedback. showError checks the code against a fixed chain of
 * cases, and most cases pick a string resource and show it as a toast through ViewUtil. Codes -203
 * and -1111111 show nothing. Codes -333, -3 and -222 instead read the message from a JSON body,
 * log the user out and show a dialog that leads to login. The static activityProvider lets callers
 * choose which activity hosts that dialog.
 */
package app.log;

import android.app.Activity;

import app.ui2.CommonAlertDialog;
import app.util.Logger;
import app.util.ViewUtil;
import app.util2.CommonHelper;

import com.google.gson.Gson;
import com.wt.vote.MyApplication;
import com.wt.vote.R;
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
     * Static, so the last value set serves every later call; when it is null, the dialog falls
     * back to the application's main activity.
     */
    public static ErrorHandler.ActivityProvider activityProvider;

    /**
     * 顯示錯誤訊息/跳轉登入
     * */
    public static void showError(int error, String aJsonString){
        // Each branch either fills this string for the toast at the end or returns early. Every
        // branch tests distinct codes, so their order does not change the result.
        String messageStr = "";
        // Six codes share one message. -100 is also the code WebCallback passes to onError for
        // timeouts and unreadable bodies.
        if (error == -1 || error == -2 || error == -999 || error == -100 || error == -5 || error == -201) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_network);
        } else if (error == -202) {
            messageStr = MyApplication.getInstance().getString(R.string.error_not_logged_in);
    	} else if(error == -7) {
    		messageStr = MyApplication.getInstance().getString(R.string.phone_digits_err);
        } else if(error == -8) {
            messageStr = MyApplication.getInstance().getString(R.string.err_internal_request);
        } else if(error == -9) {
            messageStr = MyApplication.getInstance().getString(R.string.service_timeout);
        } else if(error == -1002) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1002);
        } else if(error == -1003) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1003);
        } else if(error == -1004) {
            messageStr = MyApplication.getInstance().getString(R.string.wrong_phone_pwd);
        } else if(error == -1005) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1005);
        } else if(error == -1008) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1008);
        } else if(error == -1006) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1006);
        } else if(error == -1007) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1007);
        } else if(error == -1009) {
            messageStr = MyApplication.getInstance().getString(R.string.error_1009);
        } else if(error == -2001) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2001);
        } else if(error == -3005) {
            messageStr = MyApplication.getInstance().getString(R.string.error_3005);
        } else if(error == -2002) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2002);
        } else if(error == -2003) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2003);
        } else if(error == -2004) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2004);
        } else if(error == -2006) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2006);
        } else if(error == -2005 || error == -2009) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2005);
        } else if(error == -2007) {
            messageStr = MyApplication.getInstance().getString(R.string.error_2007);
        } else if(error == -203) {
            return;
    	} else if(error == -3000) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3000);
    	} else if(error == -3001) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3001);
    	} else if(error == -3002) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3002);
    	} else if(error == -3003) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3003);
    	} else if(error == -3004) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3004);
    	} else if (error == -3006) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3006);
    	} else if (error == -3007) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3007);
    	} else if (error == -3008) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3008);
    	} else if (error == -3009) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_3009);
    	} else if (error == -4001) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_4001);
    	} else if (error == -4003) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_4003);
    	} else if (error == -4006) {
    		messageStr = MyApplication.getInstance().getString(R.string.error_4006);
    	} else if (error == -4007) {
            messageStr = MyApplication.getInstance().getString(R.string.error_4007);
        } else if (error == -4008) {
            messageStr = MyApplication.getInstance().getString(R.string.error_4008);
        } else if (error == -1111111) {
            return;
		} else if (error == -333 || error == -3 || error == -222) {
			Logger.debug("ErrorUtil", "aJsonString======" + aJsonString);
			// The JSON must deserialize into ResultData.errorJsonResult, and its iMsg_zh field
			// becomes the dialog text rather than a toast.
			ResultData.errorJsonResult errorJsonResult = new Gson().fromJson(aJsonString, ResultData.errorJsonResult.class);
			messageStr = errorJsonResult.iMsg_zh;
			// LoginManager.logout(false) runs before the dialog is built, whatever the user then
			// taps.
			LoginManager.getInstance().logout(false);

			Activity activity;
			if (activityProvider != null) {
				activity = activityProvider.getActivity();
			} else {
				activity = MyApplication.getInstance().getMainActivity();
			}
			CommonAlertDialog dialog = new CommonAlertDialog(activity, false, "", messageStr, "",
					activity.getString(R.string.certain));
			// Confirming hands control to ModalLauncher; this path returns without showing a
			// toast.
			dialog.setListener(new ModalLauncher(activity));
			dialog.show();
			return;
        } else {
            // Codes not matched above, such as 0 or -42, still produce a toast, with text built by
            // CommonHelper.concatInt from the label and the number.
            messageStr = CommonHelper.concatInt("UnKnownErrorCode", error);
        }
    	// A new ViewUtil on the application context shows the toast, so this path needs no
    	// activity.
    	ViewUtil viewUtil = new ViewUtil(MyApplication.getInstance());
    	viewUtil.showToast(messageStr);
	}
}
