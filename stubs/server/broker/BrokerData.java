/*
 * Part of the broker server stand-in: its data, read with Gson from stubs/broker-data.json, one
 * section per area. What commands change here stays changed while the server runs.
 */
package broker;

import java.util.List;
import java.util.Map;

public class BrokerData {
    public List<User> users;
    public List<Stock> stocks;
    public List<NewsCommands.Item> news;
    /** The account area's data by account number (AccountCommands). */
    public java.util.Map<String, AccountCommands.AccountData> accountData;
    /** Watch lists by user login, in order: a list's 1-based position is its group code. */
    public Map<String, List<Group>> lists;
    /** Each account's orders by account number, oldest first (OrderCommands). */
    public java.util.Map<String, List<OrderCommands.Order>> orders;

    public static class User {
        public String login, password, electronicPassword, name, userId;
        public List<Account> accounts;
    }

    /** Travels as the app's Account. */
    public static class Account {
        public String ptId, number, type;
    }

    public static class Stock {
        public String key, name;
        /** Market data of the quotes area (see Market): without "quote" and "history" a stock has no quote. */
        public Market.Facts quote;
        public Market.Book book;
        public List<Market.Trade> trades;
        public List<Market.Session> history;
    }

    /** The stock with this key, or null. */
    public Stock stock(String key) {
        for (Stock stock : stocks)
            if (stock.key.equals(key))
                return stock;
        return null;
    }

    public static class Group {
        public String name;
        public List<String> stocks;
    }

    /** The user with this login and password, or null. */
    public User user(String login, String password) {
        for (User user : users)
            if (user.login.equals(login) && user.password.equals(password))
                return user;
        return null;
    }
}
