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
    /** Watch lists by user login, in order: a list's 1-based position is its group code. */
    public Map<String, List<Group>> lists;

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
        /** The stock's quote, with the app's StockQuote field names. */
        public Map<String, String> quote;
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
