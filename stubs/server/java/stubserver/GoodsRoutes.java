/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the catalogue (adverts, categories, promotions, goods lists with their "-key-value-…-sort-N"
 * paths and filters, goods detail by id, code and scan, search tips), cart add, stock-notice
 * register, a small HTML page for the web view and placeholder images. State in memory; written
 * from the app's callers (HomeFragment, CategoryAdapter, ActivityFragment, SearchActivity,
 * GoodsListActivity, GoodsActivity, GoodsFragment, CartAddPopupWindow, WebActivity).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoodsRoutes {

    static final int PAGE_SIZE = 6;
    /** A 1×1 PNG, the answer to every image path (the app asks for name_WxH.ext). */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static void register(ShopServer s) {
        s.get("app/content/getAdvertList/([^/]+)/(\\d+)\\.jhtml", GoodsRoutes::adverts);
        s.get("app/goods/goodsList\\.jhtml", GoodsRoutes::goodsList);
        s.get("app/goods/activityList\\.jhtml", GoodsRoutes::activityList);
        s.get("app/goods/promotion\\.jhtml", GoodsRoutes::promotions);
        s.get("app/goods/cate/list\\.jhtml", GoodsRoutes::categories);
        s.get("app/goods/search/tip\\.jhtml", GoodsRoutes::tips);
        s.get("app/goods/(\\d+)\\.jhtml", r -> detail(r, r.state.byId("goods", r.group(1))));
        s.get("app/goods/detail/([^/]+)\\.jhtml", r -> detail(r, r.state.find("goods", "code", r.group(1))));
        s.get("app/goods/scan/([^/]+)\\.jhtml", GoodsRoutes::scan);
        s.get("app/goods/((?:promotion/|recommend/|search/)?)list(.*)\\.jhtml", GoodsRoutes::list);
        s.post("app/cart/add\\.jhtml", GoodsRoutes::cartAdd);
        s.post("app/stockNotice/register\\.jhtml", GoodsRoutes::registerStockNotice);
        s.get("app/page/promotion-(\\d+)\\.html", GoodsRoutes::promotionPage);
        s.get(".+\\.(jpg|png)", r -> {
            r.raw(200, "image/png", PNG);
            return null;
        });
    }

    static List<JsonObject> records(Req r, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : r.state.list(kind)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The adverts of a position in their sort order, at most count: [{id, name, logo, url}]. */
    static Object adverts(Req r) {
        List<JsonObject> adverts = new ArrayList<>();
        for (JsonObject advert : records(r, "adverts")) {
            if (r.group(1).equals(text(advert, "position"))) {
                adverts.add(advert);
            }
        }
        adverts.sort(Comparator.comparingInt(a -> a.get("sort").getAsInt()));
        JsonArray answer = new JsonArray();
        for (JsonObject advert : adverts.subList(0, Math.min(adverts.size(), Integer.parseInt(r.group(2))))) {
            answer.add(Req.pick(advert, "id", "name", "logo", "url"));
        }
        return answer;
    }

    /** Home pagers: goods with the tag and/or the proxy flag, at most count: [{id, name, image_default}]. */
    static Object goodsList(Req r) {
        Long tagId = r.longParam("tagId");
        Boolean isProxy = r.boolParam("isProxy");
        Integer count = r.intParam("count");
        JsonArray answer = new JsonArray();
        for (JsonObject goods : records(r, "goods")) {
            if ((tagId == null || goods.getAsJsonArray("tagIds").contains(Req.GSON.toJsonTree(tagId)))
                    && (isProxy == null || isProxy == goods.get("isProxy").getAsBoolean())
                    && (count == null || answer.size() < count)) {
                answer.add(Req.pick(goods, "id", "name", "image_default"));
            }
        }
        return answer;
    }

    /** The promotions (activities) for the home pager, at most count: [{id, name, image}]. */
    static Object activityList(Req r) {
        Integer count = r.intParam("count");
        JsonArray answer = new JsonArray();
        for (JsonObject promotion : records(r, "promotions")) {
            if (count == null || answer.size() < count) {
                answer.add(Req.pick(promotion, "id", "name", "image"));
            }
        }
        return answer;
    }

    /** The promotion zone, paged (shape A): {activity{id, name, image}, promotionType, content, startDate, endDate}. */
    static Object promotions(Req r) {
        JsonArray items = new JsonArray();
        for (JsonObject promotion : records(r, "promotions")) {
            JsonObject item = Req.pick(promotion, "promotionType", "content", "startDate", "endDate");
            item.add("activity", Req.pick(promotion, "id", "name", "image"));
            items.add(item);
        }
        return State.page(items, r.intParam("pageNumber"), PAGE_SIZE);
    }

    /** Top categories (isTop=true) or the children of parentId: [{id, name}]. */
    static Object categories(Req r) {
        Boolean isTop = r.boolParam("isTop");
        String parentId = r.param("parentId");
        JsonArray answer = new JsonArray();
        for (JsonObject category : records(r, "categories")) {
            boolean top = category.has("isTop") && category.get("isTop").getAsBoolean();
            if (Boolean.TRUE.equals(isTop) ? top : parentId != null && parentId.equals(text(category, "parentId"))) {
                answer.add(Req.pick(category, "id", "name"));
            }
        }
        return answer;
    }

    /** Search suggestions: the names of goods whose name or manufacturer holds the keyword, [{name}]. */
    static Object tips(Req r) {
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").trim();
        JsonArray answer = new JsonArray();
        for (JsonObject goods : records(r, "goods")) {
            if (!keyword.isEmpty() && matches(goods, keyword)) {
                answer.add(Req.obj("name", text(goods, "name")));
            }
        }
        return answer;
    }

    static boolean matches(JsonObject goods, String keyword) {
        return text(goods, "name").contains(keyword) || text(goods, "manufacturer").contains(keyword)
                || text(goods, "code").equals(keyword);
    }

    /** The detail object, with hasCollected for the member and the goods' promotion. */
    static Object detail(Req r, JsonObject goods) {
        if (goods == null) {
            throw Req.notFound();
        }
        JsonObject answer = goods.deepCopy();
        JsonObject user = r.userOrNull();
        answer.addProperty("hasCollected", user != null
                && FavoriteRoutes.hasCollected(r.state, user.get("id").getAsLong(), goods.get("id").getAsLong()));
        JsonObject promotion = goods.has("promotionId") ? r.state.byId("promotions", goods.get("promotionId")) : null;
        if (promotion != null) {
            JsonObject info = Req.pick(promotion, "content", "promotionType");
            info.add("activity", Req.pick(promotion, "id", "name"));
            answer.add("promotion", info);
        }
        return answer;
    }

    /** A scanned barcode: the goods with that code, or a refusal the scan screen shows. */
    static Object scan(Req r) {
        JsonObject goods = r.state.find("goods", "code", r.group(1));
        if (goods == null) {
            throw Req.refuse("没有与 " + r.group(1) + " 匹配的商品");
        }
        return Req.pick(goods, "id", "code", "name");
    }

    /**
     * A goods list page. The path after "list" is "-key-value" pairs (cat, manufacturer, isProxy,
     * goodsTag, activity, promotionType, sort); the family adds its own rule (promotion: goods in a
     * promotion; search: the keyword). Answer {pager, selectorMap{manufacturerList}}.
     */
    static Object list(Req r) {
        String family = r.group(1);
        Map<String, String> params = new LinkedHashMap<>();
        String[] parts = r.group(2).split("-");
        for (int i = 1; i + 1 < parts.length; i += 2) {
            params.put(parts[i], parts[i + 1]);
        }
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").trim();
        List<JsonObject> found = new ArrayList<>();
        List<String> manufacturers = new ArrayList<>();
        for (JsonObject goods : records(r, "goods")) {
            if (family.equals("promotion/") && !goods.has("promotionId")
                    || !keyword.isEmpty() && !matches(goods, keyword) || !filter(r, goods, params)) {
                continue;
            }
            if (!manufacturers.contains(text(goods, "manufacturer"))) {
                manufacturers.add(text(goods, "manufacturer"));
            }
            if (!params.containsKey("manufacturer") || params.get("manufacturer").equals(text(goods, "manufacturer"))) {
                found.add(goods);
            }
        }
        String sort = params.getOrDefault("sort", "0");
        if (!sort.equals("0")) {
            String key = sort.equals("1") ? "salesCount" : "hotness";
            found.sort(Comparator.comparingInt((JsonObject g) -> g.get(key).getAsInt()).reversed());
        }
        JsonArray items = new JsonArray();
        for (JsonObject goods : found) {
            JsonObject item = goods.deepCopy();
            item.remove("introduction");
            items.add(item);
        }
        JsonObject answer = Req.obj("pager", State.page(items, r.intParam("pageNumber"), PAGE_SIZE));
        if (!Boolean.TRUE.equals(r.boolParam("noFilters"))) {
            JsonArray options = new JsonArray();
            for (String name : manufacturers) {
                Map<String, String> with = new LinkedHashMap<>(params);
                with.remove("sort");
                with.put("manufacturer", name);
                StringBuilder url = new StringBuilder(family + "list");
                for (Map.Entry<String, String> pair : with.entrySet()) {
                    url.append('-').append(pair.getKey()).append('-').append(pair.getValue());
                }
                url.append("-sort-").append(sort).append(".jhtml");
                options.add(Req.obj("name", name, "url", url.toString(), "isSelected", name.equals(params.get("manufacturer"))));
            }
            answer.add("selectorMap", Req.obj("manufacturerList", options));
        }
        return answer;
    }

    static boolean filter(Req r, JsonObject goods, Map<String, String> params) {
        JsonObject promotion = goods.has("promotionId") ? r.state.byId("promotions", goods.get("promotionId")) : null;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            String value = pair.getValue();
            boolean ok;
            switch (pair.getKey()) {
                case "cat":
                    JsonObject category = r.state.byId("categories", goods.get("categoryId"));
                    ok = value.equals(text(goods, "categoryId")) || value.equals(text(category, "parentId"));
                    break;
                case "isProxy":
                    ok = value.equals(text(goods, "isProxy"));
                    break;
                case "goodsTag":
                    ok = goods.getAsJsonArray("tagIds").toString().matches(".*\\b" + value + "\\b.*");
                    break;
                case "activity":
                    ok = value.equals(text(goods, "promotionId"));
                    break;
                case "promotionType":
                    ok = promotion != null && value.equals(text(promotion, "promotionType"));
                    break;
                default: // sort, and manufacturer (applied after the options are collected)
                    ok = true;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds to the member's cart (kind "cartItems": {id, memberId, goodsId, quantity, price}); the
     * unit price follows the pack tier of the new quantity. A refusal is HTTP 200 {"tip": [type, message]}.
     */
    static Object cartAdd(Req r) {
        JsonObject member = r.member();
        JsonObject goods = r.state.byId("goods", r.longParam("goodsId"));
        Integer quantity = r.intParam("quantity");
        if (goods == null) {
            return Req.obj("tip", new String[]{"ERROR", "商品不存在"});
        }
        int minBuy = goods.has("minBuy") ? Math.max(1, goods.get("minBuy").getAsInt()) : 1;
        if (quantity == null || quantity <= 0 || quantity % minBuy != 0) {
            return Req.obj("tip", new String[]{"ERROR", "购买数量须为" + minBuy + "的整数倍"});
        }
        JsonObject item = null;
        for (JsonObject each : records(r, "cartItems")) {
            if (each.get("memberId").equals(member.get("id")) && each.get("goodsId").equals(goods.get("id"))) {
                item = each;
            }
        }
        int total = quantity + (item == null ? 0 : item.get("quantity").getAsInt());
        int stock = goods.get("stock").getAsInt();
        if (total > stock) {
            return Req.obj("tip", new String[]{"ERROR", text(goods, "name") + "库存不足，最多还可购买" + Math.max(0, stock - total + quantity)});
        }
        if (item == null) {
            item = Req.obj("id", r.state.nextId(), "memberId", member.get("id"), "goodsId", goods.get("id"));
            r.state.list("cartItems").add(item);
        }
        item.addProperty("quantity", total);
        String tier = total >= goods.get("bigPackageAmount").getAsInt() ? "bigPrice"
                : total >= goods.get("middlePackageAmount").getAsInt() ? "middlePrice" : "smallPrice";
        item.add("price", goods.get(tier));
        return new JsonObject();
    }

    /** Registers a stock notice (kind "stockNotices": {id, memberId, goodsId}), once per goods. */
    static Object registerStockNotice(Req r) {
        JsonObject member = r.member();
        JsonObject goods = r.state.byId("goods", r.longParam("id"));
        if (goods == null) {
            throw Req.refuse("商品不存在");
        }
        for (JsonObject notice : records(r, "stockNotices")) {
            if (notice.get("memberId").equals(member.get("id")) && notice.get("goodsId").equals(goods.get("id"))) {
                return new JsonObject();
            }
        }
        r.state.list("stockNotices").add(Req.obj("id", r.state.nextId(), "memberId", member.get("id"), "goodsId", goods.get("id")));
        return new JsonObject();
    }

    /** A web page of a promotion: its text and links to its goods (the app opens them natively) and to log in. */
    static Object promotionPage(Req r) throws Exception {
        JsonObject promotion = r.state.byId("promotions", r.group(1));
        if (promotion == null) {
            throw Req.notFound();
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(text(promotion, "name")).append("</title></head><body><h1>").append(text(promotion, "name"))
                .append("</h1><p>").append(text(promotion, "content")).append("</p><ul>");
        for (JsonObject goods : records(r, "goods")) {
            if (promotion.get("id").equals(goods.get("promotionId"))) {
                html.append("<li><a href=\"").append(r.state.baseUrl).append("app/goods/").append(goods.get("id"))
                        .append(".jhtml\">").append(text(goods, "name")).append("</a></li>");
            }
        }
        html.append("</ul><a href=\"").append(r.state.baseUrl).append("app/login.jhtml\">登录</a></body></html>");
        r.raw(200, "text/html;charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }
}
