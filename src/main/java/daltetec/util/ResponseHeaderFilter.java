/*
 * A servlet filter that copies every init parameter into a response header of the same name, then
 * passes the request down the chain. The header set is filled once in init() and reused for every
 * request.
 */
package daltetec.util;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ResponseHeaderFilter implements Filter {
    /**
     * Maps header name to header value. It is written only in init() and read on every request,
     * possibly from many request threads.
     */
    private Map<String, String> headers = Collections.synchronizedMap(new HashMap<String, String>());

    @SuppressWarnings("unchecked")
    @Override
    public void init(FilterConfig config) throws ServletException {
        Enumeration e = config.getInitParameterNames();

        while(e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = config.getInitParameter(name);
            headers.put(name, value);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Assumes an HTTP container; any other response type throws ClassCastException.
        HttpServletResponse httpResp = (HttpServletResponse)response;

        headers.entrySet().stream().forEach(e -> {
            // setHeader replaces any earlier header with the same name. The headers are set before
            // the chain runs, so later filters or servlets can still override them.
            httpResp.setHeader(e.getKey(), e.getValue());
        });

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
