package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Renders a {@link TextResult} as plain text.
 *
 * <p>Track-changes become {@code {++ }} and {@code {-- }} spans; comments become {@code {>> <<}} spans,
 * each followed by its replies; a note reference or mark becomes {@code [n]}; a page marker
 * {@code [page N]}. Tables may be written as a grid, as tab-separated rows, or in listed form.
 */
public final class PlainText
{
    public static final int INDENT_SPACES = 4;

    /** The note that opens a table written in listed form. */
    public static final String LISTED_FORMAT_NOTE = "[table: listed format]";

    private PlainText() { }

    /**
     * Render a {@link TextResult} as plain string
     */
    public static String of(TextResult result)
    {
        StringBuilder sb = new StringBuilder();
        Writer w = new Writer(result, sb);

        if (result.options().isMetadata())
            w.metadata(result.metadata());
        for (TextBlock b : result.blocks())
        {
            w.top(b);
            sb.append('\n');
        }

        return sb.toString();
    }

    private final static class Writer
    {
        final  TextResult result;
        final TextOptions options;
        StringBuilder sb;

        Writer(TextResult result, StringBuilder sb)
        {
            this.result = result;
            this.options = result.options();
            this.sb = sb;
        }

        void metadata(Map<String,Object> metadata)
        {
            group("core properties", metadata.get("core"));
            group("application properties", metadata.get("app"));
            group("custom properties", metadata.get("custom"));
        }

        private void group(String label, Object properties)
        {
            if (!(properties instanceof Map) || ((Map<?,?>) properties ).isEmpty())
                return;
            sb.append('[').append(label).append(": ");
            boolean first = true;
            for (Map.Entry<?,?> e : ((Map<?,?>) properties ).entrySet())
            {
                if (!first)
                    sb.append("; ");
                first = false;
                sb.append(e.getKey()).append(": ").append(e.getValue());
            }
            sb.append("]\n");
        }

        void top(TextBlock block)
        {
            if (block.getKind() == TextBlock.Kind.PARAGRAPH && options.getLayout() == TextOptions.Layout.INDENT)
                indent(block);
            block(block);
        }

        private void indent(TextBlock block)
        {
            // One indent step per 720 twips (half an inch) of left plus first-line indent, less the hanging indent.
            int twips = value(block.getIndentLeft()) + value(block.getIndentFirstLine()) - value(block.getIndentHanging());
            // Rounds to the nearest half inch. For example, 1440 left plus 0 first-line less 360
            // hanging is 1080 twips, which is 1.5 steps, rounds to 2, and gives 8 spaces. A net
            // indent that rounds to zero or below writes no spaces, because the loop never runs.
            long stops = Math.round(twips / 720.0);
            for (long i = 0; i < stops * INDENT_SPACES; i++)
                sb.append(' ');
        }

        private static int value(Integer i)
        {
            return i == null ? 0 : i;
        }

        void block(TextBlock block)
        {
            switch (block.getKind())
            {
                case TABLE:
                    table(block);
                    break;
                case CHART:
                    chart(block);
                    break;
                default:
                    paragraph(block);
                    break;
            }
        }

        /**
         * A chart is written as its note, then its title, then its header row and data rows, each row
         * tab-separated on a line of its own.
         */
        private void chart(TextBlock block)
        {
            boolean any = false;
            if (block.getChart() != null)
            {
                sb.append(block.getChart().getNote());
                any = true;
            }
            if (block.getChartTitle() != null && !block.getChartTitle().isEmpty())
            {
                if (any)
                    sb.append('\n');
                sb.append(block.getChartTitle());
                any = true;
            }
            List<List<String>> lines = new ArrayList<>();
            if (!block.getChartHeader().isEmpty())
                lines.add(block.getChartHeader());
            lines.addAll(block.getChartRows());
            for (List<String> line : lines)
            {
                if (any)
                    sb.append('\n');
                sb.append(String.join("\t", line));
                any = true;
            }
        }

        private void paragraph(TextBlock block)
        {
            if (block.getListLabel() != null)
                sb.append(block.getListLabel());

            List<TextRun> runs = block.getRuns();
            // Consecutive runs that share a revision marker are written inside one marker.
            int i = 0;
            while (i < runs.size())
            {
                TextRevision revision = runs.get(i).getRevision();
                int j = i;
                // j starts at i and a revision always shares a marker with itself, null included.
                // So each pass takes at least one run and the outer loop always advances.
                while (j < runs.size() && sameMarker(revision, runs.get(j).getRevision()))
                    j++;
                if (revision != null)
                {
                    sb.append(revision.getType() == TextRevision.Type.INSERTION ? "{++" : "{--");
                    detail(revision.getAuthor(), revision.getDate());
                }
                for (int k = i; k < j; k++)
                    run(runs.get(k));
                if (revision != null)
                    sb.append(revision.getType() == TextRevision.Type.INSERTION ? "++}" : "--}");
                i = j;
            }
        }

        private boolean sameMarker(TextRevision a, TextRevision b)
        {
            if (a == null || b == null)
                return a == b; // a marker and its absence never share one, even at the default detail
            if (a.getType() != b.getType())
                return false;
            // The detail that is asked for decides what a marker shares. Without author detail, consecutive runs under markers of the
            // same type are one span. Where the detail is shown, the markers must agree about what they show before they may share a span.
            switch (options.getMarkupDetail())
            {
                case AUTHOR:
                    return Objects.equals(a.getAuthor(), b.getAuthor());
                case AUTHOR_DATE:
                    return Objects.equals(a.getAuthor(), b.getAuthor()) && Objects.equals(a.getDate(), b.getDate());
                default:
                    return true;
            }
        }

        private void detail(String author, String date)
        {
            switch (options.getMarkupDetail())
            {
                case AUTHOR:
                    sb.append(author == null ? "" : author).append(": ");
                    break;
                case AUTHOR_DATE:
                    sb.append(author == null ? "" : author)
                            .append(date == null ? "" : ", " + date).append(": ");
                    break;
                default:
                    break;
            }
        }

        void run(TextRun run)
        {
            switch (run.getKind())
            {
                case TEXT:
                    sb.append(CaseMapping.written(run, options));
                    break;
                case FIELD_CODE:
                case LIST_LABEL:
                    sb.append(run.getText());
                    break;
                case NOTE_REFERENCE: // references are a kind of note, so both flags must be on
                    if (options.isNoteReferences() && options.isNotes() && run.getNoteNumber() > 0)
                        sb.append('[').append(run.getNoteNumber()).append(']');
                    break;
                case NOTE_MARK:
                    if (run.getNoteNumber() > 0)
                        sb.append('[').append(run.getNoteNumber()).append(']');
                    break;
                case COMMENT_REFERENCE: // write the comment at its anchor, followed by its replies
                    TextComment c = result.comments().get(run.getCommentId());
                    // Only a comment with no parent in the map opens a span here. Its replies
                    // follow it directly. A reply whose parent is missing from the map is written
                    // alone at its own anchor.
                    if (c != null && (c.getParentId() == null || !result.comments().containsKey(c.getParentId()))) // a reply is written with its parent
                    {
                        comment(c);
                        for (TextComment reply : c.getReplies())
                            comment(reply);
                    }
                    break;
                case IMAGE:
                    ImageDescription d = run.getDescription();
                    if (options.isAltText() && d != null)
                        sb.append(d.getProvenance() == ImageDescription.Provenance.GENERATED ? "[image, generated: " : "[image: ").append(d.getText()).append(']');
                    break;
                case PAGE_MARKER:
                    if (options.isPageMarkers())
                        sb.append("[page ").append(run.getPageNumber()).append(']');
                    break;
                default:
                    break;
            }
        }

        private void comment(TextComment c)
        {
            sb.append("{>>");
            detail(c.getAuthor(), c.getDate());
            sb.append(CaseMapping.written(c, options)).append("<<}");
        }

        /** Render a block into a string, without disturbing the output being written */
        private String text(TextBlock block)
        {
            // Swaps in a fresh builder so a block can be rendered to a string and the caller's
            // output stays untouched. The finally restores it even if rendering throws, and nested
            // calls restore in stack order.
            StringBuilder saved = sb;
            sb = new StringBuilder();
            try
            {
                block(block);
                return sb.toString();
            }
            finally
            {
                sb = saved;
            }
        }

        private void table(TextBlock table)
        {
            // A table in simple form is always written tab-separated.
            TextOptions.Tables form = options.getTables();
            // Simple form overrides every chosen layout, GRID included.
            if (table.isSimpleForm())
                form = TextOptions.Tables.TSV;
            if (form == TextOptions.Tables.GRID)
                grid(table);
            else if (form == TextOptions.Tables.TSV || isSimple(table))
                tabSeparated(table);
            else
            {
                listed(table);
            }
        }

        /**
         * A table can be written with tabs and lose nothing when every row has the same column edges, no cell is
         * vertically merged, and every cell holds only paragraphs, at most one of them non-empty.
         */
        static boolean isSimple(TextBlock table)
        {
            // Stays null until the first row, so the first row sets the edges every later row must
            // match.
            Set<Integer> edges = null;
            for (TextRow row : table.getRows())
            {
                Set<Integer> own = edges(row);
                if (edges != null && !edges.equals(own))
                    return false; // stepped columns
                edges = own;
                for (TextCell cell : row.getCells())
                {
                    if (cell.isMergeContinue() || cell.isMergeRestart())
                        return false; // vertical merge
                    int paragraphs = 0;
                    for (TextBlock b : cell.getBlocks())
                    {
                        if (b.getKind() != TextBlock.Kind.PARAGRAPH)
                            return false;// a nested table or a chart is not reduced to a tab field
                        // A paragraph counts as empty only with no runs and no list label.
                        if (b.getRuns().isEmpty() && b.getListLabel() == null)
                            continue; // empty paragraphs do not count
                        paragraphs++;
                    }
                    if (paragraphs > 1)
                        return false;
                }
            }
            return true;
        }

        private void tabSeparated(TextBlock table)
        {
            List<TextRow> rows = table.getRows();
            for (int r = 0; r < rows.size(); r++)
            {
                if (r > 0)
                    sb.append('\n');
                List<TextCell> cells = rows.get(r).getCells();
                for (int c = 0; c < cells.size(); c++)
                {
                    if (c > 0)
                        sb.append('\t');
                    cellOnOneLine(cells.get(c));
                }
            }
        }

        /** A cell's non-empty paragraphs, joined by spaces. */
        private void cellOnOneLine(TextCell cell)
        {
            List<String> paragraphs = new ArrayList<>();
            values(cell, paragraphs);
            sb.append(String.join(" ", paragraphs));
        }

        /** The column edges of a row: 0 and the end of each cell, counted in grid columns. */
        private static Set<Integer> edges(TextRow row)
        {
            Set<Integer> edges = new TreeSet<>();
            int col = 0;
            edges.add(col);
            for (TextCell c : row.getCells())
                edges.add(col += Math.max(1, c.getGridSpan()));
            return edges;
        }

        /** The column each of a row's cells starts on. */
        private static int[] starts(TextRow row)
        {
            int[] starts = new int[row.getCells().size()];
            int col = 0;
            for (int c = 0; c < starts.length; c++)
            {
                starts[c] = col;
                col += Math.max(1, row.getCells().get(c).getGridSpan());
            }
            return starts;
        }

        /**
         * The number of leading rows marked as header rows. With no marked rows the first row is the header.
         */
        private static int headerRows(List<TextRow> rows)
        {
            int n = 0;
            while (n < rows.size() && rows.get(n).isHeader())
                n++;
            // An empty table has no header rows. Any other table has at least one.
            return n > 0 ? n : Math.min(1, rows.size());
        }

        /**
         * Listed form: one line per body row, each cell labelled by the header of its column. Stacked header
         * rows are joined with ` / `; a full-width header row is written as a line of its own.
         */
        private void listed(TextBlock table)
        {
            sb.append(LISTED_FORMAT_NOTE);

            List<TextRow> rows = table.getRows();
            int width = width(rows);
            int headerRows = headerRows(rows);

            // A table whose every row is a header has no data rows, so its rows are written as body rows, unlabelled.
            boolean headersOnly = headerRows >= rows.size();

            Map<Integer,String> headers = new HashMap<>();
            if (!headersOnly)
            {
                for (int r = 0; r < headerRows; r++)
                {
                    TextRow row = rows.get(r);
                    // A single cell across the whole width cannot be assigned to a column.
                    if (fullWidth(row, width))
                    {
                        // labels the whole block: no column to append it to, or to anchor it by
                        String text = value(row.getCells().get(0));
                        if (!text.isEmpty())
                            sb.append('\n').append(text);
                        continue;
                    }
                    int[] starts = starts(row);
                    for (int c = 0; c < starts.length; c++)
                    {
                        TextCell cell = row.getCells().get(c);
                        String text = value(cell);
                        if (text.isEmpty())
                            continue;
                        // a spanning header names each column it covers
                        for (int g = starts[c]; g < starts[c] + Math.max(1, cell.getGridSpan()); g++)
                        {
                            String h = headers.get(g);
                            // Stacked headers join top-down. For example, "Year" above "Q1" labels
                            // that column "Year / Q1".
                            headers.put(g, h == null ? text : h + " / " + text);
                        }
                    }
                }
            }

            // With no header text at all, cells are written unlabelled and joined by tabs, not ";
            // ".
            boolean labelled = !headers.isEmpty();
            List<TextRow> body = headersOnly ? rows : rows.subList(headerRows, rows.size());
            Map<Integer,String> restarts = new HashMap<>();
            for (TextRow row : body)
            {
                sb.append('\n');
                if (fullWidth(row, width))
                {
                    sb.append(value(row.getCells().get(0)));
                    continue;
                }
                int[] starts = starts(row);
                List<String> parts = new ArrayList<>();
                for (int c = 0; c < starts.length; c++)
                {
                    TextCell cell = row.getCells().get(c);
                    // Merges are tracked by their starting grid column. A continuation with no
                    // recorded restart above it writes an empty value and so is dropped.
                    String value = cell.isMergeContinue() ? (restarts.containsKey(starts[c]) ? restarts.get(starts[c]) : "") : value(cell); // a continued vertical merge repeats the value of the cell that began it
                    // A cell flagged as both continue and restart is treated only as a
                    // continuation.
                    if (!cell.isMergeContinue() && cell.isMergeRestart())
                        restarts.put(starts[c], value);
                    if (!value.isEmpty())
                        parts.add(labelled ? label(header(headers, starts[c], Math.max(1, cell.getGridSpan())), value) : value);
                }
                sb.append(String.join(labelled ? "; " : "\t", parts));
            }
        }

        private static int width(List<TextRow> rows)
        {
            int width = 0;
            for (TextRow row : rows)
            {
                int w = 0;
                for (TextCell cell : row.getCells())
                    w += Math.max(1, cell.getGridSpan());
                width = Math.max(width, w);
            }
            return width;
        }

        private static boolean fullWidth(TextRow row, int width)
        {
            // A single cell whose span is less than the widest row is an ordinary cell, not a
            // full-width line.
            return row.getCells().size() == 1 && Math.max(1, row.getCells().get(0).getGridSpan()) == width;
        }

        /**
         * The first non-empty header among the columns a cell spans, or null if there is none.
         */
        private static String header(Map<Integer,String> headers, int start, int span)
        {
            for (int g = start; g < start + span; g++)
            {
                String h = headers.get(g);
                if (h != null && !h.isEmpty())
                    return h;
            }
            return null;
        }

        private static String label(String header, CharSequence value)
        {
            return header == null || header.isEmpty() ? value.toString() : header + ": " + value;
        }

        private String value(TextCell cell)
        {
            List<String> paragraphs = new ArrayList<>();
            values(cell, paragraphs);
            return String.join("; ", paragraphs);
        }

        private void values(TextCell cell, List<String> out)
        {
            for (TextBlock b : cell.getBlocks())
            {
                // A nested table is flattened into its cells' values in row order, not drawn.
                if (b.getKind() == TextBlock.Kind.TABLE)
                {
                    for (TextRow r : b.getRows())
                        for (TextCell c : r.getCells())
                            values(c, out);
                }
                else
                {
                    // Paragraphs and charts go through the normal renderer, so revision markers
                    // and notes appear inside cell values.
                    String s = text(b);
                    if (!s.isEmpty())
                        out.add(s); // empty blocks are dropped
                }
            }
        }

        /** One cell, where it came out and how much room it asked for. */
        private static final class Placed
        {
            final int row, col, span;
            int rowSpan = 1;
            final List<String> lines;

            Placed(int row, int col, int span, List<String> lines)
            {
                this.row = row;
                this.col = col;
                this.span = span;
                this.lines = lines;
            }
        }

        /**
         * The table drawn as a grid of ruled cells. A cell with several paragraphs holds several lines, a table
         * inside a cell is drawn inside it, and a merged cell is drawn as one rectangle.
         */
        private void grid(TextBlock table)
        {
            for (String line : gridLines(table))
            {
                // A new line is started only when the output does not already end with one, so a
                // table at the start of the output has no leading blank line.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
                    sb.append('\n'); // each grid line starts on a line of its own
                sb.append(line);
            }
        }

        /** A line's width in code points, not UTF-16 units. */
        private int width(String line)
        {
            // For example, a character outside the Basic Multilingual Plane counts as 1 here, not
            // 2, so padding lines up by code points.
            return line.codePointCount(0, line.length());
        }

        /**
         * The table, drawn line by line. Columns are the union of every row's column edges. A column is as wide as its
         * widest single-column cell, and at least three; a spanning cell that needs more room widens its last column.
         * A row is as tall as its tallest single-row cell; a vertically merged cell that needs more lines lengthens its last row.
         */
        private List<String> gridLines(TextBlock table)
        {
            List<TextRow> rows = table.getRows();
            List<Placed> placed = new ArrayList<>();
            Placed[][] at = new Placed[rows.size()][];
            TreeSet<Integer> union = new TreeSet<>();
            for (TextRow row : rows)
                union.addAll(edges(row));
            List<Integer> edgeList = new ArrayList<>(union);
            // A table with no rows, or only empty rows, has the single edge 0, hence no columns
            // and no lines.
            int columns = edgeList.size() - 1;
            if (columns <= 0)
                return new ArrayList<>();

            Map<Integer,Placed> open = new HashMap<>(); // a vertical merge is spread over rows, so every row must know the cells above it whose merge is still open

            for (int r = 0; r < rows.size(); r++)
            {
                at[r] = new Placed[columns];
                TextRow row = rows.get(r);
                int[] starts = starts(row);
                for (int c = 0; c < starts.length; c++)
                {
                    TextCell cell = row.getCells().get(c);
                    // Both edges are found, because the union holds every edge of every row.
                    int first = edgeList.indexOf(starts[c]);
                    int span = edgeList.indexOf(starts[c] + Math.max(1, cell.getGridSpan())) - first;
                    Placed p;
                    // a continuation joins the open merge above only when it covers the same columns
                    if (cell.isMergeContinue() && open.get(first) != null && open.get(first).span == span)
                    {
                        p = open.get(first); // the rectangle above is taller by this row, and is drawn once
                        p.rowSpan++;
                    }
                    else
                    {
                        // A cell that does not restart a merge closes any merge open at its
                        // column, so a later continuation will not join it.
                        p = new Placed(r, first, span, cellLines(cell));
                        placed.add(p);
                        if (cell.isMergeRestart())
                            open.put(first, p);
                        else
                            open.remove(first);
                    }
                    // The bound on columns guards the grid array if a span ever reaches past the
                    // last column.
                    for (int g = first; g < first + span && g < columns; g++)
                        at[r][g] = p;
                }
            }

            // A single-column cell sets its column, minimum three. A spanning cell that lacks room widens its last column.
            int[] widths = new int[columns];
            // Every column starts three wide, so even an empty column keeps a visible width.
            Arrays.fill(widths, 3);
            for (Placed p : placed)
                if (p.span == 1)
                    for (String l : p.lines)
                        widths[p.col] = Math.max(widths[p.col], width(l));
            for (Placed p : placed)
            {
                if (p.span == 1)
                    continue;
                int last = Math.min(columns, p.col + p.span) - 1;
                int have = 0;
                for (int g = p.col; g <= last; g++)
                    have += widths[g];
                // For example, a cell spanning columns 3 and 5 wide has 3 + 5 + 3 = 11 characters
                // of room. A 14-character line adds 3 to the last column.
                have += 3 * (last - p.col); // the gutters inside the span are room for text too
                for (String l : p.lines)
                    if (width(l) > have)
                    {
                        // have grows with the widening, so a later shorter line of the same cell
                        // adds nothing more.
                        widths[last] += width(l) - have;
                        have = width(l);
                    }
            }

            int[] heights = new int[rows.size()];
            Arrays.fill(heights, 1);
            for (Placed p : placed)
                if (p.rowSpan == 1)
                    heights[p.row] = Math.max(heights[p.row], p.lines.size());
            for (Placed p : placed)
            {
                if (p.rowSpan == 1)
                    continue;
                int have = 0;
                for (int r = p.row; r < p.row + p.rowSpan; r++)
                    have += heights[r];
                // a merged cell that needs more lines than its rows have lengthens its last row
                if (p.lines.size() > have)
                    heights[p.row + p.rowSpan - 1] += p.lines.size() - have;
            }

            // The rule under the header rows is drawn with '='; a table of one row has no header rule.
            List<String> out = new ArrayList<>();
            // headerRows is at least 1 here, so the '=' rule falls under the last header row. A
            // table with no marked header rows gets it under the first row.
            int header = rows.size() > 1 ? headerRows(rows) : 0;
            // The closing rule below reads the last row, which exists because an empty table has
            // already returned.
            out.add(border(null, at.length > 0 ? at[0] : null, widths, '-'));
            Map<Placed,Integer> written = new IdentityHashMap<>(); // how many lines of each cell have been drawn so far
            for (int r = 0; r < rows.size(); r++)
            {
                for (int line = 0; line < heights[r]; line++)
                {
                    StringBuilder l = new StringBuilder("|");
                    for (int g = 0; g < columns; )
                    {
                        Placed p = at[r][g];
                        // A null slot is a column this row does not reach. It is drawn as one
                        // blank cell.
                        int span = p == null ? 1 : Math.min(p.span, columns - g);
                        int width = 0;
                        for (int k = g; k < g + span; k++)
                            width += widths[k];
                        width += 3 * (span - 1); // the columns it covers plus the gutters between them
                        String text = "";
                        if (p != null)
                        {
                            // The count is kept per cell across rows, so a merged cell's lines
                            // carry on into the rows below it.
                            int n = written.containsKey(p) ? written.get(p) : 0;
                            if (n < p.lines.size())
                                text = p.lines.get(n);
                            // Drawn once for each line it spans. Past its last text line the cell
                            // shows blank.
                            written.put(p, n + 1);
                        }
                        l.append(' ').append(text);
                        // Pads to the full width, so each wall lines up whatever the text length.
                        for (int k = width(text); k < width; k++)
                            l.append(' ');
                        l.append(" |");
                        g += span;
                    }
                    out.add(l.toString());
                }
                if (r < rows.size() - 1)
                    out.add(border(at[r], at[r + 1], widths, r == header - 1 ? '=' : '-'));
            }
            // This is the last row, so the rule has nothing below it and is drawn unbroken.
            out.add(border(at[rows.size() - 1], null, widths, '-'));
            return out;
        }

        /**
         * A rule between two rows or at either end. Where a vertically merged cell continues across the rule, the rule is
         * left blank under it and its walls are carried through.
         */
        private static String border(Placed[] above, Placed[] below, int[] widths, char fill)
        {
            StringBuilder l = new StringBuilder();
            for (int g = 0; g < widths.length; g++)
            {
                // the same cell above and below: the rule passes through it
                boolean through = above != null && below != null && above[g] != null && above[g] == below[g];
                // inside a cell carried through, no join is drawn between its columns
                boolean joinLeft = g > 0 && above != null && below != null && above[g] != null && above[g] == below[g] && above[g - 1] == above[g];
                // Each column segment is its width plus the two spaces that pad cell text.
                l.append(g == 0 ? (through ? '|' : '+') : (joinLeft ? ' ' : '+'));
                for (int k = 0; k < widths[g] + 2; k++)
                    l.append(through ? ' ' : fill);
            }
            // The right wall becomes '|' when a merged cell in the last column runs across the
            // rule.
            boolean throughLast = above != null && below != null && above[widths.length - 1] != null && above[widths.length - 1] == below[widths.length - 1];
            l.append(throughLast ? '|' : '+');
            return l.toString();
        }

        /** The lines a cell will occupy: its paragraphs one after another, and anything a paragraph cannot hold (a nested table) drawn inside it. */
        private List<String> cellLines(TextCell cell)
        {
            List<String> lines = new ArrayList<>();
            for (TextBlock b : cell.getBlocks())
            {
                List<String> own = new ArrayList<>();
                if (b.getKind() == TextBlock.Kind.TABLE)
                    own.addAll(gridLines(b));
                else
                {
                    String s = text(b);
                    if (s.isEmpty())
                        continue; // an empty paragraph takes no line in a cell
                    // A limit of -1 keeps trailing empty strings, so trailing line breaks in a
                    // paragraph keep their lines.
                    for (String line : s.split("\n", -1))
                        own.add(line);
                }
                // The blank line separates blocks only, so a cell's first block has no leading
                // blank line.
                if (!lines.isEmpty())
                    lines.add(""); // blocks are separated by a blank line
                // A nested table's grid lines are stacked into the cell and drawn inside the outer
                // rectangle.
                lines.addAll(own);
            }
            return lines;
        }
    }
}
