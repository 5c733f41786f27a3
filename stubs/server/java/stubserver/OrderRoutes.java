/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the member's cart and orders. State in memory ("cartItems", "orders"); written from the app's
 * callers (CartFragment, CartAdapter, ConfirmActivity, ConfirmAdapter, OrderFragment,
 * SuccessFragment, OrderAdapter, OrderActivity, OrderBtnListener).
 * Lifecycle: create → waitBuyerConfirmOrder; confirm → waitSellerSendGoods (pay on delivery) or
 * waitBuyerPay; confirm again (pay) → waitSellerSendGoods; nothing here ships an order (the seed
 * has shipped ones in waitBuyerConfirmGoods); confirmReceive → tradeFinished; cancelOrder or
 * deleting the last item → tradeClosed; delete hides a finished or closed order. Each step logs.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderRoutes {

    /** The list filter status 0..3 of OrderListActivity's tabs. */
    static final String[] STATUS = {"waitBuyerConfirmOrder", "waitBuyerPay", "waitSellerSendGoods", "waitBuyerConfirmGoods"};
    static final String NORMAL = "normal";
    static final List<String> NAMES = List.of("waitBuyerConfirmOrder", "待确认", "waitBuyerPay", "待付款",
            "waitSellerSendGoods", "待发货", "waitBuyerConfirmGoods", "待收货", "tradeFinished", "已完成", "tradeClosed", "交易关闭");

    static void register(ShopServer s) {
        s.state().seed("seed-orders.json");
        s.get("app/cart/list\\.jhtml", OrderRoutes::cart);
        s.post("app/cart/edit\\.jhtml", OrderRoutes::editCart);
        s.post("app/cart/delete\\.jhtml", OrderRoutes::deleteCart);
        s.post("app/order/create\\.jhtml", OrderRoutes::create);
        s.get("app/order/info\\.jhtml", OrderRoutes::info);
        s.post("app/order/deleteOrderItem\\.jhtml", OrderRoutes::deleteOrderItem);
        s.post("app/order/confirm\\.jhtml", OrderRoutes::confirm);
        s.get("app/order/list\\.jhtml", OrderRoutes::list);
        s.get("app/order/log\\.jhtml", OrderRoutes::log);
        s.post("app/order/cancelOrder\\.jhtml", OrderRoutes::cancel);
        s.post("app/order/confirmReceive\\.jhtml", OrderRoutes::confirmReceive);
        s.post("app/order/delete\\.jhtml", OrderRoutes::delete);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static List<JsonObject> mine(Req r, String kind, long memberId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.state.list(kind)) {
            if (e.getAsJsonObject().get("memberId").getAsLong() == memberId) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static double price(Req r, JsonObject cartItem) {
        return cartItem.has("price") ? cartItem.get("price").getAsDouble()
                : r.state.byId("goods", cartItem.get("goodsId")).get("smallPrice").getAsDouble();
    }

    /** The goods' promotion record, or null. */
    static JsonObject promotion(Req r, JsonObject goods) {
        return goods.has("promotionId") && !goods.get("promotionId").isJsonNull()
                ? r.state.byId("promotions", goods.get("promotionId")) : null;
    }

    /**
     * Puts an entry into the map the cart and the confirm screen read: {type: {promotionId:
     * {activityName, list}}}; entries without a promotion go under {normal: {normal: …}}.
     */
    static void group(JsonObject map, JsonObject promotion, JsonObject entry) {
        String type = promotion == null ? NORMAL : promotion.get("promotionType").getAsString();
        String id = promotion == null ? NORMAL : promotion.get("id").getAsString();
        if (!map.has(type)) {
            map.add(type, new JsonObject());
        }
        JsonObject byId = map.getAsJsonObject(type);
        if (!byId.has(id)) {
            byId.add(id, Req.obj("activityName", promotion == null ? "普通商品" : promotion.get("name").getAsString(),
                    "list", new JsonArray()));
        }
        byId.getAsJsonObject(id).getAsJsonArray("list").add(entry);
    }

    static Object cart(Req r) {
        long memberId = r.member().get("id").getAsLong();
        JsonObject map = new JsonObject();
        JsonObject rules = new JsonObject();
        for (JsonObject item : mine(r, "cartItems", memberId)) {
            JsonObject goods = r.state.byId("goods", item.get("goodsId"));
            JsonObject promotion = promotion(r, goods);
            if (promotion != null) {
                rules.add(promotion.get("promotionType").getAsString(), promotion.get("rules").deepCopy());
            }
            JsonObject entry = Req.pick(item, "id", "quantity", "isChecked");
            entry.addProperty("price", price(r, item));
            entry.add("goods", Req.pick(goods, "id", "name", "manufacturer", "spec", "minBuy", "stock", "code"));
            group(map, promotion, entry);
        }
        return Req.obj("promotionRules", rules.toString(), "cartItemMap", map);
    }

    static JsonObject cartItem(Req r, long memberId, Long id) {
        JsonObject item = id == null ? null : r.state.byId("cartItems", id);
        if (item == null || item.get("memberId").getAsLong() != memberId) {
            return null;
        }
        return item;
    }

    /** A quantity the goods cannot take, as the app shows it; null when it is fine. */
    static String quantityError(JsonObject goods, int quantity) {
        int minBuy = Math.max(1, goods.get("minBuy").getAsInt());
        int stock = goods.get("stock").getAsInt();
        if (quantity <= 0 || quantity % minBuy != 0) {
            return "购买数量须为" + minBuy + "的整数倍";
        }
        if (quantity > stock) {
            return "库存不足，当前库存" + stock;
        }
        return null;
    }

    static Object editCart(Req r) {
        JsonObject item = cartItem(r, r.member().get("id").getAsLong(), r.longParam("cartItemId"));
        Integer quantity = r.intParam("quantity");
        if (item == null || quantity == null) {
            throw Req.refuse("购物车商品不存在");
        }
        JsonObject goods = r.state.byId("goods", item.get("goodsId"));
        String error = quantityError(goods, quantity);
        if (error != null) {
            JsonArray tip = new JsonArray();
            tip.add(error);
            return Req.obj("type", "ERROR", "tip", tip, "price", price(r, item));
        }
        item.addProperty("quantity", quantity);
        return Req.obj("type", "SUCCESS", "price", price(r, item));
    }

    static Object deleteCart(Req r) {
        long memberId = r.member().get("id").getAsLong();
        for (Long id : r.longParams("cartItemIds")) {
            JsonObject item = cartItem(r, memberId, id);
            if (item != null) {
                r.state.list("cartItems").remove(item);
            }
        }
        return new JsonObject();
    }

    static JsonObject error(String key, Object value, Object tip) {
        JsonArray result = new JsonArray();
        result.add(Req.obj(key, value, "tip", tip));
        return Req.obj("type", "ERROR", "result", result);
    }

    static Object create(Req r) {
        JsonObject member = r.member();
        long memberId = member.get("id").getAsLong();
        List<JsonObject> items = new ArrayList<>();
        for (Long id : r.longParams("ids")) {
            JsonObject item = cartItem(r, memberId, id);
            if (item == null) {
                return error("resultCode", "0", "购物车商品不存在或已下单，请刷新购物车");
            }
            items.add(item);
        }
        if (items.isEmpty()) {
            return error("resultCode", "0", "请选择要购买的商品");
        }
        for (JsonObject item : items) {
            JsonObject goods = r.state.byId("goods", item.get("goodsId"));
            String error = quantityError(goods, item.get("quantity").getAsInt());
            if (error != null) {
                return error("goodsCode", goods.get("code").getAsString(), List.of(error));
            }
        }
        long id = r.state.nextId();
        String date = now();
        JsonObject order = Req.obj("orderNo", date.substring(0, 10).replace("-", "") + id, "memberId", memberId,
                "orderStatus", STATUS[0], "del", false, "createDate", date,
                "address", member.get("address").getAsString(), "items", new JsonArray(), "logs", new JsonArray());
        for (JsonObject item : items) {
            JsonObject goods = r.state.byId("goods", item.get("goodsId"));
            JsonObject orderItem = Req.obj("id", r.state.nextId(), "goodsId", goods.get("id"),
                    "productName", goods.get("name"), "manufacturer", goods.get("manufacturer"),
                    "specification", goods.get("spec"), "batch", "B" + goods.get("validDate").getAsString().replace("-", ""),
                    "manufacturerDate", (Integer.parseInt(goods.get("validDate").getAsString().substring(0, 4)) - 3)
                            + goods.get("validDate").getAsString().substring(4),
                    "validDate", goods.get("validDate"), "salePrice", price(r, item), "quantity", item.get("quantity"));
            order.getAsJsonArray("items").add(orderItem);
            r.state.list("cartItems").remove(item);
        }
        total(order);
        log(order, "会员", "订单已提交，等待确认");
        r.state.list("orders").add(order);
        return Req.obj("type", "SUCCESS", "orderNo", order.get("orderNo"));
    }

    static double total(JsonObject order) {
        double total = 0;
        for (JsonElement e : order.getAsJsonArray("items")) {
            total += e.getAsJsonObject().get("salePrice").getAsDouble() * e.getAsJsonObject().get("quantity").getAsInt();
        }
        total = Math.round(total * 100) / 100.0;
        order.addProperty("totalAmount", total);
        return total;
    }

    static void log(JsonObject order, String operator, String text) {
        order.getAsJsonArray("logs").add(Req.obj("operatorType", operator, "logText", text, "createDate", now()));
    }

    static JsonObject order(Req r, String orderNo) {
        JsonObject order = orderNo == null ? null : r.state.find("orders", "orderNo", orderNo);
        if (order == null || order.get("memberId").getAsLong() != r.member().get("id").getAsLong()
                || order.get("del").getAsBoolean()) {
            return null;
        }
        return order;
    }

    static JsonObject existing(Req r, String orderNo) {
        JsonObject order = order(r, orderNo);
        if (order == null) {
            throw Req.refuse("订单不存在");
        }
        return order;
    }

    /** Moves the order from one of the states to the next one, or refuses. */
    static Object move(JsonObject order, String to, String text, String... from) {
        if (!List.of(from).contains(order.get("orderStatus").getAsString())) {
            String status = order.get("orderStatus").getAsString();
            throw Req.refuse("订单" + NAMES.get(NAMES.indexOf(status) + 1) + "，不能执行此操作");
        }
        order.addProperty("orderStatus", to);
        log(order, "会员", text);
        return new JsonObject();
    }

    static Object info(Req r) {
        JsonObject order = existing(r, r.param("tradeNo"));
        JsonObject map = new JsonObject();
        for (JsonElement e : order.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject goods = r.state.byId("goods", item.get("goodsId"));
            group(map, promotion(r, goods), Req.pick(item, "id", "productName", "manufacturer", "specification",
                    "manufacturerDate", "validDate", "salePrice", "quantity"));
        }
        JsonObject info = Req.pick(order, "orderNo", "createDate", "address", "orderStatus");
        info.addProperty("orderAmount", total(order));
        info.add("orderItemMap", map);
        info.add("payTypes", r.state.list("payTypes").deepCopy());
        return info;
    }

    static Object deleteOrderItem(Req r) {
        Long id = r.longParam("id");
        for (JsonObject order : mine(r, "orders", r.member().get("id").getAsLong())) {
            for (JsonElement e : order.getAsJsonArray("items")) {
                if (id != null && e.getAsJsonObject().get("id").getAsLong() == id && !order.get("del").getAsBoolean()) {
                    String status = order.get("orderStatus").getAsString();
                    if (!status.equals(STATUS[0]) && !status.equals(STATUS[1])) {
                        throw Req.refuse("订单已确认付款，不能删除商品");
                    }
                    order.getAsJsonArray("items").remove(e);
                    log(order, "会员", "删除商品：" + e.getAsJsonObject().get("productName").getAsString());
                    if (total(order) <= 0) {
                        move(order, "tradeClosed", "订单商品已全部删除，订单关闭", status);
                    }
                    return Req.obj("totalAmount", order.get("totalAmount"));
                }
            }
        }
        throw Req.refuse("订单商品不存在");
    }

    static Object confirm(Req r) {
        JsonObject order = existing(r, r.param("orderNo"));
        JsonObject payType = r.state.find("payTypes", "payType", r.param("payType"));
        if (payType == null) {
            throw Req.refuse("请选择支付方式");
        }
        String status = order.get("orderStatus").getAsString();
        order.addProperty("paymentType", payType.get("payType").getAsString());
        order.addProperty("paymentTypeName", payType.get("name").getAsString());
        if (status.equals(STATUS[1])) {
            return move(order, STATUS[2], "订单已付款（" + payType.get("name").getAsString() + "），等待发货", STATUS[1]);
        }
        order.addProperty("postscript", r.param("postscript") == null ? "" : r.param("postscript"));
        boolean onDelivery = "cashOnDelivery".equals(payType.get("payType").getAsString());
        return move(order, onDelivery ? STATUS[2] : STATUS[1],
                "订单已确认，支付方式：" + payType.get("name").getAsString(), STATUS[0]);
    }

    static Object list(Req r) {
        Integer status = r.intParam("status");
        String orderNo = r.param("orderNo");
        JsonArray items = new JsonArray();
        List<JsonObject> orders = mine(r, "orders", r.member().get("id").getAsLong());
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject order = orders.get(i);
            if (order.get("del").getAsBoolean()
                    || status != null && status >= 0 && status < STATUS.length && !STATUS[status].equals(order.get("orderStatus").getAsString())
                    || orderNo != null && !order.get("orderNo").getAsString().contains(orderNo.trim())) {
                continue;
            }
            JsonObject row = Req.pick(order, "orderNo", "orderStatus", "totalAmount", "createDate", "paymentTypeName");
            row.add("orderItemList", order.get("items").deepCopy());
            items.add(row);
        }
        return State.page(items, r.intParam("pageNumber"), 10);
    }

    static Object log(Req r) {
        JsonObject order = order(r, r.param("orderNo"));
        return order == null ? new JsonArray() : order.get("logs").deepCopy();
    }

    static Object cancel(Req r) {
        return move(existing(r, r.param("orderNo")), "tradeClosed", "会员取消订单", STATUS[0], STATUS[1]);
    }

    static Object confirmReceive(Req r) {
        return move(existing(r, r.param("orderNo")), "tradeFinished", "会员确认收货，交易完成", STATUS[3]);
    }

    static Object delete(Req r) {
        JsonObject order = existing(r, r.param("orderNo"));
        move(order, order.get("orderStatus").getAsString(), "会员删除订单", "tradeClosed", "tradeFinished");
        order.addProperty("del", true);
        return new JsonObject();
    }
}
