package org.docx4j.model.listnumbering;

import java.util.IdentityHashMap;
import java.util.Map;

import org.docx4j.openpackaging.parts.Part;

/**
 * The list counters of one extraction, one {@link NumberingState} per story: the main story,
 * and each header, footer, notes or comments part on its own, so a header's lists never advance
 * the body's.
 */
public final class NumberingStates {

	private final NumberingState main = new NumberingState();
	private final Map<Part, NumberingState> parts = new IdentityHashMap<>();

	/** The counters of the main story. */
	public NumberingState main() {
		return main;
	}

	/** The counters of the story held by the part. */
	public NumberingState forPart(Part part) {
		return parts.computeIfAbsent(part, p -> new NumberingState());
	}
}
