/*
 * Reports a run's 3-D scene and shape properties as drawn flat instead of producing any CSS, and
 * copies both properties unchanged onto another RPr.
 */
package org.docx4j.model.properties.run;

import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.model.shapes.WordArtText;
import org.docx4j.wml.RPr;
import org.w3c.dom.Element;

/**
 * Text's three dimensional effect (scene and shape properties), drawn flat:
 * CSS has no depth to render it with, so it is only reported.
 */
public class TextThreeD extends AbstractRunProperty {

    public static final String CSS_NAME = "docx4j-3d";

    public TextThreeD(RPr rPr) {
        this.setObject( rPr);
    }

    @Override
    public String getCssName() {
        return CSS_NAME;
    }

    @Override
    public String getCssProperty() {
        RPr rPr = (RPr)this.getObject();
        // Because && binds tighter than ||, a report is made when shape properties exist and draw
        // something, or when WordArtText.lightsAlone holds for the scene and shape properties
        // together.
        if (rPr.getProps3D() != null
                && !WordArtText.drawsNothing(rPr.getProps3D())
                || WordArtText.lightsAlone(rPr.getScene3D(), rPr.getProps3D())) {
            TextEffectCss.report("3-D on body text, drawn flat");
        }
        // The value is always empty, so this property only ever produces a report.
        return "";
    }

    @Override
    public void setXslFO(Element e) {
    }

    @Override
    public void set(RPr rPr) {
        RPr src = (RPr)this.getObject();
        // The scene and the shape properties are copied together, so a target always receives them
        // as a pair.
        rPr.setScene3D(src.getScene3D());
        rPr.setProps3D(src.getProps3D());
    }

    @Override
    public void set(CTTextCharacterProperties rPr) {
    }

}
