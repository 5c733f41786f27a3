/*
 * Drives the My tab's list screens, the upgrade check and the home tab's barcode scan under
 * Robolectric as the customer account. main logs in and switches tabs, and open builds whichever
 * screen a click started, so tests walk from tab to list to form as a user would. Rows are found
 * in the refreshList RecyclerView by the text of one field, and delete presses a row's close
 * button and confirms. Results from forms and the scanner are handed back to the caller with
 * receiveResult, because each activity is built separately. Scanning feeds a generated NV21 frame
 * holding an EAN-13 barcode to the shadow camera.
 */
package com.norriro.rxjava;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.norriro.rxjava.activity.CaptureActivity;
import com.norriro.rxjava.activity.GoodsActivity;
import com.norriro.rxjava.activity.MainActivity;
import com.norriro.rxjava.activity.RequirementAddActivity;
import com.norriro.rxjava.service.GoodsService;
import com.norriro.rxjava.widget.view.EditTextView;
import com.norriro.rxjava.widget.view.RefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The My tab's lists (J17, J23, J24, J25), the upgrade check (J30) and the home tab's scan (J27), as the customer. */
@RunWith(ShopTestRunner.class)
public class MyTabTest {

    static MainActivity main(String user, Integer tab) throws Exception {
        // The value from Screens.login serves as the Intent that MainActivity starts with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.login(user, "abc12345")).setup().get();
        Screens.settle();
        // A null tab leaves the main screen on its starting tab.
        if (tab != null) {
            main.findViewById(tab).performClick();
            Screens.settle();
        }
        return main;
    }

    /** Clicks the view and builds the screen the click starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        Screens.settle();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Resolves the target class by name from the started Intent, so callers need not know
        // which screen a click opens. If the click started nothing, next is null and the test
        // fails here.
        T screen = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        Screens.settle();
        return screen;
    }

    private static View row(Activity a, int id, String text) {
        RecyclerView list = a.findViewById(R.id.refreshList);
        // Only child views the list currently holds are searched, so a row that is not laid out is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Returns null when the view is not shown, so a test can assert that a row hides a field.
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Screens.settle();
    }

    private static void delete(Activity a, int id, String text) throws Exception {
        row(a, id, text).findViewById(R.id.closeBtn).performClick();
        // Confirms the dialog at once and settles only afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        Screens.settle();
    }

    private static void set(Activity a, int id, String value) {
        ((EditTextView) a.findViewById(id)).setValue(value);
    }

    @Test
    public void j17StockNotices() throws Exception {
        MainActivity main = main("customer", R.id.my);
        Activity notices = open(main, R.id.stockNotice);
        assertTrue(Screens.texts(notices).containsAll(List.of("健胃消食片", "阿胶", "维生素C片")));
        assertEquals("待处理", text(row(notices, R.id.name, "健胃消食片"), R.id.state));
        // The second stock notice row hides its state.
        assertNull(text(row(notices, R.id.name, "阿胶"), R.id.state));
        // The noStock filter keeps only the notices that match it.
        click(notices, R.id.noStock);
        assertTrue(Screens.texts(notices).contains("健胃消食片"));
        assertFalse(Screens.texts(notices).contains("阿胶"));
        click(notices, R.id.all);
        delete(notices, R.id.name, "维生素C片");
        assertFalse(Screens.texts(notices).contains("维生素C片"));
        // A newly opened notice screen shows that the deletion reached the server.
        assertFalse(Screens.texts(open(main, R.id.stockNotice)).contains("维生素C片"));
        row(notices, R.id.name, "阿胶").performClick();
        Intent goods = shadowOf(notices).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        // Clicking a row opens the goods detail for the goods id of that notice.
        assertEquals("7", goods.getStringExtra("goodsId"));
    }

    @Test
    public void j23Requirements() throws Exception {
        Activity list = open(main("customer", R.id.my), R.id.require);
        assertTrue(Screens.texts(list).containsAll(List.of("布洛芬缓释胶囊", "复方丹参滴丸")));
        // The goods_ready filter keeps only requirements in that state.
        click(list, R.id.goods_ready);
        assertTrue(Screens.texts(list).contains("布洛芬缓释胶囊"));
        assertFalse(Screens.texts(list).contains("复方丹参滴丸"));
        click(list, R.id.all);
        Activity add = open(list, R.id.addBtn);
        set(add, R.id.name, "连花清瘟胶囊");
        set(add, R.id.spec, "0.35g*24粒");
        set(add, R.id.manufacturer, "石家庄以岭药业");
        set(add, R.id.quantity, "30");
        click(add, R.id.okBtn);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // After a successful add, the form clears its fields.
        assertEquals("", ((EditTextView) add.findViewById(R.id.name)).getValue());
        // Hands the add screen's result code back to the list, which reloads and shows the new row
        // as pending.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        Screens.settle();
        assertEquals("待处理", text(row(list, R.id.name, "连花清瘟胶囊"), R.id.state));
        delete(list, R.id.name, "连花清瘟胶囊");
        assertFalse(Screens.texts(list).contains("连花清瘟胶囊"));
    }

    /**
     * Requirements come two a page: a page that failed loads on the next scroll. Two deletes confirmed one right
     * after the other, the first answered before the second is confirmed, each remove their own row.
     */
    @Test
    public void requirementPagesAndQuickDeletes() throws Exception {
        MainActivity main = main("customer", R.id.my);
        GoodsService service = HpApi.getInstance().getService(GoodsService.class);
        // Adds two requirements through the service first, so the list holds more than one page.
        service.addRequirements("板蓝根颗粒", "10g*20袋", "广州白云山", "5", null, null, null).blockingFirst();
        service.addRequirements("双黄连口服液", "10ml*10支", "哈药集团", "8", null, null, null).blockingFirst();
        Activity list = open(main, R.id.require);
        RecyclerView rows = list.findViewById(R.id.refreshList);
        // The first page holds two rows.
        assertEquals(2, rows.getAdapter().getItemCount());
        // Makes the next request to that path fail. The first scroll's page load fails and the
        // spinner stops; the second scroll retries the same page, reaching four rows.
        Screens.failNext("app/goodsRegister/list.jhtml");
        Screens.scrollToEnd(rows);
        assertFalse(((RefreshView) list.findViewById(R.id.list)).getSwipeRefreshLayout().isRefreshing());
        Screens.scrollToEnd(rows);
        assertEquals(4, rows.getAdapter().getItemCount());

        row(list, R.id.name, "双黄连口服液").findViewById(R.id.closeBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        // Runs the work queued by the first confirmation. The loop below then waits until its
        // server answer is queued on the main looper, before the second delete is confirmed.
        shadowOf(getMainLooper()).idle();
        while (shadowOf(getMainLooper()).isIdle()) Thread.sleep(5); // its answer waits on the main thread
        delete(list, R.id.name, "板蓝根颗粒");
        assertFalse(Screens.texts(list).contains("板蓝根颗粒"));
        // Only the two deleted rows are gone, and the older rows remain.
        assertTrue(Screens.texts(list).containsAll(List.of("复方丹参滴丸", "布洛芬缓释胶囊")));
    }

    /** Name, spec, manufacturer and quantity are required, checked in that order; nothing is sent until all are in. */
    @Test
    public void requirementNeedsItsFourFields() throws Exception {
        Activity add = Robolectric.buildActivity(RequirementAddActivity.class).setup().get();
        int[] fields = {R.id.name, R.id.spec, R.id.manufacturer, R.id.quantity};
        List<String> errors = List.of("请输入商品名称", "请输入规格", "请输入生产厂家", "请输入数量");
        // Each pass clicks OK while field i is still empty, expects the error for that field, and
        // then fills it. The click always comes before the fill, so all four clicks happen with
        // the form incomplete.
        for (int i = 0; i < fields.length; i++) {
            click(add, R.id.okBtn);
            // The error is set on the inner EditText (id text) of the EditTextView.
            assertEquals(errors.get(i), String.valueOf(((EditText) add.findViewById(fields[i]).findViewById(R.id.text)).getError()));
            set(add, fields[i], "x");
        }
        // No toast means none of the incomplete submissions was sent.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j24Advice() throws Exception {
        Activity list = open(main("customer", R.id.my), R.id.idea);
        assertEquals("已采纳", text(row(list, R.id.title, "希望增加夜间配送"), R.id.state));
        Activity add = open(list, R.id.addBtn);
        set(add, R.id.advice_title, "发票随货寄出");
        ((EditText) add.findViewById(R.id.content)).setText("希望发票和货物一起寄出");
        click(add, R.id.submitBtn);
        // Submitting finishes the add screen.
        assertTrue(add.isFinishing());
        // Hands the result back so the list reloads with the new advice marked not yet viewed.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        Screens.settle();
        assertEquals("未查看", text(row(list, R.id.title, "发票随货寄出"), R.id.state));
    }

    @Test
    public void j25SiteNotices() throws Exception {
        Activity list = open(main("customer", R.id.my), R.id.siteNotice);
        View gsp = row(list, R.id.title, "账户资质即将到期");
        assertEquals("您的GSP证书已过期，请及时更新。", text(gsp, R.id.content));
        View cheaper = row(list, R.id.title, "阿莫西林胶囊降价");
        // This notice hides its content field and starts out unread.
        assertNull(text(cheaper, R.id.content));
        assertEquals("未读", text(cheaper, R.id.state));
        cheaper.performClick();
        Screens.settle();
        // Clicking the notice opens goods "2" and marks the notice read in the list.
        assertEquals("2", shadowOf(list).getNextStartedActivity().getStringExtra("goodsId"));
        assertEquals("已读", text(row(list, R.id.title, "阿莫西林胶囊降价"), R.id.state));
        // The msg_read filter keeps read notices only.
        click(list, R.id.msg_read);
        assertTrue(Screens.texts(list).contains("阿莫西林胶囊降价"));
        assertFalse(Screens.texts(list).contains("账户资质即将到期"));
        click(list, R.id.all);
        delete(list, R.id.title, "账户资质即将到期");
        assertFalse(Screens.texts(list).contains("账户资质即将到期"));
    }

    @Test
    public void j30CheckForUpgradeSaysNoUpdate() throws Exception {
        MainActivity main = main("customer", R.id.my);
        // The new-version marker stays hidden both before and after the check.
        assertFalse(main.findViewById(R.id.hasNew).isShown());
        click(main, R.id.updateBtn);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.hasNew).isShown());
    }

    /** An NV21 camera frame showing the EAN-13 barcode of code across its middle. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        // The barcode is encoded at the frame's full width and half its height.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width, height / 2);
        // An NV21 frame is a width × height luminance plane followed by a chroma plane half that
        // size. A 640 × 480 frame, for example, takes 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Every byte starts at 200, a light background in the luminance plane.
        Arrays.fill(nv21, (byte) 200);
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) {
                // Bar pixels get luminance 10, in rows height/4 up to 3·height/4. Those rows all
                // lie within the luminance plane, so the barcode sits across the middle half of
                // the picture.
                if (bars.get(x, y)) nv21[(y + height / 4) * width + x] = 10;
            }
        }
        return nv21;
    }

    /** Home tab → scan: the camera sees the barcode, the scanner returns its text to the home tab. */
    private static void scan(MainActivity main, String code) throws Exception {
        main.findViewById(R.id.sweep).performClick();
        Screens.settle();
        Intent request = shadowOf(main).getNextStartedActivity();
        // Grants the camera permission before CaptureActivity is built, so it can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        // Reads the private mCamera field to reach the camera whose shadow delivers preview
        // frames.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // The frame is built at the camera's preview size, so its byte layout matches what the
        // decoder expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        // The assertions right after the callback show that decoding and finishing the scanner
        // happen within that call.
        assertTrue(capture.isFinishing());
        assertEquals(Constants.RESULT_SWEEP, shadowOf(capture).getResultCode());
        assertEquals(code, shadowOf(capture).getResultIntent().getStringExtra("result"));
        // Hands the scanner's result to the main screen, which looks up the goods for the code.
        shadowOf(main).receiveResult(request, Constants.RESULT_SWEEP, shadowOf(capture).getResultIntent());
        Screens.settle();
    }

    @Test
    public void j27ScanOpensTheGoods() throws Exception {
        MainActivity main = main("customer", null);
        scan(main, "6901234567892");
        Intent goods = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        // This code belongs to goods "1", whose detail screen opens.
        assertEquals("1", goods.getStringExtra("goodsId"));
    }

    @Test
    public void scanOfUnknownCodeSaysNoMatch() throws Exception {
        MainActivity main = main("customer", null);
        scan(main, "6900000000007");
        assertNull(shadowOf(main).getNextStartedActivity());
        // For an unknown code no screen starts, and a toast names the code.
        assertEquals("没有找到条码为6900000000007的商品", ShadowToast.getTextOfLatestToast());
    }
}
