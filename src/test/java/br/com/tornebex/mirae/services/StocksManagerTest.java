/*
 * Checks the GetStocks answer against the data of the broker server that the BrokerStandIn rule
 * starts, logging in before each test. One test empties that data to check that an empty list
 * comes back as an error and is not kept in place of the real list.
 */
package br.com.tornebex.mirae.services;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.StocksAnswer;

import broker.BrokerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StocksManagerTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();
    private final List<Answer> answers = new ArrayList<>();
    /**
     * Appends each answer of the listened-for names to answers, so tests can read them by index.
     */
    private final HomeBrokerAnswerListener listener = answers::add;

    @Before
    public void logIn() throws InterruptedException {
        BrokerStandIn.login();
    }

    /**
     * Notes how many answers have already arrived, asks for the stocks, waits for one more and
     * returns that new one, so an earlier answer can never be returned by mistake.
     */
    private StocksAnswer getAllStocks() throws InterruptedException {
        HomeBrokerBusiness business = HomeBrokerBusiness.getInstance(RuntimeEnvironment.getApplication());
        business.addListener(Answer.Name.GetStocks, listener);
        int count = answers.size();
        business.getAllStocks();
        waitUntil(() -> answers.size() > count);
        return (StocksAnswer) answers.get(count);
    }

    @Test
    public void loadsTheStockListSortedByKey() throws Exception {
        StocksAnswer answer = getAllStocks();
        assertEquals(Answer.Result.Success, answer.result);
        // Builds the expected "key name" lines from the server data sorted by key, then compares
        // the whole list, in order, with the answer's stocks.
        assertEquals(broker.server.data.stocks.stream().sorted(Comparator.comparing((BrokerData.Stock s) -> s.key))
                .map(s -> s.key + " " + s.name).collect(Collectors.toList()),
                answer.stocks.stream().map(s -> s.key + " " + s.name).collect(Collectors.toList()));
    }

    @Test
    public void anEmptyListIsAnErrorAndIsNotKept() throws Exception {
        // Copies the stocks before clearing them so they can be restored. The second request must
        // then bring back the full count, showing that the failed empty answer was not kept.
        List<BrokerData.Stock> stocks = new ArrayList<>(broker.server.data.stocks);
        broker.server.data.stocks.clear();
        assertEquals(Answer.Result.Error, getAllStocks().result);
        broker.server.data.stocks.addAll(stocks);
        assertEquals(stocks.size(), getAllStocks().stocks.size());
    }
}
