package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * How a field is revealed in the text: included, unextractable, or as a list of options.
 *
 * <p>The {@link #INCLUDED} and {@link #UNEXTRACTABLE} forms are shared instances; an {@link Form#OPTIONS} form is
 * built from a non-empty list of options, and an empty list yields {@link #INCLUDED}.
 */
public final class Reveal
{
    /** The form a field's reveal takes. */
    public enum Form
    {
        /** The field's text is included. */
        INCLUDED,
        /** The field's text cannot be extracted. */
        UNEXTRACTABLE,
        /** The field is shown as a list of options. */
        OPTIONS,
    }

    static final Reveal INCLUDED = new Reveal(Form.INCLUDED, Collections.<String>emptyList());
    static final Reveal UNEXTRACTABLE = new Reveal(Form.UNEXTRACTABLE, Collections.<String>emptyList());

    private final Form form;
    private final List<String> options;

    private Reveal(Form form, List<String> options)
    {
        this.form = form;
        this.options = options;
    }

    static Reveal options(List<String> options)
    {
        // The list is copied, so later changes to the caller's list do not reach this reveal. An
        // empty list returns the shared INCLUDED, which then equals any other included reveal.
        return options.isEmpty() ? INCLUDED : new Reveal(Form.OPTIONS,
                Collections.unmodifiableList(new ArrayList<>(options)));
    }

    public Form getForm()
    {
        return form;
    }

    /** The options, when the form is {@link Form#OPTIONS}; otherwise empty. */
    public List<String> getOptions()
    {
        return options;
    }

    @Override
    public String toString()
    {
        switch (form)
        {
            case INCLUDED:
                return "included";
            case UNEXTRACTABLE:
                return "unextractable";
            default:
                // Reached only for OPTIONS, since the two shared forms return above.
                return "options: " + String.join("; ", options);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality compares form and options, so two option reveals with equal lists are equal
        // even when built apart.
        return o instanceof Reveal && ((Reveal) o).form == form && ((Reveal) o).options.equals(options);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(form, options);
    }
}
