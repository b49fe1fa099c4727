/*
 * Base reply for every service command: it records which command it answers, which kind of answer
 * it is, how it ended and, on failure, an error code and message. Every constructor ends in the
 * (Result, Command) one, which sets type Normal and errorCode "0". The static factories then turn
 * the answer into an error answer with name Error and type Invalid. Instances are Parcelable: six
 * fields are written in a fixed order, and the Parcel constructor reads them back in that same
 * order.
 */
package br.com.tornebex.mirae.services.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Parcelable {


	/**
	 * Codes the factories below put in errorCode; until one is set, errorCode holds "0".
	 */
	public static final String ERROR_CODE_NOT_LOGGED = "2001";
	public static final String ERROR_CODE_INSUFFICIENT_PARAMETERS = "2002";
	public static final String ERROR_CODE_SERVER_ERROR = "2003";
	public static final String ERROR_CODE_INVALID_PARAMETERS = "2004";
	
	public enum Type {
		Invalid,
		Normal,
		HTS,
		WTS
	}

	public enum Result {
		Success,
		Error,
		NotLogged,
		InsufficientParameters,
		UnknownError,
		InvalidCommandError,
		InvalidParametersError,
		ServerError,
	}
	
	public enum Name {
		Error,
		Login,
		Logoff,
		Accounts,
		StockQuote,
		StockListQuote,
		StockBestOffers,
		StockOffers,
		StockOffer,
		TradingPrice,
		PriceHistory,
		BalanceOrder,
		BalanceStatus,
		MyPosition,
		MyPositionEntry,
		Groups,
		Group,
		RemoveGroup,
		AddGroup,
		ChangeGroup,
		RankOfRise,
		RankOfFall,
		StockOrder,
		StockOrderResult,
		CustodyPositionExtract,
		CustodyPositionExtractStatus,
		InsvestmentsStatus,
		BrokerageNote,
		BrokerageNoteStatus,
		BrokerageNoteRealtime,
		News,
		NewsContent,
		UnregisterFromUpdates,
		GetStocks,
	}
	
	public Type type;
	public Name name;
	public Result result;
	public String errorMessage;
	public String errorCode;
	public Command command;
	
	/**
	 * Root of the constructor chain; name stays null unless the three-argument constructor or a
	 * caller sets it.
	 */
	public Answer(Result result, Command command) {
		type = Type.Normal;
		this.result = result;
		this.command = command;
		errorCode = "0";
	}
	
	public Answer(Name name, Result result, Command command) {
		this(result, command);
		this.name = name;
	}
	
	/**
	 * With no result given, the answer starts as UnknownError until the caller sets result.
	 */
	public Answer(Name name, Command command) {
		this(name, Result.UnknownError, command);
	}
	
	public Answer(Command command) {
		this(Result.UnknownError, command);
	}
	
	public static Answer unknownErrorAnswer(String errorMessage) {
		Answer answer = new Answer(Name.Error, Result.UnknownError, Command.Invalid);
		answer.errorCode = "2001";
		answer.type = Type.Invalid;
		answer.errorMessage = errorMessage;
		return answer;
	}
	
	public static Answer notLoggedAnswer(Command command) {
		Answer answer = new Answer(Name.Error, Result.NotLogged, command);
		answer.errorCode = ERROR_CODE_NOT_LOGGED;
		answer.type = Type.Invalid;
		return answer;
	}
	
	public static Answer wrongParameterListAnswer(Command command) {
		Answer answer = new Answer(Name.Error, Result.InsufficientParameters, command);
		answer.errorCode = ERROR_CODE_INSUFFICIENT_PARAMETERS;
		answer.type = Type.Invalid;
		return answer;
	}
	
	public static Answer serverErrorAnswer(Command command) {
		Answer answer = new Answer(Name.Error, Result.ServerError, command);
		answer.errorCode = ERROR_CODE_SERVER_ERROR;
		answer.type = Type.Invalid;
		return answer;
	}
	
	public static Answer invalidParameterAnswer(Command command, String message) {
		Answer answer = new Answer(Name.Error, Result.InvalidParametersError, command);
		answer.type = Type.Invalid;
		answer.errorCode = ERROR_CODE_INVALID_PARAMETERS;
		answer.errorMessage = message;
		return answer;
	}
	
	/**
	 * Same as the two-argument form, but the caller chooses the error code instead of 2004.
	 */
	public static Answer invalidParameterAnswer(Command command, String message, String errorCode) {
		Answer answer = new Answer(Name.Error, Result.InvalidParametersError, command);
		answer.type = Type.Invalid;
		answer.errorCode = errorCode;
		answer.errorMessage = message;
		return answer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null enum field is written as 0, so it reads back as the first constant: type Invalid,
		// name Error, result Success, command Invalid.
		out.writeInt(type == null ? 0 : type.ordinal());
		out.writeInt(name == null ? 0 : name.ordinal());
		out.writeInt(result == null ? 0 : result.ordinal());
		out.writeString(errorMessage);
		out.writeString(errorCode);
		out.writeInt(command == null ? 0 : command.ordinal());
	}

	/**
	 * Rebuilds a plain Answer from the six base fields; a subclass that parcels extra fields needs
	 * its own CREATOR.
	 */
	public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
		public Answer createFromParcel(Parcel in) {
			return new Answer(in);
		}

		public Answer[] newArray(int size) {
			return new Answer[size];
		}
	};

	/**
	 * Reads the fields in writeToParcel's order, and subclasses call it first; an ordinal outside
	 * an enum's range throws ArrayIndexOutOfBoundsException.
	 */
	protected Answer(Parcel in) {
		type = Type.values()[in.readInt()];
		name = Name.values()[in.readInt()];
		result = Result.values()[in.readInt()];
		errorMessage = in.readString();
		errorCode = in.readString();
		command = Command.values()[in.readInt()];
	}
}
