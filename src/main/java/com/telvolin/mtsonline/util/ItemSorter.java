package com.telvolin.mtsonline.util;

import com.telvolin.mtsonline.model.candidate.Candidate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Separators are Candidate entries with isPinyinMode() true, built from a single initial
 * character.
 */
public class ItemSorter implements Comparator {

	private List<Candidate> items;

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((Candidate) lhs, (Candidate) rhs);
	}

	/**
	 * Separators compare by their one-character initial and other entries by sort key. A separator
	 * "b" therefore precedes any longer key starting with "b".
	 */
	public int compareItems(Candidate lhs, Candidate rhs) {
		String lhsKey = lhs.isPinyinMode() ? String.valueOf(lhs.getInitial()) : lhs.getSortKey();
		String rhsKey = rhs.isPinyinMode() ? String.valueOf(rhs.getInitial()) : rhs.getSortKey();

		return lhsKey.compareTo(rhsKey);
	}

	/**
	 * This method removes the letter index separators from the list. They are re-added when addLetterIndex is
	 * called.
	 * 
	 * @param data
	 */
	void removeSeparators(List<Candidate> data) {
		// Iterates backwards so each removal does not shift indices not yet visited.
		for (int i = data.size() - 1; i >= 0; --i) {
			final Candidate temp = data.get(i);
			if (temp.isPinyinMode()) {
				data.remove(i);
			}
		}
	}

	public void setItems(List<Candidate> items) {
		removeSeparators(items);
		this.items = items;
	}

	/**
	 * This method would add separator to the item list
	 */
	public void addLetterIndex() {
		List<Character> marker = new ArrayList<Character>();
		// Adds one separator per distinct initial at the end of the list. The start index is fixed
		// beforehand, so added entries are not revisited, and sortItems must run afterwards to
		// place them.
		for (int i = items.size() - 1; i >= 0; --i) {
			final Candidate temp = items.get(i);
			if (temp.isPinyinMode()) {
				continue;
			}
			char curChar = temp.getInitial();
			if (marker.indexOf(curChar) == -1) {
				items.add(new Candidate(curChar));
				marker.add(items.get(i).getInitial());
			}

		}
		marker.clear();
	}

	public void sortItems() {
		try {
			List<Candidate> hashItems = new ArrayList<Candidate>();
			Candidate separator = null;

			// Entries with initial '#' are pulled out, then re-added after all others, behind the
			// '#' separator when that separator exists.
			for (int i = items.size() - 1; i >= 0; --i) {
				final Candidate temp = items.get(i);
				if (temp.isPinyinMode() && temp.getInitial() == '#') {
					separator = temp;
					items.remove(i);
				} else if (temp.getInitial() == '#') {
					hashItems.add(temp);
					items.remove(i);
				}
			}
			Collections.sort(items, this);
			Collections.sort(hashItems, this);
			if (separator != null) {
				items.add(separator);
			}
			items.addAll(hashItems);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	};
}
