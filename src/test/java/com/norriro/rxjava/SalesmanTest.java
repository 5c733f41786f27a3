/*
 * Runs the salesman screens end to end under Robolectric against the backend reached through
 * HpApi. Each test logs in, seeds purchase-list lines or orders through SupplyService with
 * blocking calls, and opens an activity from an intent. It then clicks views and reads texts,
 * toasts, dialogs, popups and the next started intents. The helpers click, search and open each
 * end in Screens.settle(), so responses have arrived before anything is asserted. The dialog
 * helpers act on ShadowDialog's latest dialog, so they must run right after the click that shows
 * it.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.activity.OrderActivity;
import com.norriro.rxjava.activity.PwdActivity;
import com.norriro.rxjava.activity.SaleGoodsActivity;
import com.norriro.rxjava.activity.SaleOrderActivity;
import com.norriro.rxjava.service.SupplyService;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.NumTextView;
import com.norriro.rxjava.widget.view.RefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Salesman jobs J4, J34–J39, logged in as the seeded salesman, and their rules and error paths. */
@RunWith(ShopTestRunner.class)
public class SalesmanTest {

    private static void login() throws Exception {
        // The assertion makes a failed login fail here, before any screen is opened.
        assertNotNull(Screens.login("salesman", "abc12345"));
    }

    /** Opens the logged-in salesman's main screen on a tab (with a customerId when not 0). */
    private static MainActivity main(int tab, long customerId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isSalesman", true).putExtra("tab", tab);
        // A customerId of 0 means no store, so the extra is left out entirely instead of being
        // sent as zero.
        if (customerId != 0) intent.putExtra("customerId", customerId);
        return open(MainActivity.class, intent);
    }

    private static SupplyService supply() {
        // Goes through the same HpApi instance as the app, so the adds, orders and logout made
        // here change what the app's screens load.
        return HpApi.getInstance().getService(SupplyService.class);
    }

    /** Puts goods (id, quantity pairs) on a store's purchase list through the app's service. */
    private static void lines(long customerId, int... goodsAndQuantity) {
        // Steps two ints at a time. For example, lines(203, 4, 5, 1, 10) adds goods 4 × 5 and then
        // goods 1 × 10. blockingFirst waits for each response, so the lines exist before a screen
        // loads them.
        for (int i = 0; i < goodsAndQuantity.length; i += 2) {
            supply().add(customerId, (long) goodsAndQuantity[i], goodsAndQuantity[i + 1]).blockingFirst();
        }
    }

    /** A new sale order of store 201 with one line (goods 1 × 3). */
    private static String order() throws Exception {
        lines(201, 1, 3);
        // Each call adds another goods 1 × 3 line to store 201 before creating the order, and
        // returns the orderNo field of the response JSON.
        return supply().createOrder(201L).blockingFirst().getString("orderNo");
    }

    /** The row of the list (a ListView or RefreshView of the activity) that shows the text. */
    private static View row(Activity activity, int list, String text) {
        View view = Screens.find(activity.findViewById(list), text);
        // Climbs from the matched text view until its parent is the list itself, so the view
        // returned is the item's root view.
        while (!(view.getParent() instanceof AdapterView || view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void click(View view) throws Exception {
        // An AdapterView row reacts through the list's item-click listener, so the click goes
        // through performItemClick with the row's position and id. RecyclerView rows and plain
        // buttons get performClick instead.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        Screens.settle();
    }

    /** Clicks the positive button of the dialog shown last. */
    private static void ok() throws Exception {
        // Acts only on the latest dialog, so call it right after the action that shows the dialog
        // meant.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive));
    }

    /** Types into the number dialog (DialogUtils.num) shown last and confirms it. */
    private static void num(String value) throws Exception {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numTv)).setText(value);
        // The value is typed straight into the number field and then confirmed with the same
        // positive button that ok() clicks.
        ok();
    }

    private static void search(EditTextView field, String value) throws Exception {
        field.setValue(value);
        ((EditText) field.findViewById(R.id.text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.settle();
    }

    private static String error(EditTextView field) {
        CharSequence error = ((EditText) field.findViewById(R.id.text)).getError();
        // Null means no error is shown; the value becomes a String so assertEquals compares the
        // text.
        return error == null ? null : error.toString();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets the activity's first load finish before the caller asserts anything.
        Screens.settle();
        return activity;
    }

    /** Opens the flow tab and answers its flow-login dialog with the password. */
    private static MainActivity flow(String password) throws Exception {
        login();
        MainActivity main = main(R.id.flow, 0);
        // The flow tab asks for its own password in a dialog after it opens, separate from the
        // salesman login.
        flowLogin(password);
        return main;
    }

    /** Answers the flow-login dialog shown last with the password. */
    private static void flowLogin(String password) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the login dialog before typing into it.
        assertEquals("登录", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        // The password field is taken as the first child of the dialog's content area.
        EditTextView field = (EditTextView) ((ViewGroup) dialog.findViewById(R.id.dialogContent)).getChildAt(0);
        field.setValue(password);
        ok();
    }

    /** The rows a RefreshView of the activity holds. */
    private static int rows(Activity activity, int list) {
        // Counts adapter items, not laid-out views, so rows off screen count as well.
        return ((RecyclerView) activity.findViewById(list).findViewById(R.id.refreshList)).getAdapter().getItemCount();
    }

    /** Whether the refresh spinner of a RefreshView of the activity still turns. */
    private static boolean spinning(Activity activity, int list) {
        return ((RefreshView) activity.findViewById(list)).getSwipeRefreshLayout().isRefreshing();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsAccountAndValidity() throws Exception {
        login();
        MainActivity main = main(R.id.user, 0);
        assertEquals("salesman", text(main, R.id.username));
        assertEquals("王业务", text(main, R.id.account));
        assertEquals("有效期：2024-01-01 至 2030-12-31", text(main, R.id.valid));
        // Only the started intent is checked; PwdActivity itself is not run.
        click(main.findViewById(R.id.modifyPwd));
        assertEquals(PwdActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutOpensLoginAndEndsSession() throws Exception {
        login();
        MainActivity main = main(R.id.user, 0);
        click(main.findViewById(R.id.logout));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The next salesman request is refused with 403, which opens the login screen again.
        click(main.findViewById(R.id.store));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findStoreOpensItsGoods() throws Exception {
        login();
        MainActivity main = main(R.id.store, 0);
        ((EditTextView) main.findViewById(R.id.name)).setValue("百姓药店");
        click(main.findViewById(R.id.search));
        List<String> texts = Screens.texts(main);
        assertTrue(texts.contains("瑞安市百姓药店"));
        assertTrue(texts.contains("瑞安市安阳街道万松路16号"));
        // The other store is missing from the results, which shows that the name filter was
        // applied.
        assertFalse(texts.contains("温州市康宁大药房"));
        click(row(main, R.id.list, "瑞安市百姓药店"));
        Intent goods = shadowOf(main).getNextStartedActivity();
        assertEquals(SaleGoodsActivity.class.getName(), goods.getComponent().getClassName());
        // The store's id travels as the long extra id, and its name travels alongside it.
        assertEquals(202, goods.getLongExtra("id", 0));
        assertEquals("瑞安市百姓药店", goods.getStringExtra("name"));
    }

    @Test
    public void storeNameShorterThanFourIsRefused() throws Exception {
        login();
        MainActivity main = main(R.id.store, 0);
        EditTextView name = main.findViewById(R.id.name);
        // Two characters, below the four that are required.
        name.setValue("百姓");
        click(main.findViewById(R.id.search));
        assertEquals("名称至少输入4个字", error(name));
        // An address alone is refused too: the name is what is searched by.
        name.setValue("");
        ((EditTextView) main.findViewById(R.id.address)).setValue("万松路16号");
        click(main.findViewById(R.id.search));
        assertEquals("名称至少输入4个字", error(name));
        // No search ran, so the store is not listed.
        assertFalse(Screens.texts(main).contains("瑞安市百姓药店"));
    }

    @Test
    public void pickGoodsAndAddSupplyRecord() throws Exception {
        login();
        lines(203, 4, 5);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("isSalesman", true).putExtra("tab", R.id.purchase).putExtra("customerId", 203L)).setup();
        Screens.settle();
        // Pausing MainActivity, which was opened for store 203, leaves it in the background while
        // goods are picked for store 202.
        main.pause();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaleGoodsActivity.class)
                .putExtra("id", 202L).putExtra("name", "瑞安市百姓药店");
        SaleGoodsActivity goods = open(SaleGoodsActivity.class, intent);
        search(goods.findViewById(R.id.name), "阿莫西林");
        assertTrue(Screens.texts(goods).contains("阿莫西林胶囊"));
        assertFalse(Screens.texts(goods).contains("感冒灵颗粒"));
        click(row(goods, R.id.goodsList, "阿莫西林胶囊").findViewById(R.id.addBtn));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.text)).setText("");
        click(popup.findViewById(R.id.okBtn));
        assertEquals("购买数量必须是起订量的整数倍", ShadowToast.getTextOfLatestToast());
        ((NumTextView) popup.findViewById(R.id.quantity)).setValue(4);
        click(popup.findViewById(R.id.okBtn));
        assertEquals("已加入采购单", ShadowToast.getTextOfLatestToast());
        search(goods.findViewById(R.id.name), "阿胶"); // minBuy 0: no minimum
        click(row(goods, R.id.goodsList, "阿胶").findViewById(R.id.addBtn));
        // Confirmed without changing the quantity; with minBuy 0 the default quantity is accepted.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.okBtn));
        assertEquals("已加入采购单", ShadowToast.getTextOfLatestToast());
        click(goods.findViewById(R.id.title));
        Intent purchase = shadowOf(goods).getNextStartedActivity();
        assertEquals(R.id.purchase, purchase.getIntExtra("tab", 0));
        assertEquals(202, purchase.getLongExtra("customerId", 0));
        // Delivers the purchase intent for store 202 to the paused MainActivity; the title check
        // shows that it reloaded for the new store.
        main.newIntent(purchase).resume();
        Screens.settle();
        assertEquals("瑞安市百姓药店", text(main.get(), R.id.title));
        // On the purchase list its quantity takes any number.
        click(row(main.get(), R.id.list, "阿胶").findViewById(R.id.quantity).findViewById(R.id.text));
        num("5");
        assertEquals("5", ((TextView) row(main.get(), R.id.list, "阿胶").findViewById(R.id.quantity).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void goodsPageThatFailedLoadsOnTheNextScroll() throws Exception {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaleGoodsActivity.class)
                .putExtra("id", 202L).putExtra("name", "瑞安市百姓药店");
        SaleGoodsActivity goods = open(SaleGoodsActivity.class, intent);
        // Expects 6 rows on the first page. A failed page must not be counted as loaded, so the
        // retry on the next scroll brings the total to 8.
        assertEquals(6, rows(goods, R.id.goodsList));
        // Makes the next request to this path fail.
        Screens.failNext("supply/goods.jhtml");
        Screens.scrollToEnd(goods.findViewById(R.id.refreshList));
        // The spinner has to stop on failure, or no further scroll would load the page.
        assertFalse(spinning(goods, R.id.goodsList));
        Screens.scrollToEnd(goods.findViewById(R.id.refreshList));
        assertEquals(8, rows(goods, R.id.goodsList));
    }

    @Test
    public void editPurchaseListAndSubmit() throws Exception {
        login();
        // Seeds three lines for store 203: goods 4 × 5, goods 1 × 10 and goods 6 × 20.
        lines(203, 4, 5, 1, 10, 6, 20);
        MainActivity main = main(R.id.purchase, 203);
        assertEquals("乐清市众安药店", text(main, R.id.title));
        click(row(main, R.id.list, "医用外科口罩").findViewById(R.id.closeBtn));
        // The line is removed only after the delete dialog is confirmed.
        ok();
        assertFalse(Screens.texts(main).contains("医用外科口罩"));
        click(row(main, R.id.list, "感冒灵颗粒").findViewById(R.id.price));
        num("12.00");
        click(row(main, R.id.list, "维生素C片").findViewById(R.id.quantity).findViewById(R.id.text));
        num("30");
        assertEquals("合计：¥240.00", text(main, R.id.total)); // 12.00 × 10 + 4.00 × 30
        click(main.findViewById(R.id.submitBtn));
        // Running the intent that submit started shows that the total and the store carry over to
        // the order screen.
        SaleOrderActivity order = open(SaleOrderActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("合计：¥240.00", text(order, R.id.total));
        assertEquals("乐清市众安药店", text(order, R.id.store));
    }

    @Test
    public void deleteWholePurchaseList() throws Exception {
        login();
        lines(202, 8, 12);
        lines(203, 4, 5);
        MainActivity main = main(R.id.purchase, 203);
        // Deleting a store's last line drops the store and shows the next one's lines, each once.
        click(row(main, R.id.list, "医用外科口罩").findViewById(R.id.closeBtn));
        ok();
        // Store 203 had a single line, so deleting it shows store 202, whose line must appear
        // exactly once after the reload.
        assertEquals(1, Collections.frequency(Screens.texts(main), "无糖型蜂蜜润喉糖"));
        // The delSupply button then clears the remaining store's list, again after a confirm
        // dialog.
        click(main.findViewById(R.id.delSupply));
        ok();
        assertFalse(Screens.texts(main).contains("瑞安市百姓药店"));
        assertFalse(Screens.texts(main).contains("无糖型蜂蜜润喉糖"));
        // Opened again for that store, the list stays empty.
        main = main(R.id.purchase, 202);
        // The list is still empty when reopened for store 202, so the lines were removed from the
        // backend and not only from the view.
        assertFalse(Screens.texts(main).contains("无糖型蜂蜜润喉糖"));
    }

    @Test
    public void submitRefusedAfterSessionEndClosesWaitDialog() throws Exception {
        login();
        lines(202, 8, 12);
        MainActivity main = main(R.id.purchase, 202);
        // Ends the session without the screen knowing, so the submit request is refused.
        supply().logout().blockingFirst();
        click(main.findViewById(R.id.submitBtn));
        // The wait dialog shown for the submit must be dismissed on refusal rather than left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saleOrdersSearchDetailConfirmAndCancel() throws Exception {
        login();
        // Creates two orders, each for store 201 with goods 1 × 3; searching by the first order
        // number must hide the second.
        String first = order(), second = order();
        MainActivity main = main(R.id.order, 0);
        EditTextView orderNo = main.findViewById(R.id.orderNo);
        search(orderNo, first);
        assertTrue(Screens.texts(main).containsAll(List.of(first, "待确认", "温州市康宁大药房", "感冒灵颗粒")));
        assertFalse(Screens.texts(main).contains(second));
        click(row(main, R.id.orderList, first));
        Intent log = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), log.getComponent().getClassName());
        // The info extra carries the order's log text.
        assertTrue(log.getStringExtra("info").contains("业务员创建供货单"));

        click(row(main, R.id.orderList, first).findViewById(R.id.confirmOrder));
        Intent confirm = shadowOf(main).getNextStartedActivity();
        SaleOrderActivity order = open(SaleOrderActivity.class, confirm);
        assertEquals("合计：¥40.50", text(order, R.id.total));
        assertEquals("温州市鹿城区人民路88号", text(order, R.id.address));
        // The first confirm runs with the contact empty; the contact is then filled in and confirm
        // is clicked again.
        click(order.findViewById(R.id.confirmBtn));
        ((EditTextView) order.findViewById(R.id.contact)).setValue("13805770001");
        click(order.findViewById(R.id.confirmBtn));
        ok();
        assertEquals(3, shadowOf(order).getResultCode());
        // Hands the order screen's result code to MainActivity, which should reload and show the
        // order's new status.
        shadowOf(main).receiveResult(confirm, 3, null);
        Screens.settle();
        assertTrue(Screens.texts(main).contains("待发货"));

        // Clears the order-number filter so that the second order is listed again.
        click(orderNo.findViewById(R.id.cleanBtn));
        click(row(main, R.id.orderList, second).findViewById(R.id.cancelOrder));
        ok();
        assertTrue(Screens.find(row(main, R.id.orderList, second), "交易关闭") != null);
        click(main.findViewById(R.id.waitConfirm));
        // The waitConfirm filter lists neither order, since the first was confirmed and the second
        // cancelled.
        assertFalse(Screens.texts(main).contains(first));
        assertFalse(Screens.texts(main).contains(second));
    }

    @Test
    public void confirmWithoutContactIsRefused() throws Exception {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaleOrderActivity.class).putExtra("orderNo", order());
        SaleOrderActivity order = open(SaleOrderActivity.class, intent);
        click(order.findViewById(R.id.confirmBtn));
        click(order.findViewById(R.id.confirmBtn));
        assertEquals("联系电话不能为空", error(order.findViewById(R.id.contact)));
        // Nothing was confirmed, so the order screen stays open.
        assertFalse(order.isFinishing());
    }

    @Test
    public void flowRecordsAfterFlowLoginAndSearch() throws Exception {
        MainActivity main = flow("flow1234");
        assertTrue(Screens.texts(main).containsAll(List.of("感冒灵颗粒", "维生素C片", "温州市康宁大药房", "类型：销售出库")));
        click(main.findViewById(R.id.searchBtn));
        // The filter panel is found as the grandparent of its reset button.
        View panel = (View) main.findViewById(R.id.resetBtn).getParent().getParent();
        Spinner type = panel.findViewById(R.id.type);
        type.setSelection(4);
        // The spinner items are JSONObjects; reading the name confirms that position 4 is the
        // intended type.
        assertEquals("销售退回", ((JSONObject) type.getSelectedItem()).getString("name"));
        click(panel.findViewById(R.id.submitBtn));
        assertTrue(Screens.texts(main).contains("阿莫西林胶囊"));
        assertFalse(Screens.texts(main).contains("维生素C片"));
    }

    /** A new login ends the flow login: the next page is refused, and after the flow login it is that page that loads. */
    @Test
    public void flowPageRefusedLoadsAfterFlowLogin() throws Exception {
        MainActivity main = flow("flow1234");
        assertEquals(2, rows(main, R.id.refreshView));
        login();
        // The page request after the new login is refused and shows the flow-login dialog, which
        // flowLogin then answers.
        Screens.scrollToEnd(main.findViewById(R.id.refreshList));
        flowLogin("flow1234");
        // Goes from 2 rows to 3, so the refused page was fetched again rather than skipped.
        assertEquals(3, rows(main, R.id.refreshView));
    }

    @Test
    public void flowLoginRefused() throws Exception {
        MainActivity main = flow("wrong123");
        assertEquals("流向密码错误", ShadowToast.getTextOfLatestToast());
        // After a wrong password no flow records are loaded.
        assertFalse(Screens.texts(main).contains("感冒灵颗粒"));
    }
}
