/*
 * Holds string constants for the app's custom Android permission names, in a nested permission
 * class so callers reference them as Manifest.permission fields.
 */
package cn.lorvitor;

public final class Manifest {

    public static final class permission {
        /**
         * 移动客户端定制权限 Getui接受推送消息权限
         */
        public static final String lorvitor = "getui.permission.GetuiService.cn.lorvitor";

        /**
         * 小米推送权限 receiver for push message
         */
        public static final String APP_RECEIVE = "cn.lorvitor.APP_RECEIVE";
        public static final String MIPUSH_RECEIVE = "cn.lorvitor.permission.MIPUSH_RECEIVE";

    }
}
