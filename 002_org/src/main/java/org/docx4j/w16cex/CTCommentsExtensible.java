/*
 * w16cex:commentsExtensible, the root of the comments extensible part: one row per comment.
 */
package org.docx4j.w16cex;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CT_CommentsExtensible", propOrder = { "commentExtensible" })
@XmlRootElement(name = "commentsExtensible")
public class CTCommentsExtensible {

	// No @XmlElement here, so each row binds to a commentExtensible child in the w16cex namespace,
	// kept in document order.
	protected List<CTCommentExtensible> commentExtensible;

	// The mc:Ignorable value is held as a raw string, so the prefix list read from the part is
	// written back as read unless it is set.
	@XmlAttribute(name = "Ignorable", namespace = "http://schemas.openxmlformats.org/markup-compatibility/2006")
	protected String ignorable;

	// Made on first call and returned live, never null: rows added to or removed from this list
	// are what a marshal writes.
	public List<CTCommentExtensible> getCommentExtensible() {
		if (commentExtensible == null) {
			commentExtensible = new ArrayList<CTCommentExtensible>();
		}
		return commentExtensible;
	}

	public String getIgnorable() {
		return ignorable;
	}

	public void setIgnorable(String value) {
		this.ignorable = value;
	}
}
