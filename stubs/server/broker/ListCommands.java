/*
 * Part of the broker server stand-in: the watch-list commands (GetGroups, GetGroup, AddGroup,
 * ChangeGroup, RemoveGroup), the quotes of a list (GetStockListQuote) and the rankings
 * (GetRankOfRise, GetRankOfFall). Each user's lists are in the "lists" section of the data file,
 * addressed by 1-based position, which is also the group code; changes last while the server runs.
 * Quotes are the quotes area's (Market.quote, QuoteCommands.quoteAnswer), computed from each
 * stock's market data in "stocks".
 */
package broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ListCommands {
    private final BrokerData data;

    ListCommands(BrokerServer server) {
        data = server.data;
        server.handle("GetGroups", this::getGroups);
        server.handle("GetGroup", this::getGroup);
        server.handle("AddGroup", this::addGroup);
        server.handle("ChangeGroup", this::changeGroup);
        server.handle("RemoveGroup", this::removeGroup);
        server.handle("GetStockListQuote", this::getStockListQuote);
        server.handle("GetRankOfRise", (session, params) -> rank(session, "RankOfRise", "GetRankOfRise", true));
        server.handle("GetRankOfFall", (session, params) -> rank(session, "RankOfFall", "GetRankOfFall", false));
    }

    /** The quote of the stock with this key (app's StockQuote fields, see Market.quote); just the key without one. */
    public static Map<String, Object> quote(BrokerData data, String key) {
        BrokerData.Stock stock = data.stock(key);
        return Market.hasQuote(stock) ? Market.quote(stock) : Map.of("key", key);
    }

    private List<BrokerData.Group> groups(BrokerSession session) {
        return data.lists.computeIfAbsent(session.user.login, login -> new ArrayList<>());
    }

    /** The list at this position (its code), or null after answering an error. */
    private BrokerData.Group group(BrokerSession session, String name, String command, String code) {
        List<BrokerData.Group> groups = groups(session);
        int position = Integer.parseInt(code);
        if (position >= 1 && position <= groups.size())
            return groups.get(position - 1);
        session.send(BrokerServer.error(name, command, "Error", "2004", "No list " + code));
        return null;
    }

    private Map<String, Object> groupAnswer(String name, String command, int code, BrokerData.Group group) {
        Map<String, Object> answer = BrokerServer.answer(name, command);
        answer.put("groupCode", String.valueOf(code));
        answer.put("groupName", group.name);
        answer.put("stocks", group.stocks.stream().map(key -> quote(data, key)).collect(Collectors.toList()));
        return answer;
    }

    private synchronized void getGroups(BrokerSession session, String[] params) {
        if (session.notLogged("Groups", "GetGroups"))
            return;
        Map<String, Object> answer = BrokerServer.answer("Groups", "GetGroups");
        answer.put("groups", groups(session).stream().map(group -> group.name).collect(Collectors.toList()));
        session.send(answer);
    }

    /** GetGroup/{code}: the list's code, name and the quotes of its stocks. */
    private synchronized void getGroup(BrokerSession session, String[] params) {
        if (session.notLogged("Group", "GetGroup"))
            return;
        BrokerData.Group group = group(session, "Group", "GetGroup", params[0]);
        if (group != null)
            session.send(groupAnswer("Group", "GetGroup", Integer.parseInt(params[0]), group));
    }

    /** AddGroup/{name}: a new empty list, last. */
    private synchronized void addGroup(BrokerSession session, String[] params) {
        if (session.notLogged("AddGroup", "AddGroup"))
            return;
        BrokerData.Group group = new BrokerData.Group();
        group.name = params[0];
        group.stocks = new ArrayList<>();
        groups(session).add(group);
        session.send(groupAnswer("AddGroup", "AddGroup", groups(session).size(), group));
    }

    /** ChangeGroup/{code}/{name}/{stocks, comma-separated}: renames the list and replaces its stocks, in order. */
    private synchronized void changeGroup(BrokerSession session, String[] params) {
        if (session.notLogged("ChangeGroup", "ChangeGroup"))
            return;
        BrokerData.Group group = group(session, "ChangeGroup", "ChangeGroup", params[0]);
        if (group == null)
            return;
        group.name = params[1];
        group.stocks = params[2].isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params[2].split(",")));
        session.send(groupAnswer("ChangeGroup", "ChangeGroup", Integer.parseInt(params[0]), group));
    }

    /** RemoveGroup/{code}: the lists after it move up one position. */
    private synchronized void removeGroup(BrokerSession session, String[] params) {
        if (session.notLogged("RemoveGroup", "RemoveGroup"))
            return;
        BrokerData.Group group = group(session, "RemoveGroup", "RemoveGroup", params[0]);
        if (group == null)
            return;
        groups(session).remove(group);
        session.send(groupAnswer("RemoveGroup", "RemoveGroup", Integer.parseInt(params[0]), group));
    }

    /** GetStockListQuote/{windowKey}/{stock}...: one StockQuote per stock; the window's pushes are then about these stocks. */
    private void getStockListQuote(BrokerSession session, String[] params) {
        if (session.notLogged("StockQuote", "GetStockListQuote"))
            return;
        int windowKey = Integer.parseInt(params[0]);
        session.unregister(windowKey);
        for (String key : Arrays.copyOfRange(params, 1, params.length)) {
            session.register(windowKey, key, "StockQuote");
            session.send(QuoteCommands.quoteAnswer(key, quote(data, key), "GetStockListQuote"));
        }
    }

    /** GetRankOf{Rise|Fall}/{sector}/{subsector}/{page}: the stocks with a quote by change in percent, highest first for rise. */
    private void rank(BrokerSession session, String name, String command, boolean rise) {
        if (session.notLogged(name, command))
            return;
        Comparator<Map<String, Object>> byChange = Comparator.comparingDouble(quote -> Double.parseDouble(((String) quote.get("changeInPct")).replace(',', '.')));
        Map<String, Object> answer = BrokerServer.answer(name, command);
        answer.put("rank", data.stocks.stream().filter(Market::hasQuote).map(Market::quote)
                .sorted(rise ? byChange.reversed() : byChange).collect(Collectors.toList()));
        session.send(answer);
    }
}
