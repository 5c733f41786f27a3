/*
 * Drives the shop's cart, favorites and order screens end to end under Robolectric as a logged-in
 * customer, and checks the texts, dialogs and toasts each step leaves. Every test logs in first,
 * then builds a screen directly or by following the Intent the previous screen started. After each
 * click, Screens.settle lets pending work finish before anything is asserted. The helpers near,
 * click and ok let a test find a control in the list row that shows a given text, press it, and
 * confirm the dialog it raises. Fresh screens are opened again to see what the server kept.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import com.norriro.rxjava.activity.CartActivity;
import com.norriro.rxjava.activity.ConfirmActivity;
import com.norriro.rxjava.activity.FavoriteActivity;
import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.OrderActivity;
import com.norriro.rxjava.activity.OrderListActivity;
import com.norriro.rxjava.activity.OrderSearchActivity;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.widget.view.EditTextView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14, J15, J18–J22 as the seeded customer: cart (CartActivity hosting CartFragment), favorites, orders.
 * Each test works on its own seeded cart rows and orders (seed-orders.json, seed-favorites.json); the test that
 * empties the cart runs last (names in order).
 */
@RunWith(ShopTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CartOrderTest {

    @Before
    public void login() throws Exception {
        // Runs before every test, so each one starts with a session. The test fails here if
        // Screens.login returns null, and nothing else about its result is used.
        assertNotNull(Screens.login("customer", "abc12345"));
    }

    /** The view with the id nearest to the shown text (in its list row), once the screen shows it. */
    private static View near(Activity a, String text, int id) throws Exception {
        // Polls for up to ten settle rounds until the text shows, because list rows may be bound
        // only after the data arrives. If the text never shows, the loop below starts from null
        // and the AssertionError lists every text the screen had.
        for (int i = 0; i < 10 && Screens.find(a.getWindow().getDecorView(), text) == null; i++) Screens.settle();
        // Climbs from the text's view up through its ancestors and returns the first match for id
        // found under one of them. The control therefore comes from the same row as the text, not
        // from whichever row first holds that id.
        for (View v = Screens.find(a.getWindow().getDecorView(), text); v != null; v = (View) v.getParent()) {
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        throw new AssertionError("no " + text + " in " + Screens.texts(a));
    }

    private static void shows(Activity a, String... texts) {
        // Passes the full text list as the failure message, so a failed containsAll shows what the
        // screen actually displayed.
        assertTrue(Screens.texts(a).toString(), Screens.texts(a).containsAll(List.of(texts)));
    }

    private static void click(View v) throws Exception {
        v.performClick();
        // Settles after every click, so network answers, dialogs and list updates triggered by the
        // click are in place before the caller's next assertion.
        Screens.settle();
    }

    /** Presses OK on the dialog that is showing and returns the texts it showed. */
    private static String ok() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the message view before pressing OK, because handling the click may change or
        // dismiss the dialog. A dialog without a dialogMessage view yields an empty string.
        TextView message = d.findViewById(R.id.dialogMessage);
        click(d.findViewById(R.id.dialogPositive));
        return message == null ? "" : message.getText().toString();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // Takes the Intent the source screen started and checks that it targets cls.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the target from that exact Intent, so its extras reach the new screen as they
        // would on a device; setup runs the create, start and resume steps.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        Screens.settle();
        return a;
    }

    private static GoodsActivity goods(String id) throws Exception {
        // The goods id travels as a String extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsActivity.class).putExtra("goodsId", id);
        GoodsActivity a = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
        Screens.settle();
        return a;
    }

    /** The cart as the goods detail's cart button opens it. */
    private static CartActivity cart() throws Exception {
        // Each call goes through the detail screen of goods "1" and yields a new CartActivity.
        // Tests use this to see the server's cart after their changes.
        GoodsActivity goods = goods("1");
        click(goods.findViewById(R.id.cartBtn));
        return next(goods, CartActivity.class);
    }

    private static OrderListActivity orders() throws Exception {
        OrderListActivity a = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        Screens.settle();
        return a;
    }

    @Test
    public void j14CollectFromCartWithTag() throws Exception {
        CartActivity a = cart();
        click(a.findViewById(R.id.editBtn));
        click(near(a, "阿莫西林胶囊", R.id.selectBox));
        click(a.findViewById(R.id.batchCollectBtn));
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.tagSpinner)).setSelection(2);
        // Two dialogs follow in turn: this click confirms the tag picker, then ok() confirms the
        // result dialog and returns its text.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive));
        assertEquals("已收藏1件商品到「器械」", ok());
    }

    @Test
    public void j14CollectFromGoodsDetail() throws Exception {
        click(goods("7").findViewById(R.id.collectBtn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive));
        assertTrue(ok().startsWith("已收藏1件商品"));
        // Reopens goods "7" on a new screen, so the collected icon must come from data the server
        // kept, not from the button that was clicked.
        ImageView collect = goods("7").findViewById(R.id.collectBtn);
        assertEquals(R.mipmap.collected, shadowOf(collect.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void j15FavoritesFilteredByTag() throws Exception {
        FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        Screens.settle();
        shows(a, "感冒灵颗粒", "维生素C片", "电子血压计", "无糖型蜂蜜润喉糖", "价格：¥12.50");
        ListView tags = a.findViewById(R.id.tagList);
        assertEquals("默认分组", tags.getAdapter().getItem(0));
        // Clicks position 1, the tag after the default group at position 0. Favorites outside that
        // tag, such as the blood pressure monitor, must disappear.
        tags.performItemClick(null, 1, 1);
        Screens.settle();
        List<String> texts = Screens.texts(a);
        assertTrue(texts.containsAll(List.of("常用药", "感冒灵颗粒", "维生素C片")));
        assertFalse(texts.contains("电子血压计"));
    }

    @Test
    public void j18CartGroupsAndSubtotal() throws Exception {
        CartActivity a = cart();
        // Two promotions of one type (满额送加油卡, 器械满额送加油卡) are two groups.
        shows(a, "满件返利", "满额送加油卡", "普通商品", "医用外科口罩", "X50", "¥8.00", "器械满额送加油卡", "电子血压计");
        // Clicking the promotion header text selects its group. The subtotal then covers that
        // group alone, and the checkout button counts 1.
        click(Screens.find(a.getWindow().getDecorView(), "满额送加油卡"));
        List<String> texts = Screens.texts(a);
        assertTrue(texts.containsAll(List.of("合计：¥400.00", "结算(1)", "再购¥600.00可获赠50元油卡")));
        click(a.findViewById(R.id.backBtn));
        // The back button finishes the cart screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void j18CartLoadRefusedStopsSpinner() throws Exception {
        // Logs out through the service and waits for the answer, so the cart load that follows is
        // refused. The test checks that the refresh spinner stops instead of staying on.
        HpApi.getInstance().getService(UserService.class).logout().blockingFirst();
        CartActivity a = cart();
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipeLayout)).isRefreshing());
    }

    @Test
    public void j19ChangeQuantityAndDelete() throws Exception {
        CartActivity a = cart();
        click(a.findViewById(R.id.editBtn));
        // The rows below move up; a promotion header then drawn in the ungrouped header's view keeps its go button.
        click(near(a, "感冒灵颗粒", R.id.delBtn));
        ok();
        // Checks the go button from the group header comment above on the header that moved into
        // the freed position.
        assertTrue(near(a, "满额送加油卡", R.id.goBtn).isShown());
        click(near(a, "无糖型蜂蜜润喉糖", R.id.plusBtn));
        click(near(a, "电子血压计", R.id.delBtn));
        assertEquals("确定删除该商品吗？", ok());
        // The toast appears after the delete is confirmed.
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        click(near(a, "健胃消食片", R.id.selectBox));
        click(a.findViewById(R.id.batchDelBtn));
        assertEquals("确定删除选中的商品吗？", ok());
        // Leaves edit mode before a new cart is opened to read the server's state. That state must
        // keep the changed quantity and lose both deleted rows.
        click(a.findViewById(R.id.editBtn));
        List<String> texts = Screens.texts(cart());
        assertTrue(texts.contains("X36"));
        assertFalse(texts.contains("电子血压计") || texts.contains("健胃消食片"));
    }

    @Test
    public void j20PlaceOrder() throws Exception {
        CartActivity a = cart();
        click(near(a, "阿莫西林胶囊", R.id.selectBox));
        // With exactly one row selected, creating an order opens the confirm screen for that row.
        click(a.findViewById(R.id.createBtn));
        ConfirmActivity c = next(a, ConfirmActivity.class);
        // Quantity 4 and total ¥27.20 mean a unit price of ¥6.80 (4 × 6.80 = 27.20).
        shows(c, "普通商品", "阿莫西林胶囊", "数量：4", "合计：¥27.20");
        click(c.findViewById(R.id.confirmBtn));
        // The first confirm raises a shelf-life warning. After OK the payment choices appear, and
        // a second confirm asks to submit.
        assertEquals("订单中有效期不足一年的商品，是否继续？", ok());
        shows(c, "货到付款", "银行转账", "收货时付款", "确认下单");
        ((EditText) c.findViewById(R.id.postscript)).setText("请尽快发货");
        click(c.findViewById(R.id.confirmBtn));
        assertEquals("确定提交订单吗？", ok());
        List<String> texts = Screens.texts(c);
        // After submitting, the same screen shows the order result, including the total, the
        // payment type and the delivery details.
        assertTrue(texts.containsAll(List.of("下单成功", "¥27.20", "货到付款", "浙江省温州市鹿城区五马街12号 仁心大药房 陈立新 13805771234")));
        // A new cart screen shows that the ordered row has left the cart.
        assertFalse(Screens.texts(cart()).contains("阿莫西林胶囊"));
    }

    @Test
    public void j21OrdersByStatusSearchAndDetail() throws Exception {
        OrderListActivity a = orders();
        // The waitSend tab filters the list to orders waiting to ship.
        click(a.findViewById(R.id.waitSend));
        List<String> texts = Screens.texts(a);
        assertTrue(texts.toString(), texts.containsAll(List.of("2026120100006", "待发货", "阿胶", "感冒灵颗粒", "阿莫西林胶囊")));
        // The honey candy is in order ...006's detail below. Its absence here shows that a list
        // row does not name every item of its order, and order ...005 is filtered out.
        assertFalse(texts.toString(), texts.contains("无糖型蜂蜜润喉糖") || texts.contains("2026120100005"));

        click(a.findViewById(R.id.searchBtn));
        OrderSearchActivity s = next(a, OrderSearchActivity.class);
        ((EditTextView) s.findViewById(R.id.searchInfo)).setValue("100006");
        click(s.findViewById(R.id.searchBtn));
        View row = Screens.find(s.getWindow().getDecorView(), "2026120100006");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        click(row);
        OrderActivity o = next(s, OrderActivity.class);
        shows(o, "订单编号：2026120100006", "订单状态：待发货", "无糖型蜂蜜润喉糖", "¥66.00");
        // The log button shows the order's history entries.
        click(o.findViewById(R.id.logBtn));
        shows(o, "会员", "订单已确认，支付方式：货到付款");
    }

    @Test
    public void j22ConfirmThenPayFromList() throws Exception {
        OrderListActivity a = orders();
        // Confirming order ...001 from the list opens the confirm screen with both promotion
        // groups.
        click(near(a, "2026120100001", R.id.confirmOrder));
        ConfirmActivity c = next(a, ConfirmActivity.class);
        shows(c, "满额送加油卡", "医用外科口罩", "器械满额送加油卡", "电子血压计");
        click(c.findViewById(R.id.confirmBtn));
        // The first confirm raises a dialog. The payment choice is made only after it is accepted,
        // and a second confirm submits.
        ok();
        click(Screens.find(c.getWindow().getDecorView(), "银行转账"));
        click(c.findViewById(R.id.confirmBtn));
        ok();
        assertTrue(Screens.texts(c).contains("银行转账"));
        // The list started the confirm screen for a result, but the two activities were built
        // separately. The test therefore hands the confirm screen's result code back to the list
        // itself, and the list reloads.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(c).getResultCode(), null);
        Screens.settle();
        assertEquals("待付款", ((TextView) near(a, "2026120100001", R.id.status)).getText().toString());
        assertTrue(near(a, "2026120100001", R.id.cashPay).isShown());
        // Paying with a pay type that has no description pays with that one.
        click(near(a, "2026120100001", R.id.cashPay));
        // The cash-pay button opens the confirm screen again, this time to pay.
        ConfirmActivity pay = next(a, ConfirmActivity.class);
        click(pay.findViewById(R.id.confirmBtn));
        ok();
        // Switches the payment type to online payment before the final confirm.
        click(Screens.find(pay.getWindow().getDecorView(), "在线支付"));
        click(pay.findViewById(R.id.confirmBtn));
        ok();
        assertTrue(Screens.texts(pay).toString(), Screens.texts(pay).contains("在线支付"));
    }

    @Test
    public void j22CancelReceiveDelete() throws Exception {
        OrderListActivity a = orders();
        // Each action asks its own confirmation question. The toast afterwards is checked only
        // once, for the delete.
        click(near(a, "2026120100002", R.id.cancelOrder));
        assertEquals("确定取消该订单吗？", ok());
        click(near(a, "2026120100003", R.id.confirmReceive));
        assertEquals("确认已收到货物吗？", ok());
        click(near(a, "2026120100004", R.id.delOrder));
        assertEquals("确定删除该订单吗？", ok());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Checks both the list already open, updated in place, and a newly loaded list, which
        // reflects what the server stored.
        for (OrderListActivity shown : List.of(a, orders())) {
            assertEquals("交易关闭", ((TextView) near(shown, "2026120100002", R.id.status)).getText().toString());
            assertEquals("已完成", ((TextView) near(shown, "2026120100003", R.id.status)).getText().toString());
            assertNull(Screens.find(shown.getWindow().getDecorView(), "2026120100004"));
            // A status the app has no name for is shown as sent.
            assertEquals("waitSellerRefund", ((TextView) near(shown, "2026120100007", R.id.status)).getText().toString());
        }
    }

    @Test
    public void rulesCartRefusals() throws Exception {
        CartActivity a = cart();
        // With nothing selected, the refusal is a toast, not a dialog.
        click(a.findViewById(R.id.createBtn));
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());

        click(near(a, "阿胶", R.id.selectBox));
        click(a.findViewById(R.id.createBtn));
        // The stock refusal is a dialog, and no screen is started.
        assertEquals("阿胶：库存不足，当前库存12", ok());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Deselects the row again, so the stock refusal does not hide the next check.
        click(near(a, "阿胶", R.id.selectBox));

        click(near(a, "维生素C片", R.id.selectBox)); // a row deleted meanwhile on another cart screen
        // A second cart screen deletes the row that the first screen still shows as selected.
        // Ordering from the first screen then meets the server's refusal.
        CartActivity other = cart();
        click(other.findViewById(R.id.editBtn));
        click(near(other, "维生素C片", R.id.delBtn));
        ok();
        click(a.findViewById(R.id.createBtn));
        assertEquals("购物车商品不存在或已下单，请刷新购物车", ok());

        click(a.findViewById(R.id.editBtn));
        // In edit mode, tapping a row's quantity text opens a number dialog.
        click(near(a, "无糖型蜂蜜润喉糖", R.id.text));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numTv)).setText("252");
        ok();
        // 252 exceeds the stock of 240, so the quantity is refused with a toast.
        assertEquals("【无糖型蜂蜜润喉糖】库存不足，当前库存240", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rulesLastOrderItemDeletedClosesOrder() throws Exception {
        OrderListActivity a = orders();
        // Opens the confirm screen of order ...005, whose only item is deleted next.
        click(near(a, "2026120100005", R.id.confirmOrder));
        ConfirmActivity c = next(a, ConfirmActivity.class);
        click(near(c, "维生素C片", R.id.delBtn));
        ok();
        assertEquals("订单商品已全部删除，订单已取消", ShadowToast.getTextOfLatestToast());
        // Deleting the last item cancels the order and closes the screen.
        assertTrue(c.isFinishing());
        // A new list shows the order as closed.
        assertEquals("交易关闭", ((TextView) near(orders(), "2026120100005", R.id.status)).getText().toString());
    }

    /** Runs last: it empties the customer's cart. */
    @Test
    public void zLastCartItemsDeletedShowEmptyCart() throws Exception {
        CartActivity a = cart();
        // Selects every row before batch delete, so the cart ends empty and the noInfo view is
        // shown.
        click(a.findViewById(R.id.selectAllBtn));
        click(a.findViewById(R.id.editBtn));
        click(a.findViewById(R.id.batchDelBtn));
        ok();
        assertTrue(Screens.texts(a).toString(), a.findViewById(R.id.noInfo).isShown());
    }
}
