/*
 * Stand-in renderer, not a real SmartArt layout: it lays out no diagram and writes no drawing
 * cache; it only answers why.
 */
package stubs.orgrenderers;

import org.docx4j.model.diagram.DiagramCacheWriter;
import org.docx4j.model.diagram.DiagramRef;

public class StandInDiagramCacheWriter implements DiagramCacheWriter {

	@Override
	public String write(DiagramRef ref, boolean anyLayout, boolean replacePresentation) {
		return "the stand-in DiagramCacheWriter lays out no diagrams";
	}
}
