/*
 * Passes resource downloads to the Web Start DownloadService, which is fetched once at
 * construction. A private wrapper bridges the application's own listener type to the javax.jnlp
 * listener interface, so that progress, validation, patching and failure callbacks reach the
 * caller.
 */
package com.tridium.webstart.service.jnlp;

import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.DownloadServiceListener;

import java.io.IOException;
import java.net.URL;

import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class JnlpDownloadService implements DownloadService
{

    JnlpDownloadService()
        throws UnavailableServiceException
    {
        this.jnlpDownloadService
            = (javax.jnlp.DownloadService) ServiceManager.lookup("javax.jnlp.DownloadService");
    }

    @Override
    public void loadResource(URL ref, String version, DownloadServiceListener progress)
        throws IOException {
        // A null listener is passed on as null rather than wrapped, so the wrapper never holds a
        // null delegate.
        this.jnlpDownloadService.loadResource(ref, version, progress == null ? null : new JnlpDownloadServiceProgressWrapper(progress));
    }

    private javax.jnlp.DownloadService jnlpDownloadService;

    /**
     * Each callback forwards its arguments unchanged to the wrapped listener, one method per
     * javax.jnlp event.
     */
    private static final class JnlpDownloadServiceProgressWrapper implements javax.jnlp.DownloadServiceListener {

        @Override
        public void progress(URL url, String version, long readSoFar, long total, int percent) {
            listener.progress(url, version, readSoFar, total, percent);
        }

        @Override
        public void validating(URL url, String version, long entry, long total, int percent) {
            listener.validating(url, version, entry, total, percent);
        }

        @Override
        public void upgradingArchive(URL url, String version, int patchPercent, int percent) {
            listener.upgradingArchive(url, version, patchPercent, percent);
        }

        @Override
        public void downloadFailed(URL url, String version) {
            listener.downloadFailed(url, version);
        }

        private JnlpDownloadServiceProgressWrapper(DownloadServiceListener listener) {
            this.listener = listener;
        }

        private DownloadServiceListener listener;
    }
}
