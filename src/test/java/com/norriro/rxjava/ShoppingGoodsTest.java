/*
 * Robolectric tests of the goods detail screen, the add-to-cart popup and its quantity rules, the
 * stock notice, url routing through HpApi.dealUrl, and WebActivity's link handling, all against
 * the stub shop server. They reuse ShoppingTest's helpers: deal and open build a screen and settle
 * it, click returns the started intent, ids reads a list's goods ids, and login leaves a customer
 * session. The popup helper reads the latest PopupWindow Robolectric recorded, so addToCart only
 * works after a click has opened the popup. The goods ids, names and stock figures are those the
 * stub server holds.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.norriro.rxjava.activity.ConfirmActivity;
import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.GoodsListActivity;
import com.norriro.rxjava.activity.LoginActivity;
import com.norriro.rxjava.activity.WebActivity;
import com.norriro.rxjava.widget.view.NumTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shopping jobs J12, J13, J16, J31, J32: goods detail, add to cart, stock notice, links, web page. */
@RunWith(ShopTestRunner.class)
public class ShoppingGoodsTest {

    /**
     * Robolectric records each PopupWindow shown, and the latest one stays readable after it is
     * dismissed, so isShowing tells whether the popup closed.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Sets the quantity in the open add-to-cart popup, presses OK and returns the toast. */
    private static String addToCart(Integer quantity) throws Exception {
        // Within the popup's content view, the quantity's inner EditText is the view with
        // R.id.text.
        View panel = popup().getContentView();
        NumTextView number = panel.findViewById(R.id.quantity);
        // A null quantity empties the inner EditText, leaving no number; any other value goes
        // through NumTextView.setValue, which may change it (see cartQuantityRule).
        if (quantity != null) number.setValue(quantity);
        else ((android.widget.EditText) number.findViewById(R.id.text)).setText("");
        panel.findViewById(R.id.okBtn).performClick();
        Screens.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Toasts are compared with the app's own string resources, so the checks follow any change to
     * the wording.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void detailByIdWithIntroductionTab() throws Exception {
        GoodsActivity goods = ShoppingTest.deal("goods:1");
        assertTrue(Screens.texts(goods).containsAll(List.of("感冒灵颗粒", "华润三九医药股份有限公司", "6901234567892", "满件返利")));
        // The manufacturer link starts a goods list whose baseParam is "manufacturer-" plus the
        // shown name; opened, that list holds goods 1 alone.
        Intent maker = ShoppingTest.click(goods, goods.findViewById(R.id.manufacturer));
        assertEquals("manufacturer-华润三九医药股份有限公司", maker.getStringExtra("baseParam"));
        assertEquals(List.of(1L), ShoppingTest.ids(ShoppingTest.open(maker)));
        goods.findViewById(R.id.introduction).performClick();
        Screens.settle();
        assertTrue(Screens.texts(goods).contains("严重肝肾功能不全者禁用"));
        // After the refresh the introduction text appears exactly once, so a refresh must replace
        // the introduction rather than add it again.
        pull(goods.findViewById(R.id.refreshView));
        assertEquals(1, Collections.frequency(Screens.texts(goods), "严重肝肾功能不全者禁用"));
    }

    /** A pull-to-refresh of the page: the spinner shows and the page's refresh listener runs. */
    private static void pull(SwipeRefreshLayout page) throws Exception {
        // setRefreshing only shows the spinner and never calls the listener, so
        // SwipeRefreshLayout's private mListener field is read by reflection and invoked as a pull
        // would; the test depends on that field's name.
        page.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(page, "mListener").onRefresh();
        Screens.settle();
    }

    @Test
    public void detailByCodeAndUnknownId() throws Exception {
        // The "detail:" prefix looks the goods up by barcode instead of by id.
        GoodsActivity goods = ShoppingTest.deal("detail:6901234567908");
        assertTrue(Screens.texts(goods).containsAll(List.of("阿莫西林胶囊", "60")));
        // A non-numeric id gives the goods_not_exist toast and the detail screen finishes itself.
        GoodsActivity none = ShoppingTest.deal("goods:abc");
        assertEquals(text(R.string.goods_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void addToCartFromDetailAndFromListRow() throws Exception {
        ShoppingTest.login();
        GoodsActivity goods = ShoppingTest.deal("goods:2");
        goods.findViewById(R.id.addCartBtn).performClick();
        // For goods 2 the popup's quantity field starts out at "2".
        assertEquals("2", ((android.widget.EditText) popup().getContentView().findViewById(R.id.text)).getText().toString());
        assertEquals(text(R.string.cart_add_success), addToCart(4));
        // A successful add closes the popup.
        assertFalse(popup().isShowing());

        GoodsListActivity list = ShoppingTest.deal("list:cat-45");
        GridView grid = list.findViewById(R.id.gridView);
        // Each row of the list grid has its own add-to-cart button, which opens the same popup.
        grid.getChildAt(0).findViewById(R.id.addCartBtn).performClick();
        assertEquals(text(R.string.cart_add_success), addToCart(5));
    }

    @Test
    public void cartQuantityRule() throws Exception {
        ShoppingTest.login();
        GoodsActivity goods = ShoppingTest.deal("goods:6"); // minBuy 10, stock 800
        goods.findViewById(R.id.addCartBtn).performClick();
        // An empty quantity is refused with the error_cart_quantity toast before any add takes
        // place.
        assertEquals(text(R.string.error_cart_quantity), addToCart(null));
        NumTextView number = popup().getContentView().findViewById(R.id.quantity);
        number.setValue(15);
        // With a minimum buy of 10, setting 15 reads back as 20, the next multiple of 10.
        assertEquals(Integer.valueOf(20), number.getValue());
        ((android.widget.EditText) number.findViewById(R.id.text)).setText("99999999999");
        // An 11-digit entry, past the int range, reads back as 10000 and not as the stock of 800.
        assertEquals(Integer.valueOf(10000), number.getValue());
        GoodsActivity few = ShoppingTest.deal("goods:7"); // stock 12, minBuy 0 (no minimum)
        few.findViewById(R.id.addCartBtn).performClick();
        addToCart(100);
        // With a stock of 12, asking for 100 leaves the quantity at 12.
        assertEquals(Integer.valueOf(12), ((NumTextView) popup().getContentView().findViewById(R.id.quantity)).getValue());
        few.findViewById(R.id.addCartBtn).performClick();
        String refusal = addToCart(12);
        // The refusal text begins with the goods name; the popup stays open so another quantity
        // can be tried.
        assertTrue(refusal, refusal.startsWith("阿胶库存不足"));
        assertTrue(popup().isShowing());
    }

    @Test
    public void outOfStockRegistersStockNotice() throws Exception {
        ShoppingTest.login();
        GoodsActivity goods = ShoppingTest.deal("goods:3");
        // Out-of-stock goods hide the add-to-cart button, and the notice button takes its place.
        assertEquals(View.GONE, goods.findViewById(R.id.addCartBtn).getVisibility());
        goods.findViewById(R.id.noticeBtn).performClick();
        Screens.settle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.operate_success), ((android.widget.TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
    }

    @Test
    public void dealUrlSchemes() throws Exception {
        // A bare Activity is the source, so each started intent is read from its shadow; each case
        // holds the url, the expected screen, the extra's key and the extra's value.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Object[][] cases = {
                {"goods:5", GoodsActivity.class, "goodsId", "5"},
                {"detail:6901234567939", GoodsActivity.class, "code", "6901234567939"},
                {"list:cat-44", GoodsListActivity.class, "baseParam", "cat-44"},
                {"promotion:activity-2", GoodsListActivity.class, "baseParam", "activity-2"},
                {"recommend:goodsTag-1", GoodsListActivity.class, "baseParam", "goodsTag-1"},
                {"search:口罩", GoodsListActivity.class, "keyword", "口罩"},
                {"confirm:2024001", ConfirmActivity.class, "orderNo", "2024001"},
                {HpApi.BASE_URL + "app/page/promotion-1.html", WebActivity.class, "web", HpApi.BASE_URL + "app/page/promotion-1.html"}};
        // getNextStartedActivity removes the intent it returns, so each iteration sees only its
        // own start.
        for (Object[] c : cases) {
            HpApi.dealUrl(from, (String) c[0]);
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            assertEquals(c[3], intent.getStringExtra((String) c[2]));
        }
        // Another scheme, an https url outside BASE_URL, an empty string and null each start
        // nothing.
        for (String ignored : new String[]{"ftp://x/y", "https://www.shop.example/", "", null}) {
            HpApi.dealUrl(from, ignored);
            assertNull(shadowOf(from).getNextStartedActivity());
        }
    }

    @Test
    public void webPageRoutesItsLinks() throws Exception {
        String page = HpApi.BASE_URL + "app/page/promotion-1.html";
        WebActivity web = ShoppingTest.open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("web", page));
        WebView view = web.findViewById(R.id.webView);
        // WebActivity loads the url from its "web" extra.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Another page under app/page stays in the WebView, because the client returns false for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(view, HpApi.BASE_URL + "app/page/promotion-2.html"));
        // The login page is taken over by the client, which starts LoginActivity instead.
        assertTrue(client.shouldOverrideUrlLoading(view, HpApi.BASE_URL + "app/login.jhtml"));
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        client.onPageFinished(view, page);
        // A goods page under app/goods is turned into a goods detail start, with the id taken from
        // the file name ("6.jhtml" gives "6").
        assertTrue(client.shouldOverrideUrlLoading(view, HpApi.BASE_URL + "app/goods/6.jhtml"));
        assertEquals("6", shadowOf(web).getNextStartedActivity().getStringExtra("goodsId"));
        assertFalse(web.isFinishing());
        // A link to another host finishes WebActivity.
        client.shouldOverrideUrlLoading(view, "http://elsewhere.example/");
        assertTrue(web.isFinishing());
    }
}
