/*
 * Callbacks for a resource's download, validation and patching progress, and for its failure, each
 * given the URL and version.
 */
package com.tridium.webstart.service;

import java.net.URL;

public interface DownloadServiceListener
{
    void progress(URL url, String version, long readSoFar, long total, int percent);

    void validating(URL url, String version, long entry, long total, int percent);

    void upgradingArchive(URL url, String version, int patchPercent, int percent);

    void downloadFailed(URL url, String version);
}
