/*
 * Writes the declarations of a McDeclarations.Plan while marshalling: the root's on the document
 * element and each Choice's on that Choice. The listener notes which declarations belong to the
 * element being started; the writer from declaring() adds them right after the next start tag
 * reaches the underlying writer. The version comment is left to docx4j's own listener.
 */
package org.docx4j.jaxb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jakarta.xml.bind.Marshaller;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.docx4j.mce.AlternateContent;
import org.docx4j.utils.XMLStreamWriterWrapper;

public final class McPlanListener extends Marshaller.Listener {

	/** Declarations waiting for the next start tag, per plan. */
	private static final Map<McDeclarations.Plan, Map<String, String>> PENDING =
			Collections.synchronizedMap(new WeakHashMap<McDeclarations.Plan, Map<String, String>>());

	private final McDeclarations.Plan plan;
	private final Docx4jMarshallerListener versionComment;
	private boolean first = true;

	public McPlanListener(XMLStreamWriter xsw, boolean isNewPkg, boolean versionComment, McDeclarations.Plan plan) {
		this.plan = plan;
		this.versionComment = versionComment ? new Docx4jMarshallerListener(xsw, isNewPkg) : null;
		PENDING.put(plan, new LinkedHashMap<String, String>());
	}

	@Override
	public void beforeMarshal(Object source) {
		Map<String, String> pending = PENDING.get(plan);
		if (first) {
			first = false;
			if (versionComment != null) {
				versionComment.beforeMarshal(source);
			}
			pending.putAll(plan.onRoot());
		} else if (source instanceof AlternateContent.Choice) {
			Map<String, String> m = plan.onChoice((AlternateContent.Choice) source);
			if (m != null) {
				pending.putAll(m);
			}
		}
	}

	/** A writer over underlying that adds the plan's pending declarations after each start tag. */
	public static XMLStreamWriter declaring(final XMLStreamWriter underlying, final McDeclarations.Plan plan) {
		return (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
				new Class<?>[] { XMLStreamWriter.class }, (proxy, method, args) -> {
					Object r;
					try {
						r = method.invoke(underlying, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if (method.getName().equals("writeStartElement")) {
						Map<String, String> pending = PENDING.get(plan);
						if (pending != null && !pending.isEmpty()) {
							for (Map.Entry<String, String> e : pending.entrySet()) {
								underlying.writeNamespace(e.getKey(), e.getValue());
							}
							pending.clear();
						}
					}
					return r;
				});
	}

	/** Sends what the wrapper still holds to its underlying writer. */
	public static void flushQueue(XMLStreamWriterWrapper xsww) throws XMLStreamException {
		try {
			Method fq = XMLStreamWriterWrapper.class.getDeclaredMethod("fq");
			fq.setAccessible(true);
			fq.invoke(xsww);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof XMLStreamException) {
				throw (XMLStreamException) e.getCause();
			}
			throw new XMLStreamException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new XMLStreamException(e);
		}
	}
}
