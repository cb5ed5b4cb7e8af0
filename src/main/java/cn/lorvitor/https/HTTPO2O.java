/*
 * Static request starters for the shop service: each method builds a URL under URL_PRE, wraps it
 * in a ConnGET (a ConnPOST for commitOrder) and submits it to DBApplication. Results arrive as a
 * raw stream through OnHttpResult, and parsing is left to the caller. The methods fall into
 * address, product, cart and order groups, following the section banners.
 */
package cn.lorvitor.https;

import android.net.Uri;

import cn.lorvitor.app.DBApplication;

import java.util.HashMap;
import java.util.Map;

public class HTTPO2O {

    /**
     * Read at each call, so changing it redirects every later request.
     */
    public static String URL_PRE = "http://shop.videoapp.example:8989/mifeng_shop/";

    /**
     * ===========================================地址============================================
     **/
    public static void addAddress(String name, String tel, String addr, int userId, OnHttpResult r, OnHttpError e) {
        // Free-text fields go through Uri.encode so that spaces, '&' or non-ASCII text cannot
        // break the query string; userId is numeric and appended as is.
        String url = URL_PRE + "addUserBuyWay";
        StringBuilder sb = new StringBuilder(url);
        sb.append("?name=").append(Uri.encode(name)).append("&tel=").append(Uri.encode(tel))
                .append("&address=").append(Uri.encode(addr)).append("&userid=").append(userId);
        ConnGET cg = new ConnGET(sb.toString(), r, e);
        DBApplication.getInstance().submit(cg);
    }

    public static void getUserAddress(int userId, OnHttpResult r, OnHttpError e) {
        String url = URL_PRE + "getUserBuyWay?userid=" + userId;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }

    /**
     * Same query as addAddress, but keyed by buyWay_id, so the address's own id is needed rather
     * than the user's.
     */
    public static void updateAddress(String name, String tel, String addr, int addrid, OnHttpResult r, OnHttpError e) {
        String url = URL_PRE + "updateUserBuyWay";
        StringBuilder sb = new StringBuilder(url);
        sb.append("?name=").append(Uri.encode(name)).append("&tel=").append(Uri.encode(tel))
                .append("&address=").append(Uri.encode(addr)).append("&buyWay_id=").append(addrid);
        ConnGET cg = new ConnGET(sb.toString(), r, e);
        DBApplication.getInstance().submit(cg);
    }

    /**
     * =============================================商品==========================================
     **/
    public static void getProducts(String vid, int sortType, String order, int pageNum, int pageSize, OnHttpResult r,
            OnHttpError e) {
        // Maps sortType to the server's sort key: 3 gives price, 2 keeps salesVolume, any other
        // value gives addtime. For sortType 2 the first test fails and sortType != 2 is false, so
        // salesVolume stays.
        String sort = "salesVolume";
        if (sortType == 3) {
            sort = "price";
        } else if (sortType != 2) {
            sort = "addtime";
        }
        String url = URL_PRE + "getVideoProducts";
        StringBuilder sb = new StringBuilder(url);
        // vid and order are appended unencoded, so they must already be URL-safe.
        sb.append("?video_id=").append(vid).append("&sort=").append(sort).append("&desc=").append(order)
                .append("&pageNum=").append(pageNum).append("&pageSize=").append(pageSize);
        ConnGET cg = new ConnGET(sb.toString(), r, e);
        DBApplication.getInstance().submit(cg);
    }

    public static void getProductInfo(int id, OnHttpResult r, OnHttpError e) {
        String url = URL_PRE + "getProductInfo?product_id=" + id;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }

    /**
     * ==========================================购物车===========================================
     **/
    public static void addToShoppingCart(int userid, int productid, int num, OnHttpResult r, OnHttpError e) {
        StringBuilder sb = new StringBuilder();
        // productid goes out as productUnit_id.
        sb.append(URL_PRE + "addProductStore").append("?user_id=").append(userid).append("&productUnit_id=")
                .append(productid).append("&num=").append(num);
        ConnGET cg = new ConnGET(sb.toString(), r, e);
        DBApplication.getInstance().submit(cg);
    }

    public static void delProductCart(int id, OnHttpResult r, OnHttpError e) {
        String url = URL_PRE + "delProductStore?productStore_id=" + id;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }

    public static void getProductCart(int userId, OnHttpResult r, OnHttpError e) {
        String url = URL_PRE + "findpsvoList?user_id=" + userId;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }

    /**
     * ========================================订单=============================================
     */
    public static void commitOrder(int userid, String addr, String urname, String tel, String content, String addi,
            OnHttpResult r, OnHttpError e) {
        // Unlike the other calls this one posts a form body: ConnPOST URL-encodes every map value,
        // so the content sent as json and the memo text need no escaping here.
        String url = URL_PRE + "addorder";
        Map<String, String> map = new HashMap<>();
        map.put("user_id", "" + userid);
        map.put("address", addr);
        map.put("receiver", urname);
        map.put("tel", tel);
        map.put("json", content);
        map.put("meno", addi);
        ConnPOST cp = new ConnPOST(url, map, r, e);
        DBApplication.getInstance().submit(cp);
    }

    public static void getUsrOrderList(int usrId, int pageNum, int pageSize, OnHttpResult r, OnHttpError e) {
        // pageNum and pageSize pass straight through; paging limits are up to the server.
        String url = URL_PRE + "getorderList?user_id=" + usrId + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }

    public static void getOrderInfo(int urId, int orderId, OnHttpResult r, OnHttpError e) {
        // Order details are requested with both the order id and the user id.
        String url = URL_PRE + "getorder?order_id=" + orderId + "&user_id=" + urId;
        ConnGET cg = new ConnGET(url, r, e);
        DBApplication.getInstance().submit(cg);
    }
}
