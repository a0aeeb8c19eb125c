/*
 * docx4j's TraversalUtil with a choice of which mc:AlternateContent branches to enter: ALL walks
 * every Choice and the Fallback, READ only the branch a reader picks (McSelection).
 */
package org.docx4j.jaxb;

import java.util.List;

import jakarta.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;

public final class McTraversal {

	private McTraversal() {
	}

	/** The children of o as TraversalUtil gives them, with mc branches entered per mode. */
	public static List<Object> getChildrenImpl(Object o, McMode mode) {
		Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
		if (v instanceof AlternateContent) {
			return McSelection.branches((AlternateContent) v, mode);
		}
		if (v instanceof AlternateContent.Choice || v instanceof AlternateContent.Fallback) {
			return McSelection.contentOf(v);
		}
		return TraversalUtil.getChildrenImpl(o);
	}

	/** Walks o with the callback's apply and shouldTraverse, children per mode. */
	public static void traverse(Object o, final TraversalUtil.Callback cb, final McMode mode) {
		new TraversalUtil(o, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object child) {
				return cb.apply(child);
			}

			@Override
			public boolean shouldTraverse(Object child) {
				return cb.shouldTraverse(child);
			}

			@Override
			public List<Object> getChildren(Object child) {
				return getChildrenImpl(child, mode);
			}
		});
	}

	/** TraversalUtil.visit(pkg, bodyOnly, visitor) with children per mode. */
	@SuppressWarnings("rawtypes")
	public static void visit(WordprocessingMLPackage pkg, boolean bodyOnly, TraversalUtilVisitor visitor,
			final McMode mode) {
		TraversalUtil.visit(pkg, bodyOnly, new SingleTraversalUtilVisitorCallback(visitor) {
			@Override
			public List<Object> getChildren(Object child) {
				return getChildrenImpl(child, mode);
			}
		});
	}
}
