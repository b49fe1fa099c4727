/*
 * Lists the commands the service accepts. Each constant holds a string resource id for its display
 * text and the answer names it is expected to generate. fromString maps incoming text to a
 * constant, falling back to Invalid. Two switch methods mark which commands produce real-time
 * updates and which produce more than one answer.
 */
package br.com.tornebex.mirae.services.models;

import br.com.tornebex.mirae.R;

public enum Command {
	/**
	 * Constants given no answer names get an empty array from the varargs, not null.
	 */
	Invalid(R.string.command_invalid),
	RealTimeUpdate(R.string.command_real_time_update),
	
	Login(R.string.command_login),
	GetAccounts(R.string.command_get_accounts),		
	GetStockQuote(R.string.command_get_stock_quote, Answer.Name.StockQuote),
	GetStockListQuote(R.string.command_get_stock_list_quote, Answer.Name.StockListQuote),
	Logoff(R.string.command_logoff, Answer.Name.Logoff),
	GetGroups(R.string.command_get_groups, Answer.Name.Groups),
	GetGroup(R.string.command_get_group, Answer.Name.Group),
	RemoveGroup(R.string.command_remove_group, Answer.Name.RemoveGroup),
	AddGroup(R.string.command_add_group, Answer.Name.AddGroup),
	ChangeGroup(R.string.command_change_group, Answer.Name.ChangeGroup),
	GetRankOfRise(R.string.command_get_rank_of_rise, Answer.Name.RankOfRise),
	GetRankOfFall(R.string.command_get_rank_of_fall, Answer.Name.RankOfFall),
	/**
	 * Lists two answer names, StockBestOffers then StockQuote; it is the one constant with more
	 * than one, which matches generatesMultipleWtsAnswers.
	 */
	GetStockBestOffers(R.string.command_get_stock_best_offers, Answer.Name.StockBestOffers, Answer.Name.StockQuote),
	GetStockOffers(R.string.command_get_stock_offers, Answer.Name.StockOffers),
	GetTradingPrice(R.string.command_get_trading_price, Answer.Name.TradingPrice),
	GetPriceHistory(R.string.command_get_price_history, Answer.Name.PriceHistory),		
	GetBalance(R.string.command_get_balance, Answer.Name.BalanceOrder),
	GetMyPosition(R.string.command_get_my_position, Answer.Name.MyPosition),
	GetNews(R.string.command_get_news, Answer.Name.News),
	GetNewsContent(R.string.command_get_news_content, Answer.Name.NewsContent),
	CreateBuyOrder(R.string.command_create_buy_order, Answer.Name.StockOrder),
	CreateSellOrder(R.string.command_create_sell_order, Answer.Name.StockOrder),
	CreateBuyStopOrder(R.string.command_create_buy_stop_order, Answer.Name.StockOrder),
	CreateSellStopOrder(R.string.command_create_sell_stop_order, Answer.Name.StockOrder),
	EditOrder(R.string.command_edit_order, Answer.Name.StockOrder),
	CancelOrder(R.string.command_cancel_order, Answer.Name.StockOrder),
	GetMyOrders(R.string.command_get_my_orders, Answer.Name.StockOrder),	
	GetCustodyPositionExtract(R.string.command_get_custody_position_extract,Answer.Name.CustodyPositionExtract),
	GetBrokerageNote(R.string.command_get_brokerage_note,Answer.Name.BrokerageNote),
	GetInvestmentsStatus(R.string.command_get_investments_status,Answer.Name.InsvestmentsStatus),
	UnregisterFromUpdates(R.string.command_unregister_from_updates, Answer.Name.UnregisterFromUpdates),	
	;
	
	int translatedStringId;
	/**
	 * Answer names this command produces; the array is empty for Invalid, RealTimeUpdate, Login
	 * and GetAccounts.
	 */
	Answer.Name[] generatedWtsAnswers;
	
	private Command(int translatedStringResource, Answer.Name... generatedAnswers) {
		this.translatedStringId = translatedStringResource;
		this.generatedWtsAnswers = generatedAnswers;
	}
	
	/**
	 * Matches the constant name case-insensitively, so "getaccounts" gives GetAccounts; unknown
	 * text or null gives Invalid, never null.
	 */
	public static Command fromString(String command) {
		for (Command commandEnum : Command.values()) {
			if (commandEnum.name().equalsIgnoreCase(command)) {
				return commandEnum;
			}
		}
		return Invalid;
	}
	
	public int getTranstaledStringId() {
		return this.translatedStringId;
	}
	
	/**
	 * Returns the constant's own array, not a copy, so a caller that changes it changes it for
	 * every later caller.
	 */
	public Answer.Name[] getGeneratedWtsAnswers() {
		return this.generatedWtsAnswers;
	}
	
	/**
	 * True for the nine quote, offer, price, balance, position and news queries; false for every
	 * other constant, including orders and group edits.
	 */
	public boolean generatesRealTimeUpdates() {
		
		boolean generatesUpdates;
		
		switch (this) {
			case GetStockQuote:
			case GetStockListQuote:
			case GetStockBestOffers:
			case GetStockOffers:
			case GetTradingPrice:
			case GetPriceHistory:				
			case GetBalance:
			case GetMyPosition:
			case GetNews:
				generatesUpdates = true;
				break;
			default:
				generatesUpdates = false;
				break;
		}
		
		return generatesUpdates;
	}
	
	/**
	 * True only for GetStockBestOffers, the one constant whose array holds two names.
	 */
	public boolean generatesMultipleWtsAnswers() {
		
		boolean generatesMultipleAnswers;
		
		switch (this) {
			case GetStockBestOffers:
				generatesMultipleAnswers = true;
				break;
			default:
				generatesMultipleAnswers = false;
				break;
		}
		
		return generatesMultipleAnswers;
	}
}
