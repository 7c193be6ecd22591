/*
 * Builds one instance of each Web Start-backed service at construction and returns those same
 * instances from the getters.
 */
package com.tridium.webstart.service.jnlp;

import com.tridium.webstart.service.BasicService;
import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.ProcessService;
import com.tridium.webstart.service.ServiceManager;

import javax.jnlp.UnavailableServiceException;

public class JnlpServiceManager implements ServiceManager
{

    public JnlpServiceManager()
    {
        super();

        try {
            this.basicService = new JnlpBasicService();
            this.downloadService = new JnlpDownloadService();
            this.processService = new JnlpProcessService();
        } catch (UnavailableServiceException err) {
            // The checked lookup failure becomes an unchecked one, so this constructor fails at
            // once when a Web Start service is unavailable; if the basic service lookup fails, the
            // download service is never looked up.
            throw new RuntimeException(err);
        }
    }

    @Override
    public BasicService getBasicService() {
        return this.basicService;
    }

    @Override
    public DownloadService getDownloadService() {
        return this.downloadService;
    }

    @Override
    public ProcessService getProcessService() {
        return this.processService;
    }

    private JnlpBasicService basicService;
    private JnlpDownloadService downloadService;
    private JnlpProcessService processService;
}
