/*
 * Exposes a machine's item handlers, each with an index and label.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import java.util.List;

import net.neoforged.neoforge.items.IItemHandler;

public interface NamedItemEndpoints {
	record Entry(int index, String label, IItemHandler items) {}

	List<Entry> namedItems();
}
