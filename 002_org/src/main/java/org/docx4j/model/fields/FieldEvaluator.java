/*
 * Evaluates one kind of field from its parsed instruction.
 */
package org.docx4j.model.fields;

public interface FieldEvaluator {

	/**
	 * @return the field's result text, or null when it has no value
	 */
	String evaluate(FieldInstruction instruction, FieldContext context) throws Exception;

	/**
	 * Whether the result is final as it stands: true means no {@code \*}, {@code \#} or
	 * {@code \@} switch is applied on top of it.
	 */
	default boolean formatsItself() {
		return false;
	}
}
