package com.zalmevia.ampslib;

/**
 * Defines, encapsulates an asset, defined in the asset catalog.
 * <p>
 * An asset determines the data to be downloaded into the runtime mobile application directory.
 * The actual meaning of asset is subject to mobile application, since data download and saved is performed, at the
 * asset granularity.
 * <p>
 * An asset is distinct entity, and is uniquely identified by couple of asset parameters ( name, version, locale, etc. ).
 * The partial asset differs in any property (version, language, etc. ) makes asset distinct.
 *
 */
public class DMOAsset {
    /**
     * Initial filesize, default
     */
    public static final int			kFileSizeUnknown = 0;

    /**
     * Undefined asset type
     */
    public static final String		DMO_Undefined = "Undefined";

    /**
     * Asset Deployment Type
     */
    public enum DMOAssetDeploymentType {
        /**
         * Asset was embedded in the AssetManager package, no download needed
         */
        AssetTypeEmbedded,

        /**
         * Asset is part of Catalog, required for the correct mobile application functionality
         */
        AssetTypeRequired,

        /**
         * Asset is part of Catalog, and may be skipped during content data download
         */
        AssetTypeOptional,

        /**
         * Asset is part of Catalog, but may require user to be a registered ( premium ) user
         */
        AssetTypePremium
    };


    /*
     *  Asset Definitions
     */

    // asset parameters
    /**
     * Asset name
     */
    private	String assetName;
    /**
     * Asset version
     */
    private	String assetVersion;
    /**
     * Asset quality ( lq / hq or specific set of strings )
     */
    private	String assetQuality;
    /**
     * Asset Type, mobile application specific
     */
    private	String userAssetType;
    /**
     * Device Type designation
     */
    private String device;

    /**
     * Filename, or subset of the data, to be downloaded at runtime
     */
    private String fileName;
    /**
     * Asset file size encoded in the asset catalog
     */
    private long	sizeOnServer;

    /**
     * Asset file size, after unpacking data on runtime
     */
    private long	fileSizeUncompressed;
    /**
     * Asset locale
     */
    private String locale;
    /**
     * Asset's screenSize - specific to the application run-time
     */
    private String screenSize;
    /**
     * Asset deployment type:
     *  - required,
     *  - optional,
     *  - premium user only,
     *  - embedded in runtime distribution
     */
    private DMOAssetDeploymentType deploymentType;

    /**
     *  Flag signaling, if asset is an archive or not. If asset is an archive it has to be extracted at the runtime into
     * the designated directory.
     */
    private boolean			isArchive;

    /**
     *  Operates only, when asset is an asset archive
     *
     *  If true, then archive, extraction process will include subdirectory creation, otherwise, extraction will be
     * performed directly in the target directory
     *
     */
    private boolean			extractToSubdirectory;

    /**
     *  Status of the asset availability in the runtime download directory. If true, the asset data is present in the
     * runtime download directory.
     */
    private volatile boolean	isDownloaded;
    /**
     *  Flags the status of the asset. In particular, if filename,filesize has been verified, and it matches:
     * 	true == verified
     */
    private boolean			isVerified;


    //------------------------------------------------------------------------
    // Asset PUBLIC METHODS
    //------------------------------------------------------------------------

    /**
     * Returns textual representation of the asset, including all its properties.
     *
     * @return - Contains textual description of the asset
     */
    public String description() {
        // The text covers every field except deploymentType. It is meant for logging, and nothing
        // here parses it back.
        return "DMOAsset [asset="+assetName+
                ", ver="+assetVersion+
                ", quality="+assetQuality+
                ", type="+userAssetType+
                ", device="+device+
                ", name="+fileName+
                ", size="+sizeOnServer+
                ", sizeUncomp="+fileSizeUncompressed+
                ", language="+locale+
                ", screenSize="+screenSize+
                ", isArchive="+isArchive+
                ", extractToSubdirectory="+extractToSubdirectory+
                ", isDownloaded="+isDownloaded+
                ", isVerified="+isVerified+
                "]";
    }

    //------------------------------------------------------------------------
    // Asset Accessors
    //------------------------------------------------------------------------

    public String getAssetName() {
        return assetName;
    }

    /**
     * equals and hashCode are not overridden. Two assets with the same name, version and locale
     * are still distinct objects, so any lookup by parameters must compare fields.
     */
    public void setAssetName(String name) {
        this.assetName = name;
    }

    public String getAssetVersion() {
        return assetVersion;
    }

    public void setAssetVersion(String version) {
        this.assetVersion = version;
    }

    public String getAssetQuality() {
        return assetQuality;
    }

    /**
     * Sets the value that getAssetQuality returns; the setter and getter names differ.
     */
    public void setQuality(String quality) {
        this.assetQuality = quality;
    }

    public String getUserAssetType() {
        return userAssetType;
    }

    public void setUserAssetType(String type) {
        this.userAssetType = type;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public long getFileSizeOnServer() {
        return sizeOnServer;
    }

    /**
     * Until set, this reads 0, the same value as kFileSizeUnknown.
     */
    public void setFileSizeOnServer(long sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
    }

    public long getFileSizeUncompressed() {
        return this.fileSizeUncompressed;
    }

    /**
     * Size after unpacking, so it only means something for archives. It stays 0 (kFileSizeUnknown)
     * until set.
     */
    public void setFileSizeUncompressed(long fileSizeUncompressed) {
        this.fileSizeUncompressed = fileSizeUncompressed;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }
    /**
     * Returns Asset archive flag.
     *
     * If true, the asset is an archive
     * @return - archive status
     */
    public boolean isArchive() {
        // When true, the data must be extracted after download, as directed by
        // extractToSubdirectory().
        return isArchive;
    }

    /**
     * Sets Asset archive flag.
     *
     * @param isArc - true or false, depending, if asset is an archive, or not
     */
    public void setArchive(boolean isArc) {
        this.isArchive = isArc;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * isDownloaded is the only volatile flag. A value written here on one thread is seen by
     * readers on other threads without locking; the other fields carry no such guarantee.
     */
    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public boolean isVerified() {
        return isVerified;
    }

    /**
     * No other setter clears this flag. Changing the file name or sizes leaves a true value in
     * place until it is set again here.
     */
    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Stored on its own. Setting it does not mark the asset as an archive, and it has effect only
     * while isArchive() is true.
     */
    public void setExtractToSubdirectory( boolean extractToSubdirectory ) {
        this.extractToSubdirectory = extractToSubdirectory;
    }

    public boolean extractToSubdirectory() {
        return this.extractToSubdirectory;
    }

    public void setDeploymentType(DMOAssetDeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    /**
     * Returns null until setDeploymentType is called, because the field has no default constant.
     */
    public DMOAssetDeploymentType getDeploymentType() {
        return deploymentType;
    }
}
