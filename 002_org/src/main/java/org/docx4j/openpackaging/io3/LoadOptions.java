/*
 * Holds two optional load settings, each set through a chained method that returns this and each
 * null until set.
 */
package org.docx4j.openpackaging.io3;

import org.docx4j.jaxb.McLoadMode;

/**
 * Options for loading a package: the Markup Compatibility load mode and
 * the repair mode.
 */
public final class LoadOptions {

	private McLoadMode mcLoadMode;
	private RepairMode repairMode;

	public LoadOptions mcLoadMode(McLoadMode mode) {
		this.mcLoadMode = mode;
		return this;
	}

	public LoadOptions repairMode(RepairMode mode) {
		this.repairMode = mode;
		return this;
	}

	public McLoadMode getMcLoadMode() {
		return mcLoadMode;
	}

	public RepairMode getRepairMode() {
		return repairMode;
	}

	/** Explicit value, else the property's, else {@link RepairMode#NONE}. */
	public RepairMode effectiveRepairMode() {
		// A null repair mode defers to RepairMode.fromProperty, which reads the property on every
		// call and gives NONE when it is unset or unrecognised.
		return repairMode != null ? repairMode: RepairMode.fromProperty();
	}
}
