/*
 * Carries one brokerage note as a Parcelable answer: note and client details as strings, a list of
 * Trade rows, and the note's buy, sell, fee, tax and net totals as BigDecimal. writeToParcel first
 * writes Answer's fields through super, then this class's strings, the trade list and the amounts.
 * The private Parcel constructor reads them back in that same order after super(in). Amounts
 * travel as doubles, and each Trade parcels itself the same way. A round trip therefore needs
 * matching write and read order and non-null amounts.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BrokerageNoteRealtimeAnswer extends Answer implements Parcelable {

	/**
	 * One trade line of the note; it parcels its two enums by ordinal and its amount as a double.
	 */
	public static class Trade implements Parcelable {
		
		/**
		 * Market categories, each keyed by a numeric string code.
		 */
		public static enum MarketType {
			PayDown("1"),
			Options("2"),
			Index("3"),
			Commodities("4"),
			Currency("5"),
			Term("6"),
			Future("7"),
			Auction("8"),
			Bonus("9"),
			Fractional("10"),
			ExercOptions("11"),
			;
			
			/**
			 * Code matched by fromString; the parcel carries the ordinal instead, so Fractional
			 * travels as 9 while its code is "10".
			 */
			private String code;
			
			private MarketType(String code) {
				this.code = code;
			}
			
			/**
			 * Linear, case-insensitive search over the codes: "10" gives Fractional, while an
			 * unknown code such as "12", or null, gives null.
			 */
			public static MarketType fromString(String code) {
				for (MarketType type : MarketType.values()) {
					if (type.code.equalsIgnoreCase(code)) {
						return type;
					}
				}
				return null;
			}
		}
		
		public String trading;
		public OfferType offerType;
		public MarketType marketType;
		public String specification;
		public String remark;
		public String quantity;
		public String priceOrAdjust;
		public BigDecimal valueOrAdjust;
		
		public Trade(String trading, OfferType offerType, MarketType marketType, String specification, String remark, String quantity, String priceOrAdjust, BigDecimal valueOrAdjust) {
			this.trading = trading;
			this.offerType = offerType;
			this.marketType = marketType;
			this.specification = specification;
			this.remark = remark;
			this.quantity = quantity;
			this.priceOrAdjust = priceOrAdjust;
			this.valueOrAdjust = valueOrAdjust;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * offerType, marketType and valueOrAdjust must be non-null here, or the ordinal and
		 * doubleValue calls throw NullPointerException.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(trading);
			out.writeInt(offerType.ordinal());
			out.writeInt(marketType.ordinal());
			out.writeString(specification);
			out.writeString(remark);
			out.writeString(quantity);
			out.writeString(priceOrAdjust);
			// This travels as a double, read back with BigDecimal.valueOf, so 0.1 comes back as 0.1.
			out.writeDouble(valueOrAdjust.doubleValue());
		}

		public static final Parcelable.Creator<Trade> CREATOR = new Parcelable.Creator<Trade>() {
			public Trade createFromParcel(Parcel in) {
				return new Trade(in);
			}

			public Trade[] newArray(int size) {
				return new Trade[size];
			}
		};
		
		/**
		 * Java evaluates the arguments left to right, which keeps these reads in the same order as
		 * the writes.
		 */
		private Trade(Parcel in) {
			this(in.readString(),
					OfferType.values()[in.readInt()],
					MarketType.values()[in.readInt()],
					in.readString(),
					in.readString(),
					in.readString(),
					in.readString(),
					BigDecimal.valueOf(in.readDouble()));
		}
	}

	/**
	 * Defaults the name to BrokerageNoteRealtime.
	 */
	public BrokerageNoteRealtimeAnswer(Result result, Command command) {
		this(Answer.Name.BrokerageNoteRealtime, result, command);
	}
	
	/**
	 * Starts trades as an empty list, so rows can be added before anything else is set.
	 */
	public BrokerageNoteRealtimeAnswer(Name name, Result result, Command command) {
		super(name, result, command);
		trades = new ArrayList<Trade>();
	}
	
	/**
	 * Note header and client fields are strings that may stay null, since writeString accepts
	 * null.
	 */
	public String noteNumber;
	public String tradingDate;
	public String clientCode;
	public String clientName;
	public String clientAddress;
	public String clientAddressComplement;
	public String clientCPFOrSimilar;
	public String clientAdviser;
	public String clientBankName;
	public String clientBankAgency;
	public String clientBankAccount;
	
	public String v893;
	public String omsg;
	public String message;
	
	/**
	 * Rows of the note; writeTypedList parcels each element through Trade.writeToParcel.
	 */
	public List<Trade> trades;
	
	public BigDecimal cashBuy;
	public BigDecimal optionsBuy;
	public BigDecimal totalBuy;
	
	public BigDecimal cashSell;
	public BigDecimal optionsSell;
	public BigDecimal totalSell;
	
	public BigDecimal totalOperations;
	
	public String IRRFDayTrade;
	public BigDecimal projectionInReais;
		
	public BigDecimal totalLiquid;
	public BigDecimal liquidationTax;
	public BigDecimal registerTax;
	public BigDecimal totalCBLC;
	public BigDecimal termOptionsTax;
	public BigDecimal ANATax;
	public BigDecimal feeTax;
	public BigDecimal totalBovespa;
	
	public BigDecimal brokerage;
	public BigDecimal ISSTax;
	public BigDecimal IRRFWithoutOperations;
	public BigDecimal IRRFWithoutOperationsReais;
	public BigDecimal brokerageOthers;
	public BigDecimal totalBroker;
	
	public String totalLiquidDate;
	public BigDecimal totalLiquidReais;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Answer's fields go first because the Parcel constructor starts with super(in).
		super.writeToParcel(out, flags);
		out.writeString(noteNumber);
		out.writeString(tradingDate);
		out.writeString(clientCode);
		out.writeString(clientName);
		out.writeString(clientAddress);
		out.writeString(clientAddressComplement);
		out.writeString(clientCPFOrSimilar);
		out.writeString(clientAdviser);
		out.writeString(clientBankName);
		out.writeString(clientBankAgency);
		out.writeString(clientBankAccount);
		out.writeString(v893);
		out.writeString(omsg);
		out.writeString(message);
		out.writeTypedList(trades);
		// Every BigDecimal amount must be set before parceling; a null one throws
		// NullPointerException at its doubleValue call, with the parcel already partly written.
		out.writeDouble(cashBuy.doubleValue());
		out.writeDouble(optionsBuy.doubleValue());
		out.writeDouble(totalBuy.doubleValue());
		out.writeDouble(cashSell.doubleValue());
		out.writeDouble(optionsSell.doubleValue());
		out.writeDouble(totalSell.doubleValue());
		out.writeDouble(totalOperations.doubleValue());
		// IRRFDayTrade is a string placed between the amounts, so the reader uses readString at
		// the same position.
		out.writeString(IRRFDayTrade);
		out.writeDouble(projectionInReais.doubleValue());	
		out.writeDouble(totalLiquid.doubleValue());
		out.writeDouble(liquidationTax.doubleValue());
		out.writeDouble(registerTax.doubleValue());
		out.writeDouble(totalCBLC.doubleValue());
		out.writeDouble(termOptionsTax.doubleValue());
		out.writeDouble(ANATax.doubleValue());
		out.writeDouble(feeTax.doubleValue());
		out.writeDouble(totalBovespa.doubleValue());
		out.writeDouble(brokerage.doubleValue());
		out.writeDouble(ISSTax.doubleValue());
		out.writeDouble(IRRFWithoutOperations.doubleValue());
		out.writeDouble(IRRFWithoutOperationsReais.doubleValue());
		out.writeDouble(brokerageOthers.doubleValue());
		out.writeDouble(totalBroker.doubleValue());
		out.writeString(totalLiquidDate);
		out.writeDouble(totalLiquidReais.doubleValue());
	}
	
	/**
	 * Mirrors writeToParcel field for field, after the Answer fields. A field added to one must go
	 * in at the same position in the other. Amounts are read back with BigDecimal.valueOf, so 0.1
	 * comes back as 0.1.
	 */
	private BrokerageNoteRealtimeAnswer(Parcel in) {
		super(in);
		noteNumber = in.readString();
		tradingDate = in.readString();
		clientCode = in.readString();
		clientName = in.readString();
		clientAddress = in.readString();
		clientAddressComplement = in.readString();
		clientCPFOrSimilar = in.readString();
		clientAdviser = in.readString();
		clientBankName = in.readString();
		clientBankAgency = in.readString();
		clientBankAccount = in.readString();
		v893 = in.readString();
		omsg = in.readString();
		message = in.readString();
		// readTypedList fills the list it is given, and this path skips the constructor that
		// creates trades, so a fresh list is needed first.
		trades = new ArrayList<Trade>();
		in.readTypedList(trades, Trade.CREATOR);
		cashBuy = BigDecimal.valueOf(in.readDouble());
		optionsBuy = BigDecimal.valueOf(in.readDouble());
		totalBuy = BigDecimal.valueOf(in.readDouble());
		cashSell = BigDecimal.valueOf(in.readDouble());
		optionsSell = BigDecimal.valueOf(in.readDouble());
		totalSell = BigDecimal.valueOf(in.readDouble());
		totalOperations = BigDecimal.valueOf(in.readDouble());
		IRRFDayTrade = in.readString();
		projectionInReais = BigDecimal.valueOf(in.readDouble());		
		totalLiquid = BigDecimal.valueOf(in.readDouble());
		liquidationTax = BigDecimal.valueOf(in.readDouble());
		registerTax = BigDecimal.valueOf(in.readDouble());
		totalCBLC = BigDecimal.valueOf(in.readDouble());
		termOptionsTax = BigDecimal.valueOf(in.readDouble());
		ANATax = BigDecimal.valueOf(in.readDouble());
		feeTax = BigDecimal.valueOf(in.readDouble());
		totalBovespa = BigDecimal.valueOf(in.readDouble());
		brokerage = BigDecimal.valueOf(in.readDouble());
		ISSTax = BigDecimal.valueOf(in.readDouble());
		IRRFWithoutOperations = BigDecimal.valueOf(in.readDouble());
		IRRFWithoutOperationsReais = BigDecimal.valueOf(in.readDouble());
		brokerageOthers = BigDecimal.valueOf(in.readDouble());
		totalBroker = BigDecimal.valueOf(in.readDouble());
		totalLiquidDate = in.readString();
		totalLiquidReais = BigDecimal.valueOf(in.readDouble());
	}

	/**
	 * Rebuilds this subclass with all its fields, where Answer.CREATOR would read only the base
	 * ones.
	 */
	public static final Parcelable.Creator<BrokerageNoteRealtimeAnswer> CREATOR = new Parcelable.Creator<BrokerageNoteRealtimeAnswer>() {
		public BrokerageNoteRealtimeAnswer createFromParcel(Parcel in) {
			return new BrokerageNoteRealtimeAnswer(in);
		}

		public BrokerageNoteRealtimeAnswer[] newArray(int size) {
			return new BrokerageNoteRealtimeAnswer[size];
		}
	};
}
