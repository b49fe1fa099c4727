/*
 * Turns the flat rows in entries into titled tables when setupEntries is called. A row with a
 * non-empty group starts a new group, and each following row goes to that group's addEntry. A
 * group's first row becomes its header, fixing the column names and which value positions are
 * kept. Later rows become items filtered the same way, and groups left without items are dropped.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;
import java.util.List;

public class CustodyExtract extends Answer {
	
	public class CustodyExtractGroup {
		
		public String name;
		public List<String> fieldNames;
		public List<List<String>> items;
		
		private List<Boolean> validValuesIndexes;
		
		/**
		 * Only the title is taken from the starting row; its reference, history and values are not
		 * stored.
		 */
		public CustodyExtractGroup(CustodyExtractEntry entry) {
			name = entry.group;
		}

		/**
		 * Fields must be non-null strings, and a row may hold no more values than the header.
		 * Otherwise validValuesIndexes.get throws IndexOutOfBoundsException. Example: header
		 * values ["Qty", "", "Price"] give flags [true, false, true], so a row ["10", "x", "5.2"]
		 * keeps ["10", "5.2"].
		 */
		public void addEntry(CustodyExtractEntry entry) {
			
			if (fieldNames == null) {
				fieldNames = new ArrayList<String>();
				validValuesIndexes = new ArrayList<Boolean>();
				if (entry.reference.length() > 0) { fieldNames.add(entry.reference); }
				if (entry.history.length() > 0) { fieldNames.add(entry.history); }
				for (String value : entry.values) {
					if (value.length() > 0) {
						fieldNames.add(value);
						validValuesIndexes.add(true);
					} else {
						validValuesIndexes.add(false);
					}
				}
			} else {
				if (items == null) {
					items = new ArrayList<List<String>>();
				}
				List<String> item = new ArrayList<String>();
				if (entry.reference.length() > 0) { item.add(entry.reference); }
				if (entry.history.length() > 0) { item.add(entry.history); }
				int index = 0;
				for (String value : entry.values) {
					if (validValuesIndexes.get(index)) {
						item.add(value);
					}
					index++;
				}
				items.add(item);
			}
		}
		
		public int numberOfItems() {
			return items == null ? 0 : items.size();
		}
	}
	
	public static class CustodyExtractEntry {
		public String group;
		public String reference;
		public String history;
		public List<String> values = new ArrayList<String>();
	}
	
	public String clientName;
	public String address;
	public String addressSecondLine;
	public String bank;
	public String agent;
	public String adviser;
	public String custodyRate;
	public List<CustodyExtractEntry> entries = new ArrayList<CustodyExtractEntry>();
	public List<CustodyExtractGroup> groups;
	
	public CustodyExtract(Result result, Command command) {
		super(Answer.Name.CustodyPositionExtract, result, command);
	}
	
	public void setupEntries() {
		
		List<CustodyExtractGroup> tempGroups = new ArrayList<CustodyExtractGroup>();
		
		if (this.entries != null) {
			CustodyExtractGroup group = null;
			for (CustodyExtractEntry entry : this.entries) {
				// Rows before the first titled row have no group yet and are skipped.
				if (entry.group.length() > 0) {
					group = new CustodyExtractGroup(entry);
					tempGroups.add(group);
				} else if (group != null) {
					group.addEntry(entry);
				}
			}
		}
		
		// groups is replaced on each call, so calling again rebuilds it from entries.
		this.groups = new ArrayList<CustodyExtract.CustodyExtractGroup>();
		for (CustodyExtractGroup group : tempGroups) {
			if (group.numberOfItems() > 0) {
				this.groups.add(group);
			}
		}
	}
}
