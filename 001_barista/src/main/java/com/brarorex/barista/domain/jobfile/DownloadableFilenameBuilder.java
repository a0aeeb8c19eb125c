/*
 * Builds a download name for a job file in the form "<orderId> - <full name> - <base name><.ext>".
 * The base name is cut to at most 40 characters while the original extension is kept.
 */
package com.brarorex.barista.domain.jobfile;

import com.brarorex.barista.domain.order.Order;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;

final class DownloadableFilenameBuilder {

    private DownloadableFilenameBuilder() {
    }

    static String build(Order order, JobFile jobFile) {
        String ext = FilenameUtils.getExtension(jobFile.getName());

        // A file without an extension, such as "report", gets no trailing dot.
        if (StringUtils.hasText(ext)) {
            ext = "." + ext;
        } else {
            ext = "";
        }

        // For example, order 12, full name "A B" and file "poster.final.pdf" give "12 - A B -
        // poster.final.pdf"; only the last extension is split off.
        return String.format("%s - %s - %s%s",
                order.getId(),
                order.getUser().getFullName(),
                org.apache.commons.lang3.StringUtils.left(FilenameUtils.removeExtension(jobFile.getName()), 40),
                ext);
    }
}
