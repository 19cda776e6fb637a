package com.zalmevia.ampslib;

/**
 * Defines single DMO downloadable asset item. The item is enqueued in the asset queue for download/extraction.
 *
 * User may specify the destination filename, archive extraction policy ( to subdirectory - yes or no ), filesize
 * check etc.
 *
 */
public class DMOAssetDownloadItem {
    /**
     * Source path
     */
    private String		source;
    /**
     * Destination
     */
    private String		destination;
    /**
     * Indicates the download is an archive, which the downloader must try to expand
     */
    private boolean		isArchive;
    /**
     * Indicates the download should be extracted to a subdirectory; this make sense only if isArc = true
     */
    private boolean		extractToSubdirectory;
    /**
     * Indicates intention whether we check for a file size or not.
     */
    private boolean		checkFileSize;
    /**
     * File size
     */
    private long		fileSize;
    /**
     * User info object; a way to attach additional data to the delegate
     */
    private String		userInfo;




    //------------------------------------------------------------------------
    // Download Asset Item Construction
    //------------------------------------------------------------------------

    /**
     * Constructor for DMOAssetDownloadItem object. The file size is not checked.
     *
     * @param src - source path
     * @param dest - destination path
     * @param arc - indicates if the downloaded file will be treated as an archive or not
     * @param dir - indicates whether downloaded archived is extracted to a folder under the same name as the archive.zip (if arc == true)
     * @param info - user defined data, relevant to downloaded item
     */
    public DMOAssetDownloadItem(String src, String dest, boolean arc, boolean dir, String info) {
        // initialize the item
        this.source = src;
        this.destination = dest;
        this.isArchive = arc;
        this.extractToSubdirectory = dir;
        this.userInfo = info;
        this.fileSize = 0;
        // This constructor always disables the size check and leaves fileSize at 0. Use the other
        // constructor, or setCheckFileSize and setFileSize, to enforce a size.
        this.checkFileSize = false;

    }
    /**
     * Constructor for DMOAssetDownloadItem object, with an optional file size check.
     *
     * @param src - source path
     * @param dest - destination path
     * @param arc - indicates if the downloaded file will be treated as an archive or not
     * @param dir - indicates whether downloaded archived is extracted to a folder under the same name as the archive.zip (if arc == true)
     * @param checkSize - indicates whether to check expected size of downloaded file or not
     * @param fileSize - expected size of the downloaded file
     * @param info - user defined data, relevant to downloaded item
     */
    public DMOAssetDownloadItem(String src, String dest, boolean arc, boolean dir, boolean checkSize, long fileSize, String info) {
        // initialize the item
        this.source = src;
        this.destination = dest;
        this.isArchive = arc;
        this.extractToSubdirectory = dir;
        this.checkFileSize = checkSize;
        // fileSize is stored even when checkSize is false, but only the flag says whether it is
        // compared. A size passed with checkSize false has no effect on the check.
        this.fileSize = fileSize;
        this.userInfo = info;

    }

    //------------------------------------------------------------------------
    // Download Asset Item Public Interface
    //------------------------------------------------------------------------


    /**
     * Returns textual representation of the asset download item ( status )<br>
     *
     * @return - Contains textual description of Download Item
     */
    public String description() {
        // Lists every field, and userInfo is printed as is. The prefix is the same one
        // DMOAsset.description() uses.
        return "DMOAsset [source="+source+
                ", destination="+destination+
                ", isArc="+isArchive+
                ", extractToSubdirectory="+extractToSubdirectory+
                ", checkFileSize="+checkFileSize+
                ", fileSize="+fileSize+
                ", userInfo="+userInfo+
                "]";
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isArchive() {
        return isArchive;
    }

    /**
     * Turning the archive flag off does not clear extractToSubdirectory. The old value returns if
     * the flag is set again.
     */
    public void setArchive(boolean isArc) {
        this.isArchive = isArc;
    }

    public boolean extractToSubdirectory() {
        return extractToSubdirectory;
    }

    /**
     * Sets the flag read by extractToSubdirectory(). It only matters while isArchive() is true.
     */
    public void setExtractToDirectory(boolean extractToSubdirectory) {
        this.extractToSubdirectory = extractToSubdirectory;
    }

    public boolean isCheckFileSize() {
        return checkFileSize;
    }

    public void setCheckFileSize(boolean check) {
        this.checkFileSize = check;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Setting a size does not turn the check on; setCheckFileSize(true) is needed as well.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

}
