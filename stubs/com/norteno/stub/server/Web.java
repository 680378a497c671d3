// Stand-in: the web pages the app opens (articles, user agreement, parent-pay page) as plain HTML, and question images as PNG, of the replacement server.
package com.norteno.stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

final class Web {
    private Web() {
    }

    static String page(StubServer s, String path, Map<String, String> query) {
        if (path.startsWith("/app/articles")) {
            return html("短文", "<h3>学习方法</h3><p>每天坚持看一个关卡视频，做完题目后及时复习错题。</p>"
                    + "<h3>英语阅读</h3><p>先读题目再读文章，带着问题找答案。</p>"
                    + "<script>if (window.dahai) { dahai.setTitle('短文'); }</script>");
        }
        if (path.startsWith("/static/useragreement")) {
            return html("用户协议", "<p>欢迎使用本应用。注册即表示你同意遵守本协议。</p>"
                    + "<p>1. 你应妥善保管账号和密码。</p><p>2. 会员服务自开通之日起在所购天数内有效。</p>"
                    + "<p>3. 我们仅为提供服务而收集必要的信息，不会向第三方出售。</p>");
        }
        if (path.startsWith("/web/pay")) {
            StubServer.Order order;
            synchronized (s) {
                order = s.orders.get(query.get("order_id"));
            }
            if (order == null) return html("家长代付", "<p>订单不存在</p>");
            return html("家长代付", "<p>" + esc(order.title) + "</p><p>应付金额：￥" + String.format("%.2f", order.goods.current_price)
                    + "</p><p>订单号：" + esc(order.id) + "</p><p>" + (order.paid ? "该订单已支付" : "请使用微信或支付宝完成支付") + "</p>");
        }
        return html("页面不存在", "<p>页面不存在</p>");
    }

    /** A question image: a PNG in a colour of its own path. */
    static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body
                // The app's pages name themselves through its script bridge (window.dahai).
                + "<script>if (window.dahai) dahai.setTitle(document.title);</script></body></html>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
