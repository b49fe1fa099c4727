/*
 * Part of the broker server stand-in: the stock-list service. An empty POST is answered with XML
 * holding one Name element per stock of the data file, codx = key and hnam = name.
 */
package broker;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StocksServlet extends HttpServlet {
    private final BrokerData data;

    StocksServlet(BrokerData data) {
        this.data = data;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/xml; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Stocks>\n");
        for (BrokerData.Stock stock : data.stocks)
            out.print("<Name codx=\"" + escape(stock.key) + "\" hnam=\"" + escape(stock.name) + "\"/>\n");
        out.print("</Stocks>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
