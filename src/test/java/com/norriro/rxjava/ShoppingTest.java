/*
 * Robolectric tests of the top bar menu, the home tab, the category tree, the promotion zone,
 * search and the goods list, run against the stub shop server. Its package-private helpers are
 * shared with ShoppingGoodsTest. open builds the activity an intent names and settles its
 * requests. deal routes a url through HpApi.dealUrl and opens the result. click performs a click,
 * settles and takes the intent it started. ids reads the goods ids a list holds. Expected ids,
 * names and orders are those the stub server holds, and a test that needs a session gets one from
 * login, whose cookie stays with the app for the rest of that test.
 */
package com.norriro.rxjava;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.GoodsListActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.activity.SearchActivity;
import com.norriro.rxjava.service.UserService;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.FilterSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shopping jobs J6–J11: top bar, home, categories, promotion zone, search, goods list. */
@RunWith(ShopTestRunner.class)
public class ShoppingTest {

    /** Builds the activity the intent names, lets its requests finish. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component name; because the cast is unchecked, a
        // caller expecting another type gets ClassCastException at its assignment, and a null
        // intent, as when nothing was started, throws NullPointerException.
        T activity = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        Screens.settle();
        return activity;
    }

    /** What HpApi.dealUrl starts for the url, opened. */
    static <T extends Activity> T deal(String url) throws Exception {
        // A bare Activity is the source, so the intent dealUrl starts is the only one waiting on
        // its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HpApi.dealUrl(from, url);
        return open(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Logs in as the customer and returns the MainActivity intent the login started, or null if
     * the login was refused.
     */
    static Intent login() throws Exception {
        return Screens.login("customer", "abc12345");
    }

    /**
     * Returns the intent the click started, or null; taking it off the shadow's queue keeps a
     * later click from reading an earlier intent.
     */
    static Intent click(Activity activity, View view) throws Exception {
        view.performClick();
        Screens.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String extra(Intent intent) {
        // Banner items lead either to a goods, with "goodsId", or to a list, with "baseParam";
        // this returns whichever is present.
        return intent.hasExtra("goodsId") ? intent.getStringExtra("goodsId") : intent.getStringExtra("baseParam");
    }

    /** The goods ids the list screen holds, in its order. */
    static List<Long> ids(GoodsListActivity list) {
        GridView grid = list.findViewById(R.id.gridView);
        List<Long> ids = new java.util.ArrayList<>();
        // Counts the adapter's items, not the grid's child views, so rows off screen are included;
        // the adapter's item id is the goods id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(grid.getAdapter().getItemId(i));
        return ids;
    }

    @Test
    public void topBarMenuOpensSearchAndTabs() throws Exception {
        GoodsActivity goods = deal("goods:1");
        assertEquals(SearchActivity.class.getName(), menu(goods, R.id.search).getComponent().getClassName());
        Intent tab = menu(goods, R.id.category);
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        // The category menu item starts MainActivity with the "tab" extra set to the tab's view
        // id, R.id.cate.
        assertEquals(R.id.cate, tab.getIntExtra("tab", 0));
        GoodsListActivity list = deal("list:cat-44");
        assertEquals(SearchActivity.class.getName(), click(list, list.findViewById(R.id.searchTv)).getComponent().getClassName());
    }

    /**
     * Opens the top bar's popup menu, checks that it shows, then clicks the item with the given id
     * inside the popup.
     */
    private static Intent menu(Activity activity, int item) throws Exception {
        activity.findViewById(R.id.menuBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return click(activity, popup.getContentView().findViewById(item));
    }

    @Test
    public void homeShowsBannersPromotionsGoodsAndBadge() throws Exception {
        MainActivity main = open(login());
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("满件返利", "满额送加油卡", "感冒灵颗粒", "维生素C片", "阿莫西林胶囊")));
        // The first banner may lead to any of these three targets, so the check does not depend on
        // which banner comes first.
        assertTrue(List.of("1", "cat-44", "activity-1").contains(extra(click(main, ((android.view.ViewGroup) main.findViewById(R.id.banner)).getChildAt(0)))));
        // The unread count is fetched directly through UserService with a blocking call; the badge
        // must be visible exactly when the count is above zero.
        boolean unread = HpApi.getInstance().getService(UserService.class).unreadNotice().blockingFirst().getInt("count") > 0;
        assertEquals(unread, main.findViewById(R.id.noticeCount).getVisibility() == View.VISIBLE);
        assertEquals("cat-46", click(main, main.findViewById(R.id.careBtn)).getStringExtra("baseParam"));
        assertEquals("goodsTag-1", click(main, main.findViewById(R.id.moreNew)).getStringExtra("baseParam"));
        assertEquals("isProxy-true", click(main, main.findViewById(R.id.moreProxy)).getStringExtra("baseParam"));
        // The more-promotions button switches MainActivity to its promotion tab in place, not by
        // starting a screen.
        click(main, main.findViewById(R.id.moreActivity));
        assertEquals(R.id.activity, ((android.widget.RadioGroup) main.findViewById(R.id.tab)).getCheckedRadioButtonId());
    }

    @Test
    public void categoryTreeLoadsChildrenAndOpensTheirList() throws Exception {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", R.id.cate));
        ExpandableListView tree = main.findViewById(R.id.cteList);
        assertTrue(Screens.texts(main).containsAll(List.of("药品", "器械", "保健品", "食品")));
        // Expanding a group requests its children, so settle must run before their names can be
        // read.
        tree.expandGroup(1);
        Screens.settle();
        assertTrue(Screens.texts(main).containsAll(List.of("医用耗材", "检测仪器")));
        // getChildAt indexes only the visible views, so the flat list position is offset by the
        // first visible position. With group 0 collapsed, group 1 is at position 1 and its
        // children at 2 and 3, so child 1 is at 3, and at index 3 when the first visible position
        // is 0.
        int child = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        tree.performItemClick(tree.getChildAt(child - tree.getFirstVisiblePosition()), child, 0);
        assertEquals("cat-52", shadowOf(main).getNextStartedActivity().getStringExtra("baseParam"));
    }

    @Test
    public void promotionZoneListsPromotionsAndOpensTheirGoods() throws Exception {
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", R.id.activity));
        assertTrue(Screens.texts(main).containsAll(List.of("活动名称：满件返利", "活动内容：满10件每件返0.5元，满500元打95折", "活动名称：满额送加油卡")));
        RecyclerView list = main.findViewById(R.id.recycler);
        // The promotion item at adapter position 1 starts a goods list whose baseParam names its
        // promotion type and activity; opened, that list holds goods 1 and 6.
        Intent intent = click(main, list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("promotionType-hignRebate-activity-1", intent.getStringExtra("baseParam"));
        GoodsListActivity goods = open(intent);
        assertEquals(List.of(1L, 6L), ids(goods));
    }

    @Test
    public void promotionZoneLoadsOnAfterAFailedPage() throws Exception {
        // The first promotion page gets a 500 answer. Afterwards the spinner must be off, and
        // scrolling to the end must still load the page, so a failed page does not block paging.
        Screens.failNext("app/goods/promotion.jhtml");
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", R.id.activity));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeLayout)).isRefreshing());
        Screens.scrollToEnd(main.findViewById(R.id.recycler));
        assertTrue(Screens.texts(main).contains("活动名称：满件返利"));
    }

    @Test
    public void searchWithHotWordsSuggestionsAndHistory() throws Exception {
        SearchActivity search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        assertTrue(Screens.texts(search).containsAll(List.of("感冒灵", "维生素C", "口罩")));
        ((EditTextView) search.findViewById(R.id.searchInfo)).setValue("阿");
        Screens.settle();
        ListView tips = search.findViewById(R.id.tipList);
        // The suggestions sit at adapter items 1 and 2 of the tip list.
        assertEquals(List.of("阿莫西林胶囊", "阿胶"), List.of(tips.getAdapter().getItem(1), tips.getAdapter().getItem(2)));
        tips.performItemClick(null, 2, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals("阿胶", intent.getStringExtra("keyword"));
        GoodsListActivity list = open(intent);
        assertEquals(List.of(7L), ids(list));
        // A new search screen lists the earlier keyword, so a search is kept in the history.
        SearchActivity again = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        assertTrue(Screens.texts(again).contains("阿胶"));
    }

    @Test
    public void emptySearchDoesNothing() throws Exception {
        SearchActivity search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        ((EditTextView) search.findViewById(R.id.searchInfo)).setValue("  ");
        // A whitespace-only keyword starts nothing, so click returns null, and the search screen
        // stays open.
        assertNull(click(search, search.findViewById(R.id.searchBtn)));
        assertFalse(search.isFinishing());
    }

    @Test
    public void goodsListSortsFiltersSwitchesAndPages() throws Exception {
        GoodsListActivity list = deal("list:cat-44");
        GridView grid = list.findViewById(R.id.gridView);
        assertEquals(List.of(1L, 2L, 3L), ids(list));
        list.findViewById(R.id.hotSort).performClick();
        Screens.settle();
        // The hot sort reorders the same three goods from 1, 2, 3 to 1, 3, 2.
        assertEquals(List.of(1L, 3L, 2L), ids(list));

        list.findViewById(R.id.filterBtn).performClick();
        Screens.settle();
        // The filter panel's first child is the manufacturer FilterSpinner; choosing option 3
        // takes effect only once the search button is pressed.
        FilterSpinner manufacturer = (FilterSpinner) ((android.view.ViewGroup) list.findViewById(R.id.filterPanel)).getChildAt(0);
        assertEquals("manufacturer", manufacturer.getKey());
        manufacturer.performClick();
        ListView options = list.findViewById(R.id.optionListView);
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, 3, 0);
        list.findViewById(R.id.searchBtn).performClick();
        Screens.settle();
        assertEquals("江中药业股份有限公司", manufacturer.getValue());
        assertEquals(List.of(3L), ids(list));

        list.findViewById(R.id.switchBtn).performClick();
        Screens.settle();
        // The switch button changes the grid to 2 columns and saves that choice under
        // PREF_GOODS_LIST_IS_BIG.
        assertEquals(2, grid.getNumColumns());
        assertTrue(HpApi.getInstance().getPref().getBoolean(Constants.PREF_GOODS_LIST_IS_BIG, false));

        // "list:" with nothing after the colon lists all goods; the first page holds 6.
        GoodsListActivity all = deal("list:");
        GridView allGrid = all.findViewById(R.id.gridView);
        assertEquals(6, ids(all).size());
        // A scroll state of 0 is AbsListView's SCROLL_STATE_IDLE, which makes the list load the
        // next page, bringing the total to 8.
        shadowOf(allGrid).getOnScrollListener().onScrollStateChanged(allGrid, 0);
        Screens.settle();
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L), ids(all));
    }

    @Test
    public void goodsListOpenedForOneManufacturerOffersEveryManufacturer() throws Exception {
        GoodsListActivity list = deal("list:cat-44-manufacturer-石药集团欧意药业有限公司");
        assertEquals(List.of(2L), ids(list));
        list.findViewById(R.id.filterBtn).performClick();
        Screens.settle();
        ((android.view.ViewGroup) list.findViewById(R.id.filterPanel)).getChildAt(0).performClick();
        ListView options = list.findViewById(R.id.optionListView);
        // Opening the list with a manufacturer already chosen still offers all 4 options, and
        // picking option 3 replaces that manufacturer, giving goods 3.
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, 3, 0);
        list.findViewById(R.id.searchBtn).performClick();
        Screens.settle();
        assertEquals(List.of(3L), ids(list));
    }
}
