/*
 * Runs runtime permission requests for an Activity or a support Fragment and reports the outcome
 * through PermissionGrant. requestPermissions asks only for permissions not yet held, or reports
 * success at once when all are held or the platform is below API 23. The caller then forwards its
 * own result callback to onRequestPermissionsResult, which reports denial if any permission was
 * refused. The object passed in must implement PermissionGrant, or an IllegalArgumentException is
 * thrown when the outcome is delivered.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限请求管理类
 */

public class PermissionUtil {

    public static String TAG = "h";

    /**
     * 请求必要权限
     */
    @TargetApi(23)
    public static void requestPermissions(Object obj, int requestCode, String[] permissions, boolean isChildActivity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//普通手机直接同意权限返回实现接口
            notifyGranted(obj, requestCode);
            return;
        }
        Activity activity = null;
        // The Activity used for the check comes from the Fragment's host or is the object itself;
        // other types leave it null.
        if (obj instanceof Fragment) {
            activity = ((Fragment) obj).getActivity();
        }
        if (obj instanceof Activity) {
            activity = (Activity) obj;
        }
        List<String> unGrantedPermissions = new ArrayList<>();
        //检查需要申请的权限是否被允许
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissions.add(permission);
            }
        }
        //批量申请返回任意一个没有授权都不能使用，所以这里不需要检查全部权限都申请到，只要那些没有的权限就行
        if (unGrantedPermissions.size() > 0) {
            //请求权限
            if (obj instanceof Activity) {
                androidx.core.app.ActivityCompat.requestPermissions((Activity) obj, unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]), requestCode);
            } else if (obj instanceof Fragment) {
                Logger.debug(TAG, "requestPermissions obj instanceof Fragment===" + obj.getClass().getSimpleName());

                // With isChildActivity the request goes through the parent fragment, so the result
                // reaches the parent's callback and not this fragment's.
                if (isChildActivity) {
                    ((Fragment) obj).getParentFragment().requestPermissions(unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]), requestCode);
                } else {
                    ((Fragment) obj).requestPermissions(unGrantedPermissions.toArray(new String[unGrantedPermissions.size()]), requestCode);
                }
            } else {
                throw new IllegalArgumentException(obj.getClass().getName() + " is not supported");
            }
        } else {
            Logger.debug(TAG, "requestPermissions unGrantedPermissions.size() <= 0");
            // With nothing left to ask for, onGranted runs before requestPermissions returns.
            notifyGranted(obj, requestCode);
        }

    }

    /**
     * 权限申请用户选择的回调结果
     */
    public static void onRequestPermissionsResult(Object obj,
                                                  int requestCode, String[] permissions, int[] grantResults) {
        List<String> unGrantedPermissions = new ArrayList<>();
        // grantResults and permissions are read at the same index, so permissions must be at least
        // as long as grantResults.
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            Logger.debug(TAG, "requestResult==:" + permissions[i] + "--" + grantResult);
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissions.add(permissions[i]);//这里需要检查哪些没有被授权
            }
        }
        // A single denial reports onDenied once for the whole request. An empty grantResults
        // counts as denied.
        if (unGrantedPermissions.size() > 0 || grantResults.length == 0) {
            //只要有一个没有权限就不能使用
            if (obj instanceof PermissionGrant) {
                ((PermissionGrant) obj).onDenied(requestCode);//权限被拒绝
            } else {
                throw new IllegalArgumentException(obj.getClass().getName()
                        + " did not implement the interface PermissionGrant");
            }
        } else {
            notifyGranted(obj, requestCode);//权限被允许，请求权限的调用回执行相应的操作
        }
    }

    /**
     * 需要申请的权限
     */
    public static void checkPermission(Fragment obj, int requestCode, String[] permission,boolean isChildActivity) {

        Logger.debug(TAG,"checkPermission String[] permission==="+isChildActivity);

        requestPermissions(obj, requestCode, permission,isChildActivity);

    }

    /**
     * Shared by the immediate-success path in requestPermissions and the fully granted path in
     * onRequestPermissionsResult.
     */
    public static void notifyGranted(Object obj, int requestCode){
        if (obj instanceof PermissionGrant) {
            ((PermissionGrant) obj).onGranted(requestCode);//权限被允许，请求权限的调用回执行相应的操作
        } else {
            throw new IllegalArgumentException(obj.getClass().getName()
                    + " did not implement the interface PermissionGrant");
        }
    }

    /**
     * 请求权限结果，对应Activity中onRequestPermissionsResult（）
     * 请求权限的Activity需要实现此接口，必须实现的两消息方法
     */
    public interface PermissionGrant {
        /**
         * Called with the request's requestCode when every requested permission is held.
         */
        void onGranted(int requestCode);//权限被允许

        /**
         * Called with the requestCode when any permission was refused or the result came back
         * empty.
         */
        void onDenied(int requestCode);//权限被拒绝
    }
}
