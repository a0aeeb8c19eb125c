package org.docx4j.model.text;

/**
 * A field, reduced to the instruction and the cached result.
 *
 * <p>The instruction (w:instrText) describes what the field points at
 * (a REF to a bookmark, a PAGE number, a HYPERLINK target) and the result is what the
 * document last displayed.
 */
public final class TextField {

	private final String instr;

	private final String result;

	private final boolean updated;

	/**
	 * Constructs a field that has not been updated.
	 *
	 * @param instr the instruction
	 * @param result the cached result
	 */
	public TextField(final String instr, final String result) {
		// Delegates with updated set to false, so the cached result is reported as not refreshed.
		this(instr, result, false);
	}

	/**
	 * Constructs a field.
	 *
	 * @param instr the instruction, for example {@code REF _Ref123 \h}
	 * @param result the cached result
	 * @param updated whether the field result is updated
	 */
	public TextField(final String instr, final String result, final boolean updated) {
		this.instr = instr;
		this.result = result;
		this.updated = updated;
	}


	/**
	 * Returns the instruction.
	 *
	 * @return the instr
	 */
	public String getInstr() {
		return instr;
	}

	/**
	 * Returns the cached result.
	 *
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	public boolean isUpdated() {
		return updated;
	}

	@Override
	public String toString() {
		// The arrow marks the state: "=>" for an updated result and "->" for a cached one; for
		// example, a REF field not updated prints as field{REF _Ref123 \h -> text}.
		return "field{" + instr + (updated ? " => " : " -> ") + result + '}';
	}

}
