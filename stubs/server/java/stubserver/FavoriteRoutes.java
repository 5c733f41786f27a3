/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the member's favorites and their tags. State in memory ("favorites" {id, memberId, goodsId,
 * tagId}, "favoriteTags" {id, memberId, tag?}: the tag without text is the default one); written
 * from the app's callers (DialogUtils.collect, FavoriteActivity, FavoriteAdapter).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FavoriteRoutes {

    static void register(ShopServer s) {
        s.state().seed("seed-favorites.json");
        s.get("app/favorite/tag/list\\.jhtml", FavoriteRoutes::tags);
        s.post("app/favorite/add\\.jhtml", FavoriteRoutes::add);
        s.get("app/favorite/list\\.jhtml", FavoriteRoutes::list);
    }

    /** Whether the member has the goods among the favorites (goods detail's hasCollected). */
    public static boolean hasCollected(State state, long memberId, long goodsId) {
        for (JsonElement e : state.list("favorites")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("memberId").getAsLong() == memberId && f.get("goodsId").getAsLong() == goodsId) {
                return true;
            }
        }
        return false;
    }

    /** The member's tags, the default one (no text) first; made when the member has none. */
    static JsonArray myTags(Req r, long memberId) {
        JsonArray tags = new JsonArray();
        for (JsonObject t : OrderRoutes.mine(r, "favoriteTags", memberId)) {
            tags.add(Req.pick(t, "id", "tag"));
        }
        if (tags.isEmpty()) {
            JsonObject tag = Req.obj("id", r.state.nextId(), "memberId", memberId);
            r.state.list("favoriteTags").add(tag);
            tags.add(Req.pick(tag, "id"));
        }
        return tags;
    }

    static Object tags(Req r) {
        return myTags(r, r.member().get("id").getAsLong());
    }

    static Object add(Req r) {
        long memberId = r.member().get("id").getAsLong();
        String text = r.param("tag") == null || r.param("tag").isBlank() ? null : r.param("tag");
        JsonObject tag = null;
        for (JsonElement e : myTags(r, memberId)) {
            JsonObject t = e.getAsJsonObject();
            if (text == null ? !t.has("tag") : t.has("tag") && text.equals(t.get("tag").getAsString())) {
                tag = t;
            }
        }
        if (tag == null) {
            throw Req.refuse("收藏分组不存在");
        }
        if (r.longParams("ids").isEmpty()) {
            throw Req.refuse("请选择要收藏的商品");
        }
        for (Long goodsId : r.longParams("ids")) {
            if (r.state.byId("goods", goodsId) == null) {
                throw Req.refuse("商品不存在");
            }
        }
        for (Long goodsId : r.longParams("ids")) {
            JsonObject favorite = null;
            for (JsonObject f : OrderRoutes.mine(r, "favorites", memberId)) {
                if (f.get("goodsId").getAsLong() == goodsId) {
                    favorite = f;
                }
            }
            if (favorite == null) {
                favorite = Req.obj("id", r.state.nextId(), "memberId", memberId, "goodsId", goodsId);
                r.state.list("favorites").add(favorite);
            }
            favorite.add("tagId", tag.get("id"));
        }
        return Req.obj("message", "已收藏" + r.longParams("ids").size() + "件商品到「"
                + (text == null ? "默认分组" : text) + "」");
    }

    static Object list(Req r) {
        long memberId = r.member().get("id").getAsLong();
        Long tagId = r.longParam("tagId");
        JsonArray items = new JsonArray();
        for (JsonObject f : OrderRoutes.mine(r, "favorites", memberId)) {
            if (tagId == null || f.get("tagId").getAsLong() == tagId) {
                items.add(Req.pick(r.state.byId("goods", f.get("goodsId")), "id", "name", "manufacturer", "spec",
                        "middlePackageAmount", "bigPackageAmount", "stock", "smallPrice"));
            }
        }
        JsonObject answer = Req.obj("pager", State.page(items, r.intParam("pageNumber"), 10));
        if (!Boolean.TRUE.equals(r.boolParam("noFilters"))) {
            answer.add("tags", myTags(r, memberId));
        }
        return answer;
    }
}
