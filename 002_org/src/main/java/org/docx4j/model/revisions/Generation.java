/*
 * The listing epoch of a package. Changes listed from a package carry its current generation;
 * accepting or rejecting anything advances it, after which the earlier listings are stale.
 */
package org.docx4j.model.revisions;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

final class Generation {

	private static final Map<WordprocessingMLPackage, Generation> CURRENT =
			Collections.synchronizedMap(new WeakHashMap<WordprocessingMLPackage, Generation>());

	private final WeakReference<WordprocessingMLPackage> pkg;

	private Generation(WordprocessingMLPackage pkg) {
		this.pkg = new WeakReference<>(pkg);
	}

	/** The package's current generation. */
	static Generation of(WordprocessingMLPackage pkg) {
		return CURRENT.computeIfAbsent(pkg, Generation::new);
	}

	/** Whether no accept or reject happened on the package since this generation began. */
	boolean isCurrent() {
		return CURRENT.get(pkg.get()) == this;
	}

	/** Ends this generation: the package starts a new one. */
	void advance() {
		CURRENT.computeIfPresent(pkg.get(), (p, g) -> g == this ? new Generation(p) : g);
	}
}
