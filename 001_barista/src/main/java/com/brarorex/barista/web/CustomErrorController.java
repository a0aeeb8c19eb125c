/*
 * Handles the /error path by turning the error attributes of a failed request into an
 * ErrorResponse body sent with the matching HTTP status. In production a 404 is answered instead
 * with a 303 redirect to /404. Upload failures get a message meant for end users: exceeding the
 * upload size becomes 413 Content Too Large, and any other multipart failure keeps its status and
 * is logged with its stack trace.
 */
package com.brarorex.barista.web;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.webmvc.error.ErrorAttributes;
import org.springframework.boot.webmvc.error.ErrorController;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

@RestController
class CustomErrorController implements ErrorController {
    private static final Logger log = LoggerFactory.getLogger(CustomErrorController.class);
    private static final String PATH = "/error";
    private final Environment environment;

    private final ErrorAttributes errorAttributes;

    @Autowired
    public CustomErrorController(
            final Environment environment,
            final ErrorAttributes errorAttributes) {
        this.environment = environment;
        this.errorAttributes = errorAttributes;
    }

    public String getErrorPath() {
        return PATH;
    }

    @RequestMapping(PATH)
    public ResponseEntity<ErrorResponse> error(final WebRequest request) {
        Map<String, Object> error = errorAttributes.getErrorAttributes(request, ErrorAttributeOptions.defaults());
        log.trace("Request: {}, request attributes: {}, error attributes: {}.", request, request, error);

        // The status attribute is read through toString and parsed, so it works whether it is
        // stored as a number or a string, for example 500 becomes INTERNAL_SERVER_ERROR;
        // HttpStatus.valueOf throws for a code it does not know.
        var status = HttpStatus.valueOf(Integer.parseInt(error.get("status").toString()));

        if (environment.matchesProfiles("production") && status == HttpStatus.NOT_FOUND) {
            // in production, all 404's will redirect to the 404 page
            return ResponseEntity.status(HttpStatus.SEE_OTHER)
                    .header(HttpHeaders.LOCATION, "/404")
                    .build();
        }

        Throwable throwable = errorAttributes.getError(request);
        // MaxUploadSizeExceededException is a subclass of MultipartException, so it must be tested
        // first or an oversized upload would fall into the generic multipart branch.
        if (throwable instanceof MaxUploadSizeExceededException) {
            status = HttpStatus.CONTENT_TOO_LARGE;
            // Status, message and error are overwritten together so the body agrees with the 413
            // the response is sent with.
            error.put("status", status.value());
            error.put("message", "The file you have chosen is larger than the maximum size.");
            error.put("error", status.getReasonPhrase());
        } else if (throwable instanceof MultipartException) {
            error.put("message", "The file could not be uploaded. Please contact your administrator for assistance.");
            // Only the generic multipart branch is logged; oversized uploads are reported to the
            // client without a log entry.
            log.error("{}", throwable.getMessage(), throwable);
        }

        return ResponseEntity.status(status)
                .body(new ErrorResponse(error));
    }
}
