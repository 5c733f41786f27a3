/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the salesman's supply/* endpoints. Stores (customers), supply lines, supply (sale) orders and
 * flow records are kept in memory and moved by these actions; written from the app's callers
 * (StoreFragment, SaleGoodsActivity, SaleAdapter, CartAddPopupWindow, PurchaseFragment,
 * SaleOrderFragment, SaleOrderAdapter, SaleOrderActivity, FlowFragment, FlowAdapter).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the salesman routes on ShopServer; most of them require a logged-in salesman through
 * Req, then read or change the State lists customers, goods, supplyLines, supplyOrders and
 * flowRecords. Supply lines collect per store through add, modify, delItem and delSupply, with
 * quantityError checking minBuy and stock. create checks every line again, builds an order with
 * two-decimal subtotals, then removes those lines. Only orders still in waitBuyerConfirmOrder can
 * be confirmed or cancelled, and each of these steps is appended to the order's logs. flowData
 * answers only after flowLogin decrypts the flow password with the session's key pair.
 */
public class SupplyRoutes {

    /** Supply order statuses (kept as names) and the texts the app shows and compares. */
    private static final Map<String, String> STATUS = Map.of(
            "waitBuyerConfirmOrder", "待确认",
            "waitSellerSendGoods", "待发货",
            "tradeClosed", "交易关闭");

    static void register(ShopServer s) {
        s.get("supply/customers\\.jhtml", SupplyRoutes::customers);
        s.get("supply/suppliers\\.jhtml", SupplyRoutes::suppliers);
        s.get("supply/goods\\.jhtml", SupplyRoutes::goods);
        s.post("supply/add\\.jhtml", SupplyRoutes::add);
        s.get("supply/items\\.jhtml", SupplyRoutes::items);
        s.post("supply/modify\\.jhtml", SupplyRoutes::modify);
        s.get("supply/delItem\\.jhtml", SupplyRoutes::delItem);
        s.get("supply/delSupply\\.jhtml", SupplyRoutes::delSupply);
        s.get("supply/create\\.jhtml", SupplyRoutes::create);
        s.get("supply/orderList\\.jhtml", SupplyRoutes::orderList);
        s.get("supply/detail\\.jhtml", SupplyRoutes::detail);
        s.get("supply/confirm\\.jhtml", SupplyRoutes::confirm);
        s.get("supply/cancel\\.jhtml", SupplyRoutes::cancel);
        s.get("supply/orderLogs\\.jhtml", SupplyRoutes::orderLogs);
        s.get("supply/flowData\\.jhtml", SupplyRoutes::flowData);
        s.get("supply/flowLoginStatus\\.jhtml", SupplyRoutes::flowLoginStatus);
        s.post("supply/flowLogin\\.jhtml", SupplyRoutes::flowLogin);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean contains(JsonObject record, String key, String text) {
        return blank(text) || record.get(key).getAsString().contains(text.trim());
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Stores whose name and address contain the given texts. */
    static Object customers(Req r) {
        r.salesman();
        JsonArray found = new JsonArray();
        for (JsonElement e : r.state.list("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (contains(c, "name", r.param("name")) && contains(c, "address", r.param("address"))) {
                found.add(Req.pick(c, "id", "name", "address"));
            }
        }
        return found;
    }

    /** The salesman's supply lines (of one customer when customerId is given). */
    private static JsonArray lines(Req r, Long customerId) {
        long salesmanId = r.salesman().get("id").getAsLong();
        JsonArray lines = new JsonArray();
        for (JsonElement e : r.state.list("supplyLines")) {
            JsonObject line = e.getAsJsonObject();
            if (line.get("salesmanId").getAsLong() == salesmanId
                    && (customerId == null || line.get("customerId").getAsLong() == customerId)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The stores that have supply lines of this salesman. */
    static Object suppliers(Req r) {
        JsonArray lines = lines(r, null);
        JsonArray stores = new JsonArray();
        for (JsonElement e : r.state.list("customers")) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement line : lines) {
                if (line.getAsJsonObject().get("customerId").equals(c.get("id"))) {
                    stores.add(Req.pick(c, "id", "name"));
                    break;
                }
            }
        }
        return stores;
    }

    /** The goods whose name contains the text, six a page like the shop's goods list. */
    static Object goods(Req r) {
        r.salesman();
        JsonArray found = new JsonArray();
        for (JsonElement e : r.state.list("goods")) {
            JsonObject g = e.getAsJsonObject();
            if (contains(g, "name", r.param("name"))) {
                JsonObject item = Req.pick(g, "id", "image_default", "name", "manufacturer", "spec", "packingUnit",
                        "normalSmallPrice", "normalMiddlePrice", "normalBigPrice", "middlePackageAmount",
                        "bigPackageAmount", "validDate", "minBuy");
                item.addProperty("stock", g.get("stock").getAsString());
                found.add(item);
            }
        }
        return State.page(found, r.intParam("pageNumber"), GoodsRoutes.PAGE_SIZE);
    }

    /** Null when the quantity suits the goods (positive, a multiple of minBuy, within stock), else why not. */
    private static String quantityError(JsonObject goods, int quantity) {
        int minBuy = Math.max(1, goods.get("minBuy").getAsInt());
        if (quantity <= 0 || quantity % minBuy != 0) {
            return "数量须为" + minBuy + "的正整数倍";
        }
        if (quantity > goods.get("stock").getAsInt()) {
            return goods.get("name").getAsString() + "库存不足，仅剩" + goods.get("stock").getAsInt();
        }
        return null;
    }

    /** Adds goods to a store's supply list (or adds to the line's quantity); refusals as {"tip": [type, message]}. */
    static Object add(Req r) {
        long salesmanId = r.salesman().get("id").getAsLong();
        JsonObject customer = r.state.byId("customers", r.longParam("customerId"));
        JsonObject goods = r.state.byId("goods", r.longParam("goodsId"));
        Integer quantity = r.intParam("quantity");
        if (customer == null || goods == null || quantity == null) {
            return Req.obj("tip", new String[]{"ERROR", "门店或商品不存在"});
        }
        JsonObject line = null;
        for (JsonElement e : lines(r, customer.get("id").getAsLong())) {
            if (e.getAsJsonObject().get("goodsId").equals(goods.get("id"))) {
                line = e.getAsJsonObject();
            }
        }
        int num = quantity + (line == null ? 0 : line.get("num").getAsInt());
        String error = quantityError(goods, num);
        if (error != null) {
            return Req.obj("tip", new String[]{"ERROR", error});
        }
        if (line == null) {
            line = Req.obj("id", r.state.nextId(), "salesmanId", salesmanId, "customerId", customer.get("id"),
                    "goodsId", goods.get("id"), "price", goods.get("normalSmallPrice"));
            r.state.list("supplyLines").add(line);
        }
        line.addProperty("num", num);
        return new JsonObject();
    }

    /** The supply list of a store, each line with its goods' name, stock, minBuy and code. */
    static Object items(Req r) {
        JsonArray items = new JsonArray();
        for (JsonElement e : lines(r, r.longParam("id"))) {
            JsonObject line = e.getAsJsonObject();
            JsonObject goods = r.state.byId("goods", line.get("goodsId"));
            JsonObject item = Req.pick(goods, "name", "manufacturer", "spec", "minBuy", "code");
            item.addProperty("stock", goods.get("stock").getAsString());
            item.add("id", line.get("id"));
            item.add("price", line.get("price"));
            item.add("num", line.get("num"));
            items.add(item);
        }
        return items;
    }

    private static JsonObject line(Req r, Long id) {
        for (JsonElement e : lines(r, null)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(String.valueOf(id))) {
                return e.getAsJsonObject();
            }
        }
        throw Req.refuse("采购单中没有该商品");
    }

    static Object modify(Req r) {
        JsonObject line = line(r, r.longParam("id"));
        Double price = r.param("price") == null ? null : Double.valueOf(r.param("price"));
        Integer quantity = r.intParam("quantity");
        if (price == null || price < 0.1) {
            throw Req.refuse("价格不能低于0.1");
        }
        String error = quantity == null ? "数量不能为空" : quantityError(r.state.byId("goods", line.get("goodsId")), quantity);
        if (error != null) {
            throw Req.refuse(error);
        }
        line.addProperty("price", price);
        line.addProperty("num", quantity);
        return new JsonObject();
    }

    static Object delItem(Req r) {
        r.state.list("supplyLines").remove(line(r, r.longParam("id")));
        return new JsonObject();
    }

    static Object delSupply(Req r) {
        for (JsonElement line : lines(r, r.longParam("customerId"))) {
            r.state.list("supplyLines").remove(line);
        }
        return new JsonObject();
    }

    private static double money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The goods' manufacture date: its valid date less its validity ("24个月", "5年"). */
    private static String manufacturerDate(JsonObject goods) {
        LocalDate valid = LocalDate.parse(goods.get("validDate").getAsString());
        Matcher m = Pattern.compile("(\\d+)(个月|年)").matcher(
                goods.getAsJsonObject("introduction").get("validity").getAsString());
        m.find();
        int n = Integer.parseInt(m.group(1));
        return (m.group(2).equals("年") ? valid.minusYears(n) : valid.minusMonths(n)).plusDays(1).toString();
    }

    private static void log(JsonObject order, String text) {
        order.getAsJsonArray("logs").add(Req.obj("operatorType", "业务员", "logText", text, "createDate", now()));
    }

    /** Turns a store's supply list into a supply order waiting for confirmation; the list is emptied. */
    static Object create(Req r) {
        long salesmanId = r.salesman().get("id").getAsLong();
        Long customerId = r.longParam("customerId");
        JsonArray lines = lines(r, customerId);
        if (lines.size() == 0) {
            return Req.obj("type", "ERROR", "result", one(Req.obj("resultCode", "0", "tip", "采购单中没有商品")));
        }
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            JsonObject goods = r.state.byId("goods", line.get("goodsId"));
            String error = quantityError(goods, line.get("num").getAsInt());
            if (error != null) {
                return Req.obj("type", "ERROR", "result", one(Req.obj("goodsCode", goods.get("code"), "tip", new String[]{error})));
            }
            JsonObject item = Req.pick(goods, "name", "manufacturer", "spec", "validDate");
            item.addProperty("manufacturerDate", manufacturerDate(goods));
            item.add("price", line.get("price"));
            item.add("quantity", line.get("num"));
            double subtotal = money(line.get("price").getAsDouble() * line.get("num").getAsInt());
            item.addProperty("subtotal", subtotal);
            items.add(item);
            total += subtotal;
        }
        String orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + r.state.nextId();
        JsonObject order = Req.obj("orderNo", orderNo, "salesmanId", salesmanId, "customerId", customerId,
                "status", "waitBuyerConfirmOrder", "createDate", now(), "total", money(total), "items", items,
                "logs", new JsonArray());
        log(order, "业务员创建供货单");
        r.state.list("supplyOrders").add(order);
        for (JsonElement line : lines) {
            r.state.list("supplyLines").remove(line);
        }
        return Req.obj("type", "SUCCESS", "orderNo", orderNo);
    }

    /** The salesman's order of that number, or null. */
    private static JsonObject order(Req r) {
        JsonObject order = r.state.find("supplyOrders", "orderNo", r.param("orderNo"));
        return order != null && order.get("salesmanId").equals(r.salesman().get("id")) ? order : null;
    }

    private static JsonObject orderOrRefuse(Req r) {
        JsonObject order = order(r);
        if (order == null) {
            throw Req.refuse("订单不存在");
        }
        if (!"waitBuyerConfirmOrder".equals(order.get("status").getAsString())) {
            throw Req.refuse("订单已" + STATUS.get(order.get("status").getAsString()) + "，不能再操作");
        }
        return order;
    }

    /** The salesman's orders, newest first; content searches the order number, orderStatus is a status name. */
    static Object orderList(Req r) {
        long salesmanId = r.salesman().get("id").getAsLong();
        JsonArray found = new JsonArray();
        JsonArray orders = r.state.list("supplyOrders");
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject order = orders.get(i).getAsJsonObject();
            if (order.get("salesmanId").getAsLong() == salesmanId && contains(order, "orderNo", r.param("content"))
                    && (blank(r.param("orderStatus")) || r.param("orderStatus").equals(order.get("status").getAsString()))) {
                JsonObject row = Req.pick(order, "orderNo", "createDate", "total");
                row.addProperty("status", STATUS.get(order.get("status").getAsString()));
                row.add("name", r.state.byId("customers", order.get("customerId")).get("name"));
                JsonArray items = new JsonArray();
                for (JsonElement item : order.getAsJsonArray("items")) {
                    items.add(Req.pick(item.getAsJsonObject(), "name", "quantity", "spec", "subtotal"));
                }
                row.add("items", items);
                found.add(row);
            }
        }
        return State.page(found, r.intParam("pageNumber"), 10);
    }

    static Object detail(Req r) {
        JsonObject order = order(r);
        if (order == null) {
            throw Req.notFound();
        }
        JsonObject customer = r.state.byId("customers", order.get("customerId"));
        JsonArray items = new JsonArray();
        for (JsonElement item : order.getAsJsonArray("items")) {
            items.add(Req.pick(item.getAsJsonObject(), "name", "manufacturer", "spec", "manufacturerDate", "validDate",
                    "price", "quantity"));
        }
        return Req.obj("items", items, "total", order.get("total"), "name", customer.get("name"),
                "address", customer.get("address"));
    }

    static Object confirm(Req r) {
        JsonObject order = orderOrRefuse(r);
        if (blank(r.param("contact"))) {
            throw Req.refuse("联系电话不能为空");
        }
        order.addProperty("status", "waitSellerSendGoods");
        order.addProperty("contact", r.param("contact").trim());
        order.addProperty("postscript", r.param("postscript") == null ? "" : r.param("postscript"));
        log(order, "业务员确认订单，联系电话：" + r.param("contact").trim());
        return new JsonObject();
    }

    static Object cancel(Req r) {
        JsonObject order = orderOrRefuse(r);
        order.addProperty("status", "tradeClosed");
        log(order, "业务员取消订单");
        return new JsonObject();
    }

    /** The order's log; empty when the order does not exist. */
    static Object orderLogs(Req r) {
        JsonObject order = order(r);
        return order == null ? new JsonArray() : order.getAsJsonArray("logs").deepCopy();
    }

    /**
     * The salesman's flow records, filtered; needs the flow login of this session (else 400, which
     * makes the app ask flowLoginStatus) and a day within the salesman's flow period. Two records
     * a page, so the seeded three take two pages.
     */
    static Object flowData(Req r) {
        JsonObject salesman = r.salesman();
        if (!r.session.flowLoggedIn) {
            throw Req.refuse("请先登录流向查询");
        }
        String today = LocalDate.now().toString();
        if (today.compareTo(salesman.get("flowStartDate").getAsString()) < 0
                || today.compareTo(salesman.get("flowEndDate").getAsString()) > 0) {
            throw Req.refuse("流向查询不在有效期内");
        }
        JsonArray found = new JsonArray();
        for (JsonElement e : r.state.list("flowRecords")) {
            JsonObject f = e.getAsJsonObject();
            String date = f.get("invoiceDate").getAsString();
            if (f.get("salesmanId").equals(salesman.get("id")) && contains(f, "productName", r.param("productName"))
                    && contains(f, "productCode", r.param("productCode")) && contains(f, "productSpec", r.param("spec"))
                    && (blank(r.param("type")) || r.param("type").equals(f.get("type").getAsString()))
                    && (blank(r.param("startDate")) || date.compareTo(r.param("startDate")) >= 0)
                    && (blank(r.param("endDate")) || date.compareTo(r.param("endDate")) <= 0)) {
                JsonObject row = f.deepCopy();
                row.remove("salesmanId");
                found.add(row);
            }
        }
        return State.page(found, r.intParam("pageNumber"), 2);
    }

    static Object flowLoginStatus(Req r) {
        r.salesman();
        return Req.obj("type", r.session.flowLoggedIn ? "SUCCESS" : "ERROR");
    }

    static Object flowLogin(Req r) {
        JsonObject salesman = r.salesman();
        String password = SessionRoutes.decrypt(r, r.param("password"));
        if (password == null || !password.equals(salesman.get("flowPassword").getAsString())) {
            throw Req.refuse("流向密码错误");
        }
        r.session.flowLoggedIn = true;
        return new JsonObject();
    }
}
