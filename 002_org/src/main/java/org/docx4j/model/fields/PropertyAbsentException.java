/*
 * Exception carrying, alongside its message, the text to display in place of a field result whose
 * property is absent; getResult returns that text unchanged.
 */
package org.docx4j.model.fields;

public class PropertyAbsentException extends FieldValueException
{

	private final String result;

	/**
	 * @param message Exception message
	 * @param result  value that is displayed instead of the result for the
	 *                absent property.
	 * 
	 */
	public PropertyAbsentException(String message,
			String result) {
		super(message);
		this.result = result;
	}

	/**
	 * Get the value which should be displayed as the result
	 * 
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

}
