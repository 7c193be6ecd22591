/*
 * Supplies the basic, download and process services a launcher uses.
 */
package com.tridium.webstart.service;

public interface ServiceManager
{
    BasicService getBasicService();

    DownloadService getDownloadService();

    ProcessService getProcessService();
}
