/*
 * The budgets and records of one inspection run, shared by every package the run walks: the
 * findings in the order they are placed, the skipped entries (capped at Inspect.MAX_SKIPPED, the
 * rest only counted) and the undecided ones, the packages being walked, and the nested packages
 * and chunks the walk opened. Breaching the findings, elements or total-bytes budget throws Stop;
 * a single payload over its budget throws PayloadLimit, which the walk turns into a skip.
 */
package org.docx4j.model.text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * One inspection's budgets and what it recorded.
 */
final class InspectRun {

	/** Ends the walk: a budget of the whole run was breached; the reason names it. */
	static final class Stop extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final String reason;

		Stop(String reason) {
			super(reason, null, false, false);
			this.reason = reason;
		}
	}

	/** One payload went over its own budget; only that payload is skipped. */
	static final class PayloadLimit extends Exception {

		private static final long serialVersionUID = 1L;

		PayloadLimit() {
			super(Inspection.LIMIT_PAYLOAD_BYTES, null, false, false);
		}
	}

	/** The bytes of one payload, counted against its own budget and the run's total. */
	final class Payload {

		private long bytes;

		void add(long n) throws PayloadLimit {
			bytes += n;
			if (bytes > maxPayloadBytes) {
				throw new PayloadLimit();
			}
			charge(n);
		}
	}

	private final int maxFindings;
	private final long maxPayloadBytes;
	final long maxTotalBytes;
	private final long maxElements;

	final List<Inspection.Entry> skipped = new ArrayList<>();
	int skippedBeyond;
	final List<Inspection.Entry> undecided = new ArrayList<>();
	/** The packages being walked, the innermost last. */
	final Deque<InspectPackage> walking = new ArrayDeque<>();
	/** The findings in their final order. */
	final List<InspectWalk.Found> found = new ArrayList<>();
	/** Nested packages opened, by the part that holds them. */
	final Map<Part, OpcPackage> loaded = new IdentityHashMap<>();
	/** The scratch packages HTML chunks were read into, by chunk part. */
	final Map<Part, WordprocessingMLPackage> chunks = new IdentityHashMap<>();
	long totalBytes;

	/** Findings reported early and not placed yet, in the order reported. */
	private final Set<InspectWalk.Found> pending = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<InspectWalk.Found> pendingOrder = new ArrayList<>();
	private long elements;

	InspectRun(int maxFindings, long maxPayloadBytes, long maxTotalBytes, long maxElements) {
		this.maxFindings = maxFindings;
		this.maxPayloadBytes = maxPayloadBytes;
		this.maxTotalBytes = maxTotalBytes;
		this.maxElements = maxElements;
	}

	void skip(String reason, String location) {
		if (skipped.size() < Inspect.MAX_SKIPPED) {
			skipped.add(new Inspection.Entry(reason, location));
		} else {
			skippedBeyond++;
		}
	}

	void undecided(String reason, String location) {
		undecided.add(new Inspection.Entry(reason, location));
	}

	/** The walk ended on a budget: recorded as a skip of the package being walked. */
	void stopped(String reason) {
		InspectPackage p = walking.peekLast();
		skip(reason, p == null ? "||" : p.location(p.main() == null ? "" : p.main(), null));
	}

	/** Elements of a decoded part, counted against the elements budget. */
	void elements(long n) {
		elements += n;
		if (elements > maxElements) {
			throw new Stop(Inspection.LIMIT_ELEMENTS);
		}
	}

	void add(InspectWalk.Found f) {
		reserve();
		found.add(f);
	}

	/** Reserves the finding's place in the budget now; it joins the findings when placed. */
	void addEarly(InspectWalk.Found f) {
		reserve();
		if (pending.add(f)) {
			pendingOrder.add(f);
		}
	}

	/** An early finding joins the findings here; placing it again does nothing. */
	void place(InspectWalk.Found f) {
		if (pending.remove(f)) {
			found.add(f);
		}
	}

	/** Early findings never placed join the findings at the end, in the order reported. */
	void placeRest() {
		for (InspectWalk.Found f : pendingOrder) {
			if (pending.remove(f)) {
				found.add(f);
			}
		}
		pendingOrder.clear();
	}

	void charge(long n) {
		totalBytes += n;
		if (totalBytes > maxTotalBytes) {
			throw new Stop(Inspection.LIMIT_TOTAL_BYTES);
		}
	}

	/** A fresh counter for one payload. */
	Payload payload() {
		return new Payload();
	}

	private void reserve() {
		if (found.size() + pending.size() >= maxFindings) {
			throw new Stop(Inspection.LIMIT_FINDINGS);
		}
	}
}
