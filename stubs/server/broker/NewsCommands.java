/*
 * Part of the broker server stand-in: the news commands (GetNews, GetNewsContent), answered from
 * the "news" section of the data file, pages of PAGE_SIZE items, newest first.
 */
package broker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsCommands {
    public static final int PAGE_SIZE = 10;
    private final BrokerData data;

    /** A news item of the data file; a list sends it as a News (the app's NewsAnswer.News), without content. */
    public static class Item {
        public String date, time, agency, subg, sequenceNumber, title, content;

        String key() {
            return date + time;
        }
    }

    record News(String date, String time, String subg, String title, String agency, String sequenceNumber) {
    }

    NewsCommands(BrokerServer server) {
        data = server.data;
        server.handle("GetNews", this::getNews);
        server.handle("GetNewsContent", this::getNewsContent);
    }

    /**
     * GetNews/{windowKey}/{today}/1/1/1/{text}/{since}/{flag}: the items whose title holds the text
     * (case ignored). With flag N, `since` is where the page starts: a date (yyyyMMdd) keeps the
     * items of that date and older, a `save` of an earlier page the items past it. `save` is the
     * key (date and time) of the page's last item, or `since` again when the page is empty. The
     * window is registered for pushed News.
     */
    private void getNews(BrokerSession session, String[] params) {
        if (session.notLogged("News", "GetNews"))
            return;
        session.register(Integer.parseInt(params[0]), "", "News");
        String text = params[5].toLowerCase(Locale.ROOT), since = params[6];
        String bound = !params[7].equals("N") || since.isEmpty() ? null : since.length() == 8 ? since + "999999" : since;
        List<Item> items = new ArrayList<>(data.news);
        items.sort(Comparator.comparing(Item::key).reversed());
        List<News> page = new ArrayList<>();
        String save = since;
        for (Item item : items)
            if (page.size() < PAGE_SIZE && item.title.toLowerCase(Locale.ROOT).contains(text) && (bound == null || item.key().compareTo(bound) < 0)) {
                page.add(new News(item.date, item.time, item.subg, item.title, item.agency, item.sequenceNumber));
                save = item.key();
            }
        Map<String, Object> answer = BrokerServer.answer("News", "GetNews");
        answer.put("save", save);
        answer.put("news", page);
        session.send(answer);
    }

    /** GetNewsContent/{sequenceNumber}/{date}/{agency}/{time}/{subg}: the content of that item. */
    private void getNewsContent(BrokerSession session, String[] params) {
        if (session.notLogged("NewsContent", "GetNewsContent"))
            return;
        for (Item item : data.news)
            if (item.sequenceNumber.equals(params[0]) && item.date.equals(params[1])) {
                Map<String, Object> answer = BrokerServer.answer("NewsContent", "GetNewsContent");
                answer.put("content", item.content);
                session.send(answer);
                return;
            }
        session.send(BrokerServer.error("NewsContent", "GetNewsContent", "Error", "2004", "No news " + params[0] + " of " + params[1]));
    }
}
