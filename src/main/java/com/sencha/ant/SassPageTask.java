/*
 * Starts a PhantomJS process that runs the page loader script against the configured URL, at most
 * once per web-server token. The process is recorded in a SassPageToken stored on that token, so
 * later runs find it and do nothing. A shutdown hook on the web-server token destroys the process.
 * If a Sass build flagged the token as errored, the hook also waits for the process and logs its
 * captured output.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class SassPageTask extends BaseAntTask {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Holds the spawned process and the page path; the process is set back to null as soon as
     * shutdown starts.
     */
    public class SassPageToken {
        private ExternalProcess _proc;
        private String _pagePath;

        public ExternalProcess getProc() {
            return _proc;
        }

        public void setProc(ExternalProcess proc) {
            this._proc = proc;
        }

        public String getPagePath() {
            return _pagePath;
        }

        public void setPagePath(String pagePath) {
            this._pagePath = pagePath;
        }
    }

    private String _page;
    private String _url;
    private String _refId;

    @Override
    protected void doExecute() {
        Project proj = getProject();
        final String refId = getRefId();
        final WebServerTask.WebServerToken webToken =
                (WebServerTask.WebServerToken) proj.getReference(refId);

        SassPageToken token = webToken.getPageToken();
        if(token == null)
        {
            _logger.info("starting sass page runner");
            PhantomJsRunner runner = new PhantomJsRunner();
            // A true debug.phantomjs property streams the process output live instead of only
            // capturing it.
            if(StringUtil.isTrue(proj.getProperty("debug.phantomjs"))) {
                runner.setStreamOutput(true);
            }
            String fashionPage = proj.getProperty("app.example.fashion.html");

            // An unset or empty fashion page property skips this check; a set path that does not
            // exist stops the task with ExState.
            if(!StringUtil.isNullOrEmpty(fashionPage) && !PathUtil.exists(fashionPage)){
                throw new ExState("Missing required fashion builder page: " + fashionPage);
            }
            // The first argument is the sass-page-loader.js script in the base directory, and the
            // configured URL follows it.
            String args[] = {
                PathUtil.join(Locator.getBaseDir(), "sass-page-loader.js"),
                getUrl()
            };

            token = new SassPageToken();
            token.setProc(runner.spawn(args));
            token.setPagePath(getPage());
            // The token is stored on the web-server token before the hook is added, so any later
            // run of this task sees it and skips spawning.
            webToken.setPageToken(token);

            final SassPageTask.SassPageToken finalToken = token;
            webToken.onShutdown(new Runnable(){
                @Override
                public void run() {
                    //shutting things down
                    _logger.info("stopping sass page phantomjs process");
                    ExternalProcess proc = finalToken.getProc();
                    // The token's process is cleared before it is destroyed.
                    finalToken.setProc(null);
                    proc.destroy();
                    if(webToken.isError()) {
                        // Waiting for the process first lets the complete output be logged; this
                        // only happens when the token is flagged as errored.
                        proc.waitFor();
                        _logger.error("================= Phantomjs Output =================");
                        _logger.error(proc.getOutput());
                        _logger.error("============= End Phantomjs Output =================");
                    }
                }
            });
        }
    }

    public String getPage() {
        return _page;
    }

    public void setPage(String page) {
        this._page = page;
    }

    public String getRefId() {
        return _refId;
    }

    public void setRefId(String refId) {
        this._refId = refId;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }
}
