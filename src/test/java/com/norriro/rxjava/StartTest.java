/*
 * Robolectric tests, run under ShopTestRunner, that launch MainActivity and read the labels of the
 * tab bar R.id.tab in child order. A plain launch gives the customer's tabs, with home checked. A
 * launch whose intent sets the "isSalesman" extra to true gives the salesman's tabs. Each test
 * calls Screens.settle() after setup() and before reading any view.
 */
package com.norriro.rxjava;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norriro.rxjava.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J2: the launcher opens with HpApi and shows the tabs of the role. */
@RunWith(ShopTestRunner.class)
public class StartTest {

    /**
     * Each child of the group is cast to TextView, so a child of any other kind would throw
     * ClassCastException and fail the test.
     */
    private static List<String> tabs(MainActivity activity) {
        RadioGroup group = activity.findViewById(R.id.tab);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            tabs.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return tabs;
    }

    @Test
    public void customerTabsWithHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HpApi);
        assertEquals(List.of("首页", "分类", "活动", "购物车", "我的"), tabs(activity));
        // Home is expected to be the checked tab on launch, with no click made.
        assertEquals(R.id.home, ((RadioGroup) activity.findViewById(R.id.tab)).getCheckedRadioButtonId());
        assertTrue(Screens.texts(activity).contains("促销活动"));
    }

    @Test
    public void salesmanTabs() throws Exception {
        // The only difference from the customer launch is this boolean extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isSalesman", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle();
        assertEquals(List.of("门店", "采购单", "订单", "流向", "我的"), tabs(activity));
    }
}
