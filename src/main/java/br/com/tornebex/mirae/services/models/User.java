/*
 * Holds a user's name, login, password and accounts. isValid needs a non-empty name and at least
 * one account, and ignores login and password.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class User {
    public String name;
    public String login;
    public String password;
    public List<Account> accounts;

    public boolean isValid() {
        return name != null && name.length() > 0 && accounts != null && accounts.size() > 0;
    }
}
