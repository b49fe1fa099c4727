/*
 * Loads the brokerage's list of stocks from an XML service once, caches it, and delivers each
 * result to the listener as a StocksAnswer. A GetXML AsyncTask posts to the production or debug
 * URL, a SAX handler turns each Name element into a Stock kept sorted by key, and onPostExecute
 * hands the list to stocksReceived. The task field is set while a load runs, and requests during
 * that time are turned away; once the list is cached, requests are answered from it right away.
 */
package br.com.tornebex.mirae.services;

import android.content.Context;
import android.os.AsyncTask;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StocksAnswer;
import br.com.tornebex.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manages the stocks available at the brokerage.
 * Get this list from the service, and contains functionalities to
 * be used by other components
 *
 */
public class StocksManager {
    private Context applicationContext;
    private HomeBrokerAnswerListener listener;
    /**
     * Null until a load returns a non-empty list; reset to null on an empty result or on cancel,
     * so the next request fetches again.
     */
    private List<Stock> stocks = null;
    /**
     * Set while a load is queued or running; cleared by stocksReceived or cancelGetAllStocks.
     */
    private AsyncTask<String, Void, List<Stock>> task;

    public StocksManager(Context applicationContext, HomeBrokerAnswerListener listener) {
        this.applicationContext = applicationContext;
        this.listener = listener;
    }

    /**
     * Returns false while a load runs. Otherwise the listener gets the cached list right away or a
     * load is started, and true is returned.
     */
    public boolean getAllStocks() {
        if (task != null)
            return false;
        else {
            requestStocks();
            return true;
        }
    }

    /**
     * Returns null while loading, when no stock matches, or when nothing is cached; in that last
     * case it also starts a load, so a later call can find the name. The key is compared exactly,
     * though the list is sorted ignoring case.
     */
    public String stockNameByKey(String stockKey) {
        if (task != null)
            return null;
        else if (stocks != null) {
            for (Stock stock : stocks) {
                if (stock.key.equals(stockKey))
                    return stock.name;
            }
            return null;
        }
        else {
            requestStocks();
            return null;
        }
    }

    public void cancelGetAllStocks() {
        if (task != null) {
            // AsyncTask does not run onPostExecute for a cancelled task, so stocksReceived is not
            // called and the listener gets no answer for this load.
            task.cancel(true);
            task = null;
            stocks = null;
        }
    }

    private void requestStocks() {
        // With a cached list the listener is called at once, on the caller's thread.
        if (stocks != null) {
            StocksAnswer answer = new StocksAnswer(Answer.Result.Success, null);
            answer.stocks = stocks;
            listener.answerReceived(answer);
        }
        else {
            String url;
            if (HomeBrokerBusiness.isProduction())
                url = applicationContext.getString(R.string.service_production_stocks);
            else
                url = applicationContext.getString(R.string.service_debug_stocks);
            (task = new GetXML()).execute(url);
        }
    }

    /**
     * Runs through onPostExecute on the main thread. A null or empty list yields an Error answer
     * and clears the cache, so the next request loads again.
     */
    private void stocksReceived(List<Stock> stocks) {
        task = null;
        StocksAnswer answer;
        this.stocks = stocks;
        if (stocks != null && stocks.size() > 0) {
            answer = new StocksAnswer(Answer.Result.Success, null);
            answer.stocks = stocks;
        }
        else {
            this.stocks = null;
            answer = new StocksAnswer(Answer.Result.Error, null);
        }
        listener.answerReceived(answer);
    }


    /**
     * Sorts the stocks list
     */
    public class StocksComparator implements Comparator<Stock>
    {
        public int compare(Stock o1, Stock o2) {
            // Orders keys ignoring case, e.g. "abc" and "ABD" sort as "abc" before "ABD".
            return o1.key.compareToIgnoreCase(o2.key);
        }
    }

    /**
     * Used to parse the Service answer
     */
    private class XMLParserHandler extends DefaultHandler
    {
        /**
         * Element and attribute names of the service reply: elements named Name, matched ignoring
         * case, carry codx and hnam attributes passed to Stock.
         */
        static final String KEY_STOCK = "Name";
        static final String KEY_NAME = "hnam";
        static final String KEY_CODE = "codx";
        public List<Stock> stocks = new ArrayList<Stock>();
        public StocksComparator comparator = new StocksComparator();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (qName.equalsIgnoreCase(KEY_STOCK)) {
                Stock stock = new Stock(attributes.getValue(KEY_CODE), attributes.getValue(KEY_NAME));
                // Binary search keeps the list sorted while it is built, e.g. inserting B into [A,
                // C] gives -2, so it goes at index -(-2)-1 = 1. A non-negative result means the
                // key is already present ignoring case, and the first stock with that key is kept.
                int pos = Collections.binarySearch(stocks, stock, comparator);
                if (pos < 0)
                    stocks.add(-pos - 1, stock);
            }
        }

        /**
         * External entities are never loaded; they resolve to empty content
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    }

    private class XMLRequest {
        /**
         * Creates and executes a listRequest to the Homebroker servers and returns the response
         * as an InputStream to be used by the SAXParser
         *
         * @param url    list service URL
         * @return       InputStream to be used in the parser process
         */
        public InputStream getXmlFromUrl(String url) {
            // Returns null when the request throws one of the caught exceptions; the body is read
            // whatever the HTTP status.
            InputStream is = null;
            // Making HTTP request
            try {
                HttpClient httpClient = NetworkUtils.buildDebugHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return is;
        }
    }

    /**
     * Performes the retrieval of the XML
     */
    private class GetXML extends AsyncTask<String, Void, List<Stock>>
    {
        @Override
        protected List<Stock> doInBackground(String... params) {
            List<Stock> stocks = null;
            // With no URL the task returns null, which stocksReceived reports as an Error.
            if (params.length >= 1) {

                String url = params[0];
                XMLParserHandler parser = new XMLParserHandler();

                InputStream is = null;
                try{
                    XMLRequest xmlRequest = new XMLRequest();
                    is = xmlRequest.getXmlFromUrl(url);
                    InputSource inputSource = new InputSource(is);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();
                    saxParser.parse(inputSource, parser);
                }
                catch(Exception e){
                    e.printStackTrace();
                    // Any failure while requesting or parsing returns null, which becomes an Error
                    // answer.
                    return stocks;
                }
                finally {
                    // Closing the response stream releases the connection, on every path.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {}
                }

                // Taken only after a parse that completed.
                stocks = parser.stocks;
            }
            return stocks;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected void onPostExecute(List<Stock> stocks) {
            stocksReceived(stocks);
        }
    }
}
