/*
 * Redirects requests for documents that have a known external location and passes every other
 * request on unchanged. init loads the Collab dataset once. doFilter turns the request URI into a
 * lookup key with fixPath, runs GetDocumentByVpDav with it, and redirects to the davurl of a
 * match. A miss or a failed lookup lets the request continue down the chain.
 */
package nl.veltetra.collab;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DatasetException;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.XamEngine;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class CollabRedirFilter implements Filter {
    private XamEngine xe = new XamEngine();
    /**
     * Stays null until init succeeds, so doFilter depends on the container calling init first.
     */
    private Dataset collab = null;
    private static Logger log4j = Log4jUtil.createLogger();

    public CollabRedirFilter() {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest pReq, ServletResponse pResp, FilterChain pChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) pReq;
        HttpServletResponse response = (HttpServletResponse) pResp;

        String uri = fixPath(request.getRequestURI());

        try {
            log4j.debug("Find doc: " + uri);
            Operation oper = collab.getOperation("GetDocumentByVpDav");
            oper.setParameter("url", uri);
            ResultSet res = oper.executeAsResultset();
            // Only the first matching row is used; any further matches are ignored.
            if (res.next()) {
                String redirUrl = res.getString("davurl");
                log4j.debug("Redir to: " + redirUrl);
                // Returning here keeps the chain from also handling a request that has already
                // been answered with a redirect.
                response.sendRedirect(redirUrl);
                return;
            }

            pChain.doFilter(pReq, pResp);

        } catch (OperationException | SQLException e) {
            // A failed lookup is logged and treated like a miss, so the request still reaches its
            // normal target.
            log4j.warn(e);
            pChain.doFilter(pReq, pResp);
        }
     }

    public void init(FilterConfig pFilterConfig) throws ServletException {
        try {
            collab = xe.getDataset("Collab");
        } catch (DatasetException e ) {
            throw new ServletException(e);
        }
    }


    /**
     * URL-decodes the path and strips everything up to and including "/webdav/".
     *
     * @param path
     * @return The part after "/webdav/", or the whole decoded path if it is absent.
     */
    public String fixPath(String path) {
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log4j.warn("Could not URLDecode path", e);
        }

        String lWebdav = "/webdav/";
        // Only the first occurrence counts: "/app/webdav/x%20y.docx" decodes to "/app/webdav/x
        // y.docx" and yields "x y.docx", and any later "/webdav/" stays in the result.
        int lWebdavIdx = path.indexOf(lWebdav);
        if (lWebdavIdx < 0) {
            return path;
        }

        return path.substring(lWebdavIdx +lWebdav.length());
    }
}
