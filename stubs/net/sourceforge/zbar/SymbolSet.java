// Replacement for the barcode library's result set (ZBar names).
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	final List<Symbol> symbols = new ArrayList<Symbol>();

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
