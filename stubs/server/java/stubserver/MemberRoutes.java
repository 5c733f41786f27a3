/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * the member's own pages of the My tab — stock notices, purchase requirements, advice, site
 * notices, licences, password and email change. State in memory; written from the app's callers
 * (StockAdapter, RequirementAdapter, RequirementAddActivity, AdviceAdapter, AdviceAddActivity,
 * SiteNoticeAdapter, AccountFragment, PwdFragment, EmailFragment, HomeFragment).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class MemberRoutes {

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    static void register(ShopServer s) {
        s.state().seed("seed-member.json");
        // The member's own site notices join the shop-wide ones of seed.json.
        s.state().list("siteNotices").addAll(s.state().list("memberSiteNotices"));
        s.get("app/stockNotice/list\\.jhtml", MemberRoutes::stockNotices);
        s.post("app/stockNotice/delete\\.jhtml", r -> delete(r, "stockNotices"));
        s.get("app/goodsRegister/list\\.jhtml", MemberRoutes::requirements);
        s.post("app/goodsRegister/save\\.jhtml", MemberRoutes::saveRequirement);
        s.post("app/goodsRegister/delete\\.jhtml", r -> delete(r, "requirements"));
        s.get("app/appAdvice/list\\.jhtml", MemberRoutes::advices);
        s.post("app/appAdvice/advice\\.jhtml", MemberRoutes::addAdvice);
        s.get("app/siteNotice/list\\.jhtml", MemberRoutes::siteNotices);
        s.get("app/siteNotice/view/(\\d+)\\.jhtml", r -> markNotice(r, List.of(Long.valueOf(r.group(1))), "readBy"));
        s.post("app/siteNotice/delete\\.jhtml", r -> markNotice(r, r.longParams("ids"), "deletedBy"));
        s.get("app/member/aptitudes\\.jhtml", r -> r.member().get("aptitudes").deepCopy());
        s.post("app/member/modifyPwdSubmit\\.jhtml", MemberRoutes::modifyPwd);
        s.post("app/member/sendEmailCaptcha\\.jhtml", MemberRoutes::sendEmail);
        s.post("app/member/verifyEmail\\.jhtml", MemberRoutes::verifyEmail);
        s.get("stub/mails\\.jhtml", MemberRoutes::mails);
    }

    /** The records of the kind that belong to the member, newest first. */
    private static JsonArray own(Req r, String kind) {
        long memberId = r.member().get("id").getAsLong();
        JsonArray own = new JsonArray();
        for (JsonElement e : r.state.list(kind)) {
            if (e.getAsJsonObject().get("memberId").getAsLong() == memberId) {
                own.add(e);
            }
        }
        JsonArray newest = new JsonArray();
        for (int i = own.size() - 1; i >= 0; i--) {
            newest.add(own.get(i));
        }
        return newest;
    }

    /** Removes the member's records of the kind whose id is in ids. */
    static Object delete(Req r, String kind) {
        List<Long> ids = r.longParams("ids");
        long memberId = r.member().get("id").getAsLong();
        JsonArray list = r.state.list(kind);
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject o = list.get(i).getAsJsonObject();
            if (o.get("memberId").getAsLong() == memberId && ids.contains(o.get("id").getAsLong())) {
                list.remove(i);
            }
        }
        return new JsonObject();
    }

    /** Notices of goods the member waits for; hasStock filters on the goods' stock today. */
    static Object stockNotices(Req r) {
        Boolean hasStock = r.boolParam("hasStock");
        JsonArray items = new JsonArray();
        for (JsonElement e : own(r, "stockNotices")) {
            JsonObject notice = e.getAsJsonObject();
            JsonObject goods = r.state.byId("goods", notice.get("goodsId").getAsLong());
            if (goods != null && (hasStock == null || hasStock == goods.get("stock").getAsInt() > 0)) {
                items.add(Req.obj("id", notice.get("id"),
                        "goods", Req.pick(goods, "id", "name", "manufacturer", "spec", "stock")));
            }
        }
        return State.page(items, r.intParam("pageNumber"), 10);
    }

    /** The member's requirements, newest first, two a page (so a few of them already take two pages). */
    static Object requirements(Req r) {
        Boolean isReady = r.boolParam("isReady");
        JsonArray items = new JsonArray();
        for (JsonElement e : own(r, "requirements")) {
            JsonObject o = e.getAsJsonObject();
            if (isReady == null || isReady == o.get("handled").getAsBoolean()) {
                items.add(Req.pick(o, "id", "name", "manufacturer", "spec", "num", "handled"));
            }
        }
        return State.page(items, r.intParam("pageNumber"), 2);
    }

    static Object saveRequirement(Req r) {
        JsonObject member = r.member();
        for (String[] field : new String[][]{{"name", "名称"}, {"spec", "规格"}, {"manufacturer", "生产厂家"},
                {"num", "数量"}}) {
            if (blank(r.param(field[0]))) {
                throw Req.refuse("请输入" + field[1]);
            }
        }
        JsonObject requirement = Req.obj("id", r.state.nextId(), "memberId", member.get("id"),
                "name", r.param("name").trim(), "spec", r.param("spec").trim(),
                "manufacturer", r.param("manufacturer").trim(), "num", r.param("num").trim(),
                "marketPrice", r.param("marketPrice"), "price", r.param("price"),
                "expectPrice", r.param("expectPrice"), "handled", false);
        r.state.list("requirements").add(requirement);
        return new JsonObject();
    }

    static Object advices(Req r) {
        JsonArray items = new JsonArray();
        for (JsonElement e : own(r, "advices")) {
            items.add(Req.pick(e.getAsJsonObject(), "id", "title", "hasViewed", "isAccepted", "hasRewarded"));
        }
        return Req.obj("pager", State.page(items, r.intParam("pageNumber"), 10));
    }

    static Object addAdvice(Req r) {
        JsonObject member = r.member();
        if (blank(r.param("title")) || blank(r.param("content"))) {
            throw Req.refuse("请输入标题和内容");
        }
        r.state.list("advices").add(Req.obj("id", r.state.nextId(), "memberId", member.get("id"),
                "title", r.param("title").trim(), "content", r.param("content").trim(),
                "appType", r.param("appType"), "hasViewed", false, "isAccepted", false, "hasRewarded", false));
        return new JsonObject();
    }

    /** The shop's notices the member has not deleted; isRead filters on the member's reading. */
    static Object siteNotices(Req r) {
        JsonElement memberId = r.member().get("id");
        Boolean isRead = r.boolParam("isRead");
        JsonArray items = new JsonArray();
        JsonArray all = r.state.list("siteNotices");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject notice = all.get(i).getAsJsonObject();
            boolean read = notice.getAsJsonArray("readBy").contains(memberId);
            if (!notice.getAsJsonArray("deletedBy").contains(memberId) && (isRead == null || isRead == read)) {
                JsonObject item = Req.pick(notice, "noticeTextId", "title", "createDate", "content", "appContent", "appUrl");
                item.addProperty("isRead", read);
                items.add(item);
            }
        }
        return State.page(items, r.intParam("pageNumber"), 10);
    }

    /** Adds the member to the readBy or deletedBy list of the notices . */
    static Object markNotice(Req r, List<Long> ids, String by) {
        JsonElement memberId = r.member().get("id");
        for (Long id : ids) {
            JsonObject notice = r.state.find("siteNotices", "noticeTextId", id);
            if (notice == null) {
                throw Req.notFound();
            }
            if (!notice.getAsJsonArray(by).contains(memberId)) {
                notice.getAsJsonArray(by).add(memberId);
            }
        }
        return new JsonObject();
    }

    /** Salesmen change their password here too. Both passwords come RSA-encrypted like at login. */
    static Object modifyPwd(Req r) {
        JsonObject user = r.user();
        String oldPassword = SessionRoutes.decrypt(r, r.param("oldPassword"));
        String newPassword = SessionRoutes.decrypt(r, r.param("newPassword"));
        if (oldPassword == null || newPassword == null) {
            throw Req.refuse("请求已过期，请重试");
        }
        if (!oldPassword.equals(user.get("password").getAsString())) {
            throw Req.refuse("原密码错误");
        }
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            throw Req.refuse("新密码长度应为6-20位");
        }
        user.addProperty("password", newPassword);
        return new JsonObject();
    }

    /**
     * "Sends" a six-digit code to the address: the mail goes to the stand-in's outbox (kind "mails"),
     * which a person or a test reads through stub/mails.jhtml?to=address.
     */
    static Object sendEmail(Req r) {
        JsonObject member = r.member();
        String email = r.param("email");
        if (blank(email) || !EMAIL.matcher(email.trim()).matches()) {
            throw Req.refuse("邮箱格式不正确");
        }
        String code = String.format("%06d", new Random().nextInt(1000000));
        r.state.list("mails").add(Req.obj("userId", member.get("id"), "to", email.trim(), "code", code,
                "text", "您的邮箱验证码为" + code));
        return new JsonObject();
    }

    static Object verifyEmail(Req r) {
        JsonObject member = r.member();
        String email = r.param("email") == null ? "" : r.param("email").trim();
        JsonObject sent = null;
        for (JsonElement e : r.state.list("mails")) {
            JsonObject mail = e.getAsJsonObject();
            if (mail.get("userId").equals(member.get("id")) && mail.get("to").getAsString().equals(email)) {
                sent = mail;
            }
        }
        if (sent == null || !sent.get("code").getAsString().equals(r.param("code"))) {
            throw Req.refuse("验证码错误");
        }
        r.state.list("mails").remove(sent);
        member.addProperty("email", email);
        return new JsonObject();
    }

    /** The stand-in's outbox: the mails sent to an address, oldest first (not an app endpoint). */
    static Object mails(Req r) {
        JsonArray mails = new JsonArray();
        for (JsonElement e : r.state.list("mails")) {
            if (e.getAsJsonObject().get("to").getAsString().equals(r.param("to"))) {
                mails.add(Req.pick(e.getAsJsonObject(), "to", "code", "text"));
            }
        }
        return mails;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
